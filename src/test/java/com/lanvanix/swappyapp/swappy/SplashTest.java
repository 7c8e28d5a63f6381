/*
 * Runs the splash screen under Robolectric through the app's version check. At the default minimum
 * it expects Login to be started once and to show six slides with six indicator children. With
 * swappy.minVersion raised to 12 it expects the server's update message to be shown as an alert
 * instead.
 */
package com.lanvanix.swappyapp.swappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashTest extends AppTest {

    @Test
    public void versionCheckOpensLoginWithItsSlideshow() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        waitForLoads();
        // Once the loads have finished, nothing further may have been started, so Login is
        // launched only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Login login = open(next);
        ExtendedGallery gallery = (ExtendedGallery) login.findViewById(R.id.gallery);
        assertEquals(6, gallery.getAdapter().getCount());
        assertEquals(6, ((LinearLayout) login.findViewById(R.id.image_count_homescreen)).getChildCount());
    }

    @Test
    public void oldVersionShowsTheServersUpdateMessage() throws Exception {
        System.setProperty("swappy.minVersion", "12");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertAlert("A new version of Swappy is available. Please update to keep swapping.");
        } finally {
            // Cleared in finally so that later tests in the same JVM see checkVersion's default
            // minimum of 11 again.
            System.clearProperty("swappy.minVersion");
        }
    }
}
