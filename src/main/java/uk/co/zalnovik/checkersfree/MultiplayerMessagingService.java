/*
 * Firebase messaging service that passes what it receives on to the app through
 * LocalBroadcastManager. Messages with a notification payload become a "MultiplayerMessage"
 * broadcast carrying title, body and the data entry "match", and refreshed tokens become a
 * "NewToken" broadcast. Receivers must register for those action strings to get them.
 */
package uk.co.zalnovik.checkersfree;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MultiplayerMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MultiplayerMessaging";
    private LocalBroadcastManager mBroadcaster;

    private Handler mActivityHandler = null;

    @Override
    public void onCreate() {

        // Set here before either callback runs, since both use it without a null check.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            Intent messageIntent = new Intent("MultiplayerMessage");
            messageIntent.putExtra("title", remoteMessage.getNotification().getTitle());
            messageIntent.putExtra("body", remoteMessage.getNotification().getBody());
            // Map.get returns null when the data has no "match" key, so receivers may get a null
            // extra.
            messageIntent.putExtra("match", remoteMessage.getData().get("match"));

            mBroadcaster.sendBroadcast(messageIntent);
        }
    }

    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token");
        Intent tokenIntent = new Intent("NewToken");
        tokenIntent.putExtra("token", token);

        mBroadcaster.sendBroadcast(tokenIntent);
    }

    public void setActivityHandler(Handler h) {

        mActivityHandler = h;
    }

}
