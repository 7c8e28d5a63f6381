/*
 * A settings screen fragment that loads the user's search radius and like-notification choice from
 * the server, shows them on a stepped seek bar and a switch, and holds edits in fields until
 * saveUserPreferences sends them back. onCreateView binds the views through initData, makes sure
 * an active Facebook SDK session exists, and starts a thread that fetches the preferences, stores
 * them in SessionManager, then calls setData on the UI thread to fill the controls. tickToDistance
 * and distanceToTick map between seek bar ticks 0 to 8 and kilometre radii. Logout, manual
 * location lookup and account deletion each run their network or cleanup work off the UI thread
 * and report back through AlertDialogManager dialogs or toasts.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvanix.swappyapp.swappy.model.PreferenceModel;
import com.lanvanix.swappyapp.swappy.pojo.DeleteUserAccountData;
import com.lanvanix.swappyapp.swappy.pojo.UpdatePreference;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.JsonParser;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Nothing in this class calls saveUserPreferences, so the edited radius and like-notification
 * values stay in fields until the host invokes that public method.
 */
public class SettingActivity extends Fragment {
    /**
     * Used both as the log tag and, in initData, as the screen name sent to Analytics.
     */
    private static final String TAG = "Setting Activity";
    private Button logoutBtn,deleteAccountBtn;
    private Button manualLocationButton;
    private SharedPreferences preferences;
    private SeekBar distanceSeekBar;
    private TextView  distanceValue;
    private Switch likeNotificationsSwitch;
    /**
     * likeNotificationsPref mirrors the switch as 1 or 0, and radius holds kilometres snapped to a
     * tick value. Both are written by the listeners and by setData, and both are read by
     * saveUserPreferences.
     */
    private int likeNotificationsPref,radius;
    /**
     * Builds request parameter lists and performs the HTTP POSTs for the fetch thread and for all
     * three background tasks.
     */
    private Utilities mUtilities = new Utilities();
    /**
     * Assigned only in the online branch of onCreateView. setData, the logout thread and the tasks
     * all read and write preferences through it.
     */
    SessionManager mSessionManager;

    /**
     * Passed to restoreSession, added in onStart and removed in onStop. Its call method does
     * nothing.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * When there is no connection, the inflated layout is returned with no views bound, no
     * listeners and no fetch. Every other path in this class assumes the online branch ran.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_fragment_settings, null);
        if(AlertDialogManager.checkInternetConnection(getActivity()))
        {
            initData(view);
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            // Reuses the process-wide active session if there is one. Otherwise it restores the
            // session from the bundle written by onSaveInstanceState, or else creates a new one.
            // It then registers that session as active so the later getActiveSession calls in
            // onStart, logout and delete find it.
            Session session = Session.getActiveSession();
            if (session == null) {
                if (savedInstanceState != null) {
                    session = Session.restoreSession(this.getActivity(), null, statusCallback,savedInstanceState);
                }
                if (session == null) {
                    session = new Session(this.getActivity());
                }
                Session.setActiveSession(session);
                if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                }
            }
            // These click listeners use mSessionManager, which is assigned a few lines below.
            // Clicks are dispatched on the UI thread only after onCreateView returns, so it is set
            // by the time a click arrives.
            logoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutCurrentUser();
                }
            });
            deleteAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentUser();
                }
            });
            manualLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openManualLocation();
                }
            });
            // Must exist before the fetch thread starts, because that thread writes the distance
            // and like preference through it.
            mSessionManager=new SessionManager(getActivity());

            try {
                // Shown before the fetch thread starts. Every exit path of that thread closes it,
                // through the activity kept here, as the fragment may have left it by then.
                final Activity activity = getActivity();
                AlertDialogManager.showProcess(activity, getResources().getString(R.string.alert_wait));
                Thread syncThred = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        try {
                            // facebookId is read from the default shared preferences, which
                            // initData has already loaded. If the key was never stored, an empty
                            // string is sent.
                            String []userDetail = {preferences.getString("facebookId","")};
                            List<NameValuePair> preferenceNameValuePairList = mUtilities.getUserPreferenceParameter(userDetail);
                            String response = mUtilities.makeHttpRequest(Constant.getUserPreferences_url,"POST", preferenceNameValuePairList);
                            AppLog.Log(TAG, "getUserPreferences Response: " + response);
                            // The parsed values are written to SessionManager on this background
                            // thread first. setData then reads them back from there, rather than
                            // being handed prefData.
                            final PreferenceModel prefData = JsonParser.parseUserPreferenceResponse(response);
                            if (prefData.getErrFlag() == 0)
                            {
                                mSessionManager.setDistance(prefData.getPrefRadius());
                                mSessionManager.setLikeNotifyPref(prefData.getPrefLikeNotify());
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialogManager.closeProcess();
                                        // The fragment may have been detached while the request
                                        // ran. setData touches views and may open a dialog that
                                        // needs resources, so it runs only while the fragment is
                                        // attached. The progress dialog closes either way.
                                        if (isAdded()) {
                                            setData();
                                        }
                                    }
                                });
                            }
                            else
                            {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialogManager.closeProcess();
                                    }
                                });
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            AppLog.Log(TAG, "onCreate Exception  " + e);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialogManager.closeProcess();
                                }
                            });
                        }

                    }
                });
                syncThred.start();
            }catch (Exception e){
                AppLog.Log(TAG, "onCreate Exception  " + e);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialogManager.closeProcess();
                    }
                });
            }
        }
        return view;
    }

    // Initialising views
    private void initData(View view) {
        // The screen-view hit is sent only when Constant.enableGA is set. The application object
        // must be a SwappyAnalytics for the cast to succeed.
        if (Constant.enableGA) {
            // Get tracker.
            Tracker t = ((SwappyAnalytics) getActivity().getApplication()).getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
            // Set screen name.
            t.setScreenName(TAG);
            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        // This must be set before the fetch thread starts, since that thread reads facebookId from
        // it. onCreateView calls initData first for that reason.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        logoutBtn =(Button) view.findViewById(R.id.logout_button);
        manualLocationButton = (Button) view.findViewById(R.id.location_button);
        deleteAccountBtn =(Button) view.findViewById(R.id.delete_account_button);

        // DeleteAccount button is hidden.
        deleteAccountBtn.setVisibility(View.GONE);

        distanceValue=(TextView)view.findViewById(R.id.distance_value);
        distanceSeekBar=(SeekBar)view.findViewById(R.id.distance_seekBar);
        likeNotificationsSwitch=(Switch)view.findViewById(R.id.like_notification_pref);

        // set Typeface on TextView
        Typeface HelveticaInseratLTStd_Roman = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HelveticaInseratLTStd-Roman.otf");
        distanceValue.setTypeface(HelveticaInseratLTStd_Roman);

        // The listener only updates the field; nothing is sent to the server here. setData's
        // setChecked also goes through this listener when the state changes.
        likeNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked==true)
                    likeNotificationsPref=1;
                else
                    likeNotificationsPref=0;
            }});
    }

    // Setting data to views
    private void setData() {
        // The listener is attached before the initial setProgress below, so that call can also run
        // it. Both paths build the same label.
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting the progress the bar already has does nothing in SeekBar, so this call
                // does not re-enter the listener.
                distanceSeekBar.setProgress(progress);
                radius = tickToDistance(progress);
                AppLog.Log(TAG, "Distance Bar onProgressChanged radius: " + radius);

                // Tick 8 maps to 40000 km and shows the literal label instead of a number.
                if(progress != 8) {  //tick 8 (worldwide)
                    String distUnit = mSessionManager.getDistanceUnit();
                    String valueText="";
                    // Any unit string other than "km" is treated as miles.
                    if(distUnit.equals("km")){
                        valueText=""+radius;
                    }else{
                        // Rounds to two decimals by scaling by 100, rounding and dividing back.
                        // For example, 31.0686 becomes 3106.86, rounds to 3107, and shows as
                        // 31.07. A whole result shows with one decimal, as in 31.0.
                        double miles_value = radius*Constant.KM_TO_MI;
                        miles_value = Math.round(miles_value * 100D);
                        valueText = ""+ miles_value/100D;
                    }

                    distanceValue.setText( valueText + " " + distUnit);
                }else{
                    distanceValue.setText("Worldwide");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The stored radius can be any integer, so it is snapped to a tick. For example, 30 km
        // gives tick 3, and tickToDistance(3) gives 50, so radius becomes 50, which is what a
        // later save would send.
        radius=mSessionManager.getDistance();
        // distance in km to ticks
        int progress = distanceToTick(radius);
        // again changed to nearby km value.
        radius = tickToDistance(progress);

        AppLog.Log(TAG, "onCreate progress tick: " + progress);
        AppLog.Log(TAG, "onCreate radius: " + radius);

        distanceSeekBar.setProgress(progress);

        // This repeats the label logic of the listener so the text is right even when setProgress
        // does not change the bar and so does not fire it.
        if(progress != 8) {  //tick 8 (worldwide)
            String distUnit = mSessionManager.getDistanceUnit();
            String valueText="";
            if(distUnit.equals("km")){
                valueText=""+radius;
            }else{
                double miles_value = radius*Constant.KM_TO_MI;
                miles_value = Math.round(miles_value * 100D);
                valueText = ""+ miles_value/100D;
            }

            distanceValue.setText( valueText + " " + distUnit);
        }else{
            distanceValue.setText("Worldwide");
        }

        // Any stored value other than 1 shows the switch off.
        likeNotificationsPref = mSessionManager.getLikeNotifyPref();
        if(likeNotificationsPref==1)
            likeNotificationsSwitch.setChecked(true);
        else
            likeNotificationsSwitch.setChecked(false);

        // bundle for is manual location needed.
        Bundle bucket = getArguments();
        // Because setData runs only after a successful fetch, the manual location popup requested
        // through the arguments opens only once the preferences have loaded.
        if(bucket != null) {
            // checking If need to open manual location popup from bundle
            if(bucket.getBoolean(Constant.isLocationNeeded))
                openManualLocation();
        }
    }

    // Converts tick to distance
    private int tickToDistance(int tick){
        // Fixed table of kilometre radii for ticks 0 to 8. A tick outside that range falls back to
        // 1000, the same as tick 7.
        int value;
        switch (tick) {
            case 0:
                value= 5;
                break;
            case 1:
                value= 10;
                break;
            case 2:
                value= 20;
                break;
            case 3:
                value= 50;
                break;
            case 4:
                value= 100;
                break;
            case 5:
                value= 250;
                break;
            case 6:
                value= 500;
                break;
            case 7:
                value= 1000;
                break;
            case 8:
                value= 40000;
                break;
            default:
                value= 1000;
                break;

        }
        return value;
    }

    // Converts distance to tick
    private int distanceToTick(int distance){
        // Upper bounds are inclusive, and each distance maps to the first tick whose radius covers
        // it. For example, 11 gives tick 2 and 0 or less gives tick 0. Anything above 40000 gives
        // tick 7, not 8. For every tick t from 0 to 8, distanceToTick(tickToDistance(t)) returns
        // t.
        int tick;
        if (distance <= 5) {
            tick= 0;
        } else if (distance <= 10) {
            tick= 1;
        }else if (distance <= 20) {
            tick= 2;
        }else if (distance <= 50) {
            tick= 3;
        } else if (distance <= 100) {
            tick= 4;
        } else if (distance <= 250) {
            tick= 5;
        } else if (distance <= 500) {
            tick= 6;
        } else if (distance <= 1000) {
            tick= 7;
        } else if (distance <= 40000) {
            tick= 8;
        } else {
            tick= 7;
        }
        return tick;
    }

    // Saving user preference
    public void saveUserPreferences(){
        // Order matters: BackgroundTaskForUpdatePreference reads the radius as param[1] and the
        // like preference as param[2], and passes the whole array to the parameter builder.
        String []userDetail = {preferences.getString("facebookId",""),
                radius+"",
                likeNotificationsPref+"",
        };
        new BackgroundTaskForUpdatePreference().execute(userDetail);
    }

    // Logout method
    private void logoutCurrentUser() {
        // The dialog cannot be cancelled by back or an outside touch. Only the Yes button starts
        // the logout work.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_warning_amber_48dp))
                .setTitle(getResources().getString(R.string.confirm_logout_title))
                .setMessage(getResources().getString(R.string.confirm_logout))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        //Log out Current User
                        Thread syncThred = new Thread(new Runnable() {
                            @Override
                            public void run(){
                                //Clearing current user's detail from preference.
                                SharedPreferences.Editor editor = preferences.edit();
                                // Resets selectedItemId to 0 together with the user fields, so
                                // nothing from the previous user's selection carries over.
                                editor.putInt("selectedItemId",0);
                                editor.putString("facebookId", "");
                                editor.putString("firstName","");
                                editor.putString("lastName", "");
                                editor.putString("profileImage_0","");
                                editor.commit();
                                mSessionManager.logoutUser();
                                Session session = Session.getActiveSession();
                                // closeAndClearTokenInformation also drops the cached token, so a
                                // later start does not load this user's token again.
                                if (!session.isClosed()) {
                                    session.closeAndClearTokenInformation();
                                }
                                DatabaseHandler databaseHandler = new DatabaseHandler(getActivity());
                                databaseHandler.clearAllData(getActivity());
                                getActivity().finish();
                            }});
                        syncThred.start();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    // for setting manual user location
    private void openManualLocation() {
        // make dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View manualLocationLayout = inflater.inflate(R.layout.dialog_manual_location, null);
        final EditText country = (EditText) manualLocationLayout.findViewById(R.id.country);
        final EditText postcode = (EditText) manualLocationLayout.findViewById(R.id.postcode);
        // The dialog layout holds the two text fields that the validation below reads.
        alertDialogBuilder.setView(manualLocationLayout)
                .setCancelable(true).setIcon(getResources().getDrawable(R.drawable.ic_room_grey600_48dp))
                .setTitle(getResources().getString(R.string.settings_manual_location_title))
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        // Getting the button after showing it and setting clicklistener
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only valid input closes the dialog. The task then gets facebookId, country and
                // postcode, in that order, with the text fields trimmed.
                boolean isInputValid = manualLocationErrorCheck(country, postcode);
                if(isInputValid) {
                    dialog.cancel();
                    String[] userDetail = {preferences.getString("facebookId", ""),
                            country.getText().toString().trim(),
                            postcode.getText().toString().trim()};
                    new BackgroundTaskForGetManualLocation().execute(userDetail);
                }
            }
        });
    }

    // Validation error check for manual location setting
    private boolean manualLocationErrorCheck(EditText Country, EditText Postcode) {
        // Both fields are checked on every call, so both errors can show at once. A trimmed length
        // of 1 or less fails; for example, "UK" passes and "U" does not.
        String country = Country.getText().toString().trim();
        String postcode = Postcode.getText().toString().trim();

        Boolean error_flag = true;

        if (country.length() <= 1) {
            Country.setError(getResources().getString(R.string.error_empty_field));
            shakeError(Country);
            error_flag = false;
        } else {
            Country.setError(null);
        }
        if (postcode.length() <= 1) {
            Postcode.setError(getResources().getString(R.string.error_empty_field));
            shakeError(Postcode);
            error_flag = false;
        } else {
            Postcode.setError(null);
        }
        return error_flag;
    }

    // shake animation on Edittext
    private void shakeError(EditText errorBox) {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.error_shake);
        // The shake runs only if the animation resource loads; the error text is set regardless.
        if (shake != null) {
            errorBox.startAnimation(shake);
        }
    }

    // Delete current user's account.
    private void deleteCurrentUser() {
        // The account is deleted straight away, with no confirmation dialog, using the stored
        // facebookId.
        String[] userdetail = {preferences.getString("facebookId","")};
        new BackGroundTaskForDeleteAccount().execute(userdetail);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AlertDialogManager.checkInternetConnection(getActivity())) {
            // The callback is attached only when online and to a session that onCreateView set up,
            // which it does only when online.
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().addCallback(statusCallback);
            }
            // Activity start reporting has its own flag, Constant.enableGA2, separate from the
            // screen-view flag used in initData.
            if (Constant.enableGA2) {
                GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is removed whether or not onStart added it, and with no connectivity check.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(statusCallback);
        }
        if (Constant.enableGA2) {
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the active session. This assumes onCreateView has set one.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // The bundle written here is what Session.restoreSession reads in onCreateView when no
        // session is active.
        Session.saveSession(session, outState);
    }

    /**
     * Exists only so the fragment has a callback object to add and remove. It ignores every state
     * change.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    }

    // AsyncTask class to update user preferences to DB
    private class BackgroundTaskForUpdatePreference extends AsyncTask<String, Void, Void> {
        private List<NameValuePair> preferenceUpdateParameter;
        private String response;
        private UpdatePreference mUpdatePreference;
        private String userSelectedRadius;
        private String userSelectedLikeNotifyPref;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialogManager.showProcess(getActivity(), getResources().getString(R.string.alert_wait));
        }

        @Override
        protected Void doInBackground(String... param) {
            try {
                // The radius and like preference are kept as strings so they can be written to
                // SessionManager only after the server confirms the update.
                userSelectedRadius = param[1];
                userSelectedLikeNotifyPref = param[2];
                preferenceUpdateParameter = mUtilities.getUpdateUserPreferenceParameter(param);
                response = mUtilities.makeHttpRequest(Constant.updateUserPreferences_url, "POST", preferenceUpdateParameter);
                AppLog.Log(TAG, "BackgroundTaskForUpdatePreference doInBackground  response " + response);
                Gson gson = new Gson();
                // Gson returns null for a null response string, which also leaves
                // mUpdatePreference null.
                mUpdatePreference = gson.fromJson(response, UpdatePreference.class);
            } catch (Exception e) {
                AppLog.Log(TAG, "BackgroundTaskForUpdatePreference doInBackground  Exception " + e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialogManager.closeProcess();
                // If the request threw, mUpdatePreference stays null: the generic server error
                // shows and the screen stays, so the change can be saved again.
                if (mUpdatePreference == null) {
                    AlertDialogManager.generalAlert(getActivity(), null, getResources().getString(R.string.error_server), false);
                    return;
                }
                // Only errFlag 0 with errNum 13 commits the new values locally, for example
                // writing radius 50 into SessionManager. The errFlag 1 with errNum 14 case only
                // shows the server's message and leaves the stored values as they were.
                if (mUpdatePreference.getErrFlag() == 0 && mUpdatePreference.getErrNum() == 13) {
                    mSessionManager.setDistance(Integer.parseInt(userSelectedRadius));
                    mSessionManager.setLikeNotifyPref(Integer.parseInt(userSelectedLikeNotifyPref));
                    Toast.makeText(getActivity(), mUpdatePreference.getErrMsg(), Toast.LENGTH_LONG).show();

                } else if (mUpdatePreference.getErrFlag() == 1 && mUpdatePreference.getErrNum() == 14) {
                    Toast.makeText(getActivity(), mUpdatePreference.getErrMsg(), Toast.LENGTH_LONG).show();
                }
                else{
                    AlertDialogManager.generalAlert(getActivity(), null, getResources().getString(R.string.error_server), false);
                }

                // MainActivity is restarted whatever the server answered.
                Intent intent = new Intent(getActivity(),MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and closes everything
                // above it. NEW_TASK lets the start go through the task flags.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);

            } catch (Exception e) {
                AppLog.Log(TAG, " BackgroundTaskForUpdatePreference onPostExecute Exception " + e);
            }

        }
    }

    // AsyncTask to fetch manual location
    private class BackgroundTaskForGetManualLocation extends AsyncTask<String, Void, Void> {
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialogManager.showProcess(getActivity(), getResources().getString(R.string.alert_location));
        }

        @Override
        protected Void doInBackground(String... param) {
            try {
                List<NameValuePair> nameValuePairList = mUtilities.getManualLocationParameter(param);
                response = mUtilities.makeHttpRequest(Constant.getManualLocation_url, "POST", nameValuePairList);
                AppLog.Log(TAG, "BackgroundTaskForGetManualLocation doInBackground  response " + response);
            } catch (Exception e) {
                AppLog.Log(TAG, "BackgroundTaskForGetManualLocation doInBackground  Exception " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialogManager.closeProcess();
                // If the request threw, response is null and the generic server error shows.
                if (response == null) {
                    AlertDialogManager.generalAlert(getActivity(), null, getResources().getString(R.string.error_server), false);
                    return;
                }
                // The reply must contain errFlag and errMsg, and formatted_location is read only
                // on success. A missing key throws into the catch below after the progress dialog
                // has closed, so no alert shows.
                JSONObject object = new JSONObject(response);
                int errFlag = object.getInt("errFlag");
                String errMsg = object.getString("errMsg");

                if (errFlag == 0) {
                    // The found-location string and the server's formatted location are joined
                    // with no separator.
                    AlertDialogManager.generalAlert(getActivity(), null,
                            getResources().getString(R.string.settings_manual_location_found)+
                                    object.getString("formatted_location"), false);
                } else {
                    AlertDialogManager.generalAlert(getActivity(), null, errMsg, false);
                }

            } catch (Exception e) {
                AppLog.Log(TAG, "BackgroundTaskForGetManualLocation onPostExecute Exception " + e);
            }

        }
    }

    // AsyncTask to delete the current user's account
    private class BackGroundTaskForDeleteAccount extends AsyncTask<String, Void, Void> {
        private List<NameValuePair> deleteUserAccountParameterList;
        private String response;
        private DeleteUserAccountData deleteUserAccountData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                AlertDialogManager.showProcess(getActivity(), getResources().getString(R.string.alert_wait));
            } catch (Exception e) {
                AppLog.Log(TAG, "BackGroundTaskForLogout onPreExecute Exception " + e);
            }
        }

        @Override
        protected Void doInBackground(String... param) {
            // The session is closed here, off the UI thread, before onPostExecute sees the result.
            deleteUserAccountParameterList = mUtilities.getDeleteUserAccountParameter(param);
            AppLog.Log(TAG, "BackGroundTaskForDeleteAccount  deleteUserAccountParameterList " + deleteUserAccountParameterList);
            response = mUtilities.makeHttpRequest(Constant.deleteUserAccount_url, "POST", deleteUserAccountParameterList);
            AppLog.Log(TAG, "BackGroundTaskForDeleteAccount  response " + response);
            Gson gson = new Gson();
            deleteUserAccountData = gson.fromJson(response, DeleteUserAccountData.class);
            // close the Facebook session for these two responses only
            if (deleteUserAccountData.getErrFlag() == 0 && deleteUserAccountData.getErrNum() == 61) {
                Session session = Session.getActiveSession();
                AppLog.Log(TAG, "BackGroundTaskForLogout  session " + session);
                if (!session.isClosed()) {
                    AppLog.Log(TAG, "BackGroundTaskForLogout  session not close need to cleaar  " + session.getState());
                    session.closeAndClearTokenInformation();
                }
            }else if (deleteUserAccountData.getErrFlag() == 1 && deleteUserAccountData.getErrNum() == 31) {
                Session session = Session.getActiveSession();
                AppLog.Log(TAG, "BackGroundTaskForLogout  session " + session);
                if (!session.isClosed()) {
                    AppLog.Log(TAG, "BackGroundTaskForLogout  session not close need to cleaar  " + session.getState());
                    session.closeAndClearTokenInformation();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialogManager.closeProcess();
                // After errFlag 0 with errNum 61, the user is logged out, Login is opened with
                // CLEAR_TOP, and the host activity finishes. The codes 62 and 31 show the server
                // message. Any other pair only closes the progress dialog.
                if (deleteUserAccountData.getErrFlag() == 0 && deleteUserAccountData.getErrNum() == 61) {
                    mSessionManager.logoutUser();
                    Intent intent = new Intent(getActivity(), Login.class);
                    // setFlags replaces any flags already on the intent instead of adding to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
                else if (deleteUserAccountData.getErrFlag() == 1 && deleteUserAccountData.getErrNum() == 62) {
                    AlertDialogManager.generalAlert(getActivity(), null, deleteUserAccountData.getErrMsg(), false);
                }
                else if (deleteUserAccountData.getErrFlag() == 1 && deleteUserAccountData.getErrNum() == 31) {
                    AlertDialogManager.generalAlert(getActivity(), null, deleteUserAccountData.getErrMsg(), false);
                }
            } catch (Exception e) {
                AppLog.Log(TAG, "BackGroundTaskForLogout onPostExecute Exception " + e);
            }
        }
    }

}
