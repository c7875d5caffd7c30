/* Stand-in for Play in-app review's ReviewManager (obfuscated name b_2): no store here, so no review info. */
package com.google.android.play.core.review;

import android.app.Activity;

import c.a.a.c.a.d.e_2;

public class b_2 {

    /** requestReviewFlow: fails */
    public e_2 b() {
        return new e_2(null, false);
    }

    /** launchReviewFlow */
    public void a(Activity activity, ReviewInfo info) {
    }
}
