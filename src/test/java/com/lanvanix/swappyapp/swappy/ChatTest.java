/*
 * Checks the chat screen end to end. Each test builds a mutual match on the server, starts the
 * app, opens the match from the right menu and then drives the chat. Match carries the two users,
 * their item ids and the running main screen, so a test can reach back into the right menu after
 * sending. Past messages are written straight into the app's local database before the chat opens.
 * Blocks and reports are read back from SwappyServer after the app posts them.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvanix.swappyapp.androidpushnotifications.ChatMessageList;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import server.SwappyServer;

/**
 * Inherits from AppTest the server start before each test, the crash check after it, and the
 * helpers for waiting, launching and posting.
 */
public class ChatTest extends AppTest {

    /** A match between the app's user (Ann, Bike) and Ben (Guitar), and the app showing it. */
    static class Match {
        /**
         * Email ids: user is the one signed in on the app, and owner holds the guitar and is the
         * one written to.
         */
        String user, owner;
        /**
         * Server item ids in the order HomeTest.neighbours returns them: the user's selected Bike
         * first, then the owner's Guitar.
         */
        int bike, guitar;
        ActivityController<MainActivity> main;
    }

    /** Matches the two users' items and starts the app, its right menu loaded with the match. */
    static Match match(String user, String owner) throws Exception {
        Match match = new Match();
        match.user = user;
        match.owner = owner;
        // neighbours signs the user in with the Bike selected, signs the owner up, places them
        // about 1.3 km apart and returns both item ids.
        int[] ids = HomeTest.neighbours(user, owner, "Guitar");
        match.bike = ids[0];
        match.guitar = ids[1];
        // A like is posted each way, the Bike toward the Guitar and the Guitar toward the Bike, so
        // the pair is a mutual match on the server.
        HomeTest.like(user, match.bike, match.guitar);
        HomeTest.like(owner, match.guitar, match.bike);
        // Gives the owner a profile picture, so the chat header has an owner image to load;
        // chatShowsTheMatchAndItsHistory waits for it.
        call("uploadProfilePic", Constant.KEY_FACEBOOK_ID, owner, Constant.KEY_IMAGE_INDEX_ID, "0",
                Constant.KEY_USER_IMAGE, Base64.getEncoder().encodeToString(picture(0x553311)));
        match.main = startMain();
        match.main.get().findViewById(R.id.button_right_menu).performClick();
        // Taken right after the tap, so it is the newest dialog the menu load showed; once it
        // hides, the match list has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return match;
    }

    /** Taps the match in the right menu, which opens its chat. */
    static ActivityController<ChatActivity> openChat(Match match) throws Exception {
        ListView list = (ListView) match.main.get().findViewById(R.id.menu_right_ListView);
        // The match is the menu's only row, so it sits at position 0; a freshly built row view
        // serves as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The chat activity is built from the intent that the menu tap started.
        return launch(nextStarted());
    }

    /**
     * Writes one message into the app's local chat table, as if it had arrived earlier. from and
     * to are the users' email ids, and time is a "yyyy-MM-dd HH:mm:ss" string that the screen
     * groups by date.
     */
    static void store(String from, String to, String text, String time) {
        ChatMessageList message = new ChatMessageList();
        message.setStrSenderFacebookId(from);
        message.setStrSenderId(from);
        message.setStrReceiverId(to);
        message.setStrMessage(text);
        message.setStrDateTime(time);
        message.setStrSenderName("");
        new DatabaseHandler(RuntimeEnvironment.getApplication()).insertChatMessage(message);
    }

    /**
     * Builds a fresh row view for the position and returns the text of the view with this id. It
     * returns null when that view is hidden, so a row without a date header compares equal to
     * null.
     */
    static String rowText(ListAdapter adapter, int position, int id) {
        TextView view = (TextView) adapter.getView(position, null, null).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The text goes in before the tap, because with an empty field the send button stays disabled.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message)).setText(text);
        chat.findViewById(R.id.send_chat_message_button).performClick();
    }

    @Test
    public void chatShowsTheMatchAndItsHistory() throws Exception {
        Match match = match("ann.c@example.com", "ben.c@example.com");
        // The five messages differ by year, then by month, then by day, and then share a day, so
        // each header case gets a row.
        store(match.owner, match.user, "Hi from last year", "2025-11-03 12:00:00");
        store(match.owner, match.user, "Hello", "2026-11-14 09:05:00");
        store(match.owner, match.user, "Hello again", "2026-12-14 09:05:00");
        store(match.user, match.owner, "Hi Ben", "2026-12-14 18:30:00");
        store(match.owner, match.user, "Is it still there?", "2026-12-15 07:45:00");
        ChatActivity chat = openChat(match).get();
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.owner_name)).getText().toString());
        assertEquals("Guitar", ((TextView) chat.findViewById(R.id.owner_item_name)).getText().toString());
        assertEquals("Bike", ((TextView) chat.findViewById(R.id.user_item_name)).getText().toString());
        // The owner image loads after the screen opens, so the test waits for it rather than
        // checking it at once.
        waitFor(() -> ((ImageView) chat.findViewById(R.id.owner_image)).getDrawable() != null);
        ListAdapter messages = chat.getListView().getAdapter();
        // Rows are loaded apart from the header, so the test waits until all five stored messages
        // are listed.
        waitFor(() -> messages.getCount() == 5);
        // A header for each change of date: another year, another month, another day.
        String[][] rows = {{"Hi from last year", "12:00 PM", "3 November 2025"}, {"Hello", "09:05 AM", "14 November 2026"},
                {"Hello again", "09:05 AM", "14 December 2026"}, {"Hi Ben", "06:30 PM", null},
                {"Is it still there?", "07:45 AM", "15 December 2026"}};
        // Each row is checked for its message text, its time in 12-hour form and its date header.
        // The fourth row shares its day with the third, so its header is hidden and rowText gives
        // null.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], rowText(messages, i, R.id.message_text));
            assertEquals(rows[i][1], rowText(messages, i, R.id.time));
            assertEquals(rows[i][2], rowText(messages, i, R.id.date));
        }

        chat.findViewById(R.id.back_button).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void sendingChecksTheTextAndKeepsWhatWasSent() throws Exception {
        Match match = match("cat.c@example.com", "dan.c@example.com");
        ChatActivity chat = openChat(match).get();
        // With the field still empty, the send button starts disabled.
        assertFalse(chat.findViewById(R.id.send_chat_message_button).isEnabled());
        StringBuilder tooLong = new StringBuilder();
        // Builds 451 characters, one past the 450 limit, so the toast reports an excess of 1.
        while (tooLong.length() < 451) {
            tooLong.append('a');
        }
        send(chat, tooLong.toString());
        assertEquals("Unable to Send Message! Exceeded 450 character limit by 1 characters.",
                ShadowToast.getTextOfLatestToast());

        send(chat, "Saturday at noon?");
        ListAdapter messages = chat.getListView().getAdapter();
        // The sent message shows as the chat's only row.
        waitFor(() -> messages.getCount() == 1);
        assertEquals("Saturday at noon?", rowText(messages, 0, R.id.message_text));
        // The message is also kept in the local database under the owner's id.
        assertEquals("Saturday at noon?", new DatabaseHandler(chat).getChatMessages(match.owner, 0, 10)
                .get(0).getStrMessage());
        // SessionManager keeps it as the owner's last message.
        assertEquals("Saturday at noon?", new SessionManager(chat).getLastMessage(match.owner));
        ListView menu = (ListView) match.main.get().findViewById(R.id.menu_right_ListView);
        View row = menu.getAdapter().getView(0, null, menu);
        // The right menu's row shows that preview in the third view of its second child group, so
        // this path must follow the row layout.
        assertEquals("Saturday at noon?",
                ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(2)).getText().toString());

        // Deleting the Guitar on the server leaves the user no matching item with the owner, so
        // the next send is refused.
        call("deleteItem", Constant.KEY_ITEM_ID, "" + match.guitar);
        send(chat, "Still there?");
        waitFor(() -> "You can only write to the owner of a matching item.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused send keeps the typed text in the field and leaves the field enabled, and no
        // row is added.
        assertEquals("Still there?", ((EditText) chat.findViewById(R.id.chat_message)).getText().toString());
        assertTrue(chat.findViewById(R.id.chat_message).isEnabled());
        assertEquals(1, messages.getCount());
    }

    @Test
    public void overflowMenuBlocksAndReportsAndItemsOpen() throws Exception {
        Match match = match("eve.c@example.com", "fin.c@example.com");
        ChatActivity chat = openChat(match).get();
        chat.findViewById(R.id.overflow_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Block item, as a tap on that menu entry
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.block_user));
        // The block is checked on the server, where the user's block list must come to hold the
        // owner.
        waitFor(() -> SwappyServer.blocksOf(match.user).contains(match.owner));

        chat.findViewById(R.id.overflow_menu_button).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.report_user));
        // Reporting asks for confirmation first. The report is recorded against the Guitar's id,
        // not against its owner.
        confirm();
        waitFor(() -> SwappyServer.reportsOf(match.guitar).contains(match.user));

        chat.findViewById(R.id.owner_item_image).performClick();
        Intent view = nextStarted();
        // The item screen is opened with the isFromChatScreen extra set, and it then hides its
        // like and dislike buttons.
        assertTrue(view.getBooleanExtra(Constant.isFromChatScreen, false));
        MatchedItem item = open(view);
        assertEquals(View.GONE, item.findViewById(R.id.like_dislike_button_layout).getVisibility());
        waitFor(() -> "Guitar".equals(((TextView) item.findViewById(R.id.item_name)).getText().toString()));
    }
}
