/*
 * Runs a one-to-one chat screen between the signed-in user and the owner of a matched item.
 * onCreate takes the owner and item ids from the launch extras or from a push bundle, then fills
 * any missing id from the match row in the local database. It fills the header, loads the circular
 * pictures on worker threads, and builds a broadcast receiver for incoming pushes. onResume
 * registers that receiver and reloads stored messages into listChatData, which AwesomeAdapter
 * draws as left or right bubbles with day headers taken from keyDates; onPause unregisters the
 * receiver. Sending posts to the server in BackgroundForSendMessage, and a success is stored
 * locally and appended to the same list.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.lanvanix.swappyapp.androidpushnotifications.ChatMessageList;
import com.lanvanix.swappyapp.androidpushnotifications.SendMessageResponse;
import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.BitmapLruCache;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.UtilitiesDate;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Extends ListActivity, so setListAdapter and getListView act on the activity's own list view from
 * the chat layout.
 */
public class ChatActivity extends ListActivity {

	/**
	 * Also used as the analytics screen name in initComponent.
	 */
	private static String TAG = "Chat Activity";

	private Typeface normalFont;
	private Typeface boldFont;

	private ImageLoader imageLoader;
	// Its dispatcher threads run until the screen is destroyed.
	private RequestQueue mRequestQueue;
	private ImageView userItemImage, ownerImage, ownerItemImage;
	private AQuery aQuery;

	private EditText chatMessageText;
	private ImageButton sendChatMessageBtn;

	private SessionManager manager;
	/**
	 * Holds the text being sent so that changeMessageTextState(0) can put it back into the input
	 * after a failure; it is nulled after a success so the input stays empty.
	 */
	private String lastChatMessage;

	/**
	 * Id of the other party. Incoming pushes whose sender id equals it join this conversation, and
	 * it is the key for loading stored messages and for the session's last message.
	 */
	private String ownerId;

	/**
	 * Read from the stored user id preference, default ""; used as the sender id of outgoing
	 * messages and to pick which side a bubble sits on.
	 */
	private String userId;
	private AwesomeAdapter messageAdapter;
	/**
	 * Shared by the adapter, the push receiver, the send task and the loader; every change to it
	 * runs on the UI thread (receiver callback, runOnUiThread, onPreExecute and onPostExecute).
	 */
	private ArrayList<ChatMessageList> listChatData = new ArrayList<ChatMessageList>();
	private BroadcastReceiver receiver;
	/**
	 * Written by the send task on its worker thread and then read by the UI runnable it posts; the
	 * receiver uses a local of the same name instead.
	 */
	private ChatMessageList objMessageData;
	Utilities mUtilities = new Utilities();

	private TextView ownerName;
	private TextView ownerItemName;
	private TextView userItemName;

	private String ownerItemId;
	private String userItemId;

	IntentFilter filter;

	private SharedPreferences preferences;

	/**
	 * Date-time strings of the first message of each calendar day, filled by the loader's
	 * onPostExecute and matched by getView to place date headers.
	 */
	private ArrayList<String> keyDates = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRequestQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(
				BitmapLruCache.getDefaultLruCacheSize()));

		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);

		preferences = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this);

		aQuery = new AQuery(this);

		// Must follow setContentView because it looks up views with findViewById, and must precede
		// the code below that sets text and images on those views.
		initComponent();

		Bundle bucket = getIntent().getExtras();
		if (bucket != null) {
			// The value "1" means the ids come straight from matchedOwnerId and matchedItemId;
			// anything else, including a missing value, reads sfid, senderItemId and itemId from
			// the nested PUSH_MESSAGE_BUNDLE.
			String checkForPush = bucket.getString("check_for_push");

			Log.i(TAG, "background checkForPush..........." + checkForPush);

			if (checkForPush != null && checkForPush.equals("1")) {
				ownerId = bucket.getString("matchedOwnerId");
				ownerItemId = bucket.getString("matchedItemId");
			} else {
				Bundle bucketPush = getIntent().getBundleExtra(
						"PUSH_MESSAGE_BUNDLE");

				this.ownerId = bucketPush.getString("sfid");
				this.ownerItemId = bucketPush.getString("senderItemId");
				this.userItemId = bucketPush.getString("itemId");

				AppLog.Log(TAG, "onCreate bucketPush:: " + bucketPush);
			}

		}

		DatabaseHandler mDatabaseHandler = new DatabaseHandler(ChatActivity.this);
		manager = new SessionManager(ChatActivity.this);

		// The match row is looked up by the other party's item id, and its fields fill any id that
		// the intent did not supply.
		MatchesModel matchesData = mDatabaseHandler.getMatchDetails(ownerItemId);
		AppLog.Log(TAG, "onCreate matchesData: " + matchesData.toString());

		// userItemId is set only on the push path, so the direct-launch path always takes it from
		// the match row.
		if(userItemId == null) {
			userItemId = matchesData.getUserItemId();
		}

		// With neither item picture nor name stored, it saves the user's item id under
		// "selectedItemId" and opens MainActivity with startMainWithOpenRightMenu, while this
		// screen still finishes its setup. userItemId must be a decimal string here, or parseInt
		// throws NumberFormatException.
		if(matchesData.getItemPic() == null && matchesData.getItemName() == null) {
			preferences.edit().putInt("selectedItemId", Integer.parseInt(userItemId)).commit();

			AppLog.Log(TAG, "onCreate Going back to MainActivity to get extra chat info");

			Intent intent = new Intent(ChatActivity.this, MainActivity.class);
			intent.putExtra("startMainWithOpenRightMenu", true);
			startActivity(intent);
		} else {
			// Both branches below only log.
			if(matchesData.getItemPic() != null) {
				AppLog.Log(TAG, "onCreate No need to get extra info from mainActivity. Item Pic:: " + matchesData.getItemPic());
			} 

			if(matchesData.getItemName() != null) {
				AppLog.Log(TAG, "onCreate No need to get extra info from mainActivity. Item Name:: " + matchesData.getItemName());
			}
		}

		if(ownerId == null) {
			ownerId = matchesData.getOwnerId();
		}

		// The key is built from the id, e.g. id 42 reads "itemName_42"; a missing entry shows
		// blank.
		userItemName.setText(preferences.getString("itemName_" + userItemId, ""));

		// Each of the three picture threads downloads off the main thread and hands the bitmap to
		// runOnUiThread, because views may only be touched on the UI thread. A null circle bitmap
		// leaves the view unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the first picture of the user's item, e.g. key "itemImage_42_0" for id 42.
				Bitmap bitmapImage = Utility.getBitmapFromURL(preferences.getString("itemImage_" + userItemId + "_0", ""));

				ChatActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.chat_owner_circle_image_size));
						if(circleBitmap != null) {
							userItemImage.setImageBitmap(circleBitmap);
						}
					}
				});
			}
		}).start();

		ownerName.setText(matchesData.getOwnerName());

		final String ownerPicUrl = matchesData.getOwnerPic();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmapImage = Utility.getBitmapFromURL(ownerPicUrl);	

				ChatActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.chat_item_circle_image_size));
						if(circleBitmap != null) {
							ownerImage.setImageBitmap(circleBitmap);
						}
					}
				});
			}
		}).start();

		ownerItemName.setText(matchesData.getItemName());

		final String ownerItemPicUrl = matchesData.getItemPic();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmapImage = Utility.getBitmapFromURL(ownerItemPicUrl);	

				ChatActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.chat_item_circle_image_size));
						if(circleBitmap != null) {
							ownerItemImage.setImageBitmap(circleBitmap);
						}
					}
				});
			}
		}).start();

		userId = preferences.getString("facebookId", "");

		// The adapter keeps this same list instance, so later adds show once notifyDataSetChanged
		// is called.
		messageAdapter = new AwesomeAdapter(ChatActivity.this, listChatData);
		setListAdapter(messageAdapter);

		// The receiver listens for this single action and is registered only between onResume and
		// onPause.
		filter = new IntentFilter();
		filter.addAction("com.embed.anddroidpushntificationdemo11.push");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				AppLog.Log(TAG, "Using ChatActivity Receiver...");

				// Builds a message from the push extras and marks it successful with flag "1".
				Bundle bucket = intent.getExtras();
				final String strMessage = bucket
						.getString("MESSAGE_FOR_PUSH");

				final String strSenderName = bucket
						.getString("MESSAGE_FOR_PUSH_SENDERNAME");
				String strDateTime = bucket
						.getString("MESSAGE_FOR_PUSH_DATETIME");
				String strFacebookId = bucket
						.getString("MESSAGE_FOR_PUSH_FACEBOOKID");
				final String strSenderItemId = bucket
						.getString("MESSAGE_FOR_PUSH_SENDER_ITEM_ID");
				final String strReceiverItemId = bucket
						.getString("MESSAGE_FOR_PUSH_RECEIVER_ITEM_ID");

				ChatMessageList objMessageData = new ChatMessageList();
				objMessageData.setStrMessage(strMessage);
				objMessageData.setStrDateTime(strDateTime);
				objMessageData.setStrSenderFacebookId(strFacebookId);
				objMessageData.setStrSenderName(strSenderName);
				objMessageData.setStrFlagForMessageSuccess("1");
				objMessageData.setStrReceiverId(userId);
				objMessageData.setStrSenderId(strFacebookId);
				objMessageData.setStrSenderItemId(strSenderItemId);
				objMessageData.setStrReceiverItemId(strReceiverItemId);

				AppLog.Log(TAG, "onReceive setStrSenderId...." + strFacebookId);

				// Only pushes from the current owner are appended to the visible list; a push from
				// anyone else raises a toast naming the sender instead. Both kinds are still saved
				// below.
				if (ownerId.equals(strFacebookId)) {
					listChatData.add(objMessageData);
				} else {
					Toast.makeText(ChatActivity.this, "New message from: " + strSenderName, Toast.LENGTH_LONG).show();
				}

				// The insert task also sets the receiver id to userId and the flag to "1" on this
				// same object before storing it.
				new BackgroundForInsertMessageDB().execute(objMessageData);

				messageAdapter.notifyDataSetChanged();
				// Asks the list to move to position size(), just past the newest message, so it
				// scrolls to the bottom.
				getListView().setSelection(listChatData.size());
			}
		};
	}

	private void initComponent() {
		// Sends one screen-view hit when Constant.enableGA is on; the tracker comes from the
		// application class, which must be SwappyAnalytics.
		if (Constant.enableGA) {
			Tracker t = ((SwappyAnalytics) getApplication())
					.getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
			t.setScreenName(TAG);
			t.send(new HitBuilders.AppViewBuilder().build());
		}

		ImageButton overflowMenuBtn = (ImageButton) findViewById(R.id.overflow_menu_button);
		sendChatMessageBtn = (ImageButton) findViewById(R.id.send_chat_message_button);
		final ImageButton backBtn = (ImageButton) findViewById(R.id.back_button);
		final ImageButton swapInfoBtn = (ImageButton) findViewById(R.id.swap_info_button);
		final RelativeLayout swapInfoLayout = (RelativeLayout) findViewById(R.id.swap_info_layout);

		chatMessageText = (EditText) findViewById(R.id.chat_message);
		ownerImage = (ImageView) findViewById(R.id.owner_image);
		ownerName = (TextView) findViewById(R.id.owner_name);
		ownerItemImage = (ImageView) findViewById(R.id.owner_item_image);
		ownerItemName = (TextView) findViewById(R.id.owner_item_name);
		userItemImage = (ImageView) findViewById(R.id.user_item_image);
		userItemName = (TextView) findViewById(R.id.user_item_name);

		// Font paths come from string resources. normalFont is also used by adapter rows, so it
		// has to be set before the adapter draws anything.
		normalFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.normal_font));
		boldFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.bold_font));

		ownerName.setTypeface(boldFont);
		chatMessageText.setTypeface(normalFont);
		ownerItemName.setTypeface(normalFont);
		userItemName.setTypeface(normalFont);

		// The owner's name, the owner's picture and the owner's item picture and name all open the
		// owner's item, while the user's item picture and name open userItemId.
		ownerName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(ownerItemId);
			}

		});

		ownerImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(ownerItemId);
			}

		});

		ownerItemImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(ownerItemId);
			}

		});
		
		ownerItemName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(ownerItemId);
			}

		});

		userItemImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(userItemId);
			}

		});

		userItemName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewItem(userItemId);
			}

		});

		// Sets the starting state; the watcher below keeps it current after each edit.
		changeSendButtonState();

		chatMessageText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				changeSendButtonState();
			}

		});

		sendChatMessageBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Trimmed, so whitespace-only input counts as empty and hits the chat_empty toast.
				String chatMessage = chatMessageText.getText().toString()
						.trim();
				

				// Lengths from 1 to MESSAGE_CHAR_LIMIT inclusive are sent. Longer text reports the
				// overrun, e.g. a message 10 characters past the limit gives a diff of 10.
				if(chatMessage.length() > 0 && chatMessage.length() <= Constant.MESSAGE_CHAR_LIMIT) {
					lastChatMessage = chatMessage;

					// lastChatMessage is saved first because this call replaces the input text
					// with the sending notice.
					changeMessageTextState(1);

					// doInBackground reads index 2 as the message text, and getSendMessageReq
					// receives the same array in this order.
					String[] params = { userId, ownerId, chatMessage,
							userItemId, ownerItemId };

					BackgroundForSendMessage objBackgroundForSendMessage = new BackgroundForSendMessage();
					objBackgroundForSendMessage.execute(params);
				} else if(chatMessage.length() > Constant.MESSAGE_CHAR_LIMIT) {
					int diff = chatMessage.length() - Constant.MESSAGE_CHAR_LIMIT;
					Toast.makeText(ChatActivity.this, "Unable to Send Message! Exceeded 450 character limit by " + diff + " characters.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ChatActivity.this, R.string.chat_empty, Toast.LENGTH_LONG).show();
				}
			}
		});

		overflowMenuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(ChatActivity.this, overflowMenuBtn);
				// Force the popup menu to show its item icons
				try {
					// Reflection looks for a field named mPopup and calls setForceShowIcon(true)
					// on its object. Any exception is printed and the menu is still shown.
					Field[] fields = popup.getClass().getDeclaredFields();
					for (Field field : fields) {
						if ("mPopup".equals(field.getName())) {
							field.setAccessible(true);
							Object menuPopupHelper = field.get(popup);
							Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
							Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				popup.getMenuInflater().inflate(R.menu.chat_overflow_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Ids other than block and report are ignored but still return true, which
						// marks the click as handled.
						switch(item.getItemId()) {
						case R.id.block_user:
							blockUser();
							break;
						case R.id.report_user:
							reportUser();
							break;
						}
						return true;
					}
				});
				popup.show();
			}

		});

		swapInfoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the swap info panel along with its own button; nothing in this class shows
				// them again.
				swapInfoLayout.setVisibility(View.GONE);
				swapInfoBtn.setVisibility(View.GONE);
			}

		});

		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this, MainActivity.class);
				// CLEAR_TOP brings back an existing MainActivity by clearing the activities above
				// it, and finish then closes this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		});
	}

	private void changeSendButtonState() {
		String chatMessage = chatMessageText.getText().toString()
				.trim();

		if (chatMessage.length() == 0) {
			sendChatMessageBtn.setEnabled(false);
		} else {
			sendChatMessageBtn.setEnabled(true);
		}
	}

	/**
	 * State 1 locks the input while a send is in flight. Any other value restores lastChatMessage
	 * if it is set and re-enables both controls.
	 */
	private void changeMessageTextState(int state) {
		if(state == 1) {
			chatMessageText.setText(getResources().getString(R.string.alert_sending));

			sendChatMessageBtn.setEnabled(false);
			chatMessageText.setEnabled(false);
			chatMessageText.setTextColor(getResources().getColor(R.color.swappy_blue));
		} else {
			if(lastChatMessage != null) {
				chatMessageText.setText(lastChatMessage);
			}

			// The send button is enabled here whatever the text is; callers follow this with
			// changeSendButtonState where the input may be blank.
			sendChatMessageBtn.setEnabled(true);
			chatMessageText.setEnabled(true);
			chatMessageText.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Blocks with no confirmation, unlike reportUser. It posts the user id, the owner's item id
	 * and the owner id on a plain thread because network calls are not allowed on the main thread,
	 * and the response is only logged.
	 */
	private void blockUser() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppLog.Log(TAG, "Blocking User...");

				String[] params = {preferences.getString("facebookId", ""), ownerItemId, ownerId};
				try {
					List<NameValuePair> nameValuePairList = mUtilities.getBlockUserParameter(params);
					String response = mUtilities.makeHttpRequest(Constant.blockUser_url, "POST", nameValuePairList);
					AppLog.Log(TAG, "blockUser response: " + response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Asks for confirmation in a dialog that back and outside touches cannot dismiss. Yes posts
	 * the user id and the owner's item id on a worker thread.
	 */
	private void reportUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatActivity.this);
		alertDialogBuilder.setMessage(getResources().getString(R.string.confirm_report))
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppLog.Log(TAG, "Reporting User...");

						String[] params = {preferences.getString("facebookId", ""), ownerItemId};
						try {
							List<NameValuePair> nameValuePairList = mUtilities.getReportUserParameter(params);
							String response = mUtilities.makeHttpRequest(Constant.reportUser_url, "POST", nameValuePairList);
							AppLog.Log(TAG, "reportUser response: " + response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		alertDialogBuilder.show();
		
	}

	private void viewOwnerProfile() {

	}

	/**
	 * Stores the item id, resets the image index to 0 in the session, and opens MatchedItem
	 * flagged as coming from the chat screen.
	 */
	private void viewItem(String id) {
		SessionManager mSessionManager = new SessionManager(ChatActivity.this);
		mSessionManager.setMatchedItemId(id);
		mSessionManager.setImageIndexForLikeDislike(0);

		Intent mIntent = new Intent(ChatActivity.this, MatchedItem.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean(Constant.isFromChatScreen, true);
		mIntent.putExtras(bundle);
		startActivity(mIntent);
	}

	/**
	 * Params are userId, ownerId, text, userItemId and ownerItemId. The request and database write
	 * run on a worker thread, and the result toast and input reset run in onPostExecute on the UI
	 * thread.
	 */
	private class BackgroundForSendMessage extends
	AsyncTask<String, Void, SendMessageResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

				}
			});
		}

		@Override
		protected SendMessageResponse doInBackground(final String... params) {

			AppLog.Log(TAG, "Running BackgroundForSendMessage");

			List<NameValuePair> sendMessageReqList = mUtilities
					.getSendMessageReq(params);

			// When this returns null, nothing is parsed and the task returns null, so
			// onPostExecute shows error_timeout.
			String messageResponse = mUtilities.makeHttpRequest(Constant.sendMessage_url, "POST",
					sendMessageReqList);
			AppLog.Log(TAG, "sendMessageResponse: " + messageResponse);

			SendMessageResponse sendMessageRespObj = null;
			// Gson returns null for an empty body, which takes the else branch further down.
			if (messageResponse != null) {
				Gson gson = new Gson();
				sendMessageRespObj = gson.fromJson(messageResponse,
						SendMessageResponse.class);

				objMessageData = new ChatMessageList();

				if (sendMessageRespObj != null) {
					final int statusFlag = sendMessageRespObj.getStatusNumber();
					// Status 0 means success. A local copy is built, stored with flag "1", and
					// recorded as the last message for ownerId in the session.
					if (statusFlag == 0) {
						Calendar c = Calendar.getInstance();
						AppLog.Log(TAG, "Current time => " + c.getTime());

						// This must match the pattern that the loader and getView parse; a string
						// that does not parse is shown with the current time.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String formattedDate = df.format(c.getTime());
						objMessageData.setStrSenderFacebookId(userId);
						objMessageData.setStrMessage(params[2]);
						objMessageData.setStrDateTime(formattedDate);
						objMessageData.setStrSenderName("");
						objMessageData.setStrSenderId(userId);
						objMessageData.setStrReceiverId(ownerId);
						objMessageData.setStrSenderItemId(userItemId);
						objMessageData.setStrReceiverItemId(ownerItemId);

						AppLog.Log(TAG, "Send onClick userId: " + userId);
						AppLog.Log(TAG, "Send onClick ownerId: " + ownerId);

						DatabaseHandler objDBHandler = new DatabaseHandler(ChatActivity.this);
						objMessageData.setStrFlagForMessageSuccess("1");
						objDBHandler.insertChatMessage(objMessageData);

						manager.setLastMessage(ownerId, params[2]);

						// lastChatMessage is cleared here so that the later
						// changeMessageTextState(0) in onPostExecute leaves the input empty.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								lastChatMessage = null;
								chatMessageText.setText("");
								listChatData.add(objMessageData);
								messageAdapter.notifyDataSetChanged();

								getListView().setSelection(listChatData.size());
							}
						});

					} else {
						// On a non-zero status the message is neither stored nor shown, and the
						// input is given back its text.
						objMessageData.setStrFlagForMessageSuccess("0");

						// for failure case
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								changeMessageTextState(0);
							}
						});
					}
				} else {
					objMessageData.setStrFlagForMessageSuccess("0");

					// for failure case
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							changeMessageTextState(0);
						}
					});
				}

			}

			return sendMessageRespObj;
		}

		@Override
		protected void onPostExecute(SendMessageResponse result) {
			super.onPostExecute(result);

			// Any parsed response, success or failure, toasts the server's status message; null
			// means no response text or a null parse.
			if (result != null) {
				Toast.makeText(ChatActivity.this,
						result.getStatusMessage(),
						Toast.LENGTH_SHORT).show();

				changeMessageTextState(0);
			} else {
				Toast.makeText(ChatActivity.this,
						R.string.error_timeout,
						Toast.LENGTH_LONG).show();
				// changeMessageTextState(0) enables the send button unconditionally, and the call
				// below disables it again if the resulting input is blank.
				changeMessageTextState(0);
			}

			// button retain logic
			changeSendButtonState();
		}

	}

	/**
	 * Called from the push receiver to save each incoming message off the UI thread.
	 */
	private class BackgroundForInsertMessageDB extends
	AsyncTask<ChatMessageList, Void, String> {

		@Override
		protected String doInBackground(ChatMessageList... params) {

			AppLog.Log(TAG, "Running BackgroundForInsertMessageDB");

			DatabaseHandler objDBHandler = new DatabaseHandler(
					ChatActivity.this);
			AppLog.Log(TAG, "doInBackground params getStrMessage...."
					+ params[0].getStrMessage());

			// These set the fields on the caller's object, which may also be an item in
			// listChatData.
			params[0].setStrReceiverId(userId);
			params[0].setStrFlagForMessageSuccess("1");

			objDBHandler.insertChatMessage(params[0]);

			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (receiver != null) {
			registerReceiver(receiver, filter);
		}

		// The session flag is true only between onResume and onPause.
		SessionManager mSessionManager = new SessionManager(ChatActivity.this);
		mSessionManager.setFirstScreen(true);

		AppLog.Log(TAG, "onResume - Registered ChatActivity Receiver");
		// Every resume reloads the conversation; the loader's onPreExecute empties the list first.
		BackgroundForGetDataFromLocalDatabase objDataBgAsyncTask = new BackgroundForGetDataFromLocalDatabase();
		objDataBgAsyncTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SessionManager mSessionManager = new SessionManager(ChatActivity.this);
		mSessionManager.setFirstScreen(false);

		// Pairs with registerReceiver in onResume.
		unregisterReceiver(receiver);
		AppLog.Log(TAG,
				"onPause - UnRegistered ChatActivity Receiver - Using GCMReceiver");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses a separate switch, Constant.enableGA2, from the screen-view hit in initComponent.
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Constant.enableGA2)
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRequestQueue.stop();
	}

	@Override
	public void recreate() {
		super.recreate();
	}

	private class BackgroundForGetDataFromLocalDatabase extends
	AsyncTask<String, Void, ArrayList<ChatMessageList>> {

		@Override
		protected ArrayList<ChatMessageList> doInBackground(String... params) {

			AppLog.Log(TAG, "Running BackgroundForGetDataFromLocalDatabase");
			DatabaseHandler objDBHandler = new DatabaseHandler(ChatActivity.this);
			// Called with ownerId, 0 and 100.
			ArrayList<ChatMessageList> listChatDataDb = objDBHandler
					.getChatMessages(ownerId, 0, 100);

			AppLog.Log(TAG,
					"BackgroundForGetDataFromLocalDatabase listChatDataDb size....."
							+ listChatDataDb.size());

			return listChatDataDb;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Emptied here, on the UI thread, and the list told, before the stored messages load.
			listChatData.clear();
			messageAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(ArrayList<ChatMessageList> result) {
			super.onPostExecute(result);
			Log.i(TAG,
					"BackgroundForGetDataFromLocalDatabase result size....."
							+ result.size());

			// Reversed before being put at the head, so the database order is flipped, e.g. rows
			// [c, b, a] become [a, b, c].
			Collections.reverse(result);
			// Inserting at index 0 keeps any message added since the list was cleared, such as a
			// push received during the load, after the stored ones.
			listChatData.addAll(0, result);
			messageAdapter.notifyDataSetChanged();

			if (listChatData != null && listChatData.size() > 0) {
				getListView().setSelection(listChatData.size());
			}

			// Collect the date-time of the first message of each new day
			int lastDay = 0;
			int lastMonth = 0;
			int lastYear = 0;
			// lastDay, lastMonth and lastYear start at 0 and DAY_OF_MONTH is at least 1, so the
			// first parsable message always adds a key. For example, messages on day A at 09:00
			// and 17:00 and on day B at 08:00 give two keys, the first and third strings.
			for (int i = 0; i < listChatData.size(); i++) {
				if (listChatData.get(i).getStrDateTime() != null) {
					Calendar calendar = Calendar.getInstance();
					try {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// A string that does not parse leaves the calendar at the current time, so
						// that message is compared as today.
						final Date stored_date = simpleDateFormat.parse(listChatData.get(i).getStrDateTime());
						calendar.setTime(stored_date);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					AppLog.Log(TAG, i + ": " + listChatData.get(i).getStrDateTime());

					// Any change of day, month or year starts a new header.
					if ((lastDay != calendar.get(Calendar.DAY_OF_MONTH)) || (lastMonth != calendar.get(Calendar.MONTH) + 1)
							|| (lastYear != calendar.get(Calendar.YEAR))) {

						lastDay = calendar.get(Calendar.DAY_OF_MONTH);
						lastMonth = calendar.get(Calendar.MONTH) + 1;
						lastYear = calendar.get(Calendar.YEAR);
						
						keyDates.add(listChatData.get(i).getStrDateTime());
					}
				}
			}

			AppLog.Log(TAG, "UNIQUE DATES:::" + keyDates.toString());
		}
	}

	/**
	 * Wraps the caller's list without copying it, so changes made by the activity show after
	 * notifyDataSetChanged.
	 */
	public class AwesomeAdapter extends BaseAdapter {

		private ArrayList<ChatMessageList> mMessages;
		private Context mContext;

		public AwesomeAdapter(Context context, ArrayList<ChatMessageList> messages) {
			mContext = context;
			mMessages = messages;
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 for every row.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChatMessageList message = (ChatMessageList) this.getItem(position);
			ViewHolder holder;

			// A recycled row reuses the holder stored in its tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row, parent, false);
				holder.message = (TextView) convertView.findViewById(R.id.message_text);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.chatRowParent = (LinearLayout) convertView.findViewById(R.id.chat_row_parent);
				holder.chatRowMessageChild = (LinearLayout) convertView.findViewById(R.id.chat_row_message_child);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.message.setText(message.getStrMessage());
			holder.message.setTypeface(normalFont);

			// If parsing fails, the calendar keeps the current time and the row shows that.
			Calendar calendar = Calendar.getInstance();

			try {
				AppLog.Log(TAG, "Time: " + message.getStrDateTime());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				final Date stored_date = simpleDateFormat.parse(message.getStrDateTime());
				calendar.setTime(stored_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Show the date header on the first row and on the first message of each day
			for (int i = 0; i < keyDates.size(); i++) {
				if (position == 0) {
					AppLog.Log(TAG, "UNIQUE DATE");
					
					int dateDay = calendar.get(Calendar.DAY_OF_MONTH);
					UtilitiesDate dateUtils = new UtilitiesDate();
					String dateMonth = dateUtils.convertToMonthString(calendar.get(Calendar.MONTH) + 1);
					String dateFinal = (dateDay + " " + dateMonth + " " + calendar.get(Calendar.YEAR));
				
					holder.date.setText(dateFinal);
					holder.date.setTypeface(normalFont);
					
					holder.date.setVisibility(View.VISIBLE);
					break;
				} else if (message.getStrDateTime() != null
						&& keyDates.get(i) != null) {
					if ((message.getStrDateTime()).equals(keyDates.get(i))) {
						AppLog.Log(TAG, "UNIQUE DATE");
						
						int dateDay = calendar.get(Calendar.DAY_OF_MONTH);
						UtilitiesDate dateUtils = new UtilitiesDate();
						String dateMonth = dateUtils.convertToMonthString(calendar.get(Calendar.MONTH) + 1);
						String dateFinal = (dateDay + " " + dateMonth + " " + calendar.get(Calendar.YEAR));
					
						holder.date.setText(dateFinal);
						holder.date.setTypeface(normalFont);
						
						holder.date.setVisibility(View.VISIBLE);
						break;
					} else
						holder.date.setVisibility(View.GONE);
				}
			}

			// Calendar.HOUR runs from 0 to 11. Hour 0 becomes "12" and single digits get a leading
			// zero, e.g. hour 9 and minute 5 give "09:05 PM", and hour 0 gives "12:..".
			String hour = "" + calendar.get(Calendar.HOUR);
			String minute = "" + calendar.get(Calendar.MINUTE);
			String am_pm = "";

			// A value of 0 is Calendar.AM.
			if (calendar.get(Calendar.AM_PM) == 0) {
				am_pm = "AM";
			} else {
				am_pm = "PM";
			}
			
			if (hour.length() == 1) {
				if (hour.equals("0")) {
					hour = "12";
				} else {
					hour = "0" + hour;
				}
			}
			
			if (minute.length() == 1) {
				minute = "0" + minute;
			}

			String timeFinal = hour + ":" + minute + " " + am_pm;
			
			holder.time.setText(timeFinal);
			holder.time.setTypeface(normalFont);

			AppLog.Log(TAG, "getView userFacebookId: " + 
					userId + ", getStrSenderFacebookId: " + message.getStrSenderFacebookId());
			
			// The "" + prefix turns a null sender id into "null" so equals still works. Both
			// branches set gravity and background because recycled rows carry the previous row's
			// settings.
			if (userId.equals(
					"" + message.getStrSenderFacebookId())) {

				holder.chatRowParent.setGravity(Gravity.END);
				holder.chatRowMessageChild
				.setBackgroundResource(R.drawable.chat_bubble_right);
			}
			else {

				holder.chatRowParent.setGravity(Gravity.START);
				holder.chatRowMessageChild
				.setBackgroundResource(R.drawable.chat_bubble_left);
			}

			return convertView;
		}

		/**
		 * Cached in each row's tag by getView.
		 */
		private class ViewHolder {
			TextView message;
			TextView time;
			TextView date;
			LinearLayout chatRowParent;
			LinearLayout chatRowMessageChild;
		}
	}

}
