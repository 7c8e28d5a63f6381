/*
 * Receives push intents, reads the chat or match fields from their extras and saves the text after
 * the first colon of the payload as the sender's last message. It then branches on the action
 * extra. For "3" it starts GcmIntentService as a wakeful service and stores the sender's item as a
 * match on a background task. For "2" it either rebroadcasts the fields inside the app, when the
 * session's isFirstScreen flag is set, or saves the chat to the database and starts the service.
 * For "1" it only starts the service.
 */
package com.lanvanix.swappyapp.androidpushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.lanvanix.swappyapp.swappy.R;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.UtilitiesDate;

import java.io.File;
import java.util.ArrayList;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {


    private static final String TAG = "GcmBroadcastReceiver";

/**
 * Holds the context of the latest onReceive call; findLikedMatched and both AsyncTasks read it
 * later from other threads, so each new push overwrites what a still-running task sees.
 */
Context  con;
@Override
    public void onReceive(Context context, Intent intent) {

	  AppLog.Log("GcmBroadcastReceiver","Using GcmBroadcastReceiver onReceive" );
        // Assigned before anything else because findLikedMatched and the background tasks use this
        // field rather than the context parameter.
        con=context;
	    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(con);
	
	     AppLog.Log("GcmBroadcastReceiver", "Push Log onReceive Intent: " + intent);

        // on message receive
        SessionManager session=new SessionManager(context);
        // get global variable value for bFlagForCurrent
        boolean bFlagForCurrent=session.isFirstScreen();
        
        // read home activity's facebook Id
        String userFacebookId=preferences.getString("facebookId", "");
     AppLog.Log("GcmBroadcastReceiver", "push log sendNotification bFlagForCurrent: " + bFlagForCurrent);
        // The intent must carry extras with payload and action. getString returns null for a
        // missing key, and the later substring or equals calls would then throw.
        Bundle extras = intent.getExtras();
        AppLog.Log("GcmBroadcastReceiver","Extras:"+extras);
        // read message for push
        String message=extras.getString("payload");
        // read action for push
        String action=extras.getString("action");
        //read message type
         String strMessageType=extras.getString("mt");
        // read message id
         String strMessageID=extras.getString("mid");
        // read sender name
         String strSenderName=extras.getString("sname");
        // read date time
         String strDateTime=UtilitiesDate.convertToLocalTime(extras.getString("dt"));
        // read sender face book id
         String strFacebookId=extras.getString("sfid");
       
        // user sender item id
        String strSenderItemId=extras.getString("senderItemId");
        
        // user receiver item id
        String strReceiverItemId=extras.getString("itemId");


      // set message for last message header
        session.setLastMessage(strFacebookId,
                               message.substring(message.indexOf(":")+1, message.length()));

        // Every branch that sets comp points it at GcmIntentService in this package and hands over
        // the received intent itself, so the service reads the same extras.
        ComponentName comp;
 
        AppLog.Log("GcmBroadcastReceiver", "GcmBroadcastReceiver action (type of notification): "+action);
       
        // Only "3", "2" and "1" lead anywhere. Any other action stops after the last message is
        // saved.
        if (action.equals("3"))
        {
	      	// startWakefulService holds a wake lock until GcmIntentService calls
	      	// completeWakefulIntent at the end of onHandleIntent.
	      	comp = new ComponentName(context.getPackageName(),
	        GcmIntentService.class.getName());
	    // Start the service, keeping the device awake while it is launching.
	      startWakefulService(context, (intent.setComponent(comp)));
	      setResultCode(Activity.RESULT_OK);
	       
	    	// Runs after the service is started, so the notification and the match insert go ahead
	    	// independently of each other.
	    	findLikedMatched(extras);
    
         
        }// if (action.equals("3"))
       else if (action.equals("2"))
       {
    	    
    	    	 // case for chat

             // action 2 types message
             // packet content as sent by GCM
     AppLog.Log("GcmBroadcastReceiver", "Is App Running? bFlagForCurrent = " + bFlagForCurrent);
     AppLog.Log("", "push log onReceive extras......."+extras);
             // create an intent to broadcast it within application if application is running
              if(bFlagForCurrent)
              {
      	          // Used only when isFirstScreen is true. setPackage keeps the broadcast inside
      	          // this app. This path shows no notification and saves nothing here, so whatever
      	          // listens for this action must use the MESSAGE_FOR_PUSH_* keys below.
      	          Intent i = new Intent("com.embed.anddroidpushntificationdemo11.push");
                  i.setPackage(context.getPackageName());
                  i.putExtra("MESSAGE_FOR_PUSH", message);
                  i.putExtra("MESSAGE_FOR_PUSH_ACTION", action);
                  i.putExtra("MESSAGE_FOR_PUSH_MESSAGETYPE", strMessageType);
                  i.putExtra("MESSAGE_FOR_PUSH_MESSAGEID", strMessageID);
                  i.putExtra("MESSAGE_FOR_PUSH_SENDERNAME", strSenderName);
                  i.putExtra("MESSAGE_FOR_PUSH_DATETIME", strDateTime);
                  i.putExtra("MESSAGE_FOR_PUSH_FACEBOOKID", strFacebookId);
                  i.putExtra("MESSAGE_FOR_PUSH_SENDER_ITEM_ID", strSenderItemId);
                  i.putExtra("MESSAGE_FOR_PUSH_RECEIVER_ITEM_ID", strReceiverItemId);
                  
                  
                  context.sendBroadcast(i);	                   	        	
              }	    	
              else
              {
            	  
                  // Used when isFirstScreen is false. The sfid extra fills both the sender id and
                  // the sender facebook id. The receiver id is the stored facebookId preference,
                  // or "" when none is saved.
                  ChatMessageList  objChatMessageItem=new ChatMessageList();
            	  objChatMessageItem.setStrMessage(message);
            	  objChatMessageItem.setStrSenderFacebookId(strFacebookId);
            	  objChatMessageItem.setStrSenderId(strFacebookId);
            	  objChatMessageItem.setStrReceiverId(userFacebookId);
            	  objChatMessageItem.setStrDateTime(strDateTime);
            	  objChatMessageItem.setStrSenderName(strSenderName);
            	  objChatMessageItem.setStrSenderItemId(strSenderItemId);
            	  objChatMessageItem.setStrReceiverItemId(strReceiverItemId);
            	  objChatMessageItem.setStrFlagForMessageSuccess("1"); // set flag for message success to true
                  BackgroundForSaveChat  objBackgroundForSaveChat=new BackgroundForSaveChat();
      			  // The insert runs on an AsyncTask thread, and onReceive goes on to start the
      			  // notification service without waiting for it.
      			  objBackgroundForSaveChat.execute(objChatMessageItem);

          	      	comp = new ComponentName(context.getPackageName(),
          	        GcmIntentService.class.getName());
          	      // Start the service, keeping the device awake while it is launching.
          	        startWakefulService(context, (intent.setComponent(comp)));
          	      setResultCode(Activity.RESULT_OK);
              }
 
       }// Action type 2
       else if (action.equals("1"))
       {  
	        
      	// The plain notification case: nothing is stored, and GcmIntentService builds a
      	// MainActivity notification with the right menu flag set to false.
      	comp = new ComponentName(context.getPackageName(),
        GcmIntentService.class.getName());
	 // Start the service, keeping the device awake while it is launching.
	   startWakefulService(context, (intent.setComponent(comp)));
	   setResultCode(Activity.RESULT_OK);
       }

    }

/**
 * Records the current GMT time as the session's last update, then hands the extras to
 * BackgroundTaskForFindLikeMatched. Any exception is logged and swallowed, so the service already
 * started for this push is unaffected. The device id and token are only logged.
 */
private void findLikedMatched(
		Bundle extras
		 )
{
	AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver findLikedMatched");
	try{                    
		String deviceId = Utilities.getDeviceId(con);
		AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver findLikedMatched deviceId" + deviceId);                                          
		//Session manager to get session token for the user
	    SessionManager mSessionManager = new SessionManager(con);
	    String sessionToken = mSessionManager.getUserToken();
	    AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver findLikedMatched   sessionToken" + sessionToken);
	    Utilities mUtilities = new Utilities();
	    String currentTime = mUtilities.getCurrentGmtTime();
	    // This is set when the push arrives, before the background insert has run or succeeded.
	    mSessionManager.setLastUpdate(currentTime);
	    //Creating the params to send
	    Bundle[] params = { extras};
	     // Creates an AsyncTask to store the matched item
	     BackgroundTaskForFindLikeMatched mBackgroundTaskForFindLikeMatched = new BackgroundTaskForFindLikeMatched();
	     mBackgroundTaskForFindLikeMatched.execute(params);
     }catch (Exception e) {
		 AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver findLikedMatched Exception " + e);
     }

 }

/**
 * Turns one match push into a single MatchesModel built from sname, sfid, senderItemId and mid,
 * and inserts it into the local database.
 */
private class BackgroundTaskForFindLikeMatched extends
AsyncTask<Bundle, Void, Void> {
@Override
protected void onPreExecute() {
super.onPreExecute();
}

@Override
protected Void doInBackground(Bundle... params) {	
Utilities mUtilities= new Utilities();
try{
Bundle bundle = params[0];
// createAppDirectory is given the app_directory string resource as its name.
File appDirectory =mUtilities.createAppDirectory(
con.getResources().getString(R.string.app_directory));	//app directory 
AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver   doInBackground appDirectory " + appDirectory);
File mLikedMatchedItemsDirectory =new File(appDirectory,con.getResources().
getString(R.string.matched_item_directory));		
AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver doInBackground ");	
MatchesModel likedMatchesList = new MatchesModel();	
// The picture address is Constant.imageHost_url with the mid extra appended directly after it,
// with no separator added.
likedMatchesList.setOwnerPic(Constant.imageHost_url + bundle.getString("mid"));
likedMatchesList.setOwnerName(bundle.getString("sname"));
likedMatchesList.setOwnerId(bundle.getString("sfid"));
likedMatchesList.setItemId(bundle.getString("senderItemId"));
DatabaseHandler mDatabaseHandler = new DatabaseHandler(con);
ArrayList<MatchesModel> arrayList = new ArrayList<MatchesModel>();
arrayList.add(likedMatchesList);  
// The list always holds exactly this one match. It is stored against the itemId extra, which is
// the receiving user's item, and the result is only logged.
boolean isDataInserted = mDatabaseHandler.insertMatchList(arrayList, bundle.getString("itemId"));
AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver  isDataInserted: " + isDataInserted);

}catch (Exception e) {
// Any failure is printed and logged, and the task still returns null, so nothing is reported back
// to the receiver.
e.printStackTrace();
AppLog.Log("GcmBroadcastReceiver","GcmBroadcastReceiver  Exception " + e);
}   
return null;
}

@Override
protected void onPostExecute(Void result) {
super.onPostExecute(result);
		 
}
}
/**
 * Saves one received chat message through DatabaseHandler.insertChatMessage off the main thread.
 * Only sParams[0] is used, and the result string is always null.
 */
private  class BackgroundForSaveChat extends AsyncTask<ChatMessageList, Void, String>
{


	@Override
	protected String doInBackground(ChatMessageList... sParams) {

		DatabaseHandler objDbHandler=new DatabaseHandler(con);
				// The insert's success flag is only logged, so a failed save leaves the
				// notification path unchanged.
				boolean bFlag=objDbHandler.insertChatMessage(sParams[0]);
		  		Log.i("", "BackgroundForSaveChat bFlag......"+bFlag);
		  		
		return null;
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	   
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	}
}
	
}
