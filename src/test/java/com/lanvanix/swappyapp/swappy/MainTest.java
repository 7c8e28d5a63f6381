/*
 * Checks MainActivity: left-menu sections that swap the content fragment, the title and the right
 * button; fast switching between sections; the invite, feedback and about pages; what is sent on
 * start and on a location fix; and the right-hand matches menu. The section, choose and
 * assertTitleBar helpers read the fragment manager and the title bar only after the main looper
 * has run. Matches come from the server in two tests and from the local DatabaseHandler in the
 * last. Several tests use HomeTest's helpers to set up neighbours, likes and selections.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

public class MainTest extends AppTest {

    private static Fragment section(MainActivity main) {
        // Runs pending main-looper work first, so a fragment change started by a menu click has
        // taken effect before the content fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
    }

    private static void choose(MainActivity main, int section) throws Exception {
        // Waits for the current section's loads before leaving it. The menu is then opened and the
        // entry clicked.
        waitForLoads();
        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(section).performClick();
    }

    /**
     * A hidden title is expected as null. The right button is identified by the drawable resource
     * it was created from.
     */
    private static void assertTitleBar(MainActivity main, String title, int icon) {
        TextView titleText = (TextView) main.findViewById(R.id.title_text);
        assertEquals(title, titleText.getVisibility() == View.VISIBLE ? titleText.getText().toString() : null);
        assertEquals(icon, shadowOf(((ImageButton) main.findViewById(R.id.button_right_menu)).getDrawable())
                .getCreatedFromResId());
    }

    private static Uri viewed(Intent intent) {
        return intent.getData();
    }

    /** A text of a matches row: 0 item name, 1 owner, 2 last message (the row renames its views). */
    private static String rowText(View row, int line) {
        // Child 1 of the row is a layout whose children are the text lines, in the order given
        // above.
        return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(line)).getText().toString();
    }

    /**
     * Each left-menu section sets its own fragment, title and right-button icon. Choosing the
     * current section again keeps the same fragment, and back presses close the menu before
     * finishing the activity.
     */
    @Test
    public void menuSectionsSwapContentTitleAndButton() throws Exception {
        signIn("ada.m@example.com", "Ada");
        MainActivity main = startMain().get();
        waitForLoads();
        main.findViewById(R.id.button_menu).performClick();
        assertTrue(main.menu.isMenuShowing());
        // The menu header shows the signed-in user's first name.
        assertEquals("Ada", ((TextView) main.findViewById(R.id.profile_text)).getText().toString());
        main.findViewById(R.id.items).performClick();
        // ItemsActivity is the items section's Fragment, despite its name.
        assertTrue(section(main) instanceof ItemsActivity);
        assertTitleBar(main, text(R.string.l_menu_items), R.drawable.ic_add_white_48dp);
        assertFalse(main.menu.isMenuShowing());
        TextView itemsInfo = (TextView) main.findViewById(R.id.item_info_text);
        waitFor(() -> text(R.string.items_empty).equals(itemsInfo.getText().toString()));

        // Choosing Items while Items is already showing closes the menu and keeps the same
        // fragment instance.
        Fragment items = section(main);
        choose(main, R.id.items);
        assertFalse(main.menu.isMenuShowing());
        assertTrue(items == section(main));

        choose(main, R.id.profile);
        assertTrue(section(main) instanceof ProfileActivity);
        assertTitleBar(main, text(R.string.l_menu_profile), R.drawable.ic_create_white_48dp);
        choose(main, R.id.settings);
        assertTrue(section(main) instanceof SettingActivity);
        assertTitleBar(main, text(R.string.l_menu_settings), R.drawable.ic_done_white_48dp);
        choose(main, R.id.home);
        assertTrue(section(main) instanceof HomeActivity);
        // The home section shows no title text; the logo takes its place.
        assertTitleBar(main, null, R.drawable.ic_question_answer_white_48dp);
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_logo).getVisibility());

        // The Messages entry opens the secondary (right) menu.
        choose(main, R.id.messages);
        assertTrue(main.menu.isSecondaryMenuShowing());
        // With a menu open, the first back press only closes it. The second back press finishes
        // the activity.
        main.onBackPressed();
        assertFalse(main.menu.isMenuShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Five sections are chosen back to back without waiting for their loads, and the last choice,
     * home, must be the one that stays.
     */
    @Test
    public void sectionsLeftWhileTheyLoadLetTheNextOneShow() throws Exception {
        signIn("ivy.m@example.com", "Ivy");
        createItem("ivy.m@example.com", "Vase", "10", "20", 1);
        MainActivity main = startMain().get();
        waitForLoads();
        // Only the looper is idled between clicks, so each section is left while its own loads may
        // still be running.
        for (int next : new int[] {R.id.items, R.id.profile, R.id.settings, R.id.items, R.id.home}) {
            main.findViewById(R.id.button_menu).performClick();
            main.findViewById(next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(section(main) instanceof HomeActivity);
    }

    @Test
    public void inviteFeedbackAndAboutStartTheirPages() throws Exception {
        signIn("bea.m@example.com", "Bea");
        MainActivity main = startMain().get();
        choose(main, R.id.invite);
        // Invite starts a chooser, and the share intent sits inside it under EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.share_intent_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Join me: https://play.google.com/"));

        // No store app answers here; a browser does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + main.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        choose(main, R.id.feedback);
        chooseFromDialog(0);
        assertEquals(web.getData(), viewed(nextStarted()));
        // The checks are turned off again so that the mail choosers below can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Feedback choices 1 and 2 both send mail to the feedback address.
        for (int choice = 1; choice <= 2; choice++) {
            choose(main, R.id.feedback);
            chooseFromDialog(choice);
            Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(text(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }

        // About choices 0 to 5 map to these pages in order, and choice 0 is the market link.
        String[] pages = {"market://details?id=" + main.getPackageName(), text(R.string.url_fb),
                text(R.string.url_twitter), text(R.string.url_swappy), text(R.string.url_terms),
                text(R.string.url_privacy)};
        for (int choice = 0; choice < pages.length; choice++) {
            choose(main, R.id.about);
            chooseFromDialog(choice);
            assertEquals(Uri.parse(pages[choice]), viewed(nextStarted()));
        }
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void startSendsLastActiveAndTheLocationFix() throws Exception {
        signIn("cid.m@example.com", "Cid");
        int item = createItem("cid.m@example.com", "Oven", "10", "100", 1);
        // The item's lastActive is read before start, to be compared once start has sent its
        // update.
        String before = call("getItem", Constant.KEY_ITEM_ID, "" + item).getString("lastActive");
        // Sleeping more than a second means a lastActive value kept to the second can't equal the
        // one read before.
        Thread.sleep(1100);
        // Country code US gives miles and "$".
        CountryGeocoder.countryCode = "US";
        startMain();
        liveFix(LocationManager.GPS_PROVIDER, 40.71, -74.0);
        waitFor(() -> !before.equals(call("getItem", Constant.KEY_ITEM_ID, "" + item).getString("lastActive")));
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        waitFor(() -> session.getDistanceUnit().equals("mi"));
        assertEquals("$", session.getCurrencyUnit());
        signIn("dom.m@example.com", "Dom");
        HomeTest.locate("dom.m@example.com", "40.72", "-74.01");
        int near = createItem("dom.m@example.com", "Desk", "10", "100", 1);
        // The two fixes differ by 0.01° in latitude (about 1.11 km) and 0.01° in longitude (about
        // 0.84 km at 40.7°N), which is about 1.39 km apart. The item's distance as seen by the
        // first user is waited on until it equals 1.4.
        waitFor(() -> call("getItem", Constant.KEY_ITEM_ID, "" + near, Constant.KEY_FACEBOOK_ID,
                "cid.m@example.com").getDouble("distance") == 1.4);
    }

    /**
     * As in LoginTest, a fix with no address found leaves the distance unit at "km", this time
     * from MainActivity.
     */
    @Test
    public void aFixWithNoAddressKeepsTheUnits() throws Exception {
        signIn("kit.m@example.com", "Kit");
        startMain();
        liveFix(LocationManager.GPS_PROVIDER, 0.5, -30.0);
        waitForLoads();
        assertEquals("km", new SessionManager(RuntimeEnvironment.getApplication()).getDistanceUnit());
    }

    /**
     * With the network provider disabled, starting MainActivity shows the location-off alert.
     */
    @Test
    public void locationOffShowsTheAlert() throws Exception {
        signIn("eva.m@example.com", "Eva");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startMain();
        assertAlert(text(R.string.alert_location_disabled));
    }

    /**
     * Likes in both directions make two matches for the first user's item. One matched item is
     * then deleted, and the stored last message for its owner shows on the other row.
     */
    @Test
    public void rightMenuListsTheMatchesOfTheChosenItem() throws Exception {
        int[] ids = HomeTest.neighbours("fay.m@example.com", "gus.m@example.com", "Guitar", "Piano");
        for (int i = 1; i <= 2; i++) {
            HomeTest.like("fay.m@example.com", ids[0], ids[i]);
            HomeTest.like("gus.m@example.com", ids[i], ids[0]);
        }
        // Deleting the second matched item keeps its row, but the row shows the deleted text in
        // place of a message.
        call("deleteItem", Constant.KEY_ITEM_ID, "" + ids[2]);
        new SessionManager(RuntimeEnvironment.getApplication()).setLastMessage("gus.m@example.com", "See you at noon");
        MainActivity main = startMain().get();
        main.findViewById(R.id.button_right_menu).performClick();
        assertTrue(main.menu.isSecondaryMenuShowing());
        // The latest dialog is taken as the loading dialog, and the rows are read only after it
        // closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        ListView list = (ListView) main.findViewById(R.id.menu_right_ListView);
        assertEquals(2, list.getAdapter().getCount());
        View guitar = list.getAdapter().getView(0, null, list);
        View piano = list.getAdapter().getView(1, null, list);
        assertEquals("Guitar", rowText(guitar, 0));
        assertEquals("Owner: Ben", rowText(guitar, 1));
        assertEquals("See you at noon", rowText(guitar, 2));
        assertEquals(text(R.string.r_menu_list_deleted), rowText(piano, 2));
        // The right menu also saves both matches in the local database under the chosen item's id.
        assertEquals(2, new DatabaseHandler(main).getMatchList("" + ids[0]).size());

        // A live match opens ChatActivity with the matched item and owner. A deleted match shows
        // the swapped alert instead.
        list.performItemClick(guitar, 0, 0);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("" + ids[1], chat.getStringExtra("matchedItemId"));
        assertEquals("gus.m@example.com", chat.getStringExtra("matchedOwnerId"));
        list.performItemClick(piano, 1, 0);
        assertAlert(text(R.string.alert_item_swapped));
    }

    /**
     * Opening the matches menu a second time must still lay out both rows and not an empty list.
     */
    @Test
    public void matchesMenuOpenedTwiceShowsBothRowsEachTime() throws Exception {
        int[] ids = HomeTest.neighbours("jay.m@example.com", "kim.m@example.com", "Lamp", "Sofa");
        for (int i = 1; i <= 2; i++) {
            HomeTest.like("jay.m@example.com", ids[0], ids[i]);
            HomeTest.like("kim.m@example.com", ids[i], ids[0]);
        }
        MainActivity main = startMain().get();
        ListView list = (ListView) main.findViewById(R.id.menu_right_ListView);
        for (int open = 0; open < 2; open++) {
            main.findViewById(R.id.button_right_menu).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            // The menu slides in while the matches load, laying the list out frame by frame.
            waitFor(() -> {
                // Layout is requested on each check, so the list builds its child rows while the
                // menu is sliding in.
                list.requestLayout();
                return !loading.isShowing() && list.getChildCount() == 2;
            });
            assertEquals("Lamp", rowText(list.getChildAt(0), 0));
            assertEquals("Sofa", rowText(list.getChildAt(1), 0));
            // Back closes the menu before the next round opens it again.
            main.onBackPressed();
            assertFalse(main.menu.isMenuShowing());
        }
    }

    /**
     * The only match exists in the local database, under the selected item, and is read from there
     * when the menu opens at start.
     */
    @Test
    public void withoutServerMatchesTheListComesFromTheDatabase() throws Exception {
        signIn("hal.m@example.com", "Hal");
        int item = createItem("hal.m@example.com", "Sled", "10", "100", 1);
        HomeTest.select(item, "Sled");
        MatchesModel pushed = new MatchesModel();
        pushed.setItemId("4242");
        pushed.setItemName("Skis");
        pushed.setOwnerId("ian.m@example.com");
        pushed.setOwnerName("Ian");
        pushed.setStatus("1");
        // The match is stored for the item id, the same id that HomeTest.select made the current
        // item.
        new DatabaseHandler(RuntimeEnvironment.getApplication())
                .insertMatchList(new ArrayList<MatchesModel>(Collections.singletonList(pushed)), "" + item);
        // This extra makes MainActivity open with the matches menu already showing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constant.START_MAIN_ACTIVITY_WITH_OPEN_MENU, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.menu.isSecondaryMenuShowing());
        ListView list = (ListView) main.findViewById(R.id.menu_right_ListView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Skis", rowText(list.getAdapter().getView(0, null, list), 0));
    }
}
