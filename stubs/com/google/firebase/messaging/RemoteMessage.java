/* Stand-in for Firebase Cloud Messaging's RemoteMessage: it carries what its maker gives it. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Notification mNotification;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Notification notification, Map<String, String> data) {
        mFrom = from;
        mNotification = notification;
        mData = data;
    }

    /** getFrom */
    public String U() {
        return mFrom;
    }

    /** getNotification */
    public Notification V() {
        return mNotification;
    }

    /** getData */
    public Map<String, String> T() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        /** getBody */
        public String a() {
            return mBody;
        }

        /** getTitle */
        public String c() {
            return mTitle;
        }
    }
}
