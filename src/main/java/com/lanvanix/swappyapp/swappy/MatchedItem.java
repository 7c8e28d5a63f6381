/*
 * Shows the item picked in a match: its images, name, owner, description, distance and last-active
 * time, with buttons to like, dislike or report it. onCreate sets up the views and the gallery
 * adapter, then getItem reads the matched item id from the session and starts
 * BackgroundTaskForGetItem. That task posts the server response to the server, parses it with Gson
 * and fills the shared image list, the page dots and the text views on the UI thread. Like and
 * dislike post an invite action through BackgroundTaskForInviteAction, and its reply decides
 * whether the screen finishes or shows an alert.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.pojo.GalleryData;
import com.lanvanix.swappyapp.swappy.pojo.InviteActionData;
import com.lanvanix.swappyapp.swappy.pojo.ItemData;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.ExtendedGallery;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.UtilitiesDate;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Description :
 *
 * MatchedItem is used to display selected Item data.
 * This class checks like or dislike action for selected
 * item.
 *
 */

public class MatchedItem extends Activity{

    /*
    * System variables
    */
    private static final String TAG = "Matched Item";

    /*
    * Page indicator variables
    */
    private int count;
    /**
     * One dot TextView per gallery image; count holds the array's length. Both are set only when
     * the item response arrives, so the selection listener reads whatever the last fetch built.
     */
    private TextView[] page_text;
    /**
     * Holds the gallery image size from Utilities: index 1 is used as the width and index 0 as the
     * height when the layout params are built in onCreate.
     */
    private int[] imageHeightAndWidth;

    /*
    * varaiables for UI component
    */
    private TextView itemNameTitle, itemName, ownerName, itemDescription, distance, activeTime;
    private ExtendedGallery imageExtendedGallery;
    private LinearLayout image_count, likeDislikeButtonLayout;
    /**
     * The same list instance is handed to the gallery adapter, so filling it and calling
     * notifyDataSetChanged is how new images reach the gallery.
     */
    private ArrayList<GalleryData> imageList;
    private ImageAdapterForGallery mAdapterForGallery;

    /*
    * Member variables
    */
    private String matchedItemId;
    /**
     * Shared by getItem's task and the report thread. The invite-action task uses its own
     * Utilities instance instead.
     */
    private Utilities mUtilities = new Utilities();
    private SessionManager mSessionManager;
    private RelativeLayout.LayoutParams layoutParams;
    private SharedPreferences preferences;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matched_item);

        // With no connection, none of the set-up below runs: no views are looked up, no listeners
        // are attached and no fetch starts.
        if ( AlertDialogManager.checkInternetConnection(this) ) {

            /*Google Analtics code*/
            if(Constant.enableGA){
                Tracker mTracker = ((SwappyAnalytics) this.getApplication())
                        .getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
                mTracker.setScreenName("Matched Item");
                mTracker.send(new HitBuilders.AppViewBuilder().build());
            }

            // Default preferences supply the facebookId sent with the fetch and report requests,
            // and the selectedItemId sent with like and dislike.
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            mSessionManager = new SessionManager(this);
            initLayoutResource();
            // The list must exist before the adapter is built on the next line, because the
            // adapter keeps this reference and shows later additions to it.
            imageList = new ArrayList<GalleryData>();

            // Setting the adapter for image gallery.
            mAdapterForGallery = new ImageAdapterForGallery(this, imageList);
            imageExtendedGallery.setAdapter(mAdapterForGallery);
            // Needed before the RelativeLayout params below, which read both of its entries.
            imageHeightAndWidth = mUtilities.getImageHeightAndWidthForProfileGallery(this);

            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                // When opened from the chat screen, the like and dislike buttons are hidden, so
                // only viewing, going back and reporting remain.
                if(bundle.getBoolean(Constant.isFromChatScreen)){
                    likeDislikeButtonLayout.setVisibility(LinearLayout.GONE);
                }
            }

            // Turns on the Facebook SDK logging behaviour that includes access tokens in its log
            // output.
            Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(imageHeightAndWidth[1],imageHeightAndWidth[0]);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // layout params to position the text views
            layoutParams = mUtilities.getRelativeLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, 5, 0, 0);
            layoutParams = mUtilities.getRelativeLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, 5, 0, 0);

            if ( AlertDialogManager.checkInternetConnection(this) ) {
                // getItem starts the asynchronous fetch. The gallery stays empty, with no page
                // dots, until the response is parsed.
                getItem();
            }

            imageExtendedGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Greys every dot, then colours the selected one. For example, with three
                    // images and position 1, dots 0 and 2 turn light grey and dot 1 turns blue.
                    for (int i = 0; i < count; i++) {
                        page_text[i].setTextColor(getResources().getColor(R.color.light_grey_text));
                    }
                    page_text[pos].setTextColor(getResources().getColor(R.color.swappy_blue));

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });
        }
    }
    /**
     * Method initLayoutResource
     *
     * This method is used to initialize widget
     */
    private void initLayoutResource() {
        itemNameTitle = (TextView) findViewById(R.id.item_name_title);
        ImageButton likeBtn = (ImageButton) findViewById(R.id.like_button);
        ImageButton dislikeBtn = (ImageButton) findViewById(R.id.dislike_button);
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_button);
        ImageButton reportBtn = (ImageButton) findViewById(R.id.report_button);
        likeDislikeButtonLayout = (LinearLayout) findViewById(R.id.like_dislike_button_layout);
        imageExtendedGallery = (ExtendedGallery) findViewById(R.id.item_image_extended_gallery);
        image_count = (LinearLayout) findViewById(R.id.image_count);
        itemName = (TextView) findViewById(R.id.item_name);
        ownerName = (TextView) findViewById(R.id.item_owner_name);
        itemDescription = (TextView) findViewById(R.id.item_description);
        distance = (TextView) findViewById(R.id.distance);
        activeTime = (TextView) findViewById(R.id.active_time);

        // Both fonts are loaded from asset paths named in string resources. Titles, item name and
        // owner use the bold face, while description, distance and active time use the normal one.
        Typeface normalFont = Typeface.createFromAsset(this.getAssets(), this.getResources().getString(R.string.normal_font));
        Typeface boldFont = Typeface.createFromAsset(this.getAssets(), this.getResources().getString(R.string.bold_font));
        itemNameTitle.setTypeface(boldFont);
        itemName.setTypeface(boldFont);
        ownerName.setTypeface(boldFont);
        itemDescription.setTypeface(normalFont);
        distance.setTypeface(normalFont);
        activeTime.setTypeface(normalFont);

        // Like and dislike share likeMatchedUser and differ only in the action constant they pass.
        likeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                likeMatchedUser(Constant.isLiked);
            }
        });
        dislikeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                likeMatchedUser(Constant.isDisliked);
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        reportBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MatchedItem.this);
                // The dialog can't be dismissed by touching outside it. Only Yes starts the report
                // request, and No just closes the dialog.
                alertDialogBuilder.setMessage(getResources().getString(R.string.confirm_report)).setCancelable(false).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The POST runs on a plain background thread. Its response is only
                                // logged, and any exception is printed, so the user sees no result
                                // either way.
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        AppLog.Log(TAG, "Reporting User...");
                                        // Report parameters are ordered as the user's facebookId,
                                        // or an empty string if unset, followed by the matched
                                        // item id.
                                        String[] params= {preferences.getString("facebookId", ""), matchedItemId};
                                        try {
                                            List<NameValuePair> nameValuePairList = mUtilities.getReportUserParameter(params);
                                            String response = mUtilities.makeHttpRequest(
                                                    Constant.reportUser_url,"POST", nameValuePairList);
                                            AppLog.Log(TAG, "reportUser response: " + response);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                // starting thread
                                thread.start();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
            }
        });

    }


    /**
     * Get the matched user item by id.
     */
    private void getItem() {

        // The matched item id comes from the SessionManager, not from the intent extras, so it
        // must be stored there before this screen opens.
        matchedItemId = mSessionManager.getMatchedItemId();
        AppLog.Log(TAG, "Matched Item ID:" + matchedItemId);


        // A null or empty id skips the fetch and shows an alert that closes the activity when the
        // user taps OK.
        if (matchedItemId != null && matchedItemId.length() > 0) {
            // Parameter order is matched item id then facebookId; getMatchedItemParameter receives
            // them in this order.
            String [] params = {matchedItemId, preferences.getString("facebookId","")};
            new BackgroundTaskForGetItem().execute(params);
        } else {
            ErrorMessageMandatoryFiledMissing(getResources().getString(R.string.alert), getResources().getString(
                    R.string.error_random));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the active Facebook Session so the SDK can finish any
        // login or permission flow it started from this screen.
        Session.getActiveSession().onActivityResult(MatchedItem.this, requestCode, resultCode, data);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the active Facebook Session in the saved-state bundle so it can be restored if
        // the activity is recreated.
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);

    }

    /**
     * Adapter for the image gallery. Each row is a gallery_item_profile view showing one
     * GalleryData image loaded by URL.
     */
    private class ImageAdapterForGallery extends ArrayAdapter<GalleryData> {

        Activity mActivity;

        private LayoutInflater mInflater;

        public ImageAdapterForGallery(Activity context, List<GalleryData> objects) {
            super(context, R.layout.gallery_item_profile, objects);

            this.mActivity = context;
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return super.getCount();
        }

        public GalleryData getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls to findViewById() on each row.
            ViewHolder holder;

            // Rows are inflated only when the gallery offers no view to reuse. The ViewHolder is
            // stored as the view's tag so recycled rows skip the findViewById lookup.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.gallery_item_profile, null);

                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Gives the reused ImageView an id equal to its current position, so the id changes
            // each time the view is rebound.
            holder.imageview.setId(position);
            // getItem here is the adapter's own method, not the activity's. Picasso loads the URL
            // asynchronously into the row's ImageView.
            Picasso.with(MatchedItem.this).load(getItem(position).getImageUrl()).into(holder.imageview);

            return convertView;
        }

        class ViewHolder {

            ImageView imageview;

        }

    }

    /**
     * Class BackgroundTaskForGetItem
     *
     * Background task to get the matched user item by id.
     */
    private class BackgroundTaskForGetItem extends AsyncTask<String, Void, Void> {

        /**
         * Set by doInBackground and read only inside the UI runnable it posts; it stays null if
         * the request or parsing throws.
         */
        ItemData mItemData;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared wait dialog. It is closed both in the UI runnable and again in
            // onPostExecute.
            AlertDialogManager.showProcess(MatchedItem.this, getResources().getString(R.string.alert_wait));

        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                List<NameValuePair> nameValuePairList = mUtilities.getMatchedItemParameter(params);

                String getItemResponse = mUtilities.makeHttpRequest(
                        Constant.getItem_url, "POST",
                        nameValuePairList);

                AppLog.Log(TAG, "Matched Item response-------->" + getItemResponse);

                Gson gson = new Gson();

                // Any failure in the request, the parsing or reading the images is caught below
                // and only logged.
                mItemData = gson.fromJson(getItemResponse, ItemData.class);

                // Images from the response are appended, on the UI thread, to the same list the
                // gallery adapter holds, so the adapter shows them once notified below.
                String[] images = mItemData.getImages();
                final ArrayList<GalleryData> pictures = new ArrayList<GalleryData>();

                // Builds one GalleryData per image URL, keeping the server's order, before
                // anything touches the UI.
                for (int i = 0; i < images.length; i++) {
                    GalleryData mGalleryData = new GalleryData();
                    mGalleryData.setImageUrl(images[i]);
                        pictures.add(mGalleryData);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closes the wait dialog as soon as the results are applied. onPostExecute
                        // closes it again, which covers runs that threw before this runnable was
                        // posted.
                        AlertDialogManager.closeProcess();
                        imageList.addAll(pictures);
                        // building one page indicator dot per image
                        page_text = new TextView[imageList.size()];
                        count = imageList.size();
                        // Clears dots from any earlier fill so the dot row always matches the
                        // images just added.
                        image_count.removeAllViews();

                        for (int i = 0; i < imageList.size(); i++) {
                            page_text[i] = new TextView(MatchedItem.this);
                            page_text[i].setText(".");
                            page_text[i].setTextSize(45);
                            page_text[i].setTypeface(null, Typeface.BOLD);
                            page_text[i].setTextColor(getResources().getColor(R.color.light_grey_text));
                            image_count.addView(page_text[i]);
                        }

                        // Must come after addAll, so the gallery redraws from the list that now
                        // holds the new images.
                        mAdapterForGallery.notifyDataSetChanged();

                        // Concatenating with an empty string turns a null field into the text
                        // "null" instead of throwing.
                        itemName.setText("" + mItemData.getItemName());
                        ownerName.setText("Owner: " + mItemData.getOwnerName());
                        itemDescription.setText("" + mItemData.getItemDesc());

                        // distance handling to convert to display in
                        // proper unit, and in words (About # miles
                        // away)
                        double dist_raw = mItemData.getDistance();
                        String dist_unit = mSessionManager.getDistanceUnit();
                        String dist;
                        // With "km", the raw value is shown as it is. For example, 3.5 becomes
                        // "About 3.5 km away" and 0.4 becomes "Less than 1 km away".
                        if (dist_unit.equals("km")) {
                            if (dist_raw < 1) {
                                dist = "Less than 1";
                            } else {
                                dist = "About " + dist_raw;
                            }
                        } else { // distance unit set to miles
                            // For any other unit, the raw value is compared against this threshold
                            // before conversion. Only larger values are multiplied by
                            // Constant.KM_TO_MI for display, and the unit string from the session
                            // is appended after either text.
                            if (dist_raw < 1.6093440006146922) {
                                dist = "Less than 1";
                            } else {
                                dist = "About " + (Constant.KM_TO_MI * dist_raw);
                            }
                        }
                        dist = dist + " " + dist_unit + " away";
                        distance.setText(dist);

                        // active time handling
                        String gmtTime = mItemData.getLastActive();
                        // The GMT last-active string is converted to local time, then passed to
                        // datesString. The days and hours come from getters on a new UtilitiesDate
                        // instance.
                        String localTime = UtilitiesDate.convertToLocalTime(gmtTime);
                        UtilitiesDate.datesString(localTime);
                        UtilitiesDate utilitiesDate = new UtilitiesDate();
                        int days = utilitiesDate.getDays();
                        int hours = utilitiesDate.getHours();
                        String dayStr;
                        // Day text is "1 day, " for one day, empty for zero and "N days, "
                        // otherwise. For example, 2 days and 5 hours gives "Last seen 2 days, 5
                        // hours ago".
                        if (days == 1) {
                            dayStr = Integer.toString(days) + " day, ";
                        } else if (days == 0) {
                            dayStr = "";
                        } else {
                            dayStr = Integer.toString(days) + " days, ";
                        }
                        String hourStr;
                        if (hours == 1) {
                            hourStr = Integer.toString(hours) + " hour ago";
                        } else if ((hours == 0) && (days == 0)) {
                            hourStr = "less than an hour ago";
                        } else {
                            hourStr = Integer.toString(hours) + " hours ago";
                        }

                        activeTime.setText("Last seen " + dayStr + hourStr);
                    }
                });

            } catch (Exception e) {
                AppLog.Log(TAG, "BackGroundTaskForGetItem  doInBackground Exception" + e);
            }

            return null;
        }


        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // Closes the wait dialog on the path where doInBackground threw before its UI runnable
            // was posted.
            super.onPostExecute(result);
            try {
                AlertDialogManager.closeProcess();

            } catch (Exception e) {
                AppLog.Log(TAG, "BackGroundTaskForGetItem   onPostExecute Exception  " + e);
            }

        }

    }

    /**
     * Background Task for Invite Action.
     */
    private class BackgroundTaskForInviteAction extends AsyncTask<String, Void, Void> {
        /**
         * Stays null when the request or parsing throws, which sends onPostExecute to the generic
         * server-error alert.
         */
        private InviteActionData mActionData;
        private Utilities mUtilities = new Utilities();

        @Override
        protected Void doInBackground(String... params) {
            try {
                // params arrive from likeMatchedUser in this order: selected item id, matched item
                // id, then the like or dislike action.
                List<NameValuePair> inviteActionParamList = mUtilities.getInviteActionParameter(params);
                String inviteActionResponse = mUtilities.makeHttpRequest(Constant.inviteAction_url, "POST",
                        inviteActionParamList);
                Gson gson = new Gson();
                mActionData = gson.fromJson(inviteActionResponse, InviteActionData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialogManager.showProcess(MatchedItem.this, getResources().getString(R.string.alert_wait));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialogManager.closeProcess();
                // Only errNum 29 with errFlag 0 counts as success and marks the invite action in
                // the session. errNum 37 with errFlag 1 shows the server's own message, and
                // anything else, a failed request too, shows a generic server error.
                if (mActionData != null && mActionData.getErrNum() == 29 && mActionData.getErrFlag() == 0) {
                    mSessionManager.setInviteActionSuccess(true);
                    finish();
                } else if (mActionData != null && mActionData.getErrNum() == 37 && mActionData.getErrFlag() == 1) {
                    AlertDialogManager.generalAlert(MatchedItem.this, null, mActionData.getErrMsg(), true);
                    return;
                } else {
                    AlertDialogManager.generalAlert(MatchedItem.this, null,getResources().getString(R.string.error_server), true);
                    return;
                }
                // The activity finishes after every outcome; after an alert, once it is read.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pass parameter for like and dislike button click
     *
     * @param action
     */
    private void likeMatchedUser(String action) {
        // selectedItemId is read as an int with 0 as its default and sent as text, followed by the
        // matched item id and the action constant.
        String[] params = {preferences.getInt("selectedItemId", 0) + "", matchedItemId, action};
        new BackgroundTaskForInviteAction().execute(params);
    }

    /**
     * Method ErrorMessageMandatoryFiledMissing
     *
     * This method is used show error message.
     *
     * @param title : Dialog title
     * @param Message : Error message
     */
    private void ErrorMessageMandatoryFiledMissing(String title, String Message) {
        // Builds a titled alert that can't be cancelled. Its only button closes the dialog and
        // finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(Message);

        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();

    }

    /*Google Analtics code*/
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop reporting is switched by Constant.enableGA2, separately from
        // the enableGA flag that gates the screen-view hit in onCreate.
        if(Constant.enableGA2){
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so activity start and stop reports are sent only together and under
        // the same flag.
        if(Constant.enableGA2){
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
}
