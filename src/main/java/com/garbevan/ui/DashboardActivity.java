/*
 * Hosts a web-based dashboard: a DashboardView with a header that shows the user name and home and
 * close buttons. On a fresh start it loads the URI from the intent; if UI resources need updating,
 * it first opens an update activity and then loads the stack URI or home page that activity
 * returns. After recreation it restores the web view, label and background from the saved bundle
 * instead. Listeners for page events, connection status and session state keep the header, button
 * transparency, keep-screen flag and current page in step with the controller. Activities started
 * by native requests from the page hand their result back to the stored request.
 */
package com.garbevan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbevan.Global;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanCoreListener;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.manager.NullConnectionStatusManagerListener;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.DashboardView;
import com.garbevan.ui.parts.DashboardViewListener;
import com.garbevan.util.MiscUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DashboardActivity extends BaseDashboardActivity  {

	protected static final int REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER = 0;
	protected static final int REQUEST_CODE_OPEN_UPDATE_ACTIVITY = 1;

	/**
	 * File names of pages that keep the screen on; updateKeepScreenFlag checks a loaded URL's file
	 * name against this list.
	 */
	private static final ArrayList<String> KEEP_SCREEN_PAGES = new ArrayList<String>(){
		private static final long serialVersionUID = 1L;
		{
			add("inroom_joined.html");
			add("inroom.html");
			add("quickmatch.html");
		}
	};

	/**
	 * Set only from a saved bundle, and written back in onSaveInstanceState so it survives another
	 * recreation.
	 */
	private Bitmap background;
	private DashboardView dashboard;
	private TextView nameLabel;
	private AlertDialog.Builder alertOfUnknownHostException;

	public static final String INTENT_EXTRA_HIDE_HEADER = "com.garbevan.Dashboard.hideHeader";
	public static final String INTENT_EXTRA_OPEN_URI    = "com.garbevan.Garbevan.url";
	/**
	 * Full opacity, used for a header button that can be used on the current page; 50 makes an
	 * unusable button translucent.
	 */
	private final int SET_ALPHA_OPACITY       = 255;
	private final int SET_ALPHA_TRANSLUCENT   = 50;
	/**
	 * Request waiting for the result of an activity started with
	 * REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER; cleared once that result has been handled.
	 */
	NativeRequest callbackRequest;

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pn_dashboard);

		nameLabel =  (TextView) findViewById(R.id.TextView01);
		nameLabel.setText("");                              //ダッシュボードヘッダー部分の表示名指定
		LinearLayout mLinearLayout =
			(LinearLayout) findViewById(R.id.Dashboard_LinearLayout02);
		// With the hide-header extra, the header layout is removed from the root and the root is
		// set again as the content.
		if( getIntent().getBooleanExtra(INTENT_EXTRA_HIDE_HEADER, false)
			== true ){
			LinearLayout test =
				(LinearLayout) findViewById(R.id.LinearLayout01);
			test.removeView( mLinearLayout );
			setContentView(test);
		}

		dashboard = ((DashboardView) findViewById(R.id.WebView01));
		// When the controller is null, the view gets no controller and no URL is loaded on a fresh
		// start.
		if (garbevan!=null) {
			dashboard.setGarbevan(garbevan);
			dashboard.setHomeDashboardUrl(garbevan.getWebUiResourceUpdateManager().getHomeScreenUrl());
			// IPC : コネクションステータスが変更された際にコールバックを受けるオブジェクトを登録
			garbevan.getConnectionStatusManager().addTCPStatusListener("DashboardActivity",
					new ConnectionStatusListener());
		}
		// A null bundle means a fresh start; otherwise the state written by onSaveInstanceState is
		// restored instead of loading a URL.
		if (savedInstanceState==null) {
			if (garbevan!=null) {
				// ユーザー名
				nameLabel.setText(garbevan.getCurrentUser()==null ?
									"GARBEVAN" :
									StringUtil.truncateString(garbevan.getCurrentUser().getUsername(), 15));
				//ゲームタイトル
				dashboard.setTitleText(garbevan.getConfig().mGameTitle);
				// setExtra
				String openUri = getIntent().getStringExtra(INTENT_EXTRA_OPEN_URI);
				//UI更新が必要である場合は表示せずWebView更新画面に遷移する.
				if (garbevan.getWebUiResourceUpdateManager().hasNeededUIUpdate()) {
					// The open URI goes along as the stack URI, so the update activity can return
					// it and onActivityResult can load it.
					startUIUpdateAcitivty(openUri);
				} else {
					dashboard.loadUrl(openUri);
				}
			}
		} else {
			nameLabel.setText(savedInstanceState.getCharSequence("nameLavel"));
			dashboard.restoreState(savedInstanceState);
			background = (Bitmap) savedInstanceState.getParcelable("background");
			if (background!=null) dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
		}
		// NativeRequest から Activity を起動するためのコントローラー
		callbackRequest = null;
		// The request is stored before the activity starts, so onActivityResult can pass that
		// activity's result data to it.
		dashboard.setNativeRequestController(new NativeRequestController() {
			@Override
			public void startActivityForResult(Intent intent, NativeRequest callbackRequest) {
				DashboardActivity.this.callbackRequest = callbackRequest;
				DashboardActivity.this.startActivityForResult(intent, REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER);
			}

			/**
			 * ダッシュボードを終了にします.
			 */
			@Override
			public void dismissDashboard() {
				DashboardActivity.this.dismissDashboard();
			}

		});
		dashboard.registerDashboardViewListener(DashboardActivity.class.getName(), new DashboardActivityDashboardViewListener());
	}//onCreate

	/**
	 * Keep screen flag.
	 * <br />
	 * Pages whose file name is in KEEP_SCREEN_PAGES keep the screen on.
	 *
	 * 【スクリーンキープフラグ】
	 * <br />
	 * KEEP_SCREEN_PAGES に含まれるファイル名の URL はスクリーンキープと判断するもの.
	 */
	private void updateKeepScreenFlag(String url) {

		// URLs containing the custom scheme leave the flag as it is. For other URLs, if the
		// extracted file name is quickmatch.html the flag is added, any other name clears it, and
		// a URL that fails to parse also clears it.
		if (!url.contains("garbevan://")) {
			// scheme以外の場合、flag処理を行う
			URL post = null;
			boolean isKeepScreenFlag = false;
			try {
				post = new URL(url);
				String fileName = MiscUtil.getFileNameFromURL(post);
				isKeepScreenFlag = KEEP_SCREEN_PAGES.contains(fileName);
				if (isKeepScreenFlag) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Set of transparency of the header buttons.
	 *
	 * 【ヘッダーボタンの透明度の設定】
	 */
	private void setHeaderButtonsAlpha() {
		String viewing;
		viewing = dashboard.getUrl();
		// Button state depends on the page cache for the viewed URL. If the cache is not ready
		// yet, the method schedules itself again every 500 ms until it is. If there is no
		// controller, it only logs and stops.
		if (GarbevanController.getInstance()!=null) {
			//可否判断に必要なPageCacheが生成されていればボタンの透過設定を行う.
			// また、生成されていなければ500ms後に再度ボタンの透過設定を行う.
			if ( Global.getPageCache(viewing) != null ) {
				//HOMEボタンの透過設定.
				//WebViewが表示しているURLでボタンが使用できない場合は半透明にする.
				if ( Global.checkCanUseButtons(Global.Buttons.HOME, viewing) ) {
					setHomeButtonAlpha(SET_ALPHA_OPACITY);
				} else {
					setHomeButtonAlpha(SET_ALPHA_TRANSLUCENT);
				}
				//CLOSEボタンの透過設定.
				//WebViewが表示しているURLでボタンが使用できない場合は半透明にする.
				if ( Global.checkCanUseButtons(Global.Buttons.CLOSE, viewing) ) {
					setDismissButtonAlpha(SET_ALPHA_OPACITY);
				} else {
					setDismissButtonAlpha(SET_ALPHA_TRANSLUCENT);
				}
			} else {
				Handler handler = new Handler();
				//500ms後に再チャレンジ
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setHeaderButtonsAlpha();
					}
				}, 500);
			}
		} else {
			PNLog.w("setHeaderButtonsAlpha. GarbevanController is null");
		}
	}

	/**
	 * Set the transparency of the HOME button.
	 *
	 * 【HOMEボタンの透過設定】
	 * @param alpha (ARGB形式のA値を指す) [0:完全透明（見えない）] 〜 [255:完全不透明（RGBそのままの色）]
	 */
	private void setHomeButtonAlpha(int alpha) {
		ImageView image = (ImageView)findViewById(R.id.HomeButton);
		if (image != null) image.setAlpha(alpha);
	}

	/**
	 * The transparency setting of the CLOSE button.
	 *
	 * 【CLOSEボタンの透過設定】
	 * @param alpha (ARGB形式のA値を指す) [0:完全透明（見えない）] 〜 [255:完全不透明（RGBそのままの色）]
	 */
	private void setDismissButtonAlpha(int alpha) {
		ImageView image = (ImageView)findViewById(R.id.DismissButton);
		if (image != null) image.setAlpha(alpha);
	}

	/**
	 * The keys, including "nameLavel", must match those that onCreate reads when restoring.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		dashboard.saveState(outState);
		outState.putCharSequence("nameLavel", nameLabel.getText());
		if (background!=null) outState.putParcelable("background", background);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The connection listener is registered here as well as in onCreate under the same key,
		// and onStop deletes it. A null background bitmap is logged and leaves the current
		// drawable in place.
		if (garbevan!=null) {
			Bitmap background = garbevan.getWebUiResourceUpdateManager().getBackgroundBitmap();
			// IPC : コネクションステータスが変更された際にコールバックを受けるオブジェクトを登録
			garbevan.getConnectionStatusManager().addTCPStatusListener("DashboardActivity",
					new ConnectionStatusListener());
			//garbevan のSession状態監視用のListenerをセットする.
			GarbevanCore.getInstance().registerGarbevanCoreListener(getClass().getSimpleName(), new LocalGarbevanCoreListener());
			if (background==null) {
				PNLog.e("Bitmap is null");
			} else {
				dashboard.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
			}
			// Registers itself as the base dashboard only when none is set; onStop clears it
			// again.
			if (garbevan.getBaseDashboard()==null) {
				garbevan.setBaseDashboard(this);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (garbevan!=null) {
			// IPC : コネクションステータス更新Listener削除
			garbevan.getConnectionStatusManager().deleteTCPStatusListener("DashboardActivity");
		}
		// Clears any base dashboard that is set, not only this one.
		if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getBaseDashboard()!= null) {
			GarbevanController.getInstance().setBaseDashboard(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER (0) sends the result data to the stored
		// request and stops there. REQUEST_CODE_OPEN_UPDATE_ACTIVITY (1) clears the cache and
		// loads a page.
		switch(requestCode) {
		case REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER:
			if (callbackRequest != null) {
				callbackRequest.onActivityResult(data);
			}
			callbackRequest = null;
			break;
		// This case has no break, so after loading a page it also runs the default branch, which
		// covers the authorization result and the superclass call.
		case REQUEST_CODE_OPEN_UPDATE_ACTIVITY:
			// UI更新画面から呼び出された場合
			dashboard.clearCache(true);
			// Null data means the update activity returned no stack URI, so the home page loads.
			if (data==null) {
				// nullはUpdate Activityが終了したことを伝えるだけなので単にホームを読む
				dashboard.loadHome();
			}
			else {
				// 実際の呼び出し画面が表示されている場合、showUpdateActivityの戻り値として
				// Stack URIが返されています、これを読み込むようにします.
				String stackUri = data.getStringExtra("com.garbevan.ui.UpdateDashboardActivity.stack_uri");
				if (stackUri!=null) {
					PNLog.i(LogFilter.DASHBOARD,"DashboardActivity starts to load stack URI. " + stackUri);
					dashboard.loadUrl(stackUri);
				} else {
					dashboard.loadHome();
				}
			}
			// fall through
		default:
			//Facebook の OAuth 認証から戻った結果を処理する.
			GarbevanController.getInstance().getFacebookManager().onFacebookAuthorize(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Public route into the same result handling that the native request controller uses.
	 */
	public void startActivityForResult(Intent intent, NativeRequest callbackRequest) {
		this.callbackRequest = callbackRequest;
		this.startActivityForResult(intent, REQUEST_CODE_START_ACTIVITY_BY_CONTROLLER);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the web view's history. Only when there is nothing to go back
		// to does the activity's default key handling run.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) &&
				( dashboard.goBack() ) ){
			// WebView内で読み込めるWebページが有り、WebViewの戻る処理が実行された場合
			// 本処理を終了する
			return true;
		}

		return super.onKeyDown(keyCode, event); 
	}

	/**
	 * Reload.
	 */
	public void onReloadClick(View view) {
		dashboard.reload();
	}

	/**
	 * Overriding of a Method for process Exception processing for a Dashboard Activity.
	 * <br />
	 * ダッシュボードActivityの例外処理を処理するためのメソッドのオーバーライド.
	 *
	 * @param exn Exception
	 */

	public void onException(Exception exn) {
		PNLog.w("Get Exception");
		if (exn != null && exn.getCause() != null) {
			String errorTextMessage = exn.getCause().toString();
			PNLog.w(errorTextMessage);
			if ( errorTextMessage.contains("UnknownHostException") ) {
				if ( errorTextMessage.contains("garbevan.com") ) {
				}
			}
		}

	}

	/**
	 * Activityの終了処理。
	 */
	public void dismissDashboard() {
		// Replaces the base version: it finishes without setting FINISH_DISMISS and without the
		// close transition.
		finish();
	}

	/*
	 * Homeボタンを押された時に実行します。
	 * ダッシュボードのHOMEをクリック
	 */
	public void onHomeClick(View view) {
		// Home and close act only when Global allows that button on the current URL, the same
		// check that setHeaderButtonsAlpha uses to fade the button.
		PNLog.i(LogFilter.DASHBOARD, "onHomeClicked");
		//移動可能か判定.
		if ( Global.checkCanUseButtons(Global.Buttons.HOME,
				dashboard.getUrl()) ) {
			//移動可能ならば移動.
			dashboard.loadHome();
		}
	}

	/*
	 * CLOSEボタンを押された時に実行します。
	 */
	public void onDismissClick(View view) {
		PNLog.i(LogFilter.DASHBOARD, "onDismissClicked");
		//移動可能か判定.
		if ( Global.checkCanUseButtons(Global.Buttons.CLOSE,
				dashboard.getUrl()) ) {
			//DashboardActivityを閉じる処理を呼び出す.
			dismissDashboard();
		}
	}

	public void onUserUpdate() {
		// Posted to this thread's looper. It shows the display name cut to 15 characters, while
		// onCreate shows the username.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				nameLabel.setText(
					garbevan.getCurrentUser()==null ?
						"GARBEVAN":
						StringUtil.truncateString(garbevan.getCurrentUser().getDisplayname(), 15));
			}
		});
	}

	@Override
	public void onGameUpdateCatched(String marketURL) {
	}

	@Override
	public void onSwitchUser(User user) {
	}

	@Override
	public void onLogOut() {
	}


	@Override
	public void onLogIn() {
	}

	private void setAlertOfUnknownHostException() {
		alertOfUnknownHostException = new AlertDialog.Builder(DashboardActivity.this)
			.setTitle(getResources().getString(R.string.PN_UI_Connection_Fail))
			.setMessage("UnknownHostException")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DashboardActivity.this.finish();
					alertOfUnknownHostException = null;
				}
			});
	}

	/**
	 * ＵＩ更新用のActivityを開く.<br />
	 * <br />
	 */
	private void startUIUpdateAcitivty(String stackUri) {
		// The extract_only extra is true when the device is offline or has no active session.
		Intent intent = new Intent(dashboard.getContext(), dashboard.getUpdateDashboardActivity());
		intent.putExtra("com.garbevan.ui.parts.DashboardView.stack_uri", stackUri);
		intent.putExtra("com.garbevan.ui.parts.DashboardView.extract_only", isExtractionOnly());
		PNLog.i(LogFilter.DASHBOARD, "Dashboard must start UI update activity. "
				+ intent.toString() + ". stack_uri is " + stackUri + ". extract_only  is " + isExtractionOnly());
		startActivityForResult(intent, REQUEST_CODE_OPEN_UPDATE_ACTIVITY);
	}

	/**
	 * ＵＩの展開のみを実行させるかの判定. <br />
	 * ネットワークに接続されていて、セッションが有効な場合には
	 * ＵＩファイルの更新を実行する為に[false]を, そうでない場合は
	 * ＵＩファイルの展開のみをUpdateDashboardActivityに指示する為に
	 * [true]が返却される. <br />
	 *
	 * @return 展開のみを行う場合 true
	 */
	private boolean isExtractionOnly() {
		boolean isConnected = garbevan.isConnectedToNetwork();
		boolean hasActiveSession = GarbevanCore.getInstance().hasActiveSession();
		// Example: network connected but session inactive gives !true || !false = true, so the
		// update activity is told to extract only.
		boolean isExtractOnly = !isConnected || !hasActiveSession;
		return isExtractOnly;
	} //isExtractionOnly

	/**
	 * Netの接続が切れた時の処理を記述したクラス.<br />
	 * オフラインで閲覧できないページを表示中に切断された場合、エラートーストを表示してHome画面を表示する.
	 */
	private class ConnectionStatusListener extends NullConnectionStatusManagerListener {
		@Override
		public void onConnectionStatusUpdate(boolean connected) {
			// On a disconnect, a page that cannot be read offline is replaced by home with a
			// toast; a reconnect does nothing.
			if (connected == false) {
				if (GarbevanController.getInstance() != null) {
					if (Global.canOfflineReadable(dashboard.getUrl()) == false) {
						Toast.makeText(DashboardActivity.this,
								getResources().getString(R.string.PN_UI_NETWORKERROR_disconnected_from_server), 3).show();
						dashboard.loadHome();
					}
				}
			}
		}
	}

	private class DashboardActivityDashboardViewListener implements DashboardViewListener {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// 表示名が変わっていればヘッダーに反映する.
			if(nameLabel != null){
				// Shows the current user's display name in full, without the 15-character cut,
				// whenever it differs from the label.
				String nameW = nameLabel.getText().toString();
				if(GarbevanController.getInstance() != null){
					if(GarbevanController.getInstance().getCurrentUser() != null){
						if(
							!nameW.equals(
									GarbevanController.getInstance().getCurrentUser().getDisplayname()
							)
						){
							nameLabel.setText( GarbevanController.getInstance().getCurrentUser().getDisplayname());
						}
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
	        // 現在の画面でボタンが使用できるかを確認し、ボタンの透過設定を切り替える処理
	        setHeaderButtonsAlpha();
		}

		@Override
		public void shouldOverrideUrlLoading(WebView view, String url) {
			//スクリーンキープフラグの更新.
			updateKeepScreenFlag(url);
		}
	}

	/**
	 * このクラスはPankiaSDKの状態を監視するためのリスナーとなるクラスです.<br />
	 * セッションが無効になった場合はホーム画面を表示します.<br />
	 */
	private class LocalGarbevanCoreListener implements GarbevanCoreListener {
		/**
		 * SDKがサーバーへのSessionOpenに成功した事を通知します.<br />
		 *
		 */
		public void onSessionCreated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionCreated has been called.");
		}

		@Override
		public void onSessionInactivated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionInactive has been called.");
			// When the session becomes inactive or is destroyed, the dashboard goes back to home
			// unless it is already there.
			if ( !dashboard.isHome() ) {
				dashboard.loadHome();
			}
		}

		@Override
		public void onSessionActivated() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionActive has been called.");
		}

		@Override
		public void onSessionDestroyed() {
			PNLog.i(LogFilter.DASHBOARD, "onSessionLost has been called.");
			if ( !dashboard.isHome() ) {
				dashboard.loadHome();
			}
		}
	}

}
