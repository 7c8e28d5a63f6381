/*
 * Exercises the Settings screen reached from the left menu. The tests cover loading and saving the
 * search radius and the like-notification switch, how radii map to seek-bar ticks and their
 * labels, manual location entry, behaviour when the server or connection is gone, and logout.
 * Preferences are seeded with a server call, and the screen is used only once its distance label
 * has text. Results are checked on screen and in SessionManager, shared preferences, the local
 * database and the server.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import server.SwappyServer;

public class SettingsTest extends AppTest {

    /**
     * Writes the radius in km and the like-notify flag (0 or 1) straight to the server, so the
     * screen loads them as though they were set elsewhere.
     */
    private static void savePreferences(String user, int radius, int likeNotify) throws Exception {
        call("updateUserPreferences", Constant.KEY_FACEBOOK_ID, user, Constant.KEY_PREF_RADIUS, "" + radius,
                Constant.KEY_PREF_LIKE_NOTIFY, "" + likeNotify);
    }

    /** Starts the app and chooses Settings in the left menu, once its preferences are loaded. */
    private static MainActivity openSettings() throws Exception {
        // Each call starts a fresh MainActivity, so tests that change server preferences reopen
        // the screen to see the new values.
        MainActivity main = startMain().get();
        waitForLoads();
        main.findViewById(R.id.button_menu).performClick();
        main.findViewById(R.id.settings).performClick();
        // Waits until the distance label exists and has text, so the values read afterwards are
        // the loaded ones.
        waitFor(() -> main.findViewById(R.id.distance_value) != null
                && ((TextView) main.findViewById(R.id.distance_value)).getText().length() > 0);
        return main;
    }

    private static String distance(MainActivity main) {
        return ((TextView) main.findViewById(R.id.distance_value)).getText().toString();
    }

    @Test
    public void preferencesLoadAndSave() throws Exception {
        signIn("ann.s@example.com", "Ann");
        savePreferences("ann.s@example.com", 50, 0);
        MainActivity main = openSettings();
        SeekBar bar = (SeekBar) main.findViewById(R.id.distance_seekBar);
        Switch likes = (Switch) main.findViewById(R.id.like_notification_pref);
        // A radius of 50 sits at tick 3 of the scale 5, 10, 20, 50, 100, 250, 500, 1000,
        // Worldwide, and likeNotify 0 leaves the switch off.
        assertEquals(3, bar.getProgress());
        assertEquals("50 km", distance(main));
        assertFalse(likes.isChecked());

        // Moving the bar relabels it at once: tick 5 reads 250 km.
        bar.setProgress(5);
        assertEquals("250 km", distance(main));
        likes.setChecked(true);
        main.findViewById(R.id.button_right_menu).performClick();
        // Saving restarts MainActivity and shows a toast. The new radius and switch value must
        // then appear in both SessionManager and the server.
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("Your preferences are saved.", ShadowToast.getTextOfLatestToast());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals(250, session.getDistance());
        assertEquals(1, session.getLikeNotifyPref());
        JSONObject saved = call("getUserPreferences", Constant.KEY_FACEBOOK_ID, "ann.s@example.com");
        assertEquals(250, saved.getInt("radius"));
        assertEquals(1, saved.getInt("likeNotify"));
    }

    @Test
    public void distanceTicksAndTheirTexts() throws Exception {
        signIn("ben.s@example.com", "Ben");
        // A radius of 7 lies between ticks, and the bar shows tick 1, 10 km, the next tick up.
        savePreferences("ben.s@example.com", 7, 1);
        MainActivity main = openSettings();
        SeekBar bar = (SeekBar) main.findViewById(R.id.distance_seekBar);
        assertEquals(1, bar.getProgress());
        assertEquals("10 km", distance(main));
        String[] ticks = {"5 km", "10 km", "20 km", "50 km", "100 km", "250 km", "500 km", "1000 km", "Worldwide"};
        for (int tick = 0; tick < ticks.length; tick++) {
            bar.setProgress(tick);
            assertEquals(ticks[tick], distance(main));
        }

        // 45000 lands on tick 7, 1000 km, while 40000 lands on tick 8, Worldwide. So Worldwide is
        // not reached simply by going over 1000 km.
        savePreferences("ben.s@example.com", 45000, 1);
        main = openSettings();
        assertEquals(7, ((SeekBar) main.findViewById(R.id.distance_seekBar)).getProgress());
        assertEquals("1000 km", distance(main));

        savePreferences("ben.s@example.com", 40000, 1);
        main = openSettings();
        assertEquals(8, ((SeekBar) main.findViewById(R.id.distance_seekBar)).getProgress());
        assertEquals("Worldwide", distance(main));

        // With the unit set to miles, the same 50 km radius reads 31.07 mi: 50 × 0.621371, rounded
        // to two places.
        new SessionManager(RuntimeEnvironment.getApplication()).setDistanceUnit("mi");
        savePreferences("ben.s@example.com", 50, 1);
        main = openSettings();
        assertEquals("31.07 mi", distance(main));
    }

    @Test
    public void saveWithoutServerSaysSo() throws Exception {
        signIn("eve.s@example.com", "Eve");
        MainActivity main = openSettings();
        waitForLoads();
        // The server is stopped only after the screen has loaded, so the save itself is what fails
        // and raises the server error alert.
        SwappyServer.stop();
        main.findViewById(R.id.button_right_menu).performClick();
        assertAlert(text(R.string.error_server));
    }

    @Test
    public void settingsOpenedAsTheConnectionDropsStopAndStartAgain() throws Exception {
        signIn("fay.s@example.com", "Fay");
        // The app is started with no active Facebook session.
        Session.setActiveSession(null);
        ActivityController<MainActivity> main = startMain();
        waitForLoads();
        main.get().findViewById(R.id.button_menu).performClick();
        main.get().findViewById(R.id.settings).performClick();
        // The connection drops after Settings was chosen, which raises the no-internet alert. The
        // test passes if stopping, reconnecting and restarting the activity throw nothing.
        online(false);
        assertAlert(text(R.string.alert_no_internet));
        main.pause().stop();
        online(true);
        main.restart().resume();
    }

    @Test
    public void manualLocationChecksAndSendsThePlace() throws Exception {
        signIn("cat.s@example.com", "Cat");
        MainActivity main = openSettings();
        main.findViewById(R.id.location_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText country = (EditText) dialog.findViewById(R.id.country);
        EditText postcode = (EditText) dialog.findViewById(R.id.postcode);
        // A one-letter country with an empty postcode marks both fields with the empty-field
        // error, and the dialog stays open.
        country.setText("F");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(text(R.string.error_empty_field), String.valueOf(country.getError()));
        assertEquals(text(R.string.error_empty_field), String.valueOf(postcode.getError()));
        assertTrue(dialog.isShowing());

        country.setText("France");
        postcode.setText("75001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(country.getError());
        // Valid input clears the errors and confirms the place as postcode, then country.
        assertAlert("Your location is set to: 75001, France");
    }

    @Test
    public void logoutClearsTheSessionAndStartsOver() throws Exception {
        signIn("dan.s@example.com", "Dan");
        // Seeds the state that logout must clear: a selected item, a match list stored for it and
        // a miles unit.
        prefs().edit().putInt("selectedItemId", 77).commit();
        MatchesModel match = new MatchesModel();
        match.setItemId("78");
        match.setItemName("Boat");
        match.setStatus("1");
        new DatabaseHandler(RuntimeEnvironment.getApplication())
                .insertMatchList(new ArrayList<MatchesModel>(Collections.singletonList(match)), "77");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setDistanceUnit("mi");
        MainActivity main = openSettings();
        main.findViewById(R.id.logout_button).performClick();
        confirm();
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        waitFor(main::isFinishing);
        assertEquals("km", session.getDistanceUnit());
        assertTrue(Session.getActiveSession().isClosed());
        // The defaults "x" and -1 show that these keys were reset to empty and zero, not merely
        // removed.
        assertEquals("", prefs().getString("facebookId", "x"));
        assertEquals("", prefs().getString("firstName", "x"));
        assertEquals(0, prefs().getInt("selectedItemId", -1));
        // The match list stored under item 77 must be gone from the database.
        assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).getMatchList("77"));

        // Starting the splash screen again now leads to Login, since no one is signed in.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
    }
}
