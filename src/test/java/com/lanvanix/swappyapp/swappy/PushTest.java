/*
 * Delivers pushes as the broadcast the app's receiver listens for. Either the open ChatActivity
 * takes the message, or the receiver starts GcmIntentService, which the tests run by hand to read
 * the notification it posts. push builds the intent with the fields the app reads, and deliver
 * sends it and drains the main looper. notification runs the started service and fetches what it
 * posted by id, and opens reads the intent that tapping the notification would fire. Results are
 * checked in the chat list, the local database, SessionManager's last message and the screen each
 * notification leads to.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanvanix.swappyapp.androidpushnotifications.GcmIntentService;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;

/**
 * Google's push service is not rebuilt: these tests do its part, handing GcmBroadcastReceiver the
 * intent the service would deliver, and then, as the system, running the service it starts.
 */
public class PushTest extends AppTest {

    /**
     * The action extra picks the kind of push: these tests use 2 for a chat message, 3 for a match
     * and 1 for news. mid comes from nanoTime so pushes do not share a message id. sfid names the
     * sender, and senderItemId and itemId carry the match's guitar and bike ids.
     */
    static Intent push(String action, String payload, ChatTest.Match match) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm")
                .putExtra("payload", payload).putExtra("action", action).putExtra("mt", "1")
                .putExtra("mid", "m" + System.nanoTime()).putExtra("sname", "Ben")
                .putExtra("dt", "2026-12-16 10:00:00").putExtra("sfid", match.owner)
                .putExtra("senderItemId", "" + match.guitar).putExtra("itemId", "" + match.bike);
    }

    static void deliver(Intent push) {
        // An ordered broadcast reaches the receiver the way a real push would. Idling the main
        // looper afterwards lets the receiver, and anything it posts, run before the test goes on.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the receiver started and gives the notification it posted. */
    static Notification notification(int id) throws Exception {
        // Checks that the next started service is GcmIntentService, then runs its handleIntent
        // synchronously on the test thread.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests expect these notification ids: 2 for a chat message, 1 for a match and 3 for
        // news.
        return shadowOf(manager).getNotification(id);
    }

    static Intent opens(Notification notification) {
        // The saved intent is what tapping the notification would start, read through the
        // PendingIntent's shadow.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageToTheOpenChatShowsAtOnce() throws Exception {
        ChatTest.Match match = ChatTest.match("ann.p@example.com", "ben.p@example.com");
        ChatActivity chat = ChatTest.openChat(match).get();
        ListAdapter messages = chat.getListView().getAdapter();
        // While the chat for this match is on screen, the message must show in its list without
        // any notification.
        deliver(push("2", "Ben: Is the bike still there?", match));
        waitFor(() -> messages.getCount() == 1);
        assertEquals("Ben: Is the bike still there?", ChatTest.rowText(messages, 0, R.id.message_text));
        waitFor(() -> new DatabaseHandler(chat).getChatMessages(match.owner, 0, 10).size() == 1);
        // The last message is stored as the text after the sender's colon, keeping the leading
        // space: "Ben: Is the bike still there?" gives " Is the bike still there?".
        assertEquals(" Is the bike still there?", new SessionManager(chat).getLastMessage(match.owner));
        // No service start is recorded, so the open chat handled the push without the notification
        // service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A message from another match is kept in that match's chat, not in the open one.
        deliver(push("2", "Rosa: Still swapping?", match).putExtra("sfid", "rosa.p@example.com"));
        waitFor(() -> new DatabaseHandler(chat).getChatMessages("rosa.p@example.com", 0, 10).size() == 1);
        assertEquals(1, new DatabaseHandler(chat).getChatMessages(match.owner, 0, 10).size());
        // The open chat's list still shows only its own single row.
        assertEquals(1, messages.getCount());
    }

    @Test
    public void messageWithoutTheChatIsKeptAndNotified() throws Exception {
        ChatTest.Match match = ChatTest.match("cat.p@example.com", "dan.p@example.com");
        StringBuilder text = new StringBuilder("Ben: ");
        // Appends five-character words to the five-character prefix until the length reaches 120.
        // 5 + 23 × 5 makes it exactly 120, well past the notification cut.
        while (text.length() < 120) {
            text.append("blah ");
        }
        deliver(push("2", text.toString(), match));
        Notification notification = notification(2);
        // The service must have released its wake lock by the time handling ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Ben", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification body keeps the first 97 characters plus three dots, 100 in all. The
        // chat opened below must show the whole 120.
        assertEquals(text.substring(0, 97) + "...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitFor(() -> new DatabaseHandler(RuntimeEnvironment.getApplication())
                .getChatMessages(match.owner, 0, 10).size() == 1);

        Intent open = opens(notification);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Opening the chat from the notification must show the sender's name and the full stored
        // message.
        ChatActivity chat = open(open);
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.owner_name)).getText().toString());
        ListAdapter messages = chat.getListView().getAdapter();
        waitFor(() -> messages.getCount() == 1);
        assertEquals(text.toString(), ChatTest.rowText(messages, 0, R.id.message_text));
    }

    @Test
    public void matchAndNewsPushesNotifyTheMainScreen() throws Exception {
        signIn("eve.p@example.com", "Eve");
        ChatTest.Match match = new ChatTest.Match();
        match.user = "eve.p@example.com";
        match.owner = "fin.p@example.com";
        match.bike = 901;
        match.guitar = 902;
        // Action 3 is a match. Its notification opens MainActivity with the right menu open, and
        // the bike's id 901 becomes selectedItemId.
        deliver(push("3", "Swappy: Ben likes your item", match));
        Intent main = opens(notification(1));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("startMainWithOpenRightMenu", false));
        assertEquals(901, prefs().getInt("selectedItemId", 0));
        // The match is saved under bike 901 and names guitar 902, owned by the sender, as the
        // other item.
        waitFor(() -> new DatabaseHandler(RuntimeEnvironment.getApplication()).getMatchList("901") != null);
        ArrayList<MatchesModel> stored = new DatabaseHandler(RuntimeEnvironment.getApplication()).getMatchList("901");
        assertEquals("902", stored.get(0).getItemId());
        assertEquals("fin.p@example.com", stored.get(0).getOwnerId());
        assertEquals(" Ben likes your item", new SessionManager(RuntimeEnvironment.getApplication())
                .getLastMessage("fin.p@example.com"));

        // Action 1 is news: it also opens MainActivity. Passing true as the default below shows
        // the right-menu flag is set to false, not just absent.
        deliver(push("1", "Swappy: New items near you", match));
        Intent news = opens(notification(3));
        assertEquals(MainActivity.class.getName(), news.getComponent().getClassName());
        assertFalse(news.getBooleanExtra("startMainWithOpenRightMenu", true));
    }
}
