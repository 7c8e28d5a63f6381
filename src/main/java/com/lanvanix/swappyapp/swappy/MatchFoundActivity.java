package com.lanvanix.swappyapp.swappy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Description :
 * <p/>
 * MatchFoundActivity is used to display matched data based on like operation.
 */
public class MatchFoundActivity extends Activity{

    private static String TAG = "Match Found Activity";
    // member variables
    private String ownerId, itemId, userItemId;
    private TextView info;
    private ImageView userImage, friendImage;
    private SharedPreferences preferences;

    /**
     * It is a life cycle callback method for android
     *
     * @param savedInstanceState Bundle instance of previous save state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because requesting a window feature after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.match_found_screen);
        // Without a connection the layout is still shown but nothing is initialized, so both
        // buttons do nothing and both images stay empty.
        if ( AlertDialogManager.checkInternetConnection(this) ) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            initComponent();
            Bundle bucket = getIntent().getExtras();
            if ( bucket != null ) {
                ownerId = bucket.getString("matchedOwnerId");
                itemId = bucket.getString("matchedItemId");
                userItemId = bucket.getString("userItemId");
                // If the extras are missing, the ids stay null and both image loaders below still
                // run with them.
                info.setText(bucket.getString("matchedOwnerName") + " wants to swap his/her item with you:\n" + bucket.getString("matchedItemName"));
            }
            setItemImage(userImage);
            setFriendImage();
        }

    }

    /**
     * Internal method to initialize UI components
     * <p/>
     * This method is used to build component of view
     */
    private void initComponent() {
        if(Constant.enableGA){
            Tracker mTracker = ((SwappyAnalytics) this.getApplication())
                    .getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
            mTracker.setScreenName(TAG);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        info = (TextView) findViewById(R.id.info);
        userImage = (ImageView) findViewById(R.id.user_image);
        friendImage = (ImageView) findViewById(R.id.friend_image);
        Button sendMessageBtn = (Button) findViewById(R.id.send_message_button);
        Button keepSwipingBtn = (Button) findViewById(R.id.keep_swiping_button);

        // Passes the matched item and owner to the chat screen with "check_for_push" set to "1".
        // It then finishes so that Back from the chat does not return here.
        sendMessageBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                mBundle.putString("matchedItemId", itemId);
                mBundle.putString("matchedOwnerId", ownerId);
                mBundle.putString("check_for_push", "1");
                Intent mIntent = new Intent(MatchFoundActivity.this, ChatActivity.class);
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                finish();
            }
        });

        keepSwipingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This method is used for show other item image.
     * It loads the matched item's image from the local database
     * and sets it as a circular image.
     */
    private void setFriendImage() {
        DatabaseHandler mDatabaseHandler = new DatabaseHandler(this);
        Utilities mUtilities = new Utilities();
        // This reads the local database on the UI thread, keyed by the matched item id taken from
        // the extras.
        MatchesModel matchedData = mDatabaseHandler.getMatchDetails(itemId);
        String imagePath = matchedData.getItemPicFilePath();
        Bitmap bitmapImage = mUtilities.showImage(imagePath);
        Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.match_circle_image_size));
        // A null circle bitmap leaves the image view as it was laid out.
        if (circleBitmap != null) {
            friendImage.setImageBitmap(circleBitmap);
        }

    }

    /**
     * This method is used for show user item image.
     * <p/>
     * It reads the image url of the user's item from preferences
     * and sets the downloaded image as a circular image.
     *
     * @param itemImage : It is ImageView object to show image
     */
    private void setItemImage(final ImageView itemImage) {
        final Utilities mUtilities = new Utilities();
        // The download runs off the UI thread because Android forbids network access there. The
        // key is "itemImage_" + userItemId + "_0", so userItemId 42 reads "itemImage_42_0". A
        // missing key yields "" as the URL.
        Runnable runnable = new Runnable() {
            public void run() {

                /**
                 * get image bitmap from Server
                 */
                final Bitmap bitmapImage = Utility.getBitmapFromURL(preferences.getString("itemImage_"+userItemId+"_0", ""));
                AppLog.Log(TAG,"Profile Image Url:"+preferences.getString("itemImage_"+userItemId+"_0", ""));

                // Views may only be touched on the UI thread, so the bitmap is applied through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.match_circle_image_size));
                        if (circleBitmap != null) {
                            itemImage.setImageBitmap(circleBitmap);

                        }
                    }
                });
            }
        };

        // THREAD to do background job
        final Thread myThread = new Thread(runnable);
        myThread.start();
    }

    /*Google Analtics code*/
    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop test the same flag so that every reported start has a matching stop.
        if(Constant.enableGA2){
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(Constant.enableGA2){
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

}
