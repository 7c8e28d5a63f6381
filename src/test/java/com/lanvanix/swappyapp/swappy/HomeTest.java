/*
 * Drives the home screen's swap deck and the screens it leads to. Each test first sets up users,
 * locations, items and likes by posting to the server as another device would. It then starts the
 * app through SplashActivity and waits on the deck, the info message or the intent the app
 * started. neighbours is the usual setup and returns the app user's selected Bike first, then the
 * other user's items; ChatTest reuses it and like. Cards are answered either on the deck, through
 * tap and swipe, or on the MatchedItem screen, after which the test pauses and resumes
 * MainActivity before checking the deck.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import server.SwappyServer;

public class HomeTest extends AppTest {

    /**
     * Sets a user's position on the server, with coordinates passed as decimal strings.
     */
    static void locate(String user, String latitude, String longitude) throws Exception {
        call("updateLocation", Constant.KEY_FACEBOOK_ID, user, Constant.KEY_CURRENT_LATITUDE, latitude,
                Constant.KEY_CURRENT_LONGITUDE, longitude);
    }

    /** Chooses the item for swapping, with what the app keeps of it. */
    static void select(int itemId, String name) throws Exception {
        // The URL of the first picture the server lists for the item becomes the saved image of
        // the chosen item.
        String picture = call("getItemPics", Constant.KEY_ITEM_ID, "" + itemId).getJSONArray("images")
                .getJSONObject(0).getString("url");
        // Writes the preference keys the app keeps for a chosen item: selectedItemId, plus
        // itemName_<id> and itemImage_<id>_0.
        prefs().edit().putInt("selectedItemId", itemId).putString("itemName_" + itemId, name)
                .putString("itemImage_" + itemId + "_0", picture).commit();
    }

    /** Each pair of neighbours lives in a town of its own, far from the others. */
    private static int town;

    /** Two users 1.3 km apart: the app's user, with a chosen item, and another with items. */
    static int[] neighbours(String user, String other, String... otherItems) throws Exception {
        // Signing in stores the user's id in the preferences, so the started app acts as this
        // user; the other user exists only on the server.
        signIn(user, "Ann");
        signUp(other, "Ben", "secret");
        // Each call moves the pair 3 degrees of longitude east of the last, far beyond the 1.3 km
        // between neighbours, so one pair is not meant to see another pair's items.
        town += 3;
        locate(user, "52.52", "" + town);
        // The pair differs by 0.01 degrees in both latitude and longitude. At latitude 52.5 that
        // is about 1.11 km north and 0.68 km east, and sqrt(1.11² + 0.68²) gives about 1.3 km.
        locate(other, "52.53", "" + (town + 0.01));
        int[] ids = new int[otherItems.length + 1];
        // The app user's Bike has one picture, and each of the other user's items has two, which
        // matchedItemShowsTheItemAndTakesAnswers counts in the gallery.
        ids[0] = createItem(user, "Bike", "10", "100", 1);
        select(ids[0], "Bike");
        for (int i = 0; i < otherItems.length; i++) {
            ids[i + 1] = createItem(other, otherItems[i], "10", "100", 2);
        }
        return ids;
    }

    /**
     * Waits until the deck holds exactly this many card views. The last child draws on top, so it
     * is the card being answered.
     */
    static RelativeLayout deck(MainActivity main, int cards) throws Exception {
        RelativeLayout deck = (RelativeLayout) main.findViewById(R.id.matched_item_layout);
        waitFor(() -> deck.getChildCount() == cards);
        return deck;
    }

    static String name(View card) {
        return ((TextView) card.findViewById(R.id.item_name)).getText().toString();
    }

    /** A finger pressing the view and lifting it, as the buttons of the deck expect. */
    static void tap(View view) {
        // Down and up at the same point 80 ms apart, with no move between them, so the deck sees a
        // press and not a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A finger dragging the card past a sixth of the screen to the right and lifting it. */
    static void swipe(View card) {
        // The finger moves from x 10 to 20 plus a sixth, which is a sixth plus 10 pixels. On a
        // 320-pixel-wide screen, sixth is 53 and the finger goes from 10 to 73.
        int sixth = card.getResources().getDisplayMetrics().widthPixels / 6;
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20 + sixth, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 20 + sixth, 50, 0));
    }

    /**
     * Posts user action 1 for item toward other. In the tests, a like posted beforehand lets the
     * app's own like of the other item complete a match.
     */
    static void like(String user, int item, int other) throws Exception {
        call("inviteAction", Constant.KEY_ITEM_ID, "" + item, Constant.KEY_INVITEE_ITEM_ID, "" + other,
                Constant.KEY_USER_ACTION, "1");
    }

    @Test
    public void withoutAnItemHomeOffersToAddOne() throws Exception {
        signIn("amy.h@example.com", "Amy");
        ActivityController<MainActivity> main = startMain();
        TextView info = (TextView) main.get().findViewById(R.id.info_message);
        // The greeting uses the signed-in first name, followed by the no-item text on a new line.
        waitFor(() -> ("Hi Amy!\n" + text(R.string.home_no_item_selected)).equals(info.getText().toString()));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.add_item_button_layout).getVisibility());
        main.get().findViewById(R.id.add_item_button).performClick();
        Intent add = nextStarted();
        assertEquals(EditItemActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens EditItemActivity with the new_item extra set.
        assertTrue(add.getBooleanExtra("new_item", false));

        // Back on Home with an item chosen meanwhile, the scan starts.
        locate("amy.h@example.com", "-45.87", "170.5");
        select(createItem("amy.h@example.com", "Tent", "10", "100", 1), "Tent");
        // Pausing and resuming plays the return to Home. The scan then runs for the Tent at a spot
        // where no items lie near.
        main.pause().resume();
        waitFor(() -> "No items near you right now. Invite your friends to swap!".equals(info.getText().toString()));
    }

    @Test
    public void deckPassesAndLikesUntilAMatch() throws Exception {
        // ids holds the Bike, the Guitar and the Piano. The other user's earlier like of the Bike
        // with the Guitar is what this test completes.
        int[] ids = neighbours("ann.h@example.com", "ben.h@example.com", "Guitar", "Piano");
        like("ben.h@example.com", ids[1], ids[0]);
        MainActivity main = startMain().get();
        RelativeLayout deck = deck(main, 2);
        // The Piano, the last item created, is the top card at child 1.
        assertEquals("Piano", name(deck.getChildAt(1)));
        assertEquals("A Piano in good shape",
                ((TextView) deck.getChildAt(1).findViewById(R.id.item_description)).getText().toString());

        // Passing removes only the top card and leaves the Guitar at child 0.
        tap(main.findViewById(R.id.dislike_button));
        deck(main, 1);
        assertEquals("Guitar", name(deck.getChildAt(0)));
        // Liking the Guitar meets the earlier like, so MatchFoundActivity starts with the Guitar's
        // id and its owner.
        tap(main.findViewById(R.id.like_button));
        Intent found = nextStarted();
        assertEquals(MatchFoundActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("" + ids[1], found.getStringExtra("matchedItemId"));
        assertEquals("ben.h@example.com", found.getStringExtra("matchedOwnerId"));

        // The match is also stored locally under the Bike's id, with the Guitar as its only entry.
        ArrayList<MatchesModel> stored = new DatabaseHandler(main).getMatchList("" + ids[0]);
        assertEquals(1, stored.size());
        assertEquals("Guitar", stored.get(0).getItemName());
        // Once both cards are answered, the server's findMatches answer for the Bike is expected
        // to carry errNum 21.
        assertEquals(21, call("findMatches", Constant.KEY_ITEM_ID, "" + ids[0],
                Constant.KEY_FACEBOOK_ID, "ann.h@example.com").getInt("errNum"));
    }

    @Test
    public void swipingACardPastASixthRemovesItWithoutAnAnswer() throws Exception {
        // The pair gets two items, a Drum and a Flute; the Flute, created last, is on top.
        neighbours("cal.h@example.com", "dee.h@example.com", "Drum", "Flute");
        MainActivity main = startMain().get();
        RelativeLayout deck = deck(main, 2);
        swipe(deck.getChildAt(1));
        // The swiped card leaves the deck at once, with no wait on the server.
        assertEquals(1, deck.getChildCount());
        // A tap with no drag leaves the next card where it is.
        tap(deck.getChildAt(0));
        // The tap leaves the remaining card in place, so only a drag removes a card.
        assertEquals(1, deck.getChildCount());
        swipe(deck.getChildAt(0));
        assertEquals(0, deck.getChildCount());
        // Without Constant.swipeSystem the swipe sends nothing, so the next scan brings them back.
        deck(main, 2);
        // After the rescan the Drum is again at the bottom of the deck.
        assertEquals("Drum", name(deck.getChildAt(0)));
    }

    @Test
    public void cardAnsweredOnTheMatchedItemScreenCountsAsOne() throws Exception {
        // Three cards, with the Harp on top, so one answer given on the other screen still leaves
        // two cards to count.
        neighbours("mia.h@example.com", "ned.h@example.com", "Drum", "Flute", "Harp");
        ActivityController<MainActivity> main = startMain();
        RelativeLayout deck = deck(main.get(), 3);
        // The info button opens the top card on the MatchedItem screen.
        tap(main.get().findViewById(R.id.matched_item_info_button));
        MatchedItem harp = open(nextStarted());
        waitFor(() -> "Harp".equals(((TextView) harp.findViewById(R.id.item_name)).getText().toString()));
        harp.findViewById(R.id.dislike_button).performClick();
        waitFor(harp::isFinishing);
        main.pause().resume();
        // Back on Home, only the Harp's card is gone and two cards remain.
        assertEquals(2, deck.getChildCount());
        swipe(deck.getChildAt(1));
        assertEquals(1, deck.getChildCount());
        // One swipe leaves one card and the deck still showing, so the Harp's answer was not
        // counted a second time.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.match_found_layout).getVisibility());
    }

    @Test
    public void nothingNearShowsTheServersMessageAndInvite() throws Exception {
        signIn("eli.h@example.com", "Eli");
        // Placed far from every pair that neighbours places, so the scan finds nothing.
        locate("eli.h@example.com", "-33.86", "151.2");
        int item = createItem("eli.h@example.com", "Tent", "10", "100", 1);
        select(item, "Tent");
        MainActivity main = startMain().get();
        TextView info = (TextView) main.findViewById(R.id.info_message);
        waitFor(() -> "No items near you right now. Invite your friends to swap!".equals(info.getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.invite_button_layout).getVisibility());
        main.findViewById(R.id.invite_button).performClick();
        Intent chooser = nextStarted();
        // The invite button starts a chooser, and the share intent itself rides in the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.share_intent_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unknownLocationOffersTheManualLocation() throws Exception {
        // No position is sent to the server and no live fix is simulated, so the app has no
        // location to scan from.
        signIn("fio.h@example.com", "Fio");
        int item = createItem("fio.h@example.com", "Kayak", "10", "100", 1);
        select(item, "Kayak");
        MainActivity main = startMain().get();
        assertAlert(text(R.string.alert_location_unknown));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button leads to the settings screen, where a dialog with a country field
        // shows.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.country) != null);
        assertEquals(text(R.string.l_menu_settings),
                ((TextView) main.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void matchedItemShowsTheItemAndTakesAnswers() throws Exception {
        int[] ids = neighbours("gil.h@example.com", "hob.h@example.com", "Guitar", "Piano");
        ActivityController<MainActivity> main = startMain();
        RelativeLayout deck = deck(main.get(), 2);
        tap(main.get().findViewById(R.id.matched_item_info_button));
        MatchedItem piano = open(nextStarted());
        TextView distance = (TextView) piano.findViewById(R.id.distance);
        // The distance fills in after a load, so the test waits for it before reading the other
        // fields.
        waitFor(() -> distance.getText().length() > 0);
        assertEquals("Piano", ((TextView) piano.findViewById(R.id.item_name)).getText().toString());
        assertEquals("Owner: Ben", ((TextView) piano.findViewById(R.id.item_owner_name)).getText().toString());
        assertEquals("A Piano in good shape", ((TextView) piano.findViewById(R.id.item_description)).getText().toString());
        // The 1.3 km follows from the 0.01-degree offsets that neighbours sets.
        assertEquals("About 1.3 km away", distance.getText().toString());
        assertEquals("Last seen less than an hour ago",
                ((TextView) piano.findViewById(R.id.active_time)).getText().toString());
        assertEquals(2, ((ExtendedGallery) piano.findViewById(R.id.item_image_extended_gallery)).getAdapter().getCount());
        // The Piano's two pictures are both in the gallery, with one child view each in
        // image_count.
        assertEquals(2, ((LinearLayout) piano.findViewById(R.id.image_count)).getChildCount());

        piano.findViewById(R.id.report_button).performClick();
        confirm();
        // ids[2] is the Piano, so the report must be recorded against it.
        waitFor(() -> SwappyServer.reportsOf(ids[2]).contains("gil.h@example.com"));
        piano.findViewById(R.id.like_button).performClick();
        waitFor(piano::isFinishing);
        main.pause().resume();
        // The like given on this screen removed the Piano from the deck and left the Guitar.
        assertEquals(1, deck.getChildCount());

        // With miles chosen, the same 1.3 km, about 0.81 mi, shows as less than 1 mi.
        new SessionManager(RuntimeEnvironment.getApplication()).setDistanceUnit("mi");
        tap(main.get().findViewById(R.id.matched_item_info_button));
        MatchedItem guitar = open(nextStarted());
        TextView miles = (TextView) guitar.findViewById(R.id.distance);
        waitFor(() -> "Less than 1 mi away".equals(miles.getText().toString()));
        assertEquals("Guitar", ((TextView) guitar.findViewById(R.id.item_name)).getText().toString());
        // With the Guitar deleted on the server, the like brings up an alert, and the screen stays
        // open until the alert is confirmed.
        call("deleteItem", Constant.KEY_ITEM_ID, "" + ids[1]);
        guitar.findViewById(R.id.like_button).performClick();
        assertAlert("This item is no longer available.");
        assertFalse(guitar.isFinishing());
        confirm();
        assertTrue(guitar.isFinishing());
    }

    @Test
    public void lastCardPassedOnTheMatchedItemScreenClosesTheDeck() throws Exception {
        // A single Drum card, so passing it on the item screen empties the deck.
        neighbours("kai.h@example.com", "lea.h@example.com", "Drum");
        ActivityController<MainActivity> main = startMain();
        deck(main.get(), 1);
        tap(main.get().findViewById(R.id.matched_item_info_button));
        MatchedItem drum = open(nextStarted());
        waitFor(() -> "Drum".equals(((TextView) drum.findViewById(R.id.item_name)).getText().toString()));
        drum.findViewById(R.id.dislike_button).performClick();
        waitFor(drum::isFinishing);
        main.pause().resume();
        // With the deck empty, the match layout is hidden, and a rescan brings the no-items
        // message.
        assertEquals(View.GONE, main.get().findViewById(R.id.match_found_layout).getVisibility());
        TextView info = (TextView) main.get().findViewById(R.id.info_message);
        waitFor(() -> "No items near you right now. Invite your friends to swap!".equals(info.getText().toString()));
    }

    @Test
    public void matchFoundShowsBothItemsAndLeadsToTheChat() throws Exception {
        int[] ids = neighbours("ivy.h@example.com", "jon.h@example.com", "Camera");
        // The other user's earlier like of the Bike turns this like into a match.
        like("jon.h@example.com", ids[1], ids[0]);
        MainActivity main = startMain().get();
        deck(main, 1);
        tap(main.findViewById(R.id.like_button));
        Intent foundIntent = nextStarted();
        MatchFoundActivity found = open(foundIntent);
        // The info line names the owner as Ben, because neighbours signs every other user up under
        // that name.
        assertEquals("Ben wants to swap his/her item with you:\nCamera",
                ((TextView) found.findViewById(R.id.info)).getText().toString());
        assertNotNull(((ImageView) found.findViewById(R.id.friend_image)).getDrawable());
        // The friend image is already set when the screen opens, while the user's own image loads
        // later.
        waitFor(() -> ((ImageView) found.findViewById(R.id.user_image)).getDrawable() != null);

        found.findViewById(R.id.send_message_button).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("" + ids[1], chat.getStringExtra("matchedItemId"));
        assertEquals("jon.h@example.com", chat.getStringExtra("matchedOwnerId"));
        // Tapping send message starts the chat with the matched item and owner, and finishes the
        // match screen.
        assertTrue(found.isFinishing());

        // The same intent builds a fresh screen to try the other button, and keep swiping finishes
        // it.
        MatchFoundActivity again = open(foundIntent);
        again.findViewById(R.id.keep_swiping_button).performClick();
        assertTrue(again.isFinishing());
    }
}
