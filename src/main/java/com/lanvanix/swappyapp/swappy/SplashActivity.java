/*
 * Shows the splash screen while the server confirms that this app version is accepted, then routes
 * the user onward. onCreate sets the slogan font, loads the default preferences and builds a
 * waiting thread without starting it. The thread must exist before BackgroundTaskForCheckVersion
 * runs, because its onPostExecute starts that thread. The version check posts the device type and
 * a version code, then reads errFlag and errMsg from the JSON reply. An errFlag of 0 starts the
 * thread, which waits and then opens MainActivity or Login based on the stored "facebookId". Any
 * other errFlag shows a forced update dialog, and a failed request or parse shows a server error
 * alert.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * This activity is used to show splash screen to user
 * until the app version is checked and the user is redirected.
 */
public class SplashActivity extends Activity {

    // Private Constants
    private static final String TAG = "Splash Activity";

    // Thread used to display Splash screen for few time
    private Thread splashThread;
    /**
     * While true, the wait loop keeps counting toward _splashTime. Setting it false ends the loop
     * at the next check and stops further time from being counted.
     */
    protected boolean _active = true;
    /**
     * Total wait in milliseconds, consumed in 100 ms steps: 500 gives five sleeps, about half a
     * second.
     */
    protected int _splashTime = 500;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.splash);

        TextView slogan = (TextView) findViewById(R.id.app_slogan);
        Typeface boldFont = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.bold_font));
        slogan.setTypeface(boldFont);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         * Sleeping thread to show SplashScreen.
         */
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Counts milliseconds slept. The loop exits once it reaches _splashTime, for
                    // example 0, 100, …, 500 after five passes.
                    int waited = 0;
                    // Splash screen pause time
                    while (_active && (waited < _splashTime)) {

                        // The interrupt sent by onBackPressed lands here as InterruptedException
                        // and skips the rest of the wait.
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }

                    }
                } catch (InterruptedException e) {
                    // The finally block still runs after finish(), and opens nothing then.
                    finish();
                } finally {
                    try {
                        // A stored non-empty "facebookId" routes to MainActivity. A missing key
                        // reads as "" and routes to Login. Nothing opens once the user left.
                        if (isFinishing()) {
                            // Returning inside finally ends run(), so an interrupted or backed-out
                            // splash starts no activity.
                            return;
                        }
                        if (!preferences.getString("facebookId", "").equals("")) {
                            Intent mainActivityIntent = new Intent(SplashActivity.this,
                                    MainActivity.class);
                            mainActivityIntent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashActivity.this.startActivity(mainActivityIntent);
                            SplashActivity.this.finish();
                        } else {
                            /**
                             * To add the default settings of user
                             */
                            SessionManager mSessionManager = new SessionManager(
                                    SplashActivity.this);

                            // Default units are written each time the not-logged-in path runs,
                            // before Login opens.
                            mSessionManager
                                    .setDistanceUnit("km");
                            mSessionManager
                                    .setCurrencyUnit("$");
                            AppLog.Log(TAG,
                                    "onCreate user not logged in.");
                            Intent i = new Intent(SplashActivity.this,
                                    Login.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            SplashActivity.this.startActivity(i);
                            SplashActivity.this.finish();
                        }
                    } catch (Exception e) {
                        // Any failure while routing is only logged, so the user stays on the
                        // splash screen.
                        AppLog.Log(TAG,
                                "onCreate  Exception "
                                        + e);
                    }

                }
            }
        };

        // The version check runs only when this returns true. Without it the thread is never
        // started and nothing routes onward.
        if (AlertDialogManager.checkInternetConnectionAndFinish(this)) {
            new BackgroundTaskForCheckVersion().execute();
        }
    }

    // Process System Events

    @Override
    public void onBackPressed() {
        // If the thread has not started yet, this has no effect. A later start still stops at the
        // isFinishing check, because super.onBackPressed finishes the activity.
        splashThread.interrupt();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * This background task is executed to
     * check whether app version is latest
     * or not.
     */
    private class BackgroundTaskForCheckVersion extends
            AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes these writes
         * visible on the UI thread.
         */
        private boolean versionConfirmed = false;

        /**
         * True only when a reply was fetched and fully parsed. Any exception leaves it false and
         * selects the server error alert.
         */
        private boolean serverAvailable = false;

        private String checkVersionResponse;
        /**
         * Server text shown as the update dialog message. It is read even when errFlag is 0.
         */
        private String errorMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // Check whether the app version is accepted by the server.
            int errFlag;
            // The version sent is this fixed string; it is not read from the installed package.
            String versionCode = "11";
            Utilities mUtilities = new Utilities();
            try {

                // Building parameters
                String[] checkVersionParameter = new String[2];
                // Position 0 holds the device type and position 1 the version code, in the order
                // handed to getCheckVersionParameter.
                checkVersionParameter[0] = Constant.DEVICE_TYPE;
                checkVersionParameter[1] = versionCode;

                List<NameValuePair> checkVersionNameValuePairList = mUtilities
                        .getCheckVersionParameter(checkVersionParameter);

                checkVersionResponse = mUtilities
                        .makeHttpRequest(
                                Constant.checkVersion_url,
                                "POST", checkVersionNameValuePairList);

                AppLog.Log(TAG,
                        "BackgroundTaskForCheckVersion   doInBackground checkVersionResponse: "
                                + checkVersionResponse);

                // A reply that is not valid JSON throws here and falls into the catch, so it
                // counts as server unavailable.
                JSONObject checkVersionJsonResponse = new JSONObject(
                        checkVersionResponse);

                // getInt and getString throw if "errFlag" or "errMsg" is missing, which also
                // routes to the catch.
                errFlag = checkVersionJsonResponse.getInt("errFlag");

                errorMsg = checkVersionJsonResponse
                        .getString("errMsg");

                // Only 0 confirms the version. Any other value, such as 1, leads to the update
                // dialog.
                if (errFlag == 0) {
                    versionConfirmed = true;
                } else {
                    versionConfirmed = false;
                }

                serverAvailable = true;
            } catch (Exception e) {
                e.printStackTrace();
                versionConfirmed = false;
                serverAvailable = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Three outcomes: confirmed starts the splash thread, a reply with a non-zero flag
            // forces an update, and a failed request shows a server error.
            if (serverAvailable) {
                if (versionConfirmed) {
                    splashThread.start();
                } else {
                    // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                    // Runnable immediately.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);

                            // setCancelable(false) means the back key cannot dismiss the dialog;
                            // only the update button closes it.
                            alertDialogBuilder.setTitle(getResources()
                                    .getString(R.string.alert_update_title))
                                    .setIcon(getResources()
                                            .getDrawable(R.drawable.ic_warning_amber_48dp))
                                    .setMessage(errorMsg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm_update,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Builds a store details link from this app's
                                                    // package name and opens it with ACTION_VIEW.
                                                    Uri uri = Uri.parse("market://details?id="
                                                                    + getApplicationContext().getPackageName()
                                                    );
                                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(goToMarket);
                                                    // The splash is finished after the store opens, so
                                                    // the app never continues past an unaccepted
                                                    // version.
                                                    SplashActivity.this.finish();
                                                }
                                            }
                                    );

                            AlertDialog alert = alertDialogBuilder.create();

                            alert.show();
                        }
                    });
                }
            } else {
                AlertDialogManager
                        .generalAlert(
                                SplashActivity.this,
                                getResources()
                                        .getString(R.string.error_server_title),
                                getResources().getString(R.string.error_server), true);
            }
        }

    }
}
