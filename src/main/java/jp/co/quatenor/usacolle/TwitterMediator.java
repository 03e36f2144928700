/*
 * Connects a Unity game to Twitter through twitter4j: Unity calls the public methods, and results
 * go back as numeric codes to the "CallBack" method of the "TwitterTask" object. TwitterInit must
 * run first. It records the current activity and consumer keys, restores a saved access token from
 * private preferences, and sets initFinish, which every other public entry point checks. Login is
 * two-step OAuth: TwitterLogin fetches a request token on a worker thread and starts the login
 * activity, and the static onActivityResult hands the result to the instance, which exchanges the
 * verifier for an access token and saves it. Tweets, follows and follow checks make their network
 * calls on new threads, dialogs are built on the UI thread, and the screenshot to attach is shared
 * through one field.
 */
package jp.co.quatenor.usacolle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import twitter4j.IDs;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterMediator {
	/**
	 * Set by TwitterInit to the last initialised instance so the static onActivityResult can reach
	 * it; results that arrive while it is still null are dropped.
	 */
	private static TwitterMediator s_instance = null;
	private static final String PREFERENCE_NAME = "jp_co_quatenor_usacolle_tiwitter";
	public static final String DUMMY_CALLBACK_URL = "myapp://app";
	/**
	 * onResult never compares the request code, so any result forwarded while requestLogin is set
	 * is treated as the login result.
	 */
	private static final int REQUEST_CODE = 532;
	/**
	 * Checked against String.length(), which counts UTF-16 units, so a character outside the Basic
	 * Multilingual Plane counts as two.
	 */
	private static final int MAX_TWEET_TEX_LENGTH = 140;

	/**
	 * Codes are sent to Unity as decimal strings by sendUnityMessage; for example, TW_ERROR
	 * arrives as "8".
	 */
	private static final int TW_LOGIN_SUCCESS = 0;
	private static final int TW_LOGIN_FAILED = 1;
	private static final int TW_POST_SUCCESS = 2;
	private static final int TW_POST_CANCELLED = 3;
	private static final int TW_FOLLOW_SUCCESS = 4;
	private static final int TW_FOLLOW_FAILURE = 5;
	private static final int TW_EXIST_FOLLOW_USER = 6;
	private static final int TW_NOT_EXIST_FOLLOW_USER = 7;
	private static final int TW_ERROR = 8;
	private Activity keepActivity;
	private String twitterConsumerKey = "";
	private String twitterConsumerSecret = "";
	private Twitter twitter;
	/**
	 * Kept between TwitterLogin and onResult because the verifier must be exchanged using the same
	 * request token and authorization object that produced it.
	 */
	private RequestToken requestToken = null;
	private OAuthAuthorization myOauth = null;
	/**
	 * requestShowDialog and the keep* fields below hold TwitterLogin's dialog arguments so
	 * onResult can open the tweet dialog once login succeeds.
	 */
	private boolean requestShowDialog = false;
	private boolean initFinish = false;
	private boolean loginFinish = false;
	/**
	 * True from the launch of the login activity until onResult finishes or the login is
	 * cancelled; activity results are ignored while it is false.
	 */
	private boolean requestLogin = false;
	private byte[] keepScreenshot = null;
	private String keepDialogTitle = "";
	private String keepTweetText = "";
	private boolean keepAddScreenShotFlg = false;

	public void TwitterInit(String consumerKey, String consumerSecret) {
		s_instance = this;
		keepActivity = UnityPlayer.currentActivity;
		twitterConsumerKey = consumerKey;
		twitterConsumerSecret = consumerSecret;
		initFinish = false;
		loginFinish = false;
		// With no connection, twitter stays unset and initFinish stays false, so later entry
		// points return false until TwitterInit runs again.
		if (Common.isConnected(keepActivity) == true) {
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(twitterConsumerKey, twitterConsumerSecret);
			SharedPreferences pref = keepActivity.getSharedPreferences(
					PREFERENCE_NAME, Context.MODE_PRIVATE);
			// Only the value "available", written by onResult, counts as logged in. Missing
			// preferences give "", which leaves loginFinish false.
			String nechatterStatus = pref.getString("status", "");
			if (isConnected(nechatterStatus)) {
				AccessToken accessToken = new AccessToken(pref.getString(
						"oauth_token", ""), pref.getString("oauth_token_secret",
						""));
				twitter.setOAuthAccessToken(accessToken);
				loginFinish = true;
			}
			initFinish = true;
		}
	}	
    
    /***
	 * 
	 * @param showTweetDialog
	 * 　　 ::ログインの後、すぐにツイートダイアログをポップ
	 * @param dialogTitle
	 * 　 ::ツイートダイアログのタイトル
	 * @param tweetText
	 * 　　 ::ツイートテキスト
	 * @param addScreenShot
	 * 　 ::ツイートに画像を添付する場合、true
	 * @return
	 * 　 ::ログイン処理を開始した場合、true
	 */
	public boolean TwitterLogin(final boolean showTweetDialog,final String dialogTitle,final String tweetText, final boolean addScreenShot) {
		boolean isInitFinish = false;
		// The network check comes first and reports TW_LOGIN_FAILED. The uninitialised case
		// returns false without sending any Unity message.
		if (Common.checkNetWorkConnectAndSwhowToast(keepActivity) == false) {
			this.sendUnityMessage(TW_LOGIN_FAILED);
			return isInitFinish;
		}
		if (initFinish == false) {
			return isInitFinish;
		}
		isInitFinish = true;
		requestShowDialog = showTweetDialog;
		// The saved dialog arguments are overwritten only when a dialog is requested. Older values
		// can remain, but they go unused while requestShowDialog is false.
		if (requestShowDialog) {
			keepDialogTitle = dialogTitle;
			keepTweetText = tweetText;
			keepAddScreenShotFlg = addScreenShot;
		}
		// Fetching the request token is a network call, so it runs off the caller's thread. The
		// method has already returned true when a failure there is reported as TW_LOGIN_FAILED.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(twitterConsumerKey);
				builder.setOAuthConsumerSecret(twitterConsumerSecret);
				Configuration configuration = builder.build();
				// Repeated login attempts reuse myOauth until a successful exchange in onResult
				// sets it to null.
				if (myOauth == null) {
					myOauth = new OAuthAuthorization(configuration);
					myOauth.setOAuthAccessToken(null);
				}
				Intent intent = new Intent(keepActivity, TwitterLogin.class);
				try {
					requestToken = myOauth.getOAuthRequestToken(DUMMY_CALLBACK_URL);
				} catch (TwitterException e) {
					e.printStackTrace();
					sendUnityMessage(TW_LOGIN_FAILED);
					return;
				}
				if (requestToken != null) {
					// The authorization URL goes to the login activity in the "auth_url" extra,
					// and onResult reads the verifier back from "oauth_verifier".
					intent.putExtra("auth_url",requestToken.getAuthorizationURL());
					requestLogin = true;
					keepActivity.startActivityForResult(intent, REQUEST_CODE);
				}
			}
		}).start();
		return isInitFinish;
	}

	/**
	 * Removes the three keys that onResult writes, so a later TwitterInit will not restore this
	 * token.
	 */
	public void TwitterLogout() {
		if (initFinish) {
			SharedPreferences pref = keepActivity.getSharedPreferences(
					PREFERENCE_NAME, Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.remove("oauth_token");
			editor.remove("oauth_token_secret");
			editor.remove("status");
			editor.commit();
			twitter.shutdown();
			loginFinish = false;
			requestLogin = false;
		}
	}

	/**
	 * Returns true once the dialog is queued on the UI thread. The outcome arrives later as
	 * TW_POST_SUCCESS or TW_POST_CANCELLED.
	 */
	public boolean TwitterShowTweetDialog(final String title,final String tweetText, final boolean addScreenShot) {
		boolean requestFinish = false;
		if (Common.checkNetWorkConnectAndSwhowToast(keepActivity) == false) {
			this.sendUnityMessage(TW_POST_CANCELLED);
			return requestFinish;
		}
		if (initFinish == false) {
			return requestFinish;
		}
		requestFinish = true;
		
		keepActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tweetDialogCreateAndShow(title, tweetText, addScreenShot);
			}
		});
		return requestFinish;
	}

	/**
	 * The true result only means the follow thread has started. Success or failure comes later as
	 * TW_FOLLOW_SUCCESS or TW_FOLLOW_FAILURE.
	 */
	public boolean TwitterUserFollow(long followUserID) {
		if (Common.checkNetWorkConnectAndSwhowToast(keepActivity) == false) {
			this.sendUnityMessage(TW_ERROR);
			return false;
		}
		if (initFinish == false) {
			return false;
		}

		return twitterUserFollow(followUserID);
	}

	/**
	 * The answer comes later as TW_EXIST_FOLLOW_USER or TW_NOT_EXIST_FOLLOW_USER, after the lookup
	 * thread finishes.
	 */
	public boolean RequestExistsTwitterUserFollow(long checkUserID) {
		if (Common.checkNetWorkConnectAndSwhowToast(keepActivity) == false) {
			this.sendUnityMessage(TW_ERROR);
			return false;
		}
		if (initFinish == false) {
			return false;
		}
		requestExistsTwitterUserFollow(checkUserID);
		return true;
	}

	/**
	 * Stores the array reference. It is attached only when a later dialog is opened with
	 * addScreenShot set to true.
	 */
	public boolean SetTweetImage(byte[] picture) {
		if(initFinish == false){
			return false;
		}
		keepScreenshot = picture;
		return true;
	}

	/**
	 * ツイッターにsign in済みはtrue,それ以外はfalseを返す。
	 *
	 * @return bool TW LoginFinish
	 */
	public final boolean IsTwitterLogin() {
		return loginFinish;
	}

	/**
	 * This static entry lets activity code forward results without holding the instance, and it
	 * does nothing before TwitterInit.
	 */
	public static void onActivityResult(int requestCode, int resultCode,Intent data) {
		if(s_instance != null){
			s_instance.onResult(requestCode, resultCode, data);
		}
	}
	
	private void onResult(int requestCode, int resultCode, final Intent data) {
		// While a login is pending, any result other than RESULT_OK, such as the user backing out,
		// is reported as a failed login.
		if (resultCode == Activity.RESULT_OK) {
			if (requestLogin) {
				final String oauthVerifier = data.getStringExtra("oauth_verifier");
				new Thread(new Runnable() {
					@Override
					public void run() {
						AccessToken accessToken = null;
						try {
							// If the exchange throws, a toast shows the error and accessToken
							// stays null, which leads to TW_LOGIN_FAILED below.
							accessToken = myOauth.getOAuthAccessToken(requestToken,oauthVerifier);
						} catch (TwitterException e) {
							Common.showToast(keepActivity, e.toString());
						}
						if (accessToken == null) {
								sendUnityMessage(TW_LOGIN_FAILED);
						} else {
							twitter.setOAuthAccessToken(accessToken);
							SharedPreferences pref = keepActivity.getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE);
							Editor editor = pref.edit();
							editor.putString("oauth_token", accessToken.getToken());
							editor.putString("oauth_token_secret", accessToken.getTokenSecret());
							// This marker is what isConnected checks in TwitterInit to restore the
							// session on the next start.
							editor.putString("status", "available");
							editor.commit();
							// Setting myOauth to null makes the next TwitterLogin build a new
							// authorization object instead of reusing the finished one.
							myOauth = null;
							loginFinish = true;
							requestLogin = false;
							sendUnityMessage(TW_LOGIN_SUCCESS);
							// This code runs on the worker thread; TwitterShowTweetDialog passes
							// dialog creation to the UI thread.
							if(requestShowDialog){
								TwitterShowTweetDialog(keepDialogTitle, keepTweetText,keepAddScreenShotFlg);
								requestShowDialog = false;
							}
						}
					}
				}).start();
			}
		} else {
			if (requestLogin) {
				requestLogin = false;
				sendUnityMessage(TW_LOGIN_FAILED);
			}
		}
	}
	
	/**
	 * Returns true only for the exact string "available". Null or any other value gives false.
	 */
	private final boolean isConnected(String twitterStatus) {
		if (twitterStatus != null && twitterStatus.equals("available")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false only for null text. Otherwise it returns true at once, and the worker thread
	 * reports the outcome.
	 */
	private boolean tweetSend(String text, byte[] pic) {
		if(null == text){
			return false;
		}
		final StatusUpdate status;
		status = new StatusUpdate(text);
		if (pic != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(pic);
			// The image bytes are uploaded from an in-memory stream under the media name "tw_ss".
			status.setMedia("tw_ss", bais);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean postResult = true;
				try {
					twitter.updateStatus(status);
				} catch (TwitterException e) {
					e.printStackTrace();
					postResult = false;
				}
				if (postResult) {
					sendUnityMessage(TW_POST_SUCCESS);
					String toastText;
					// The comparison needs an exact locale match with Locale.JAPAN (ja_JP), so
					// plain "ja" with no country gets the English text.
					if (Locale.JAPAN.equals(Locale.getDefault())) {
						toastText = "ツイートに成功しました";
					} else {
						toastText = " Tweet succeed";
					}
					Common.showToast(keepActivity, toastText);
				} else {
					// A failed post is reported as TW_POST_CANCELLED, and the user is offered a
					// fresh login.
					sendUnityMessage(TW_POST_CANCELLED);
					keepActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tweetFailedDialog();
						}
					});
				}
			}
		}).start();
		return true;
	}
	
	private boolean twitterUserFollow(final long followUserID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean postResult = true;
				try {
					twitter.createFriendship(followUserID);
				} catch (TwitterException e) {
					e.printStackTrace();
					postResult = false;
				}
				if (postResult) {
					sendUnityMessage(TW_FOLLOW_SUCCESS);
					String toastText;
					if (Locale.JAPAN.equals(Locale.getDefault())) {
						toastText = "フォローに成功しました";
					} else {
						toastText = " Follow succeed";
					}
					Common.showToast(keepActivity, toastText);
				} else {
					// A failed follow shows the same failure dialog as a failed tweet, which
					// offers to log out and log in again.
					sendUnityMessage(TW_FOLLOW_FAILURE);
					keepActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tweetFailedDialog();
						}
					});
				}
			}
		}).start();
		return true;
	}

	private void requestExistsTwitterUserFollow(final long checkUserID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the fetch throws or the ID is not in the returned page, the result is
				// TW_NOT_EXIST_FOLLOW_USER.
				boolean postResult = false;
				IDs ids = null;
				try {
					// Cursor -1 asks for the first page of followed account IDs, and only that page
					// is searched.
					ids = twitter.getFriendsIDs(-1);
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				if (ids != null) {
					long[] targetIDs=ids.getIDs();
					for(long id : targetIDs){
						if(id == checkUserID){
							postResult = true;
							break;
						}
					}
				}
				if (postResult) {
					sendUnityMessage(TW_EXIST_FOLLOW_USER);
				} else {
					sendUnityMessage(TW_NOT_EXIST_FOLLOW_USER);
				}
			}
		}).start();
	}

	private void tweetDialogCreateAndShow(String title, String tweetText,
			boolean addScreenShot) {

		AlertDialog.Builder builder = new AlertDialog.Builder(keepActivity);
		builder.setIcon(R.drawable.twitter_icon);
		builder.setTitle(title);

		// Example on a 1080x1920 screen: the text box is 702x576, and the image is 1080*0.35 = 378
		// wide and 378*1.1 = 415.8, truncated to 415, high.
		int screenW = keepActivity.getResources().getDisplayMetrics().widthPixels;
		int screenH = keepActivity.getResources().getDisplayMetrics().heightPixels;
		final float TEXT_BOX_RATE = 0.65F;

		LinearLayout tweetDialogLayout = new LinearLayout(keepActivity);
		final EditText editText = new EditText(keepActivity);
		editText.setText(tweetText);

		int w = (int) (screenW * TEXT_BOX_RATE);
		int h = (int) (screenH * 0.3f);

		editText.setMaxWidth(w);
		editText.setMaxHeight(h);
		tweetDialogLayout.addView(editText, new ViewGroup.LayoutParams(w, h));

		Bitmap bmp;
		Drawable drawable;
		// If addScreenShot is true but no image has been stored, the dialog shows only text and
		// the post goes out without media.
		if (addScreenShot) {
			if (keepScreenshot != null) {
				bmp = BitmapFactory.decodeByteArray(keepScreenshot, 0,
						keepScreenshot.length);
				drawable = new BitmapDrawable(bmp);
				int imgW = (int) (screenW * (1.0f - TEXT_BOX_RATE));
				int imgH = (int) (imgW * 1.1f);
				drawable.setBounds(0, 0, imgW, imgH);
				ImageView imgView = new ImageView(keepActivity);
				imgView.setImageDrawable(drawable);
				tweetDialogLayout.addView(imgView, new ViewGroup.LayoutParams(
						imgW, imgH));
			}
		} else {
			// Clearing the field here stops an image stored earlier from being attached by the OK
			// handler.
			keepScreenshot = null;
		}
		builder.setView(tweetDialogLayout);

		builder.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendUnityMessage(TW_POST_CANCELLED);
						keepScreenshot = null;
					}
				});

		// Returning false lets the dialog handle the key as usual after cancel is reported.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					sendUnityMessage(TW_POST_CANCELLED);
					keepScreenshot = null;
				}
				return false;
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendUnityMessage(TW_POST_CANCELLED);
				keepScreenshot = null;
			}
		});

		// The null listener and the click listener attached after show() replace the default
		// close-on-click, so an over-long text keeps the dialog open for editing. getButton only
		// returns the button after show().
		builder.setPositiveButton("OK", null);
		final AlertDialog dialog = builder.create();
		dialog.show();

		Button btnPossive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnPossive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = editText.getText().toString();
				final int messageLen = message.length();
				if (messageLen <= MAX_TWEET_TEX_LENGTH) {
					dialog.dismiss();
					tweetSend(message, keepScreenshot);
					keepScreenshot = null;
				} else {
					// Example: a 150-character message gives overLen 10, and the alert reports
					// that number.
					int overLen = messageLen - MAX_TWEET_TEX_LENGTH;
					tweetTextOverAlertDialogShow(overLen, message);
				}
			}
		});
	}

	private void tweetTextOverAlertDialogShow(int overLen, String tweetText) {

		AlertDialog.Builder builder = new AlertDialog.Builder(keepActivity);
		String text;
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			text = "ツイートが" + overLen + "文字多いです。";
		} else {
			text = "Tweets text is over " + overLen + " characters.";
		}
		builder.setTitle(text);
		builder.setNegativeButton("OK", null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shown on the UI thread after a failed post or follow. OK logs out and starts a new login
	 * with no follow-up dialog.
	 */
	private void tweetFailedDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(keepActivity);
		String title;
		String text;
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			title = "ツイートに失敗";
			text = "ログインし直しますか?";
		} else {
			title = "Tweet failed";
			text = "Login again?";
		}
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);

		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TwitterLogout();
						TwitterLogin(false,"","",false);
					}
				});
		alertDialog.setNegativeButton("CANCEL", null);
		alertDialog.show();
	}
	
	/**
	 * The code goes as a decimal string to the "CallBack" method of the Unity object
	 * "TwitterTask".
	 */
	private void sendUnityMessage(int msgNo) {
		String msg = String.valueOf(msgNo);
		UnityPlayer.UnitySendMessage("TwitterTask", "CallBack", msg);
	}
}
