/*
 * Runs the home screen fragment: it scans for matches to the user's chosen item and shows them as
 * a deck of swipeable cards. onResume calls checkForItemSelectedAndScan, which either shows an
 * add-item prompt or loads the item picture and, after a delay, runs BackGroundTaskForFindMatch. A
 * non-empty result becomes card views through addMatchedItemView. A card leaves by a horizontal
 * swipe or by the like and dislike buttons, and each answer goes through likeMatchedItem to
 * BackGroundTaskForInviteAction, which can store a reported match and open MatchFoundActivity. The
 * fields matchIndex, imageIndex, matchCount and matchedItemId track the top card, and they have to
 * change together whenever a card is removed; an emptied deck ends in closeEmptyDeck.
 */
package com.lanvanix.swappyapp.swappy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.lanvanix.swappyapp.swappy.pojo.FindMatchesData;
import com.lanvanix.swappyapp.swappy.pojo.InviteActionData;
import com.lanvanix.swappyapp.swappy.utility.AlertDialogManager;
import com.lanvanix.swappyapp.swappy.utility.AppLog;
import com.lanvanix.swappyapp.swappy.utility.Constant;
import com.lanvanix.swappyapp.swappy.utility.DatabaseHandler;
import com.lanvanix.swappyapp.swappy.utility.ScreenSize;
import com.lanvanix.swappyapp.swappy.utility.SessionManager;
import com.lanvanix.swappyapp.swappy.utility.Utilities;
import com.lanvanix.swappyapp.swappy.utility.Utility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A support-library Fragment that implements Picasso's Callback, so it can be passed as the
 * listener for every card image load; both callbacks are left empty.
 */
public class HomeActivity extends Fragment implements Callback {

	private static final String TAG = "Home Activity";

	/**
	 * Circle that runs the zoom_in animation while a scan is pending and after a deck empties.
	 */
	private ImageView expandingCircle;
	private ImageView itemImage;
	private TextView infoMessage;
	private TextView itemInfoMessage;
	private ImageView swappyIcon;
    /**
     * Shown only when no item is chosen; onResume reads its visibility to decide whether to
     * rescan.
     */
    private RelativeLayout addItemButtonLayout;
    /**
     * Shown after a scan ends with no matches; onResume also reads its visibility when deciding
     * whether to rescan.
     */
    private RelativeLayout inviteButtonLayout;

	private RelativeLayout noMatchFoundLayout;
	private RelativeLayout matchFoundLayout;
	/**
	 * Parent of the card views. Child i shows matchesDataList.get(i), and the child added last is
	 * drawn on top.
	 */
	private RelativeLayout matchedItemLayout;
	private ImageButton likeBtn;
	private ImageButton dislikeBtn;
	private LinearLayout likeDislikeLayout;
	public CheckBox doNotShowAgain;
    private ImageButton matchedItemInfoButton;

	/**
	 * Assigned only by checkForItemSelectedAndScan when an item is chosen and a connection exists.
	 * noMatchesFound, showSwipeView and hideSwipeView cancel or restart it, so that call has to
	 * come first.
	 */
	private Animation expandingCircleAnim;
	
	/**
	 * Result of the last scan; card positions, matchIndex and the button handlers all index into
	 * this list.
	 */
	private ArrayList<MatchesModel> matchesDataList;

	public Utilities mUtilities = new Utilities();

	/**
	 * Raw touch x at ACTION_DOWN minus the card's left margin. This one field is shared by every
	 * card's touch listener and is reset on each ACTION_DOWN.
	 */
	int _xDelta;
	/**
	 * Screen width in pixels. A sixth of it is the swipe threshold and also the x offset of the
	 * like label.
	 */
	private int windowWidth;
	private int screenCenter;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

	private Typeface normalFont;
	private Typeface boldFont;

	/**
	 * Count of cards answered since the deck was built. A swipe that makes it equal matchCount
	 * closes the deck, and hideSwipeView resets it to 0.
	 */
	private int imageIndex = 0;
	/**
	 * Count of cards still in the deck. The top card is child matchIndex - 1 and data
	 * matchesDataList.get(matchIndex - 1). It starts at the list size and drops by one per answer.
	 */
	private int matchIndex;
	/**
	 * List size when the deck was built; hideSwipeView sets it back to 0.
	 */
	private int matchCount;

	/**
	 * Swipe state of the touch in progress: 0 means snap back, 1 means dislike (dragged left) and
	 * 2 means like (dragged right).
	 */
	int action = 0;
	/**
	 * Read from the "selectedItemId" preference, where 0 means no item chosen; it is sent with
	 * every find and invite request.
	 */
	private int selectedItemId = 0;

	/**
	 * Item id of the card last answered or opened. likeMatchedItem reads it, so it is set just
	 * before each call.
	 */
	private String matchedItemId;

	/**
	 * True from when the unknown-location dialog is shown; onResume starts no scan while it is
	 * set.
	 */
	private boolean locationAlertShowing = false;

	/**
	 * When checkInternetConnection returns false, the inflated layout is returned with no views
	 * looked up and no listeners set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment_home, null);

		if (AlertDialogManager.checkInternetConnection(getActivity())) {

			if(Constant.enableGA) {
				// ### Google Analytics Condition
				SwappyAnalytics application = (SwappyAnalytics) getActivity().getApplication();
				Tracker mTracker = application.getTracker(SwappyAnalytics.TrackerName.APP_TRACKER);
				mTracker.setScreenName("Home Activity");
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}

            // The default preferences hold the keys read below: selectedItemId, firstName,
            // itemName_<id>, itemImage_<id>_0 and facebookId.
            preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
            editor = preferences.edit();

            inviteButtonLayout = (RelativeLayout) view.findViewById(R.id.invite_button_layout);

            addItemButtonLayout = (RelativeLayout) view.findViewById(R.id.add_item_button_layout);
            Button inviteBtn = (Button) view.findViewById(R.id.invite_button);
            Button addItemBtn = (Button) view.findViewById(R.id.add_item_button);

			// Hidden until checkForItemSelectedAndScan finds no chosen item.
			addItemButtonLayout.setVisibility(View.GONE);
			
			matchFoundLayout = (RelativeLayout) view.findViewById(R.id.match_found_layout);
			matchedItemLayout = (RelativeLayout) view.findViewById(R.id.matched_item_layout);
			itemImage = (ImageView) view.findViewById(R.id.item_image);
            RelativeLayout itemImageLayout = (RelativeLayout) view.findViewById(R.id.item_image_layout);

			infoMessage = (TextView) view.findViewById(R.id.info_message);
			itemInfoMessage = (TextView) view.findViewById(R.id.item_info_message);			
			expandingCircle = (ImageView) view.findViewById(R.id.expanding_circle);
			swappyIcon = (ImageView) view.findViewById(R.id.swappy_icon);
			noMatchFoundLayout = (RelativeLayout) view.findViewById(R.id.no_match_found_layout);
			matchedItemInfoButton = (ImageButton) view.findViewById(R.id.matched_item_info_button);
			likeBtn = (ImageButton) view.findViewById(R.id.like_button);
			dislikeBtn = (ImageButton) view.findViewById(R.id.dislike_button);
			likeDislikeLayout = (LinearLayout) view.findViewById(R.id.like_dislike_layout);
			

			ScreenSize screenSize = new ScreenSize(getActivity());
			// With a 1080-pixel screen, windowWidth is 1080 and the swipe threshold is 180.
			windowWidth = (int) screenSize.getScreenWidthPixel();
			screenCenter = windowWidth / 2;

			normalFont = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.normal_font));
			boldFont = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.bold_font));

			infoMessage.setTypeface(normalFont);
			itemInfoMessage.setTypeface(normalFont);
			inviteBtn.setTypeface(boldFont);
			addItemBtn.setTypeface(boldFont);


            // On Item Image Click Listeners
            itemImageLayout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Tapping the chosen item's picture opens ItemActivity with no extras.
                    Intent mIntent = new Intent(getActivity(), ItemActivity.class);
                    startActivity(mIntent);
                }
            });

            // Share Intent
			inviteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Plain-text share with one empty address, a subject string, and a body string
					// followed by a store search address built from this app's package name.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_intent_subject));
					sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_intent_body) + "https://play.google.com/store/search?q=pname:" + getActivity().getApplicationContext().getPackageName());
					
					startActivity(Intent.createChooser(sendIntent, "Share via"));
				}
			});

            // Launch Add Item Page
            addItemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "new_item" extra set to true opens the editor for a fresh item.
                    Intent intent = new Intent(getActivity(), EditItemActivity.class);
                    intent.putExtra("new_item", true);
                    startActivity(intent);
                }
            });

			// Each button gets its own down and up Animation objects because each carries its own
			// listener, and setAnimationListener replaces any earlier one; sharing one object
			// would leave only the last listener.
			final Animation animLikeBtnDown = AnimationUtils.loadAnimation(getActivity(), R.anim.button_down);
			final Animation animDislikeBtnDown = AnimationUtils.loadAnimation(getActivity(), R.anim.button_down);
			final Animation animInfoBtnDown = AnimationUtils.loadAnimation(getActivity(), R.anim.button_down);

			final Animation animLikeBtnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.button_up);
			final Animation animDislikeBtnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.button_up);
			final Animation animInfoBtnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.button_up);

			// On press, the down animation swaps in the highlighted icon as it starts. On release,
			// the up animation's end does the button's work.
			animInfoBtnDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					matchedItemInfoButton.setImageResource(R.drawable.info_on_all);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			animInfoBtnUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

		            // The work runs in a later main-thread message rather than inside the
		            // onAnimationEnd callback itself.
		            final Handler handler = new Handler();
		            handler.post(new Runnable() {
		              @Override
		              public void run() {
		            	matchedItemInfoButton.setImageResource(R.drawable.info_off_all);

							// viewCount is replaced whenever it differs from matchIndex, so it
							// ends equal to matchIndex. With 3 cards and one answered, matchIndex
							// is 2, so the top card is child 1 and matchesDataList.get(1).
							int viewCount = matchedItemLayout.getChildCount();

							if(viewCount != matchIndex){
								viewCount = matchIndex;
							}

							MatchesModel matchesData = matchesDataList.get(viewCount - 1);

                            int selectedImageIndex = viewCount - 1;
							AppLog.Log(TAG, "Selected Index:---->" + selectedImageIndex);

							matchedItemId = matchesData.getItemId();

                            // The item id and card index go through SessionManager. When the
                            // fragment resumes with the session's invite-action flag set, onResume
                            // removes the card at that stored index.
                            SessionManager mSessionManager = new SessionManager(getActivity());
                            mSessionManager.setMatchedItemId(matchedItemId);
                            mSessionManager.setImageIndexForLikeDislike(selectedImageIndex);

							// MatchedItem is told it was not opened from the chat screen.
							Intent mIntent = new Intent(getActivity(), MatchedItem.class);
							Bundle bundle = new Bundle();
							bundle.putBoolean(Constant.isFromChatScreen, false);
							mIntent.putExtras(bundle);
							startActivity(mIntent);

		              }
		            });
				}
			});


			// ACTION_DOWN and ACTION_UP are consumed. Other events, such as moves or cancel,
			// return false and start no animation.
			matchedItemInfoButton.setOnTouchListener(new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.startAnimation(animInfoBtnDown);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.startAnimation(animInfoBtnUp);
					}
					else{
						return false;
					}
	                return true;
	            }
	        });

			animLikeBtnDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					likeBtn.setImageResource(R.drawable.like_on_all);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			animLikeBtnUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					
		            final Handler handler = new Handler();
		            handler.post(new Runnable() {
		              @Override
		              public void run() {

			            	// The like button stays disabled until the fly-out's onAnimationEnd
			            	// enables it again.
			            	likeBtn.setImageResource(R.drawable.like_on_all);
			        		likeBtn.setEnabled(false);

							int viewCount = matchedItemLayout.getChildCount();

							if(viewCount != matchIndex){
			        			viewCount = matchIndex;
			        		}

							// matchIndex drops before the request and the animation, while
							// viewCount keeps the index of the card being answered. With
							// matchIndex 3, the card answered is index 2 and matchIndex becomes 2.
							matchIndex = matchIndex - 1;

							MatchesModel matchesData = matchesDataList.get(viewCount - 1);

							matchedItemId = matchesData.getItemId();

							// Sends the like for the matchedItemId set just above.
							likeMatchedItem(Constant.isLiked);
			
							RelativeLayout animatedView = null;
							// With viewCount 0 no child is looked up and animatedView stays null.
							if(viewCount>0){
								animatedView = (RelativeLayout) matchedItemLayout.getChildAt(viewCount - 1);
							}

							// The card flies right; the index passed is the child removed when the
							// animation ends.
							rotateAndTranslateAnimation(true, viewCount - 1, animatedView);
			        		imageIndex = imageIndex + 1;
		              }
		            });
				}
			});

			// Same press and release handling as the info button, but the release answers the top
			// card with a like.
			likeBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.startAnimation(animLikeBtnDown);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.startAnimation(animLikeBtnUp);
					}
					else{
						return false;
					}
					return true;
				}
			});

			animDislikeBtnDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					dislikeBtn.setImageResource(R.drawable.dislike_on_all);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			animDislikeBtnUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					
		            final Handler handler = new Handler();
		            handler.post(new Runnable() {
		              @Override
		              public void run() {

		            	  // Mirror of the like release: the button is disabled, the card is
		            	  // answered as disliked, and it flies left.
		            	  dislikeBtn.setImageResource(R.drawable.dislike_on_all);
			        		dislikeBtn.setEnabled(false);

							int viewCount = matchedItemLayout.getChildCount();

							if(viewCount != matchIndex){
			        			viewCount = matchIndex;
			        		}

							matchIndex = matchIndex - 1;

							MatchesModel matchesData = matchesDataList.get(viewCount - 1);

							matchedItemId = matchesData.getItemId();

							likeMatchedItem(Constant.isDisliked);
			
							RelativeLayout animatedView = null;
							if(viewCount>0){
								animatedView = (RelativeLayout) matchedItemLayout.getChildAt(viewCount - 1);
							}
			        		// imageIndex rises before the animation starts here, and after it in
			        		// the like handler; the animation end does not read imageIndex, so
			        		// both orders give the same count.
			        		imageIndex = imageIndex + 1;
							rotateAndTranslateAnimation(false, viewCount - 1, animatedView);
		              }
		            });
				}
			});
	        
			// Unlike the other two buttons, every event except ACTION_DOWN returns false;
			// ACTION_UP still starts the release animation first.
			dislikeBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.startAnimation(animDislikeBtnDown);
					}
					else{
						if (event.getAction() == MotionEvent.ACTION_UP) {
							v.startAnimation(animDislikeBtnUp);
						}
						return false;
					}
					return true;
				}
			});
		}
		
		return view;

	}

	/**
	 * Shows either the add-item prompt or the scanning state, then starts a scan. With getItemPic
	 * true, the item picture loads first and the scan starts 3 s after it arrives; with false, the
	 * picture is skipped and the scan starts after 1 s.
	 */
	private void checkForItemSelectedAndScan(boolean getItemPic) {
        // Check if an Item has been chosen
        selectedItemId = preferences.getInt("selectedItemId", 0);
        AppLog.Log(TAG, "Selected Item ID:: " + selectedItemId);
        // Hidden on every call, so the invite button reappears only once a later scan ends with no
        // matches.
        inviteButtonLayout.setVisibility(View.GONE);
        if (selectedItemId == 0) {
            // No Image Selected - Display Issue
            expandingCircle.setVisibility(View.GONE);
            itemImage.setVisibility(View.GONE);
            addItemButtonLayout.setVisibility(View.VISIBLE);
            // An empty or missing firstName gives the generic greeting; otherwise the name is put
            // in the greeting.
            if(preferences.getString("firstName", "").equals("")){
                infoMessage.setText("Hi there!\n" + getResources().getString(R.string.home_no_item_selected));
            }
            else {
                infoMessage.setText("Hi " + preferences.getString("firstName", "") + "!\n" + getResources().getString(R.string.home_no_item_selected));
            }
            itemInfoMessage.setVisibility(View.GONE);
            swappyIcon.setVisibility(View.VISIBLE);
        } else if (AlertDialogManager.checkInternetConnection(getActivity())) {
            expandingCircle.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.VISIBLE);
            addItemButtonLayout.setVisibility(View.GONE);
            infoMessage.setText(getResources().getString(R.string.home_finding_items));
            // The item name under "itemName_<id>" is filled in but stays hidden in the scanning
            // state.
            itemInfoMessage.setText(preferences.getString("itemName_" + selectedItemId, ""));
            itemInfoMessage.setVisibility(View.GONE);
            swappyIcon.setVisibility(View.GONE);


            if(getItemPic) {
                try {
                    // setItemPic also schedules the scan, so this branch must not post findMatches
                    // itself.
                    setItemPic(itemImage);
                } catch (Exception e) {
                    AppLog.handleException(TAG + " onCreateView " + " Exception ", e);
                }
            }else{
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findMatches();
                    }
                }, 1000);
            }


            // Expanding circle animation
            expandingCircleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);

            expandingCircle.startAnimation(expandingCircleAnim);

            expandingCircleAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }

	/**
	 * Passes b to MainActivity, or does nothing when the fragment is detached. The host must be a
	 * MainActivity, or the cast throws ClassCastException.
	 */
	private void setFullScreenMenuTouchEnable(boolean b) {
		MainActivity activity = (MainActivity) getActivity();
		if(activity!=null){
			activity.setMenuTouchFullScreenEnable(b);
		}
	}
	
	/**
	 * Builds one card per match in list order, so the last match sits on top and is answered
	 * first. matchIndex and matchCount both start at the list size; for 3 matches both are 3 and
	 * the top card is child 2.
	 */
	private void addMatchedItemView() {
		
		// Moves the screen to the deck state before the cards are added.
		showSwipeView();
		matchCount = matchesDataList.size();
		matchIndex = matchCount;
		
		AppLog.Log(TAG, "Running addMatchedItemView with size::" + matchCount);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		for(int i = 0; i < matchCount; i++) {
		    final int position = i;
        
			final RelativeLayout myRelView = (RelativeLayout) inflater.inflate(R.layout.matched_item_potential, null);
			
			// Overwritten on each pass, so after the loop it holds the id of the top card.
			matchedItemId = matchesDataList.get(i).getItemId();
			
			AppLog.Log(TAG, "Matched Item URL::" + matchesDataList.get(i).getItemPic());
			
			// The tag stores the card's list index.
			myRelView.setTag(Integer.valueOf(i));
			
	        final ImageView imageView = (ImageView)myRelView.findViewById(R.id.matched_item_image);
	        // this is passed as the Picasso callback, whose success and error methods are empty.
	        Picasso.with(getActivity()).
	        		load(matchesDataList.get(i).getItemPic()).
	        		into(imageView, this);
	 
	        final TextView itemName = (TextView) myRelView.findViewById(R.id.item_name);
	        itemName.setTypeface(boldFont);
	        final TextView itemDesc = (TextView) myRelView.findViewById(R.id.item_description);
	        itemDesc.setTypeface(normalFont);

	        itemName.setText(matchesDataList.get(i).getItemName());
	        itemDesc.setText(matchesDataList.get(i).getItemDesc());

			// The like label starts invisible (alpha 0) at x = windowWidth/6 and y = 150 pixels,
			// which is 180 on a 1080-pixel screen. It shows only while swipeSystem is on and the
			// drag is past the right threshold.
			final Button imageLike = new Button(getActivity());
	        imageLike.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        imageLike.setText(getResources().getString(R.string.home_like_item));
			imageLike.setTextSize(26);
			imageLike.setTypeface(Typeface.DEFAULT_BOLD);
	        imageLike.setTextColor(getResources().getColor(R.color.like_text));
	        imageLike.setBackgroundResource(R.drawable.rectangle_like_text);
	        imageLike.setX(windowWidth/6);
	        imageLike.setY(150);
	        imageLike.setRotation(0);
	        imageLike.setAlpha(0);
	        myRelView.addView(imageLike);
	        // The pass label starts invisible at x = windowWidth - windowWidth/2, which is 540 on
	        // a 1080-pixel screen.
	        final Button imagePass = new Button(getActivity());
	        imagePass.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        imagePass.setText(getResources().getString(R.string.home_dislike_item));
			imagePass.setTextSize(26);
			imagePass.setTypeface(Typeface.DEFAULT_BOLD);
	        imagePass.setTextColor(getResources().getColor(R.color.dislike_text));
	        imagePass.setBackgroundResource(R.drawable.rectangle_dislike_text);
	        imagePass.setX(windowWidth - windowWidth/2);
	        imagePass.setY(150);
	        imagePass.setRotation(0);
	        imagePass.setAlpha(0);
	        myRelView.addView(imagePass);
	        
	        myRelView.setOnTouchListener(new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View view, MotionEvent event) {
	                // X is this event's raw screen x, and every case below uses it.
	                final int X = (int) event.getRawX();
	                switch (event.getAction() & MotionEvent.ACTION_MASK) {
	                    case MotionEvent.ACTION_DOWN:
	                        // Records where the finger landed relative to the card's left margin.
	                        // ACTION_MOVE then sets the card at X - _xDelta, which is the drag
	                        // distance plus that margin. A press at 300 with margin 0 gives
	                        // _xDelta 300, and a move to 520 puts the card at x 220.
	                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) myRelView
	                                .getLayoutParams();
	                        _xDelta = X - lParams.leftMargin;                       
	                        // Each touch decides afresh; until a move says otherwise it snaps back.
	                        action = 0;
	                        break;
	                        
	                    case MotionEvent.ACTION_UP:
								int x_cord = (int) event.getRawX();
								AppLog.Log(TAG, "X Point: " + x_cord);
								// Labels are hidden on release whatever the outcome.
								if(Constant.swipeSystem) {
									imagePass.setAlpha(0);
									imageLike.setAlpha(0);
								}
	                        	// action holds the value from this touch's last ACTION_MOVE, or 0
	                        	// for a tap with no move.
	                        	if (action == 0){
		                        	// A tap, or a drag that ends inside the threshold, puts the
		                        	// card back at its origin with no tilt.
		                        	AppLog.Log(TAG, "Nothing");
		                        	myRelView.setX(0);
		    						myRelView.setY(0);
		    						myRelView.setRotation(0);
		                         }
		                         else if (action == 1)
		                         {
		                        	 // Dislike by swipe removes the card at once, with no fly-out.
		                        	 // The data comes from the captured position rather than
		                        	 // matchIndex.
		                        	 AppLog.Log(TAG, "Like Status: Passed");
									 imageIndex = imageIndex + 1;

									 // With 3 cards, the third answer makes imageIndex 3, which
									 // equals matchCount, so the deck closes before the last card
									 // is removed.
									 if(imageIndex == matchCount){
										 closeEmptyDeck();
									 }
									 MatchesModel matchesData = matchesDataList.get(position);
									 matchedItemId = matchesData.getItemId();
									 AppLog.Log(TAG, "Like Status  matchedItemId: "+matchedItemId);
									 matchedItemLayout.removeView(myRelView);
									 // Without swipeSystem the card is removed but no request is
									 // sent.
									 if(Constant.swipeSystem) {
										 likeMatchedItem(Constant.isDisliked);
									 }
									 matchIndex = matchIndex - 1;
		                         }
		                         else if (action == 2)
		                         {
									 imageIndex = imageIndex + 1;
									 if(imageIndex == matchCount){
										 closeEmptyDeck();
									 }
		                        	 AppLog.Log(TAG, "Like Status: Liked");
		                        	 int viewCount = matchedItemLayout.getChildCount();

			        				if(viewCount != matchIndex){
			        					viewCount = matchIndex;
			        				}

									 // Like by swipe follows the same steps as dislike, sending
									 // isLiked when swipeSystem is on.
									 MatchesModel matchesData = matchesDataList.get(position);
									 matchedItemId = matchesData.getItemId();
									 matchedItemLayout.removeView(myRelView);
									 if(Constant.swipeSystem) {
										 likeMatchedItem(Constant.isLiked);
									 }
									 matchIndex = matchIndex - 1;
		                         }
		                         
	                                           
	                        break;
	                        
	                    // Extra fingers are ignored, so only the first pointer drives the card.
	                    case MotionEvent.ACTION_POINTER_DOWN:
	                        break;
	                        
	                    case MotionEvent.ACTION_POINTER_UP:
	                        break;
	                        
	                    // The threshold is measured from where the finger landed: x_cord - _xDelta
	                    // is the drag plus the margin. On a 1080-pixel screen, 180 or more gives
	                    // like, -180 or less gives dislike, and anything between resets action to
	                    // 0, so dragging back cancels.
	                    case MotionEvent.ACTION_MOVE:
	                    	
							x_cord = (int) event.getRawX();
							// Only x follows the finger; y and rotation are left unchanged while
							// dragging.
							myRelView.setX(X - _xDelta);
							
							if(x_cord-_xDelta >= windowWidth/6)
							{
								if(Constant.swipeSystem) {
									imageLike.setAlpha(1);
									imagePass.setAlpha(0);
								}
								action = 2;
							}
							else if(x_cord-_xDelta <= -windowWidth/6)
							{
								if(Constant.swipeSystem) {
									imageLike.setAlpha(0);
									imagePass.setAlpha(1);
								}
								action = 1;
							}
							else
							{
								if(Constant.swipeSystem) {
									imageLike.setAlpha(0);
									imagePass.setAlpha(0);
								}
								action = 0;
							}                   
	                }
	                // Returning true for every event keeps the rest of the gesture coming to this
	                // card.
	                return true;
	            }
	        });
	        
	        // The rule is added on each pass; adding the same rule again leaves the params
	        // unchanged.
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)likeDislikeLayout.getLayoutParams();
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);       
	        // Added after the earlier cards, so this card is drawn over them.
	        matchedItemLayout.addView(myRelView);
		}

	}

	/**
	 * The bitmap is fetched off the main thread; cropping, display and the delayed scan run on the
	 * UI thread. Nothing is posted once the fragment is detached.
	 */
	private void setItemPic(final ImageView itemImage) {

		Thread t = new Thread(new Runnable() {

			public void run() {
				// The URL comes from the "itemImage_<id>_0" preference, with an empty string as
				// the default.
				final Bitmap bitmapImage = Utility.getBitmapFromURL(preferences.getString("itemImage_" + selectedItemId + "_0", ""));
				AppLog.Log(TAG, "Profile Image Url:" + preferences.getString("itemImage_" + selectedItemId + "_0", ""));

				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Crops to a circle of the home_circle_image_size dimension. The
							// picture is set only when the crop returns non-null, but the scan is
							// scheduled either way.
							Bitmap circleBitmap = mUtilities.createCircleImageView(bitmapImage, getResources().getDimension(R.dimen.home_circle_image_size));
							if (circleBitmap != null) {
								itemImage.setImageBitmap(circleBitmap);
							}

							// Created inside the UI-thread runnable, so findMatches runs on the
							// main thread 3000 ms later.
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									findMatches();
								}
							}, 3000);

						}
					});
				}
			}
		});
		t.start();

	}



	/**
	 * Each call starts a new BackGroundTaskForFindMatch.
	 */
	private void findMatches() {
		AppLog.Log(TAG, "*** Find Matches Called ***");
		new BackGroundTaskForFindMatch().execute();
	}

	/**
	 * POSTs the chosen item id and the stored facebookId to findMatches_url and parses the reply
	 * with Gson off the main thread. onPostExecute turns the result into the no-match state, the
	 * location dialog or a deck.
	 */
	private class BackGroundTaskForFindMatch extends AsyncTask<String, Void, Void> {

		private FindMatchesData mFindMatchData;
		private String findMatchResponse;
		/**
		 * Set to false by any exception from building, sending or parsing the request.
		 */
		private boolean success = true;
		private AlertDialog locationAlert;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
                
            	// The order is fixed: item id first, then facebookId, as passed to
            	// getFindMatchesParameter.
            	String[] findMatchParameter = {""+selectedItemId, preferences.getString("facebookId","")};
            			                
                List<NameValuePair> findMatchNameValuePairList = mUtilities.getFindMatchesParameter(findMatchParameter);

                findMatchResponse = mUtilities.makeHttpRequest(Constant.findMatches_url, "POST", findMatchNameValuePairList);
                
    			AppLog.Log(TAG, "BackGroundTaskForFindMatch   doInBackground findMatchResponse: " + findMatchResponse);

                Gson gson = new Gson();
                mFindMatchData = gson.fromJson(findMatchResponse, FindMatchesData.class);

			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

			// When the fragment is no longer added, the result is dropped without touching any
			// view.
			if(HomeActivity.this.isAdded()) {
				try {
                    if (success) {
                        // errFlag 1 is the server's no-match reply; its errMsg replaces the info
                        // text.
                        if (mFindMatchData.getErrFlag() == 1) {

                            // NO MATCH FOUND Information

                            matchFoundLayout.setVisibility(View.GONE);
                            setFullScreenMenuTouchEnable(true);
                            infoMessage.setText(mFindMatchData.getErrMsg());
                            noMatchesFound();

                            // If Search failed / Item removed due to flagged as Spam
                            if (mFindMatchData.getErrNum() == 21) {
                                AppLog.Log(TAG, "**** No matches Found ****");
                            } else if (mFindMatchData.getErrNum() == 22) {
                                AppLog.Log(TAG, "**** Search Failed or Item Removed due to Spam ****");
                            } else if (mFindMatchData.getErrNum() == 80) {
                                AppLog.Log(TAG, "**** User Location is UNKNOWN ****");
                                // The dialog cannot be dismissed by back or an outside tap. OK
                                // opens the system location settings, the neutral button opens the
                                // app settings through MainActivity.openSettings(true), and skip
                                // only closes it.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                                alertDialogBuilder
                                        .setTitle(getResources().getString(R.string.alert_location_unknown_title))
                                        .setIcon(getActivity().getResources().getDrawable(R.drawable.ic_warning_amber_48dp))
                                        .setMessage(getResources().getString(R.string.alert_location_unknown))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                locationAlertShowing = false;
                                                //Open location settings
                                                Intent callLocationSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(callLocationSettingIntent);
                                            }
                                        })
                                        .setNeutralButton(R.string.confirm_location_manual, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                locationAlertShowing = false;
                                                ((MainActivity) getActivity()).openSettings(true);
                                            }
                                        })
                                        .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel Dialog Box
                                                dialog.cancel();
                                            }
                                        });

                                // create alert dialog
                                locationAlert = alertDialogBuilder.create();
                                locationAlertShowing = true;
                                // show it
                                locationAlert.show();
                            }

                        } else {

                            // Change isMatchFound
                            matchesDataList = mFindMatchData.getMatches();
                            Constant.isMatchedFound = true;

                            if (matchesDataList != null && matchesDataList.size() > 0) {
                                addMatchedItemView();
                            } else {
                                hideSwipeView();
                            }

                        }

                    } else {
                        // Request or parse failed, so the generic no-matches text is shown.
                        infoMessage.setText(getResources().getString(R.string.home_no_matches));
                        noMatchesFound();
                    }
                } catch (Exception e) {
                    // Any exception in this block, for example from a reply Gson could not map,
                    // ends in the same no-matches state.
                    AppLog.handleException(TAG + " BackGroundTaskForFindMatch " + " onPostExecute " + "Exception ", e);
                    infoMessage.setText(getResources().getString(R.string.home_no_matches));
                    noMatchesFound();
                }
			}
		}
	}

	/**
	 * Stops the circle animation and shows the invite button. The stopped deck state then lets
	 * onResume rescan.
	 */
	private void noMatchesFound() {
		Constant.isMatchedFound = false;
		expandingCircle.setVisibility(View.GONE);
		expandingCircleAnim.cancel();
		expandingCircleAnim.reset();
		expandingCircle.clearAnimation();
        inviteButtonLayout.setVisibility(View.VISIBLE);
	}

	private void showSwipeView() {
		
		AppLog.Log(TAG, "Running showSwipeView");
		
		// Stops the circle so it does not keep running behind the cards.
		expandingCircleAnim.cancel();
		expandingCircleAnim.reset();
		expandingCircle.clearAnimation();
		matchFoundLayout.setVisibility(View.VISIBLE);
		noMatchFoundLayout.setVisibility(View.GONE);
		// MainActivity gets false while the deck is on screen; hideSwipeView passes true.
		setFullScreenMenuTouchEnable(false);
		expandingCircle.setVisibility(View.GONE);
		Constant.isMatchedFound = false;

	}

	/**
	 * Closes an emptied deck: with swipeSystem the screen shows no matches, otherwise a new scan
	 * starts.
	 */
	private void closeEmptyDeck() {
		// hideSwipeView runs first, so imageIndex and matchCount are already 0 when a rescan
		// starts.
		hideSwipeView();
		if (Constant.swipeSystem) {
			noMatchesFound();
		} else {
			checkForItemSelectedAndScan(false);
		}
	}

	/**
	 * Resets imageIndex and matchCount to 0 and restarts the circle animation behind the no-match
	 * layout.
	 */
	private void hideSwipeView() {
		
		AppLog.Log(TAG, "Running hideSwipeView");
		
		matchFoundLayout.setVisibility(View.GONE);
		setFullScreenMenuTouchEnable(true);
		noMatchFoundLayout.setVisibility(View.VISIBLE);
		expandingCircle.setVisibility(View.VISIBLE);
		expandingCircle.startAnimation(expandingCircleAnim);
		infoMessage.setText(getResources().getString(R.string.home_no_matches));
		imageIndex = 0;
		matchCount = 0;

	}
	
	/**
	 * With flag true the card tilts 20 degrees clockwise and slides right; with false it tilts -20
	 * degrees and slides left. It pivots on its top centre and moves 1.5 parent widths, so it ends
	 * off-screen. Both run for 1000 ms, with the rotation starting 50 ms later. relativeLayout
	 * must be non-null.
	 */
	private void rotateAndTranslateAnimation(final boolean flag,final int viewIndex, RelativeLayout relativeLayout){
    	
		AnimationSet flyOut;
		if(flag){
			
			// The true argument makes the rotation and translation share one interpolator.
			flyOut = new AnimationSet(true);
			RotateAnimation rotate = new RotateAnimation(0,20,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0);
			rotate.setStartOffset(50);
			rotate.setDuration(1000);
			flyOut.addAnimation(rotate);
			
			TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.5f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			translate.setDuration(1000);
			flyOut.addAnimation(translate);
		}
		else{

			flyOut = new AnimationSet(true);
			RotateAnimation rotate = new RotateAnimation(0,-20,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0);
			rotate.setStartOffset(50);
			rotate.setDuration(1000);
			flyOut.addAnimation(rotate);
			
			TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1.5f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			translate.setDuration(1000);
			flyOut.addAnimation(translate);
		}
								
		relativeLayout.startAnimation(flyOut);
		
		// The listener is set right after startAnimation, and it still fires because the animation
		// begins on the next draw.
		flyOut.setAnimationListener(new Animation.AnimationListener()
		{
            public void onAnimationEnd(Animation animation) {
            	
            	// Both buttons are re-enabled, undoing the disable in the like and dislike
            	// handlers.
            	dislikeBtn.setEnabled(true);
            	likeBtn.setEnabled(true);            	
                // Removes by the index captured at start. Index 0 is the bottom card, so removing
                // it empties the deck.
                matchedItemLayout.removeViewAt(viewIndex);
                if(viewIndex == 0){
                	closeEmptyDeck();
                }

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
	}

	/**
	 * Picasso success callback, left empty.
	 */
	@Override
	public void onSuccess() {
	}

	/**
	 * Picasso error callback, left empty.
	 */
	@Override
	public void onError() {
	}

	/**
	 * The action parameter shadows the swipe-state field action; in here it is the like or dislike
	 * string. With a null or empty matchedItemId no request is sent.
	 */
	private void likeMatchedItem(String action) {
		
		if (matchedItemId != null && matchedItemId.length() > 0) {

			// The order is fixed: chosen item id, answered item id, then the action string, as
			// passed to getInviteActionParameter.
			String[] params = {""+selectedItemId, matchedItemId, action};
			new BackGroundTaskForInviteAction().execute(params);
	

		}
	}

	/**
	 * Sends one like or dislike. errNum 55 is treated as a new match: its picture is saved under
	 * the matched-item directory, its row is stored for the chosen item, and MatchFoundActivity is
	 * opened. Exceptions and a failed store leave the match unsaved and open nothing.
	 */
	private class BackGroundTaskForInviteAction extends AsyncTask<String, Void, Void> {

		private InviteActionData mActionData;
		private MatchesModel mMatchData;

		@Override
		protected Void doInBackground(String... params) {

            try {

				List<NameValuePair> inviteActionParamList = mUtilities.getInviteActionParameter(params);
				AppLog.Log(TAG, "likeMatchedUser BackGroundTaskForInviteAction doInBackground inviteActionParamList::"
						+ inviteActionParamList);

				String inviteActionResponse = mUtilities.makeHttpRequest(Constant.inviteAction_url, "POST",
						inviteActionParamList);
				AppLog.Log(TAG, "likeMatchedUser BackGroundTaskForInviteAction  doInBackground inviteActionResponse: "
						+ inviteActionResponse);

                Gson gson = new Gson();
                mActionData = gson.fromJson(inviteActionResponse, InviteActionData.class);

                // Match data is read before errNum is checked, because the 55 branch needs it.
                mMatchData = mActionData.getMatchData();

                if(mActionData != null && mActionData.getErrNum() == 55) {
                    ArrayList<MatchesModel> matchList = new ArrayList<MatchesModel>();
                    MatchesModel objMatchData = new MatchesModel();
                    // The picture is saved under
                    // app_directory/matched_item_directory/<itemId>.jpg.
                    File appDirectory = mUtilities.createAppDirectory(getResources().getString(R.string.app_directory));
                    File _picDir = new File(appDirectory, getResources().getString(R.string.matched_item_directory));
                    File itemImageFile = mUtilities.createFileInSideDirectory(_picDir, mMatchData.getItemId() + ".jpg");
                        // Spaces in the picture URL are replaced with %20 before the download.
                        Utility.addBitmapToSdCardFromURL(mMatchData.getItemPic().replaceAll(" ","%20"), itemImageFile);

                        objMatchData.setItemPicFilePath(itemImageFile.getAbsolutePath());
                        objMatchData.setItemId(mMatchData.getItemId());
                        objMatchData.setItemName(mMatchData.getItemName());
                        objMatchData.setItemPic(mMatchData.getItemPic());
                        objMatchData.setOwnerId(mMatchData.getOwnerId());
                        objMatchData.setOwnerName(mMatchData.getOwnerName());
                        objMatchData.setOwnerPic(mMatchData.getOwnerPic());
                        matchList.add(objMatchData);

                    DatabaseHandler objDatabaseHandler = new DatabaseHandler(getActivity());
                    // The row is stored under the chosen item id as a string.
                    boolean flagSuccess = objDatabaseHandler.insertMatchList(matchList, "" + selectedItemId);
                    AppLog.Log("", "BackGroundTaskForInviteAction flagSuccess....." + flagSuccess);
                    // A row not stored opens nothing, as MatchFoundActivity reads it.
                    if (!flagSuccess) {
                        mActionData = null;
                    }
                }
			} catch (Exception e) {
				// A failure opens nothing, as the match could not be stored.
				mActionData = null;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// mActionData is non-null only when the request and parse succeeded and, for errNum
			// 55, the row was stored.
			if(mActionData != null) {
				if (mActionData.getErrNum() == 55) {
					Intent matchIntent = new Intent(getActivity(), MatchFoundActivity.class);
					matchIntent.putExtra("matchedItemId", mMatchData.getItemId());
					matchIntent.putExtra("matchedOwnerId", mMatchData.getOwnerId());
					matchIntent.putExtra("matchedItemName", mMatchData.getItemName());
					matchIntent.putExtra("matchedOwnerName", mMatchData.getOwnerName());
					// The chosen item id is sent as a string, the same form the database row uses.
					matchIntent.putExtra("userItemId", ""+selectedItemId);
					startActivity(matchIntent);
				}
			}
		}
	}

		/**
		 * Runs the conditional rescan, then applies any answer given on the MatchedItem screen to
		 * the deck.
		 */
		@Override
        public void onResume() {
            super.onResume();
			// Nothing below runs when this check returns false.
			if(AlertDialogManager.checkInternetConnectionAndFinish(getActivity())) {

				// A new scan starts on resume only when no deck is shown, the invite button is
				// visible (the last scan ended empty) or the add-item prompt is (no item was
				// chosen), and no location dialog is open.
				if (matchFoundLayout.getVisibility() != View.VISIBLE && (inviteButtonLayout.getVisibility() == View.VISIBLE
						|| addItemButtonLayout.getVisibility() == View.VISIBLE)) {
					if (!locationAlertShowing) {
						checkForItemSelectedAndScan(true);
					}
				}
				// The answered card is removed by the index the info button stored. The counters
				// then move as for any answer, and index 0 means the last card is gone.
				if (selectedItemId != 0) {
					SessionManager mSessionManager = new SessionManager(getActivity());
					if (mSessionManager.getInviteActionSuccess()) {
						mSessionManager.setInviteActionSuccess(false);
						int answeredIndex = mSessionManager.getImageIndexForLikeDislike();

						// With 3 cards and the top one answered there, the stored index is 2;
						// matchIndex goes from 3 to 2 and imageIndex goes up by one.
						matchedItemLayout.removeViewAt(answeredIndex);
						matchIndex = matchIndex - 1;
						imageIndex = imageIndex + 1;
						if (answeredIndex == 0) {
							closeEmptyDeck();
						}
					}
				}
			}
        }


	@Override
	public void onStart() {
		super.onStart();
		// Without braces, only the next statement depends on enableGA2; the comment line in
		// between does not change that.
		if(Constant.enableGA2)
			// ### Google Analytics Condition
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		// The same unbraced form as onStart: only the stop report depends on enableGA2.
		if(Constant.enableGA2)
			// ### Google Analytics Condition
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}




	@Override
    public void onPause() {
        super.onPause();
    }


}
