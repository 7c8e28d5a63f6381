package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.Utilities;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import server.SwappyServer;

/**
 * Runs the app under Robolectric against the server stand-in, which it starts on the port of the
 * "swappy.server" setting. Robolectric plays the system: a started activity is built from the
 * intent the app gave.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        SwappyServer.start(new URL(System.getProperty("swappy.server")).getPort());
        // An installed app is signed; Robolectric's package info carries no signature.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // Network location is on, as on most phones.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** What the app's worker threads threw, which would end the app on a phone. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

    /** A test leaves no screen while its load still runs, and no worker thread of the app threw. */
    @After
    public void finishLoads() throws Exception {
        waitForLoads();
        if (!crashes.isEmpty()) {
            throw new AssertionError("a worker thread threw", crashes.remove(0));
        }
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds; worker threads run
     * meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Boolean done = condition.call();
            if (done != null && done) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until no worker thread of the app's runs and the main looper has shown what they
     * loaded, as a user waits for a screen before leaving it.
     */
    public static void waitForLoads() throws Exception {
        waitFor(() -> !working() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether a worker thread of the app's runs. */
    public static boolean working() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.lanvanix.")));
    }

    /** Turns the phone's connection off or back on. */
    public static void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The next activity the app starts, once it has started one. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds the activity the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) throws Exception {
        return AppTest.<T>launch(intent).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Leaves the app signed in as an email user the server knows, as Login leaves it. */
    public static void signIn(String email, String name) throws Exception {
        signUp(email, name, "secret");
        prefs().edit().putString("facebookId", email).putString("firstName", name).commit();
    }

    /** Starts the app as the launcher does, once signed in. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return launch(nextStarted());
    }

    /** A real picture, as a camera or an album gives it. */
    public static byte[] picture(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, rgb + x * y);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Adds a saved item with pictures for the user, as the user's other device would. */
    public static int createItem(String owner, String name, String low, String high, int pictures)
            throws Exception {
        int id = call("newItemId", Constant.KEY_FACEBOOK_ID, owner).getInt("new_item_id");
        for (int i = 0; i < pictures; i++) {
            call("uploadItemPic", Constant.KEY_ITEM_ID, "" + id, Constant.KEY_IMAGE_INDEX_ID, "" + i,
                    Constant.KEY_ITEM_IMAGE, Base64.getEncoder().encodeToString(picture(0x336699 * (i + 1))));
        }
        call("updateItem", Constant.KEY_ITEM_ID, "" + id, Constant.KEY_FACEBOOK_ID, owner,
                Constant.KEY_ITEM_NAME, name, Constant.KEY_ITEM_DESCRIPTION, "A " + name + " in good shape",
                Constant.KEY_ITEM_LOW_PRICE, low, Constant.KEY_ITEM_HIGH_PRICE, high);
        return id;
    }

    /** A live fix from the phone's location provider, to whoever listens for one now. */
    public static void liveFix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** Taps a picture slot, chooses the album and picks a picture there. */
    public static void pickFromAlbum(Activity screen, int slot) throws Exception {
        screen.findViewById(slot).performClick();
        chooseFromDialog(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + slot);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(picture(0x884422 + slot)));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps item i of the newest dialog's list. */
    public static void chooseFromDialog(int i) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
    }

    /** Waits until the newest dialog is a showing alert with this message. */
    public static void assertAlert(String message) throws Exception {
        try {
            waitFor(() -> message.equals(alertMessage()));
        } catch (AssertionError e) {
            assertEquals(message, alertMessage());
        }
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** Waits for an alert to show and taps its positive button. */
    public static void confirm() throws Exception {
        waitFor(() -> alertMessage() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Posts to the server as another device would, giving its JSON answer. */
    public static JSONObject call(String endpoint, String... keysAndValues) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
        }
        return new JSONObject(new Utilities().makeHttpRequest(Constant.hostUrl + endpoint, "POST", params));
    }

    /** Signs an email user up on the server, as another device would. */
    public static void signUp(String email, String name, String password) throws Exception {
        call("login", Constant.KEY_LOGIN_TYPE, "3", Constant.KEY_EMAIL, email,
                Constant.KEY_FIRST_NAME, name, Constant.KEY_PASSWORD, password);
    }
}
