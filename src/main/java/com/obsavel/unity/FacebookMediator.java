/*
 * Bridges Unity script calls to the legacy Facebook Android SDK for login, Graph requests, SDK
 * dialogs and a custom photo-post dialog. Every operation ends in sendMessage, which stores the
 * outcome string in _result, sets _completed, and forwards the string to a Unity object and method
 * registered through setResultDelegate. Scripts can either poll isCompleted and getResult or wait
 * for that callback. initialize must run before any method that touches _facebook. A result of
 * "error" brings up a failure dialog whose OK button logs out and re-runs authorize with the last
 * saved permissions.
 */
package com.obsavel.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.garbevan.R;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONException;

public class FacebookMediator {
    /**
     * Sent to Unity for every failure, and compared against _result to choose between the failure
     * dialog and the success toast.
     */
    private final static String ERROR_MSG = "error";
    
	/**
	 * Taken from UnityPlayer.currentActivity at construction and used for every dialog, toast,
	 * UI-thread hop and system service lookup.
	 */
	private Activity _activity = null;
    private Facebook _facebook = null;
    /**
     * Saved only when authorize gets past the connectivity check, so fbFailedDialog can repeat the
     * login with the same permissions; stays null until then.
     */
    private String[] _permissions = null;
    /**
     * Reset to null when authorize or request starts, so getResult returns null until sendMessage
     * stores the outcome.
     */
    private String _result = null;
    private String _callbackObject = null;
    private String _callbackMethod = null;
    /**
     * Cleared only by authorize and request; dialog and dialogWithPicture leave it alone, so it
     * can still be true from an earlier call.
     */
    private boolean _completed = false;
    /**
     * Holds the image from dialogWithPicture until the photo dialog's OK tap; cleared by logout,
     * by every cancel path and after the upload thread finishes.
     */
    private byte[] _keepPicture = null;
    /**
     * Gates only the success toasts in checkAndShowToast; the offline toast is shown regardless.
     */
    private boolean _toastEnable = false;
    
    public FacebookMediator() {
    	Log.d("FacebookMediator", "constructor");
    	_activity = UnityPlayer.currentActivity;
    }

    public void initialize(String appId)
    {
		Log.d("FacebookMediator", "initialize");
        // Replaces any earlier instance along with its session; every other method dereferences
        // _facebook, so this must be called first.
        _facebook = new Facebook(appId);
    }

    public void setResultDelegate(String callbackObject, String callbackMethod)
    {
		Log.d("FacebookMediator", "setResultDelegate");
        // Both names must be non-null for sendMessage to call UnitySendMessage; otherwise results
        // are available only by polling.
        _callbackObject = callbackObject;
        _callbackMethod = callbackMethod;
    }

    /****************************************************************/
    public void authorize(int dummy, String[] permissions)
    {
		// The int argument is ignored. Outcome codes are "login_cancel" when offline or when the
		// user cancels, "login_ok" on completion, and "login_error" for either error callback.
		Log.d("FacebookMediator", "authorize");
        _completed = false;
        _result = null;

		// ネットワークに未接続の場合エラーメッセージを表示
		if (!checkNetWorkConnectAndSwhowToast()) {
			sendMessage("login_cancel");
		} else {
			// ネットワークに接続されている場合のみ認証ダイアログを表示する
	        _permissions = permissions;
			// The SDK login opens UI, so it is posted to the UI thread and this method returns
			// before login finishes.
			_activity.runOnUiThread(new Runnable() {
				public void run()
				{
					_facebook.authorize(_activity, _permissions, new Facebook.DialogListener() {
				        @Override
				        public void onCancel()
				        {
				            sendMessage("login_cancel");
				        }

				        @Override
				        public void onComplete(Bundle values)
				        {
				            sendMessage("login_ok");
				        }

				        @Override
				        public void onError(DialogError e)
				        {
				            sendMessage("login_error");
				        }

				        @Override
				        public void onFacebookError(FacebookError e)
				        {
				            sendMessage("login_error");
				        }
				    });
				}
			});
		}
    }

    public void logout()
    {
        // Dropped first so a pending photo is discarded even if the SDK logout throws.
        _keepPicture = null;
        
        try{
            _facebook.logout(_activity);
        }
        catch(Exception e)
        {
            Log.d("FacebookMediator", "logout error");
        }
        // Runs after the catch, so the local token is cleared whether or not the SDK logout
        // succeeded.
        _facebook.setAccessToken(null);
    }

    public String getResult()
    {
        return _result;
    }

    public boolean isSessionValid()
    {
        return _facebook.isSessionValid();
    }

    /****************************************************************/
    public void request(String graphPath, String[] params, String method) {
		// Runs the Graph call on the calling thread and reports "cancelled" when offline, the raw
		// response body, or "error".
		Log.d("FacebookMediator", "request");
        _completed = false;
        _result = null;

		// ネットワークに未接続の場合エラーメッセージを表示
		if (!checkNetWorkConnectAndSwhowToast()) {
			sendMessage("cancelled");
		} else {
	        // Pairs are read as key, value; for params {"message","hi","link"} the odd trailing
	        // "link" is dropped and the bundle holds only message=hi.
	        final Bundle bundle = BundleFromStringArray(params);

	        try {
	            String result = _facebook.request(graphPath, bundle, method);

	            // The body is parsed only as a check: a JSONException or FacebookError from
	            // Util.parseJson replaces it with "error", while a null body passes through
	            // unchanged.
	            if(result != null && result != "") {
	                // get id check
	                try {
	                    Util.parseJson(result);
	                } catch (JSONException e1) {
	                    result = ERROR_MSG;
	                } catch (FacebookError e1) {
	                    result = ERROR_MSG;
	                }
	            }

	            // On success the original body string is forwarded, not the parsed object.
	            sendMessage(result);
	        }
	        catch (Exception e) {
				// エラーの場合
	            sendMessage(ERROR_MSG);
	        }
	        
			// Any outcome other than "error", including a null body, takes the success branch and
			// may show the localized toast.
			if (ERROR_MSG.equals(_result)) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						fbFailedDialog();
					}
				});
			}
			else {
				// 何も表示しない場合は手動で完了メッセージを表示しないといけないよ
		        if(Locale.JAPAN.equals(Locale.getDefault())){
		        	checkAndShowToast("投稿しました。");
		        }else{
		        	checkAndShowToast("Post success.");
		        }
			}
		}
    }

    /**
     * Same flow as the three-argument request, plus the picture bytes.
     */
    public void request(String graphPath, String[] params, String method, byte[] picture) {
		Log.d("FacebookMediator", "request");
        _completed = false;
        _result = null;

		// ネットワークに未接続の場合エラーメッセージを表示
		if (!checkNetWorkConnectAndSwhowToast()) {
			sendMessage("cancelled");
		} else {
	        final Bundle bundle = BundleFromStringArray(params);
	        // putByteArray replaces any "picture" value that came in through params.
	        if(picture != null)
	            bundle.putByteArray("picture",picture);

	        try {
	            String result = _facebook.request(graphPath, bundle, method);

	            if(result != null && result != "") {
	            	Log.d("FacebookMediator", "result Start");
	                // get id check
	                try {
	                    Util.parseJson(result);
	                } catch (JSONException e1) {
	                    result = ERROR_MSG;
	                } catch (FacebookError e1) {
	                    result = ERROR_MSG;
	                }
	                Log.d("FacebookMediator", "result End");
	            }

	            sendMessage(result);
	        }
	        catch (Exception e) {
	            sendMessage(ERROR_MSG);
	        }
	        
			if (ERROR_MSG.equals(_result)) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						fbFailedDialog();
					}
				});
			}
			else {
				// 何も表示しない場合は手動で完了メッセージを表示しないといけないよ
		        if(Locale.JAPAN.equals(Locale.getDefault())){
		        	checkAndShowToast("投稿しました。");
		        }else{
		        	checkAndShowToast("Post success.");
		        }
			}
		}
    }

    /****************************************************************/
    public void dialog(final String action, String[] params) {
		// Unlike request, it does not reset _result or _completed before starting. Outcomes are
		// "cancelled" when offline or on user cancel, "completed", or "error".
		Log.d("FacebookMediator", "dialog");
		// ネットワークに未接続の場合エラーメッセージを表示
		if (!checkNetWorkConnectAndSwhowToast()) {
			sendMessage("cancelled");
		} else {
	        // Built before the UI-thread hop so the Runnable captures a finished bundle.
	        final Bundle bundle = BundleFromStringArray(params);
			_activity.runOnUiThread(new Runnable() {
				public void run()
				{
	    			_facebook.dialog(_activity, action, bundle, new Facebook.DialogListener() {
	    		        @Override
	    		        public void onCancel()
	    		        {
	    		            sendMessage("cancelled");
	    		        }
	    		
	    		        @Override
	    		        public void onComplete(Bundle values)
	    		        {
	    		            // Reported before the toast, so Unity sees "completed" even when
	    		            // toasts are disabled.
	    		            sendMessage("completed");
	                        if(Locale.JAPAN.equals(Locale.getDefault())) {
	                            checkAndShowToast("投稿しました。");
	                        } else {
	                            checkAndShowToast("Post success.");
	                        }
	    		        }
	    		
	    		        @Override
	    		        public void onError(DialogError e)
	    		        {
	    		            sendMessage(ERROR_MSG);
							// ダイアログを出す
							_activity.runOnUiThread(new Runnable() {
								public void run() {
									fbFailedDialog();
								}
							});
	    		        }
	    		
	    		        @Override
	    		        public void onFacebookError(FacebookError e)
	    		        {
	    		            sendMessage(ERROR_MSG);
							// ダイアログを出す
							_activity.runOnUiThread(new Runnable() {
								public void run() {
									fbFailedDialog();
								}
							});
	    		        }
	    		    });
				}
			});
		}
    }

    // フォトを投稿するダイアログ
    public void dialogWithPicture(final String title, final String text, byte[] picture) {
		// Only stores the picture and opens the custom dialog; the upload starts later on the OK
		// tap, so its result arrives asynchronously. When offline the picture is not stored.
		Log.d("FacebookMediator", "dialogWithPicture");
		// ネットワークに未接続の場合エラーメッセージを表示
		if (!checkNetWorkConnectAndSwhowToast()) {
			sendMessage("cancelled");
		} else {
	        _keepPicture = picture;
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					fbDialogCreateAndShow(title, text);
				}
			});
		}
    }

    /**
     * These four pass straight through to the SDK session, letting a script save the token and
     * expiry and restore them after initialize.
     */
    public String getAccessToken()
    {
        return _facebook.getAccessToken();
    }

    public long getAccessExpires()
    {
        return _facebook.getAccessExpires();
    }

    public void setAccessToken(String token)
    {
        _facebook.setAccessToken(token);
    }

    public void setAccessExpires(long time)
    {
        _facebook.setAccessExpires(time);
    }

    // ========================
    // Scripting
    // ========================
    public boolean isCompleted()
    {
        // Set true by sendMessage, so it signals that some outcome was stored, not that it
        // succeeded.
        return _completed;
    }

    public void SetResultShowToastEnable(boolean enable)
    {
        _toastEnable = enable;
    }

    /****************************************************************/
    private void fbDialogCreateAndShow(final String title, final String text) {
    	// method call must run on ui thread
    	final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
    	// Must run on the UI thread; every caller posts it through runOnUiThread.
    	builder.setIcon(R.drawable.facebook_icon);
    	builder.setTitle(title);
    	// 横幅を取得
    	int screenW = _activity.getResources().getDisplayMetrics().widthPixels;
    	int screenH = _activity.getResources().getDisplayMetrics().heightPixels;

    	// Text box gets 65% of screen width and image the remaining 35%; on a 1080x1920 screen the
    	// EditText is 702x576 and the image 378 wide by 415 tall (378*1.1=415.8, truncated).
    	float textBoxRate = 0.65f;
    	// レイアウトを生成
    	LinearLayout tweetDialogLayout = new LinearLayout(_activity);
    	// ウィジェットの追加
    	final EditText editText = new EditText(_activity);
    	editText.setText(text);
    	int w = (int) (screenW * textBoxRate);
    	int h = (int) (screenH * 0.30f);
    	editText.setMaxWidth(w);
    	editText.setMaxHeight(h);
    	tweetDialogLayout.addView(editText, new ViewGroup.LayoutParams((int) w,	(int) h));

    	// If the bytes cannot be decoded, BitmapFactory returns null and the ImageView stays
    	// empty.
    	if (_keepPicture != null) {
        	// 添付イメージ
        	Bitmap bm = BitmapFactory.decodeByteArray(_keepPicture, 0, _keepPicture.length);
        	ImageView imgView = new ImageView(_activity);
        	int imgW = (int) (screenW * (1f - textBoxRate));
        	int imgH = (int) (imgW * 1.1f);
        	imgView.setImageBitmap(bm);
        	tweetDialogLayout.addView(imgView, new ViewGroup.LayoutParams((int) imgW, (int) imgH));
    	}
    	
    	builder.setView(tweetDialogLayout);
    	// Each cancel path reports "cancelled" and drops the kept picture so a later dialog starts
    	// without it.
    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			sendMessage("cancelled");
    			_keepPicture = null;
    		}
    	});

    	// 「戻る」ボタン
    	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    			// Returning false leaves the back key to the dialog's default handling.
    			if (keyCode == KeyEvent.KEYCODE_BACK) {
    				sendMessage("cancelled");
    				_keepPicture = null;
    			}
    			return false;
    		}
    	});
    	
    	// Catches cancellation that does not go through the CANCEL button, such as touching
    	// outside the dialog.
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			sendMessage("cancelled");
    			_keepPicture = null;
    		}
    	});

    	// Given a null listener here and rewired after show(), because getButton returns the
    	// button only once the dialog has been shown.
    	builder.setPositiveButton("OK", null);
    	final AlertDialog dialog = builder.create();
    	dialog.show();

    	Button btnPossive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    	btnPossive.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// ポストする
    			final String message = editText.getText().toString();
    			// The dialog is closed before the upload starts, so the user gets no feedback
    			// until the toast or the failure dialog.
    			dialog.dismiss();

    			final Bundle bundle = new Bundle();
    			// The edited text is sent under "name", together with the kept picture when there
    			// is one.
    			bundle.putString("name", message);
    			if (_keepPicture != null) {
    				bundle.putByteArray("picture", _keepPicture);
    			}

    			// Send request to post.
    			Thread th = new Thread(new Runnable() {
    				// Runs on its own thread so the upload does not block the UI thread;
    				// sendMessage is therefore called from this thread.
    				public void run() {
    					boolean success = true;
    					try {
    						String result = _facebook.request("me/photos", bundle, "POST");
    						if (result != null && result != "") {
    							// get id check
    							try {
    								Util.parseJson(result);
    							} catch (JSONException e1) {
    								result = ERROR_MSG;
    							} catch (FacebookError e1) {
    								result = ERROR_MSG;
    							}
    						}
    						sendMessage(result);
    					} catch (Exception e) {
    						sendMessage(ERROR_MSG);
    						success = false;
    					}
    					// Cleared once the request finishes, whatever the outcome.
    					_keepPicture = null;
    					// success is false only when request threw; a Graph error answer is
    					// "error" too, and gets the failure dialog below instead of the toast.
    					if (success && !ERROR_MSG.equals(_result)) {
                            //投稿に成功したことを知らせる
                            if(Locale.JAPAN.equals(Locale.getDefault())){
                            	checkAndShowToast("投稿しました。");
                            }else{
                            	checkAndShowToast("Post success.");
                            }
						}
						// Posted to the UI thread because this code runs on the upload thread.
						if (ERROR_MSG.equals(_result)) {
							_activity.runOnUiThread(new Runnable() {
								public void run() {
									fbFailedDialog();
								}
							});
						}
					}
    			});
    			th.start();
    		}
    	});
    }
    
    /**
     * OK logs out and, if authorize had saved permissions, starts a new login whose codes reach
     * Unity as with a direct call; CANCEL only closes the dialog. Every caller posts this to the
     * UI thread.
     */
    private void fbFailedDialog() {
        // 再ログイン確認ダイアログ表示
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_activity);
        // 言語設定に合わせて英語、日本語を切り替え
        String title;
        String text;
        if(Locale.JAPAN.equals(Locale.getDefault())){
        	title = "投稿に失敗しました。";
        	text = "ログイン直しますか?";
        }else{
        	title = "Failed to post.";
        	text = "Login again?";
        }
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d("FacebookMediator", "Logout and Login");

                logout();
                if (_permissions != null)
                    authorize(0, _permissions);
            }
        });
        alertDialog.setNegativeButton("CANCEL", null);
        alertDialog.show();
    }

	private void checkAndShowToast(final String message) {
		// Posts to the UI thread so it can be called from the upload thread as well as from SDK
		// callbacks.
		if(_toastEnable) {
			//投稿に成功したことを知らせる
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	// UI ThreadからCall
	private void showToast(String message) {
		// Must be called on the UI thread; its only caller posts it through runOnUiThread.
		Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
	}
	
    // ネットワーク関連
	public boolean checkNetWorkConnectAndSwhowToast(){
		
		// Stays false when the ConnectivityManager or the active network is missing, so both of
		// those count as offline.
		boolean netWorkConnectFlg = false;
		
		final String netErroText;

		//ネットワーク接続されているかチェックする
		ConnectivityManager cm = (ConnectivityManager)_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null){
			//getActiveNetworkInfoメソッドを使用する場合はACCESS_NETWORK_STATE権限が必要
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni!=null){
				//インターネットに接続済かチェックする
				//利用可能な場合はtrue,利用不可の場合はfalse
				netWorkConnectFlg =  cm.getActiveNetworkInfo().isConnected();
			}
		} 
		// Public, so scripts can also call it; the offline toast appears even when _toastEnable is
		// false.
		if(netWorkConnectFlg){
			
			return true;
			
		}else{
			//Toast表示
			// 言語設定に合わせて英語、日本語を切り替え
			if(Locale.JAPAN.equals(Locale.getDefault())){
				netErroText = "インターネットに接続されていません";
			}else{
				netErroText = "Are not connected to the Internet";
			}
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    showToast(netErroText);
                }
            });
			return false;
		}	
	}

    /**
     * Single exit point for every operation. _result must be set here before the request methods
     * read it back, because they compare _result against "error" right after.
     */
    private void sendMessage(String result)
    {
		// _result and _completed are updated even when no delegate is registered. This is called
		// from the caller's thread, the UI thread or the upload thread, depending on the
		// operation.
		Log.d("FacebookMediator", "sendMessage");
        // 完了処理
        _result = result;
        _completed = true;

        if(_callbackObject != null && _callbackMethod != null) {
            UnityPlayer.UnitySendMessage(_callbackObject, _callbackMethod, _result);
        }
    }

    private Bundle BundleFromStringArray(String[] src)
    {
        final Bundle bundle = new Bundle();
        if(src != null && src.length > 0) {
            // Rounds the length down to an even number; with 5 entries, pairs (0,1) and (2,3) are
            // stored and src[4] is ignored. A repeated key keeps its last value, and a null or
            // empty array gives an empty bundle.
            final int length = (src.length / 2) * 2;
            for(int i = 0; i < length;)
            {
                final String key = src[i++];
                final String value = src[i++];
                bundle.putString(key, value);
            }
        }
    	return bundle;
    }
}
