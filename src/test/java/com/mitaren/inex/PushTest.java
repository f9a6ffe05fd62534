/*
 * Drives the FCM listener service directly with hand-built data messages and checks what the
 * notification manager shows afterwards. push clears earlier notifications, delivers one message
 * and reads back the first notification Robolectric recorded. assertPosted then checks its title,
 * its text and the activity its tap opens. The first test covers messages that should post, first
 * signed out and then after signIn loads an account into App. The second covers messages that
 * should post nothing. The service and manager are built once per test instance and shared by both
 * helpers.
 */
package com.mitaren.inex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.mitaren.inex.app.App;
import com.mitaren.inex.service.MyFcmListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Backend {

    /**
     * Built through Robolectric's service controller so onCreate runs before any message is
     * delivered.
     */
    private final MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    private final NotificationManager manager =
            (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void messagesPostNotificationsWithTheirTapTargets() throws Exception {
        // Signed out, type 1 still posts, but its tap opens AppActivity rather than the
        // MainActivity it opens once signed in.
        assertPosted(push("1", "0"), "Message 1", AppActivity.class);

        String me = signIn();
        assertPosted(push("1", "0"), "Message 1", MainActivity.class);
        assertPosted(push("2", "0"), "Message 2", MainActivity.class);
        // For types 6 and 10 the shown text is not the msg field, and the accountId sent is the
        // signed-in one.
        assertPosted(push("6", me), "You have a new comment", NotificationsActivity.class);
        assertPosted(push("8", me), "Message 8", MainActivity.class);
        assertPosted(push("10", me), "You have a new reply", NotificationsActivity.class);
    }

    @Test
    public void otherTypesAccountsAndSignedOutPostNothing() throws Exception {
        // Signed out, type 2 posts nothing even though it posts once signed in.
        assertNull(push("2", "0"));
        assertNull(push("8", "0"));

        String me = signIn();
        // One above the signed-in id is certain to differ from it, so it stands for a message
        // meant for another account.
        String other = String.valueOf(Long.parseLong(me) + 1);
        assertNull(push("3", me));
        assertNull(push("6", other));
        assertNull(push("8", other));
        assertNull(push("10", other));
    }

    private static String signIn() throws Exception {
        // Creates a fresh account and loads it into App as the current session; the id comes back
        // as text because push data values are strings.
        org.json.JSONObject account = Backend.signUp("push");
        App.getInstance().parseAccount(account);
        return String.valueOf(account.getLong("accountId"));
    }

    /** Delivers a message as Firebase would and returns the notification now showing, or null. */
    private Notification push(String type, String accountId) {
        // Clearing first makes get(0) below the notification from this message, not one left by an
        // earlier push in the same test.
        manager.cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("msg", "Message " + type);
        data.put("type", type);
        data.put("accountId", accountId);
        // The handler runs synchronously, so anything it posts is already recorded when this
        // returns.
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static void assertPosted(Notification notification, String text, Class<?> target) {
        assertEquals("Inex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent can carry a stack of intents, and the last one is the activity a tap
        // actually shows.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(target.getName(), opened[opened.length - 1].getComponent().getClassName());
    }
}
