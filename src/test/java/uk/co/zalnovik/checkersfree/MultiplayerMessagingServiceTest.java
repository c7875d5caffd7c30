/*
 * Finds the one service that the manifest registers for the messaging event action and creates it
 * through Robolectric. It records each local broadcast of the NewToken and MultiplayerMessage
 * actions. Each test calls the service the way the messaging library would, then idles the main
 * looper so that queued broadcasts reach the receiver, then checks what was recorded. A new token
 * is passed on with its value, a message with notification keys is passed on with its title, body
 * and match, and a data-only message sends nothing.
 */
package uk.co.zalnovik.checkersfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerMessagingServiceTest {

    private final List<Intent> mReceived = new ArrayList<>();
    private FirebaseMessagingService mService;

    @Before
    public void startServiceAsRegistered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The query is limited to this package and must find exactly one service, so a missing or
        // second registration fails setup before any test runs.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(1, services.size());
        Class<? extends FirebaseMessagingService> serviceClass =
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        // The service class comes from the manifest's name, so the tests cover whichever class is
        // registered there.
        mService = Robolectric.buildService(serviceClass).create().get();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mReceived.add(intent);
            }
        };
        // Only these two actions are recorded, so a broadcast with any other action would not
        // appear in mReceived.
        IntentFilter filter = new IntentFilter("NewToken");
        filter.addAction("MultiplayerMessage");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** A data message as the messaging library hands it on; a notification adds its gcm.n keys. */
    private static Bundle message(String match) {
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("match", match);
        return message;
    }

    @Test
    public void newTokenIsBroadcast() {
        mService.onNewToken("token-1");
        // Local broadcasts are delivered on the main looper, so mReceived stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mReceived.size());
        assertEquals("NewToken", mReceived.get(0).getAction());
        assertEquals("token-1", mReceived.get(0).getStringExtra("token"));
    }

    @Test
    public void notificationIsBroadcastWithTitleBodyAndMatch() {
        Bundle message = message("m42");
        // Setting gcm.n.e to 1 marks the bundle as carrying a notification, which RemoteMessage
        // builds from the gcm.n keys.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Your move");
        message.putString("gcm.n.body", "Player moved");
        mService.onMessageReceived(new RemoteMessage(message));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mReceived.size());
        Intent intent = mReceived.get(0);
        assertEquals("MultiplayerMessage", intent.getAction());
        assertEquals("Your move", intent.getStringExtra("title"));
        assertEquals("Player moved", intent.getStringExtra("body"));
        assertEquals("m42", intent.getStringExtra("match"));
    }

    @Test
    public void messageWithoutNotificationBroadcastsNothing() {
        mService.onMessageReceived(new RemoteMessage(message("m42")));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mReceived.isEmpty());
    }
}
