/* Stand-in for the Google Analytics easy tracker: plain; the game never makes one (its tracker stays null). */
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String page) {
    }
}
