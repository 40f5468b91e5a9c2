/*
 * Robolectric tests that drive FcmMessagingService the way Android would. setUp clears the shared
 * static state and creates the service through Robolectric's service lifecycle. Each test then
 * either feeds a data map to onMessageReceived and inspects what the shadow NotificationManager
 * holds, or calls onNewToken and reads Prefs. The topic test instead goes through the game
 * screen's JS bridge, so it starts the login and game activities.
 */
package com.briberia.mobile;

import static com.briberia.mobile.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.briberia.zsiros.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push messages and topics (P1, P2, G30), with FcmMessagingService started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Created fresh in setUp for every test, so no message handling carries over between tests.
     */
    private FcmMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        resetStandIns();
        // create() runs onCreate as Android would before delivering any message.
        service = Robolectric.buildService(FcmMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Turns alternating key/value arguments into the message data, so ("a", "1", "b", "2") becomes
     * {a=1, b=2}. An odd count throws at keysAndValues[i + 1].
     */
    private Notification receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Takes the newest notification, since earlier posts in the same test stay in the list.
        // The second receive in typesPickChannelTitleAndBodyAndOptionsApply therefore gets the
        // gift, not the request. Null only means nothing was posted at all in this test.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    /**
     * The URI form the channel sound is compared against: the app package followed by the raw
     * resource id.
     */
    private static String sound(int rawId) {
        return "android.resource://com.briberia.zsiros/" + rawId;
    }

    // P1
    @Test
    public void infoMessageBecomesNotificationThatOpensLoginWithPayload() {
        // No droid_not_type is sent, which the assertions expect to mean the INFO channel. The key
        // "extra" is not a notification option, yet it must still reach the tap payload.
        Notification n = receive("droid_not_title", "News", "droid_not_message", "A new table is open", "extra", "x y");

        assertEquals("INFO", n.getChannelId());
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new table is open", n.extras.getString(Notification.EXTRA_TEXT));
        // Red is what the test expects when no color is sent.
        assertEquals(Color.RED, n.color);
        NotificationChannel channel = notifications.getNotificationChannel("INFO");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals(sound(R.raw.challenge_received), channel.getSound().toString());

        // The content PendingIntent may carry several intents; the last one is the activity
        // actually shown on tap.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The whole message data travels in this bundle, including the droid_not_ keys, as the
        // title check shows.
        Bundle payload = open.getBundleExtra("android_notification_bundle");
        assertEquals("x y", payload.getString("extra"));
        assertEquals("News", payload.getString("droid_not_title"));
    }

    // P1: each type picks its channel and texts; sent options are applied
    @Test
    public void typesPickChannelTitleAndBodyAndOptionsApply() {
        // For GAME_REQUEST, the sent title and message are replaced: the player name becomes the
        // title and a string resource the body. Color "-16776961" is 0xFF0000FF as a signed int,
        // which is Color.BLUE.
        Notification request = receive("droid_not_type", "GAME_REQUEST", "droid_not_title", "t", "droid_not_message", "m",
                "droid_not_player_name", "Anna", "droid_not_sound_id", "15", "droid_not_color", "-16776961",
                "droid_not_ongoing", "true", "droid_not_only_alert_once", "true", "droid_not_subtext", "sub",
                "droid_not_content_info", "info");
        assertEquals("REQUESTS", request.getChannelId());
        assertEquals("Anna", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.not_game_request_message), request.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("REQUESTS").getImportance());
        assertEquals(sound(R.raw.error), notifications.getNotificationChannel("REQUESTS").getSound().toString());
        assertEquals(Color.BLUE, request.color);
        assertTrue((request.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((request.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals("sub", request.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("info", request.extras.getString(Notification.EXTRA_INFO_TEXT));

        // For GIFT_GOLD, the title is built from the amount ("50" gives "You got 50 gold"). Sound
        // id 99 falls back to the default sound, and "#0000FF" is not taken as a color, so red
        // stays.
        Notification gift = receive("droid_not_type", "GIFT_GOLD", "droid_not_amount", "50",
                "droid_not_sound_id", "99", "droid_not_color", "#0000FF");
        assertEquals("GIFTS", gift.getChannelId());
        assertEquals("You got 50 gold", gift.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.not_gift_gold_message), gift.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(sound(R.raw.challenge_received), notifications.getNotificationChannel("GIFTS").getSound().toString());
        assertEquals(Color.RED, gift.color);
        assertEquals(0, gift.flags & Notification.FLAG_ONGOING_EVENT);
    }

    // P1: an unknown type posts nothing
    @Test
    public void unknownTypePostsNothing() {
        // The first receive in this test, so null proves the CHAT type posted nothing.
        assertNull(receive("droid_not_type", "CHAT", "droid_not_title", "t", "droid_not_message", "m"));
    }

    // P2
    @Test
    public void newTokenIsSavedAndFlaggedOnlyWhenItDiffers() {
        Prefs prefs = Prefs.getInstance(service);
        service.onNewToken("token-1");
        assertEquals("token-1", prefs.getSetting("androidGCMToken", null));
        assertEquals("true", prefs.getSetting("androidGCMTokenChanged", null));

        // The test clears the flag by hand, then checks that resending the same token leaves it
        // false and that a different token sets it again.
        prefs.saveSetting("androidGCMTokenChanged", "false");
        service.onNewToken("token-1");
        assertEquals("false", prefs.getSetting("androidGCMTokenChanged", null));
        service.onNewToken("token-2");
        assertEquals("token-2", prefs.getSetting("androidGCMToken", null));
        assertEquals("true", prefs.getSetting("androidGCMTokenChanged", null));
    }

    // G30
    @Test
    public void pageSubscribesAndUnsubscribesTopics() {
        // A guest game is needed because the bridge exists only as the JavaScript interface of the
        // game screen's WebView.
        JSBridge bridge = bridge(guestGame().get());
        bridge.subscribeToFcmTopic("tournaments");
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("tournaments"));
        bridge.unsubscribeFromFcmTopic("tournaments");
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("tournaments"));
    }
}
