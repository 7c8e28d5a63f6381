package com.lanvanix.swappyapp.androidpushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvanix.swappyapp.swappy.ChatActivity;
import com.lanvanix.swappyapp.swappy.MainActivity;
import com.lanvanix.swappyapp.swappy.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Turns a GCM intent into a system notification. IntentService handles intents one at a time on
 * its worker thread.
 */
public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		  // This string is only the name of the worker thread.
		  super("YOUR_GCM_SENDER_ID");
	    }


    private static final String TAG = "GcmIntentService";

/**
 * This method handle GCM (Google Cloud Messaging) Message
 * which ever receive from API
 */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "push log onHandleIntent: " + intent);
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Intents without extras are ignored. Send-error and deleted types are also shown as
        // notifications.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString(), extras);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.i(TAG,
                        "push log Completed work @ "
                                + SystemClock.elapsedRealtime());
                // Post notification of received message.
                String message = null;
                if (extras != null) {
                    // Extras having values
                    message = extras.getString("payload");
                }
                

               
                sendNotification(message, extras);
                Log.i(TAG, "push log Received: " + extras.toString());
            }
        }
        // Releases the wake lock GcmBroadcastReceiver took when it started this service.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, Bundle extras) {
    	Log.i(TAG, "push log sendNotification  msg: " + msg);
    	String senderName = extras.getString("sname");	
        
    	// Id 0 is kept when action is not 1, 2 or 3. Each action has its own id, so a new push of
    	// the same action replaces the earlier notification instead of stacking.
    	int notifyUniqueId = 0;
       	String notifyTitle = getResources().getString(R.string.app_name);
       	
       	String notifyMsg = msg;
       	// Caps the text at 100 characters. A 150-character message becomes its first 97 characters
       	// plus "...", exactly 100 in total. A message of exactly 100 characters is kept whole.
       	if(msg.length() > 100) {
       		notifyMsg = msg.substring(0, 97) + "...";
       	}
       	
    	  String action = extras.getString("action");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        if(action.equals("3")) {
        	SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
        	// "itemId" must parse as an int. Otherwise NumberFormatException ends handling before
        	// any notification is posted.
        	preferences.edit().putInt("selectedItemId", Integer.parseInt(extras.getString("itemId"))).commit();
        	notifyTitle = getResources().getString(R.string.app_name);
        	notificationIntent = new Intent(this, MainActivity.class);
        	notificationIntent.putExtra("startMainWithOpenRightMenu", true);
        	notifyUniqueId = 1;
        } else if(action.equals("2")) {
        	notifyTitle = senderName;
        	notificationIntent = new Intent(this, ChatActivity.class);
        	notifyUniqueId = 2;
        } else if(action.equals("1")) {
           	notifyTitle = getResources().getString(R.string.app_name);
           	notificationIntent = new Intent(this, MainActivity.class);
           	notificationIntent.putExtra("startMainWithOpenRightMenu", false);
           	notifyUniqueId = 3;
        }
        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(notifyTitle)
                        .setContentText(notifyMsg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyMsg));
        notifyBuilder.setAutoCancel(true);
        // The marked bundle is attached whole, so the opened activity receives every push field
        // along with this marker.
        extras.putString("check_for_push", "2");
        notificationIntent.putExtra("PUSH_MESSAGE_BUNDLE", extras);
        // The notification id as request code gives one PendingIntent per notification, so a
        // new push overwrites only the extras of the notification it replaces.
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                		this, notifyUniqueId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notifyBuilder.setContentIntent(notifyPendingIntent);
        NotificationManager main_notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notifyBuilder.setSound(alarmSound);
		// No initial delay, then a single 1500 ms vibration.
		notifyBuilder.setVibrate(new long[] { 0, 1500 });

		main_notification.notify(notifyUniqueId, notifyBuilder.build());
    }
}
