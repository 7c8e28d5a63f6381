/*
 * Checks the app's start and sign-in screens: SplashActivity, which either skips straight to
 * MainActivity or opens Login, and then the Login screen's email sign-up, sign-in,
 * forgot-password, social sign-in, slideshow, privacy and location flows. Results are read from
 * the started intents, field errors, alerts, shared preferences, SessionManager and server calls.
 * The social profile comes from the system property facebook.me, which one test sets and clears in
 * a finally block; the test that needs no profile relies on that clearing. The location tests use
 * the CountryGeocoder shadow to choose the country that sets the units.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.SwappyServer;

public class LoginTest extends AppTest {

    /**
     * With no stored id, the splash screen starts Login, and open turns that started intent into
     * the running activity.
     */
    static Login openLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(nextStarted());
    }

    private static void type(Login login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private static void click(Login login, int id) {
        login.findViewById(id).performClick();
    }

    /**
     * Returns a real null when the field has no error, so the tests can assert that the error was
     * cleared.
     */
    private static String error(Login login, int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The second email and the second password are confirmation copies. The form compares each
     * with the first one.
     */
    private static void fillSignUp(Login login, String name, String email, String email2, String password,
            String password2) {
        type(login, R.id.email_login_name, name);
        type(login, R.id.email_login_email, email);
        type(login, R.id.email_login_email2, email2);
        type(login, R.id.email_login_password, password);
        type(login, R.id.email_login_password2, password2);
    }

    private static void assertMainOpened() throws Exception {
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storedIdOpensMainActivity() throws Exception {
        // A stored facebookId is enough for the splash screen to skip Login. For email accounts
        // this key holds the email address.
        prefs().edit().putString("facebookId", "kim@example.com").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertMainOpened();
    }

    @Test
    public void unreachableServerShowsTheServerError() throws Exception {
        // The server is stopped before the splash screen starts, so its first request fails.
        SwappyServer.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertAlert(text(R.string.error_server));
    }

    @Test
    public void emailSignUpOpensMainActivity() throws Exception {
        Login login = openLogin();
        click(login, R.id.email_login_button);
        // The same values go into both fields of each pair, so only the server's answer decides
        // the result.
        fillSignUp(login, "Ann", "ann+swap@example.com", "ann+swap@example.com", "(lotus9", "(lotus9");
        ((Spinner) login.findViewById(R.id.email_login_gender)).setSelection(1);
        click(login, R.id.email_login_signup_button);
        assertMainOpened();
        // Email sign-up stores the email under the facebookId key and stores the typed name as
        // firstName.
        assertEquals("ann+swap@example.com", prefs().getString("facebookId", ""));
        assertEquals("Ann", prefs().getString("firstName", ""));
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        // A fresh emailLogin with the same credentials returning errFlag 0 confirms that the
        // account was created on the server.
        assertEquals(0, call("emailLogin", "ent_email", "ann+swap@example.com", "ent_password", "(lotus9")
                .getInt("errFlag"));
    }

    @Test
    public void signUpOfAKnownEmailShowsTheServersMessage() throws Exception {
        // The email is registered before the form is used. The alert shows the server's message
        // word for word.
        signUp("bob@example.com", "Bob", "secret");
        Login login = openLogin();
        click(login, R.id.email_login_button);
        fillSignUp(login, "Bob", "bob@example.com", "bob@example.com", "other", "other");
        click(login, R.id.email_login_signup_button);
        assertAlert("This email address is already signed up. Please sign in.");
    }

    @Test
    public void signUpFormRefusesBadInput() throws Exception {
        Login login = openLogin();
        click(login, R.id.email_login_button);
        // The first round has an email with no @, a 1-letter name and a 3-letter password, and one
        // click reports all three field errors together.
        fillSignUp(login, "A", "amy.example.com", "amy.example.com", "abc", "abc");
        click(login, R.id.email_login_signup_button);
        assertEquals(text(R.string.error_email), error(login, R.id.email_login_email));
        assertEquals(text(R.string.error_name_low_limit), error(login, R.id.email_login_name));
        assertEquals(text(R.string.error_password_limit), error(login, R.id.email_login_password));

        // The second round has a 17-letter name (too long), emails that differ only in the
        // confirmation copy, and passwords that differ. Each mismatch is reported on the first
        // field of its pair.
        fillSignUp(login, "Abcdefghijklmnopq", "amy@example.com", "amy@example.org", "abcd", "abce");
        click(login, R.id.email_login_signup_button);
        assertEquals(text(R.string.error_email_match), error(login, R.id.email_login_email));
        assertEquals(text(R.string.error_name_high_limit), error(login, R.id.email_login_name));
        assertEquals(text(R.string.error_password_match), error(login, R.id.email_login_password));

        // A 16-letter name and a 4-letter password pass. Together with the rounds above, this puts
        // the name limit at 16 and the password minimum at 4.
        fillSignUp(login, "Abcdefghijklmnop", "amy@example.com", "amy@example.com", "abcd", "abcd");
        click(login, R.id.email_login_signup_button);
        assertNull(error(login, R.id.email_login_email));
        assertNull(error(login, R.id.email_login_name));
        assertNull(error(login, R.id.email_login_password));
        assertMainOpened();
    }

    @Test
    public void emailSignInAndBackSteps() throws Exception {
        signUp("cat@example.com", "Cat", "secret");
        Login login = openLogin();
        click(login, R.id.email_login_button);
        // The already-registered button switches the form to sign-in mode: the sign-in button
        // shows and the name field hides.
        click(login, R.id.email_login_already_button);
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_signin_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.email_login_name).getVisibility());
        type(login, R.id.email_login_email, "cat@example.com");
        type(login, R.id.email_login_password, "wrong");
        click(login, R.id.email_login_signin_button);
        assertAlert(text(R.string.error_password));

        // The first back press returns from sign-in mode to sign-up mode, and the second leaves
        // the email form for the main login layout.
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_signup_button).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.email_login_signin_button).getVisibility());
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_main_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.email_login_layout).getVisibility());

        click(login, R.id.email_login_button);
        click(login, R.id.email_login_already_button);
        // Only the password is typed here. The email typed earlier is still in its field after the
        // back steps, and sign-in succeeds with it.
        type(login, R.id.email_login_password, "secret");
        click(login, R.id.email_login_signin_button);
        assertMainOpened();
        assertEquals("cat@example.com", prefs().getString("facebookId", ""));
        assertEquals("Cat", prefs().getString("firstName", ""));
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        signUp("dan@example.com", "Dan", "secret");
        Login login = openLogin();
        click(login, R.id.email_login_button);
        click(login, R.id.email_login_already_button);
        // "dan" fails the email check on the field itself, before any request is made.
        type(login, R.id.email_login_email, "dan");
        click(login, R.id.email_login_forgot_button);
        assertEquals(text(R.string.error_email), error(login, R.id.email_login_email));

        type(login, R.id.email_login_email, "dan@example.com");
        click(login, R.id.email_login_forgot_button);
        // A confirmation dialog comes first, and only after it does the server's message appear as
        // an alert.
        confirm();
        assertAlert("A new password for dan@example.com has been requested.");
    }

    @Test
    public void facebookSignInSignsUpOnTheServer() throws Exception {
        // The social sign-in reads its profile from this property in this test setup. The finally
        // block clears it so that later tests run without a profile.
        System.setProperty("facebook.me", "{\"id\":\"100042\",\"first_name\":\"Eve\",\"last_name\":\"Stone\","
                + "\"email\":\"eve@example.com\",\"gender\":\"female\"}");
        try {
            Login login = openLogin();
            click(login, R.id.facebook_login_button1);
            assertMainOpened();
            // The social id, not the email, becomes the stored facebookId.
            assertEquals("100042", prefs().getString("facebookId", ""));
            assertEquals("Eve", prefs().getString("firstName", ""));
            // The server answers for the social id with errFlag 0, which shows the account was
            // signed up there.
            assertEquals(0, call("updateLastActiveTimeDate", "ent_user_fbid", "100042").getInt("errFlag"));
        } finally {
            System.clearProperty("facebook.me");
        }
    }

    /**
     * With no profile property set, sign-in fails with the server error alert.
     */
    @Test
    public void facebookProfileNotReadSaysSoAndLetsTheUserTryAgain() throws Exception {
        Login login = openLogin();
        click(login, R.id.facebook_login_button1);
        assertAlert(text(R.string.error_server));
        // Both sign-in buttons are enabled again after the failure, so the user can retry either
        // way.
        assertTrue(login.findViewById(R.id.facebook_login_button1).isEnabled());
        assertTrue(login.findViewById(R.id.email_login_button).isEnabled());
    }

    @Test
    public void slideshowPrivacyAndPushRegistration() throws Exception {
        // The slideshow has six pictures, each with one dot. Only the selected dot is coloured
        // swappy_blue and the others stay light grey.
        Login login = openLogin();
        ExtendedGallery gallery = (ExtendedGallery) login.findViewById(R.id.gallery);
        LinearLayout dots = (LinearLayout) login.findViewById(R.id.image_count_homescreen);
        assertEquals(6, gallery.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        int blue = login.getResources().getColor(R.color.swappy_blue);
        gallery.setSelection(3);
        waitFor(() -> ((TextView) dots.getChildAt(3)).getCurrentTextColor() == blue);
        assertEquals(login.getResources().getColor(R.color.light_grey_text),
                ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // Tapping the privacy text shows the privacy layout and hides the main login layout.
        click(login, R.id.txtLoginPrivacy);
        assertEquals(View.VISIBLE, login.findViewById(R.id.privacy_layout).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_main_layout).getVisibility());

        // The push registration id is stored after Login opens, so the test waits for it. The
        // stored app version is checked once the id is there.
        waitFor(() -> !prefs().getString("registration_id", "").isEmpty());
        assertEquals(11, prefs().getInt("appVersion", 0));
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void locationFixSetsCurrencyAndDistanceUnit() throws Exception {
        // Country code GB gives miles and the pound sign once a live fix arrives.
        CountryGeocoder.countryCode = "GB";
        openLogin();
        liveFix(LocationManager.GPS_PROVIDER, 51.5, -0.12);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        waitFor(() -> session.getDistanceUnit().equals("mi"));
        assertEquals("£", session.getCurrencyUnit());
    }

    @Test
    public void aFixWithNoAddressKeepsTheUnits() throws Exception {
        openLogin();
        // The test relies on this fix yielding no address, and the distance unit stays at "km".
        liveFix(LocationManager.GPS_PROVIDER, 0.5, -30.0);
        waitForLoads();
        assertEquals("km", new SessionManager(RuntimeEnvironment.getApplication()).getDistanceUnit());
    }
}
