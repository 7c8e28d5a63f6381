package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does, against the server at the "swappy.server" setting, and
 * prints the screen it lands on (run by the README's start command, not by the test suite).
 */
public class RunApp extends AppTest {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        Activity screen = open(next);
        System.out.println("Swappy started at " + System.getProperty("swappy.server")
                + " and shows " + screen.getClass().getSimpleName());
    }
}
