/*
 * Tests the FCM service by calling its callbacks directly on a Robolectric-built service. push()
 * builds data messages, and setPushEnabled writes the settings preference that decides whether a
 * notification is posted. The first test follows a push into the open messages list, into a
 * grouped notification and, on tap, to the linked page, with the message marked read on the
 * backend. The other tests cover token refresh before and after sign-in, UTC dates, pushes without
 * an id, and push turned off.
 */
package co.pritavio.androidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimeZone;

public class MyFirebaseMessagingServiceTest extends AppTestBase {

    /**
     * JUnit makes a new instance for each test, so this always holds the current test's
     * application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private MyFirebaseMessagingService service() {
        // create() runs only onCreate; the tests call onMessageReceived and onNewToken themselves.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A data message as FCM delivers it; the arguments are its data keys and values. */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("greenplains@fcm.googleapis.com");
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private void setPushEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once, so the service sees the value in the
        // same test even though the disk write is asynchronous.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.settings_push_key), enabled).apply();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushGoesFirstInTheOpenListAndItsNotificationOpensTheLinkedPageAndMarksItRead() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signIn("jsmith", "password1")).setup().get();
        // The messages screen is opened first, so its list is the one the push is inserted into.
        shadowOf(home).clickMenuItem(R.id.messages);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        shadowOf(home).clickMenuItem(R.id.refresh);   // jsmith's inbox: four messages, two unread
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        setPushEnabled(true);

        // The date is truncated to whole seconds so the string is an ISO-8601 instant with no
        // fraction, like the fixed dates in the last test.
        service().onMessageReceived(push("id", "p-1", "campaign_id", "cmp-dental", "message_id", "msg-p1",
                "title", "Dental check", "body", "Book your yearly check-up.", "deep_link", "dental",
                "partner_name", "Green Plains HR", "date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
        // The list update is posted to the main looper, so the looper is idled before the adapter
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Four inbox messages plus the push make five, and the push is at the top.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Dental check", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        Notification notification = shadowOf(notifications())
                .getNotification(MyFirebaseMessagingService.CAMPAIGN_MESSAGE_NOTIFICATION_ID);
        // Two unread inbox messages plus the new push give the three in the title.
        assertEquals("3 new messages", shadowOf(notification).getContentTitle());
        // EXTRA_TEXT_LINES holds the inbox-style lines, and the first line is the push's body.
        assertEquals("Book your yearly check-up.", notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals(MyFirebaseMessagingService.CAMPAIGN_MESSAGE_CHANNEL_ID, notification.getChannelId());

        // Tapping the notification opens HomeActivity, which opens the message's page and marks it read.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        waitUntil(() -> "Dental".equals(opened.getSupportActionBar().getTitle()));
        // Opening the push marks it read, so three unread messages become two.
        assertEquals(2, PreferenceHelper.getInstance(mApp).getUnreadMessages().size());
        // The read state reaches the backend as exactly one PUT for the push's id.
        waitUntil(() -> backend.requestCount("PUT", "/v1/user/inbox/p-1") == 1);
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithTheStandInWhenSignedIn() {
        // Before sign-in the token can only be stored; registration with the backend is checked
        // only after signIn.
        service().onNewToken("token-1");
        assertEquals("token-1", PreferenceHelper.getInstance(mApp).getFirebasePushToken());

        signIn("jsmith", "password1");
        service().onNewToken("token-2");
        assertEquals("token-2", PreferenceHelper.getInstance(mApp).getFirebasePushToken());
        // Registration is a network call, so it is polled.
        waitUntil(() -> "token-2".equals(backend.pushToken("jsmith")));
    }

    @Test
    public void pushDateIsUtcAMessageWithoutIdIsDroppedAndPushOffPostsNoNotification() {
        // The default zone is set behind UTC, so a date wrongly read as local time would land five
        // or six hours off; the finally restores it for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            signIn("jsmith", "password1");
            setPushEnabled(false);
            MyFirebaseMessagingService service = service();
            service.onMessageReceived(push("id", "p-2", "title", "Dated", "body", "b", "date", "2024-05-01T12:00:00Z"));
            // This push has no id, so it must not be stored at all.
            service.onMessageReceived(push("title", "No id", "body", "b", "date", "2024-05-01T12:00:00Z"));
            // received is taken before the undated push, so that push's date, the time it was
            // received, must be at least this value.
            long received = System.currentTimeMillis();
            service.onMessageReceived(push("id", "p-3", "title", "Undated", "body", "b"));

            List<Message> messages = PreferenceHelper.getInstance(mApp).getMessages();
            assertEquals(2, messages.size());
            // The last stored push sits at index 0, which puts p-2 at index 1 with its UTC date
            // kept exactly.
            assertEquals("p-2", messages.get(1).id);
            assertEquals(Instant.parse("2024-05-01T12:00:00Z").toEpochMilli(), messages.get(1).date);
            assertTrue(messages.get(0).date >= received);
            // With push turned off the messages are still stored, but no notification is posted.
            assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
