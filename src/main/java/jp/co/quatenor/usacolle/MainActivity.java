/*
 * Hosts the Unity game and adds an embedded WebView, native dialogs, photo saving, ad control and
 * a Garbevan login and dashboard flow, with Unity calling the public methods by name. onCreate
 * builds a full-screen WebView, hidden at first, with a progress spinner over it. It then starts
 * the Garbevan service and picks a login path from the config's IMEI flag. That path either logs
 * in at once, or first finds or generates a user key and then logs in. The Handler field mHandler
 * is shared by two retry loops, and null in it means neither loop is running. Lifecycle callbacks
 * register this activity with GarbevanController, manage the notification frame, and pause network
 * monitoring 5 seconds after stop.
 */
package jp.co.quatenor.usacolle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garbevan.Config;
import com.garbevan.InternalSettings;
import com.garbevan.LaunchDashboardDelegate;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanListener;
import com.garbevan.User;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.http.ScreenURLs;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.UserKeyUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;
import com.garbevan.util.MiscUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.SynchronousQueue;

/**
 * Implements GarbevanListener so the controller reports session events here, and
 * LaunchDashboardDelegate so it can route dashboard launches through this activity.
 */
public class MainActivity extends UnityPlayerActivity implements GarbevanListener, LaunchDashboardDelegate {
	
	/**
	 * Delay in milliseconds before the version-up notification is posted in
	 * showVersionUpNotification.
	 */
	private static final long SHOW_VERSION_UP_NOTIFICATION_DELAY = 1500;
	
	/**
	 * Poll period in milliseconds used by waitToAgreeToPrivacyPolicyRunnable while it waits for
	 * agreement or a session.
	 */
	private static final long CHECK_AGREE_INTERVAL_TIME_MILLIS = 2000;
	/**
	 * Retry delay in milliseconds after a failed user key request in generateUserkeyRunnable.
	 */
	private static final long GENERATE_USERKEY_DELAY_TIME_MILLIS = 8000;
	/**
	 * Request code for dashboard launches; onActivityResult matches it to call
	 * onDashboardDisappeared.
	 */
	private static final int LAUNCHDASHBOARD_REQUEST_CODE = 444;
	private static final String YOUR_GAME_KEY_HERE = "YOUR_GAME_KEY";
	private static final String YOUR_GAME_SECRET_HERE = "YOUR_GAME_SECRET";
    /**
     * Static handle set in onCreate; the privacy-policy runnable uses it as the owner of its
     * progress dialog and checks isFinishing on it.
     */
    public static MainActivity m_instance;
	private ProgressDialog mProgressDialog;

	@Deprecated
	protected GarbevanController garbevan;

	/**
	 * Notification bar container reused by addNotificationBarView, onResume and onPause; it is a
	 * different object from the local frame built in onCreate.
	 */
	private FrameLayout frameLayout;
    
    private WebView mWebView;
    private JSInterface mJSInterface;
    
    
    /**
     * Becomes true after the first URL load is queued, so later updateWebView calls reload only
     * when asked to.
     */
    private boolean mInitialLoad;
    /**
     * Last margins applied to the WebView; updateWebView compares new values against these to skip
     * redundant layout changes.
     */
    private int mLeftMargin;
    private int mTopMargin;
    private int mRightMargin;
    private int mBottomMargin;
    
    
    private ProgressBar mProgress;

    
                    
    
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the WebView UI before any Garbevan work, so Unity can call updateWebView as soon
        // as the activity exists.
        super.onCreate(savedInstanceState);
        
        // Must be set before any login path can reach waitToAgreeToPrivacyPolicyRunnable, which
        // reads this static.
        m_instance = this;
        
        // Create WebView
        mWebView = new WebView( this );
        
        // The WebView fills a new frame added over the Unity content; the spinner added later sits
        // centred on top of it.
        FrameLayout frameLayout = new FrameLayout( this );
        addContentView( frameLayout, new ViewGroup.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );
        frameLayout.addView( mWebView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 0 ) );
        
        WebSettings webSettings = mWebView.getSettings(); 
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        
        mWebView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {   
            	boolean ret = false;
            	if ( url.startsWith( "market://" ) )
            	{
            		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            		MainActivity.this.startActivity( intent );
            		ret = true;
            	}
                return ret;   
            }
        } );
        
        // for Progress
        mProgress = new ProgressBar( this, null, android.R.attr.progressBarStyle );
        // The spinner starts hidden and the chrome client below shows it while a page is under
        // 100% loaded, hiding it again at 100.
        frameLayout.addView( mProgress, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );
        mProgress.setIndeterminate( true );
        mProgress.setVisibility( View.GONE );
        mWebView.setWebChromeClient( new WebChromeClient() 
        {
        	@Override
        	public void onProgressChanged( WebView view, int newProgress )
        	{
                if ( newProgress < 100 )
                {
                    mProgress.setVisibility( View.VISIBLE );
                }
                else
                {
                	mProgress.setVisibility( View.GONE );
                }
        	}
        } );
        
        // The page reaches this object as window.UnityInterface; its messages are read back
        // through pollWebViewMessage.
        mJSInterface = new JSInterface();
        mWebView.addJavascriptInterface( mJSInterface, "UnityInterface" );
        
        // UIBrowserを非表示にしとく
        mWebView.setVisibility( View.GONE );
        
        // Both settings are written into InternalSettings before the service starts, so the
        // controller sees them when start is called.
        InternalSettings.mUiResourceVersion = "7";
        InternalSettings.mFacebookAppID = "YOUR_FACEBOOK_APP_ID";

		// isGameActivity is true here because this class declares getGameConfig, so the service
		// starts and a login path is chosen from the config built in getGameConfig.
		if (isGameActivity()) {
			startGarbevanService();
			if(GarbevanController.getInstance().getConfig().isIMEILoginDisabled()){
				PNLog.i(LogFilter.ACTIVITY, "IMEI login is disabled.");
				loginWithoutIMEI();
			} else {
				PNLog.i(LogFilter.ACTIVITY, "IMEI login is enabled.");
				loginWithIMEI();
			}
		} else {
			garbevan = GarbevanController.getInstance();
			// Without a started controller there is nothing to attach to, so the activity closes
			// itself.
			if (garbevan == null) finish();
		}

    }
    
    /**
     * Called from Unity with the desired WebView state; each change is posted to the UI thread,
     * while the cached fields are updated at once on the calling thread. Example: first call with
     * a URL and reload false loads it; a second call with reload false and the same margins and
     * visibility does nothing.
     */
    public void updateWebView( final String lastRequestedUrl, boolean reload, final boolean visibility, int left, int top, int right, int bottom )
    {
		// A null URL never triggers a load; otherwise it loads on the first call or whenever
		// reload is true.
		if ( lastRequestedUrl != null && ( reload || !mInitialLoad ) )
		{
			runOnUiThread( new Runnable() 
			{
				public void run()
				{
				    // Clearing the cache before each load makes the page come from the network
				    // rather than a stored copy.
				    mWebView.clearCache(true);

                    mWebView.loadUrl( lastRequestedUrl );
				}
			} );
			
			mInitialLoad = true;
		}
		

		// Margins are applied only when at least one differs from the cached set; the runnable
		// reads the fields when it runs, so it applies the latest values.
		if ( left != mLeftMargin || top != mTopMargin || right != mRightMargin || bottom != mBottomMargin )
		{
			mLeftMargin = left;
			mTopMargin = top;
			mRightMargin = right;
			mBottomMargin = bottom;
			
			runOnUiThread( new Runnable() 
			{
				public void run() 
				{
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 0 );
					lp.setMargins( mLeftMargin, mTopMargin, mRightMargin, mBottomMargin );

					mWebView.setLayoutParams( lp );
				}
			} );
		}
		
		// Compares the wanted visibility with the current one, so a hide or show is posted only on
		// an actual change; showing also requests focus for input.
		if ( visibility != ( mWebView.getVisibility() == View.VISIBLE ) )
		{
			runOnUiThread( new Runnable() 
			{
				public void run()
				{
					if ( visibility )
					{
						mWebView.setVisibility( View.VISIBLE );
						mWebView.requestFocus();
					}
					else
					{
						mWebView.setVisibility( View.GONE );
					}
				}
			} );
		}
    }
    
    /**
     * SynchronousQueue holds no buffer, so poll returns a message only if a pushMessage call is
     * blocked waiting at that moment, and null otherwise; Unity is expected to call this
     * repeatedly.
     */
    public String pollWebViewMessage()
    {
    	return mJSInterface.mMessageQueue.poll();
    }
    
    
    /**
     * 
     * Javascript Interface
     *
     */
    private class JSInterface
    {
    	/**
    	 * Hand-off queue between the JavaScript bridge thread and the caller of
    	 * pollWebViewMessage.
    	 */
    	public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
    	
        JSInterface()
        {
        }
        
        /**
         * The annotation is what exposes pushMessage to page scripts on newer Android versions.
         */
        @android.webkit.JavascriptInterface
        public void pushMessage( String s )
        {
        	Log.d( "WebView", s );
        	try
        	{
        		// put blocks the bridge thread until pollWebViewMessage takes the message; if the
        		// thread is interrupted the message is logged and dropped.
        		mMessageQueue.put( s );
        	}
        	catch ( InterruptedException e )
        	{
        		Log.d( "WebView", "Queueing error - " + e.getMessage() );
        	}
        }
    }

    /**
     * Opens the URI in whatever app handles ACTION_VIEW, outside this activity.
     */
    public void StartUpWebBrowser(String set_uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(set_uri));

        // 別activityで起動
        startActivity(intent);
    }


    /**
     * Builds a two-button dialog on the calling thread and shows it on the UI thread; the answer
     * goes back to the Unity object AndroidDialogTask, method callBack, as "Y" or "N".
     */
    public void ShowDialog(String title, String message)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setIcon(R.drawable.app_icon);
        dialog.setTitle(title);
        dialog.setMessage(message);


        String l_SCS_yes = "YES";
        String l_SCS_no  = "NO";
        // Japanese labels are used only when the default locale is exactly Locale.JAPAN (ja_JP);
        // every other locale gets YES and NO.
        if (Locale.JAPAN.equals(Locale.getDefault())){
            l_SCS_yes = "はい";
            l_SCS_no  = "いいえ";
        }

        dialog.setPositiveButton(l_SCS_yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage("AndroidDialogTask", "callBack", "Y");
            }
        });

        dialog.setNegativeButton(l_SCS_no, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.UnitySendMessage("AndroidDialogTask", "callBack", "N");
            }

        });

        runOnUiThread(new Runnable(){
            public void run(){
                dialog.show();
            }
        });
    }

    /**
     * Decodes an encoded image, re-encodes it as JPEG in a folder under external storage, shows a
     * toast, then registers the file with the media store. A null picture, a null folder name or
     * an empty folder name returns silently.
     */
    public void SaveToPictureAndMediaRegister(String forderName, byte[] picture)
    {
        if(picture != null && forderName != null && !forderName.isEmpty()) {

                if(sdcardWriteReady() == true) {
                    // The folder name is taken as a path relative to the external storage root.
                    File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + forderName + "/");

                    try {
                        if (!dir.exists()){
                            dir.mkdir();
                        }
                    }catch(SecurityException e){
                    }

                    // Names the file by the current time in milliseconds; the loop retries with a
                    // fresh time until the path is unused.
                    String AttachName = dir.getAbsolutePath() + "/";
                    AttachName += System.currentTimeMillis();
                    AttachName += ".jpg";
                    File saveFile = new File(AttachName);

                    while(saveFile.exists()){ //重複検査
                        AttachName = dir.getAbsolutePath() + "/";
                        AttachName += System.currentTimeMillis();
                        AttachName += ".jpg";
                        saveFile = new File(AttachName);
                    }

                    // decodeByteArray returns null for data it cannot decode, and then nothing is
                    // written.
                    Bitmap bmp = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    if(bmp == null){
                        Log.d("MainActivity", "Bitmap NULL !!");
                        return;
                    }

                    // 保存に成功したかフラグ
                    boolean rslt = false;
                    // Any exception from opening, writing or closing the stream is caught, shown
                    // as an error toast, and leaves rslt false so the media scan is skipped.
                    try {
                        // ファイルストリームを取得
                        FileOutputStream out = new FileOutputStream( AttachName );

                        // 画像を圧縮・保存
                        bmp.compress( Bitmap.CompressFormat.JPEG, 100, out );

                        // 閉じる
                        out.flush();
                        out.close();

                        // 保存に成功
                        String  l_SPM_suc = "Save complate.";
                        if (Locale.JAPAN.equals(Locale.getDefault())){
                            l_SPM_suc = "保存されました。";
                        }
                        Common.showToast(this, l_SPM_suc);
                        rslt = true;
                    } catch (Exception e) {
                        // 失敗した場合どうするか
                        Log.d("MainActivity", e.getMessage());

                        String l_SPM_err = "Error.";
                        if (Locale.JAPAN.equals(Locale.getDefault())){
                            l_SPM_err = "例外発生.";
                        }
                        Common.showToast(this, l_SPM_err);
                    }

                    if(rslt == true) {
                        String[] paths = new String[] { saveFile.getPath() };
                        String[] mimeTypes = new String[] { "image/jpg" };
                        // Scans the new file; when the scanner returns no URI, a MediaStore row is
                        // inserted by hand with the file path as title and data.
                        MediaScannerConnection.scanFile(
                                getApplicationContext(),
                                paths,
                                mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    if (uri == null) {
                                        ContentValues values = new ContentValues();
                                        ContentResolver contentResolver = getContentResolver();
                                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                        values.put(MediaStore.Images.Media.TITLE, path);
                                        values.put(MediaStore.Images.Media.DATA, path);
                                        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    }
                                }
                            });
                    }
                }else{
                    String l_SPM_Ng = "SDcard is not recognized.";
                    if (Locale.JAPAN.equals(Locale.getDefault())){
                        l_SPM_Ng  = "SDcardが認識されません。";
                    }
                    Common.showToast(this, l_SPM_Ng);
                }
        }
    }

    /**
     * Writable only when external storage is in the MEDIA_MOUNTED state; read-only or removed
     * media returns false.
     */
    private boolean sdcardWriteReady() {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState))
            return true;
        else
            return false;
    }

    /**
     * Thin bridges from Unity to the static AdView helpers, in the order install, create, then
     * show or hide.
     */
    public void AdInstall(){
        AdView.adViewInit(this);
    }

    public void AdCreate() {
        AdView.adViewLayoutCreate();
    }

    public void AdShow(){
        AdView.adViewStart();
    }

    public void AdHide(){
        AdView.adViewStop();
    }

    /**
     * The scale is 1, so the padding passes through unchanged; the Rect mirrors it left and right
     * and top and bottom. Example: AdSetPos(2, 10, 20) passes type 2 and Rect(10, 20, 10, 20).
     */
    public void AdSetPos(int AdType, int paddingW, int paddingH) {
        float scale = 1;
        paddingW = (int)(paddingW * scale);
        paddingH = (int)(paddingH * scale);
        Rect r = new Rect(paddingW, paddingH, paddingW, paddingH);
        AdView.adSetPos((int)AdType, r);
    }

    /**
     * ================ Garbevan Roggin
     */

    private Config getGameConfig() {
        // Builds the Config handed to GarbevanController.start through getGarbevanStartParams; the
        // title follows the same Locale.JAPAN test as the dialogs.
        String l_LS_title = "MoshiMoshiKawaii";
        if (Locale.JAPAN.equals(Locale.getDefault())){
            l_LS_title = "ウサコレフレンズ";
        }

        final Config config = new Config(this, YOUR_GAME_KEY_HERE,
                YOUR_GAME_SECRET_HERE, l_LS_title, null);

        // Setting this to true disables IMEI login.

        config.setIMEILoginDisabled(true);

        // Turns off achievements, items, store, internet match and automatic registration, so
        // onSessionCreated never opens registration by itself.
        config.setAchievementEnabled(false);
        config.setItemsEnabled(false);
        config.setStoreEnabled(false);
        config.setInternetMatchEnabled(false);
        config.setShouldShowRegistrationAutomaticallly(false);

        return config;
    }


    /* Garbevan LoggingIn */
    public void GarbevanLogin(){
        // Unity entry points that forward straight to the static Garbevan API.
        Garbevan.launchDashboard(MainActivity.this);
    }

    /* Garbevan IsLoggingIn */
    public boolean IsGarbevanLogin(){
        return Garbevan.isLoggedIn();
    }


    /* Garbevan Button */
    public void GarbevanLbShow(){
        Garbevan.launchDashboardWithLeaderboardsView(this);
    }

    /* Garbevan SendScore */
    public void GarbevanLbSendScore(long score, int lbNO){
        // Posts a score to the leaderboard numbered lbNO.
        Garbevan.postScore(score, lbNO);
    }


    /**
     * Be called when user has signed in.
     */
    protected void onUserDidLogin(User user) {

    }

    /**
     * Empty hooks called from the listener callbacks and dashboard launches below; override them
     * to react to login, offline, logout and dashboard events.
     */
    protected void onUserDidLoginWithDataSynced() {

    }

    protected void onUserDidFailToLogin(GarbevanError error) {

    }

    protected void onUserDidBecomeOffline() {

    }

    protected void onUserDidLogout() {

    }

    protected void onGarbevanStart() {

    }

    protected void onGarbevanStartFailed() {

    }

    /**
     * Being called as dashboard's life cycle.
     */
    protected void onDashboardAppeared() {

    }

    protected void onDashboardDisappeared() {

    }

    /**
     * Be called when purchase is finished while using suspended item.
     *
     * @param itemIdentifier
     */
    @Override
    public void onSuspendedPurchaseFinished(String itemIdentifier) {

    }


    @Deprecated
    @Override
    public void launchDashboardDelegate(String suspendedURL){
        // Routes a dashboard request in order: privacy policy if IMEI login is on and agreement is
        // not stored, otherwise registration for an online guest who is not an unregistered user,
        // otherwise the dashboard at suspendedURL. With no controller it shows a not-signed-in
        // dialog instead.
        GarbevanController garbevan = GarbevanController.getInstance();
        if (garbevan != null) {
            if (!garbevan.getConfig().isIMEILoginDisabled() && !Preferences.getStateOfAgreement(this, InternalSettings.mAgreementVersion)) {
                // Starts polling for agreement before the policy screen opens, so the dashboard
                // follows once the user agrees.
                startLaunchDashboardRunnable();
                launchDashboardWithPrivacyPolicy(this);
                return;
            }
            if (garbevan.isGuest() && garbevan.isConnectedToNetwork() && !garbevan.isUnRegisterUser()) {
                launchDashboardWithStartUp(this, suspendedURL);
            } else {
                launchDashboard(this, suspendedURL);
            }
        } else {
            showNotSignedInMessage();
        }
    }



    /**
     * Each setContentView variant re-adds the notification frame after the new content, keeping it
     * on top.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        addNotificationBarView(); // Add notification bar to every activity.
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        addNotificationBarView(); // Add notification bar to every activity.
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        addNotificationBarView(); // Add notification bar to every activity.
    }

    /**
     *
     * Helper method to show not signed in message
     */
    private void showNotSignedInMessage() {
        // Alert built from the connection-failure title and not-signed-in message resources.
        GarbevanAlertDialog dialog = new GarbevanAlertDialog(
                this,
                getString(R.string.PN_UI_Connection_Fail),
                getString(R.string.PN_UI_SERVERERROR_not_signed_in_message),
                0);
        dialog.show();
    }

    /**
     * Starts the privacy-policy polling loop only when mHandler is null, so a second call while a
     * loop runs does nothing.
     */
    private void startLaunchDashboardRunnable() {
        if (mHandler == null) {
            mHandler = new Handler(GarbevanController.getMainActivity().getMainLooper());
            mHandler.post(waitToAgreeToPrivacyPolicyRunnable);
        }
    }

    private Handler mHandler;
    /**
     * Runs on the main looper, re-posting itself every 2 seconds until agreement is stored. After
     * that, when online, it shows a progress dialog and keeps polling until a session is active,
     * then opens the home dashboard for a non-guest user. When offline it opens the dashboard at
     * once. Clearing mHandler marks the loop finished.
     */
    private Runnable waitToAgreeToPrivacyPolicyRunnable = new Runnable() {
        @Override
        public void run() {
            GarbevanController garbevan = GarbevanController.getInstance();
            Context context = garbevan.getAppContext();
            if (Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion)) {
                if (garbevan.isConnectedToNetwork()) {
                    // Shows the dialog only if none is already showing and the activity is not
                    // finishing, so repeated polls do not stack dialogs.
                    if ((mProgressDialog == null || !mProgressDialog.isShowing()) && !m_instance.isFinishing()) {
                        mProgressDialog = ProgressDialog.show(m_instance, "", "Loading. Please wait...", true);
                    }
                    if (GarbevanCore.getInstance().hasActiveSession()) {
                        if (!garbevan.getCurrentUser().isGuest()) {
                            launchDashboard(context);
                        }
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        mHandler = null;
                    } else {
                        mHandler.postDelayed(waitToAgreeToPrivacyPolicyRunnable, CHECK_AGREE_INTERVAL_TIME_MILLIS);
                    }
                } else {
                    launchDashboard(context);
                    mHandler = null;
                }
            } else {
                mHandler.postDelayed(waitToAgreeToPrivacyPolicyRunnable, CHECK_AGREE_INTERVAL_TIME_MILLIS);
            }
        }
    };

    /**
     * Starts the user key request loop only when mHandler is null, so it never runs alongside the
     * privacy-policy loop.
     */
    private void startToGenerateUserkey() {
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
            mHandler.post(generateUserkeyRunnable);
        }
    }

    /**
     * Asks the session manager for a user key, retrying every 8 seconds after an exception or
     * failure. On success it decrypts the key with the game secret, saves it under the current
     * user id, then starts login.
     */
    private Runnable generateUserkeyRunnable = new Runnable() {
        @Override
        public void run() {
            final GarbevanController garbevan = GarbevanController.getInstance();
            garbevan.getSessionManager().generateUserKey(garbevan.getConfig(), MiscUtil.getUnixTime(), new NullSessionManagerListener() {
                @Override
                public void onException(Exception e) {
                    PNLog.w("SessionManager.generateUserKey is failed. " + (e == null ? "" : e.getMessage()));
                    mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);

                }

                @Override
                public void onFailure(GarbevanError error) {
                    PNLog.w("SessionManager.generateUserKey is failed. " + (error == null ? "" : error.message));
                    mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);
                }

                @Override
                public void onGeneratedUserKey(String userkey) {
                    String decryptedUserkey = Aes256.decryptString(garbevan.getConfig().getGameSecret(), userkey);
                    Preferences.saveUserKey(garbevan.getAppContext(), decryptedUserkey, garbevan.getCurrentUser().getStringUserId());
                    startToLogin();
                }
            });
        }
    };

    /**
     * Deletes the stored web UI resources, then opens the privacy policy screen with the dashboard
     * header hidden.
     */
    private void launchDashboardWithPrivacyPolicy(Context context) {
        WebUiResourceUpdateManager.deleteRootDirectory();
        Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
        intent.putExtra("com.garbevan.Dashboard.hideHeader", true);
        launchDashboardAtUrl(context, intent, ScreenURLs.getPrivacyPolicyScreenURL());
    }
    
    /**
     * Opens the registration screen, passing a non-null suspendedURL URL-encoded in the
     * dashboard_pended_url query so it can be resumed. Example: "a b" becomes "a+b"; if encoding
     * fails the plain registration URL is used.
     */
    private void launchDashboardWithStartUp(Context context, String suspendedURL) {
        PNLog.d(LogFilter.ACTIVITY, "Start to load register page. SuspendedURL is " + suspendedURL);
        Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
        if (suspendedURL != null) {
            try {
                String encodedURL = URLEncoder.encode(suspendedURL, "UTF-8");
                launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL() + "?" + "dashboard_pended_url="
                        + encodedURL);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
            }
        } else {
            launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
        }
    }

    /**
     * Common launch step: fires onDashboardAppeared, clears activities above the target, attaches
     * the URL and starts for result with code 444 so onActivityResult can fire
     * onDashboardDisappeared.
     */
    private void launchDashboardAtUrl(Context context, Intent intent, String url) {
        onDashboardAppeared();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.garbevan.Garbevan.url", url);
        startActivityForResult(intent, LAUNCHDASHBOARD_REQUEST_CODE);
    }

    /**
     * Opens the dashboard at the home screen URL reported by the web UI resource manager.
     */
    private void launchDashboard(Context context) {
        GarbevanController garbevan = GarbevanController.getInstance();
        WebUiResourceUpdateManager objWebUiResourceUpdateManager = garbevan.getWebUiResourceUpdateManager();
        String fullPath = objWebUiResourceUpdateManager.getHomeScreenUrl();
        launchDashboard(context, fullPath);
    }

    /**
     * Builds the intent from this activity rather than the given context; the flag and URL set
     * here are set again by launchDashboardAtUrl.
     */
    private void launchDashboard(Context context, String url) {
        String dashboardUrl = url;
        Intent intent = new Intent(this, InternalSettings.mDashboardActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.garbevan.Garbevan.url", dashboardUrl);
        launchDashboardAtUrl(context, intent, dashboardUrl);
    }

    /**
     * Starting point of garbevan lifecycle. Starts the Garbevan service with the
     * start parameters of this activity and this activity as listener.
     */
    private void startGarbevanService() {
        // Starts the controller with this activity as listener and keeps the returned controller
        // in the field the lifecycle methods use.
        garbevan = GarbevanController.start(getApplicationContext(), getGarbevanStartParams(), this);
        onGarbevanStart();
    }
    
    /**
     * The formal process of LoginIMEI disabling is to start login process by creating UserKey.<br>
     * If it is set its UserKey, it starts login process without creating UserKey.
     *
     */
    private void startToLogin() {
        // Login runs on the application context's main looper; it is called directly or after a
        // user key has been stored.
        Context context = GarbevanController.getInstance().getAppContext();
        GarbevanCore garbevanCore = GarbevanCore.getInstance();
        garbevanCore.startLoginSystem(context.getMainLooper());
    }

    /**
     * Sets this activity as the controller's current activity and listener,
     * and resumes network monitoring.
     */
    private void registerActivity() {
        // Makes this the controller's current activity and listener and resumes network
        // monitoring; onStop undoes the first two.
        GarbevanController.setMainActivity(this);
        garbevan.setGarbevanListener(this);
        garbevan.resumeMonitoringNetwork();
    }

    /**
     * True only if the runtime class itself declares getGameConfig; getDeclaredMethod ignores
     * inherited methods and throws NoSuchMethodException otherwise, which gives false.
     */
    private boolean isGameActivity() {
        boolean result = false;
        try {
            Method method = getClass().getDeclaredMethod("getGameConfig");
            if (method != null)
                result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Add default notification bar container to every activity.
     */
    @Deprecated
    protected void addNotificationBarView() {
        // The frame is created once and detached from any previous parent before being added
        // again, since a view can have only one parent.
        if (frameLayout == null) {
            frameLayout = new FrameLayout(this);
        }
        
        ViewGroup viewGroup = (ViewGroup) frameLayout.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(frameLayout);
        }
        
		addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Handler for the delayed network pause posted from onStop and cancelled in onStart.
     */
    private final Handler mPauseMonitoringHandler = new Handler();

    private final Runnable mPauseMonitoringRunnable = new Runnable() {

        @Override
        public void run() {
            // Pause network monitoring
            garbevan.pauseMonitoringNetwork();
        }
    };

    /** This method is called when start the activiy */
    @Override
    protected void onStart() {
        // Cancelling the pending pause first means a stop followed by a start within 5 seconds
        // never pauses monitoring.
        super.onStart();
        mPauseMonitoringHandler.removeCallbacks(mPauseMonitoringRunnable);
        registerActivity();
    }

    /**
     * Starts login at once, then shows the privacy policy if push agreement is not stored for the
     * current agreement version and the config allows showing it at launch.
     */
    private void loginWithIMEI(){
        startToLogin();
        if(!Preferences.getPushStateOfAgreement(garbevan.getAppContext(),
				InternalSettings.mAgreementVersion)
                    && GarbevanController.getInstance().getConfig().canDisplayPrivacyPolicyViewAtLaunch()){
            launchDashboardWithPrivacyPolicy(garbevan.getAppContext());
        }
    }

    /**
     * Uses the stored user key for the current user if there is one. Otherwise it searches for the
     * latest key, saves it and logs in, or generates a new key when none is found.
     */
    private void loginWithoutIMEI(){
        final GarbevanController garbevan = GarbevanController.getInstance();
        String userKey = Preferences.getUserKey(this, garbevan.getCurrentUser().getStringUserId());
        if (userKey == null) {
            PNLog.i(LogFilter.ACTIVITY, "There is no userkey.");
            UserKeyUtil.findLatestUserKey(this, new UserKeyUtil.FindLatestUserKeyListener() {
                @Override
                public void onComplete(String userKey) {
                    if (userKey == null) {
                        startToGenerateUserkey();
                    } else {
                        Preferences.saveUserKey(garbevan.getAppContext(), userKey, garbevan.getCurrentUser().getStringUserId());
                        startToLogin();
                    }
                }
            });
        }else{
            startToLogin();
        }

    }

    /** This method is called when resume the activiy */
    @Override
    protected void onResume() {
        // Re-registers only if another activity took over as the controller's main activity, then
        // re-attaches the frame and sets up notifications in it.
        super.onResume();
        if (GarbevanController.getMainActivity() != this)
            registerActivity();
        addNotificationBarView();
        if (garbevan.getNotificationManager() != null) {
            garbevan.getNotificationManager().setup(this, frameLayout);
        }
    }

    /** This method is called when pause the activiy */
    @Override
    protected void onPause() {
        // Ends the notification manager and clears the frame so no notification views outlive the
        // pause.
        super.onPause();
        if (garbevan.getNotificationManager() != null) {
            garbevan.getNotificationManager().finish();
        }
        if (frameLayout != null) {
            frameLayout.removeAllViews(); // Remove and release notification
        }
        if (isFinishing()) {
            if (isTaskRoot()) {
            }
        }
    }

    /** This method is called when stop the activiy */
    @Override
    protected void onStop() {
        // Only the current main activity unregisters; network monitoring pauses 5 seconds later
        // unless onStart cancels it.
        super.onStop();
        if (GarbevanController.getMainActivity() == this) {
            GarbevanController.setMainActivity(null);
            garbevan.setGarbevanListener(null);
            mPauseMonitoringHandler.postDelayed(mPauseMonitoringRunnable, 5 * 1000);
        }
    }

	// -------------------------------------
	// GarbevanListener
	// -------------------------------------

	@Deprecated
	@Override
	public void onUserUpdate() {

	}

	@Deprecated
	@Override
	public void onTwitterLinkChange() {

	}

	/**
	 * Loss of session is reported through the onUserDidBecomeOffline hook.
	 */
	@Deprecated
	@Override
	public void onSessionLost() {
		onUserDidBecomeOffline();
	}

	@Deprecated
	@Override
	public void onDeviceStateChange(boolean isOnline) {

	}

	/**
	 * For a guest, opens registration when the config asks for it. When a notification manager
	 * exists, it calls onUserDidLogin and may schedule the version-up notice.
	 */
	@Deprecated
	@Override
	public void onSessionCreated(User user) {
		PNLog.d(LogFilter.ACTIVITY, "Activity's onSessionCreated was called. " + user.toString());
		GarbevanController pnController = GarbevanController.getInstance();
        if (user.isGuest() && pnController.getConfig().shouldShowRegistrationAutomaticallly()) {
        	launchDashboardWithStartUp(pnController.getAppContext(), null);
        }
		if (pnController.getNotificationManager() != null) {
			onUserDidLogin(user);
            if (pnController.getConfig().shouldShowVersionUpNotification()) {
                if (isNewVersionAvailable()) {
                    showVersionUpNotification();
                }
            }
		}
	}

    /**
     * Compares the current game version with the config's mGameVersion after both go through
     * MiscUtil.convertStringVersionToInteger; a null current version gives false.
     */
    private boolean isNewVersionAvailable() {
        boolean isNewVersionAvailable = false;
        String currentGameFile = garbevan.getCurrentGame().getVersion();
        if (currentGameFile != null) {
            int currentGameVersion = MiscUtil.convertStringVersionToInteger(currentGameFile);
            int configGameVersion = MiscUtil.convertStringVersionToInteger(garbevan.getConfig().mGameVersion);
            isNewVersionAvailable = currentGameVersion > configGameVersion;
        }
        return isNewVersionAvailable;
    }

    /**
     * Posts the notice on the main looper after 1500 ms; tapping it searches the app market for
     * this package.
     */
    private void showVersionUpNotification() {
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                int iconId = R.drawable.pn_notification_garbevan_icon;
                String message = String.format(getString(R.string.PN_UI_New_version_available),
                        garbevan.getCurrentGame().getVersion());
                String instruction = getString(R.string.PN_UI_Click_here_to_get_new_version);

                garbevan.getNotificationManager().show(getApplicationContext().getResources(),
                        iconId, message, instruction,
                        new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								MarketUtil.searchAndroidMarketForPackage(
										getApplicationContext(),
										getPackageName());
							}
						}, new Object[0]);
            }
        }, SHOW_VERSION_UP_NOTIFICATION_DELAY);
	}

	@Deprecated
	@Override
	public void onSessionCreatedWithDataSynced() {
		onUserDidLoginWithDataSynced();
	}

	@Deprecated
	@Override
	public void onException(Exception e) {

	}

	/**
	 * Only failures whose URI path is exactly /api/session/create count as login failures;
	 * failures with no URI are ignored.
	 */
	@Deprecated
	@Override
	public void onFailure(GarbevanError error) {
		if (error.uri != null && error.uri.getPath().equals("/api/session/create")) {
			onUserDidFailToLogin(error);
		}
	}

	@Deprecated
	@Override
	public void onSwitchUser(User user) {

	}

	@Deprecated
	@Override
	public void onLogOut() {
		onUserDidLogout();
	}

	@Deprecated
	@Override
	public void onLogIn() {

	}

	@Deprecated
	@Override
	public void onGameUpdateCatched(String mandatoryMessage) {

	}

	@Deprecated
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Code 300 creates a nearby room and code 444 ends the dashboard hook; every result, whatever
	 * its code, is also passed to TwitterMediator.
	 */
	@Deprecated
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (300 == requestCode) {
			GarbevanController garbevan = GarbevanController.getInstance();
			garbevan.getNearbyManager().createRoom();
		}
        else if(requestCode == LAUNCHDASHBOARD_REQUEST_CODE){
            onDashboardDisappeared();
        }
        TwitterMediator.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Packs the config, with the default UI theme filled in when needed, and getOption into the
	 * map GarbevanController.start reads under the keys config and option.
	 */
	@Deprecated
	public HashMap<String, Object> getGarbevanStartParams() {
		Config config = getGameConfig();
		// -1 means no custom UI resource was set, so the raw resource pn_default_ui_theme_garbevan
		// is used. getIdentifier returns 0 when that resource is absent.
		if (config.getCustomUIResourceID() == -1)
			config.setCustomUIResourceID(getDefaultUIResourceID());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("config", config);
		params.put("option", getOption());

		return params;
	}

	/**
	 * Returns no extra options, so the option entry in the start map is null.
	 */
	@Deprecated
	public HashMap<String, String> getOption() {
		return null;
	}

	/**
	 * Looks up the raw resource by name in this package.
	 */
	@Deprecated
	public int getDefaultUIResourceID() {
		return getResources().getIdentifier("pn_default_ui_theme_garbevan", "raw", getPackageName());
	}

	/**
	 * Exposes attachBaseContext so an outside caller can attach the base context of this activity.
	 */
	@Deprecated
	public void setContext(Context context) {
		attachBaseContext(context);
	}

}
