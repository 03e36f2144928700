/*
 * Base activity that starts or reuses the shared GarbevanController, drives the login, and opens
 * the dashboard activity. In onCreate, a subclass that declares getGameConfig itself starts the
 * controller and logs in, either straight away or after finding or generating a stored user key;
 * any other subclass reuses the running controller or finishes. onStart and onResume make this
 * activity the controller's main activity and listener. onStop unregisters it and pauses network
 * monitoring after five seconds. Controller callbacks are forwarded to the protected hook methods.
 * Every dashboard launch goes through launchDashboardAtUrl, and its result comes back through
 * onActivityResult, which calls onDashboardDisappeared.
 */
package com.garbevan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * When you create new activity for showing Garbevan dashboard,
 * make sure the activity extends {@link GarbevanActivity}.
 * <p>
 * {@link GarbevanActivity} also has Garbevan life cycle listener so you can override following methods:
 * <ul>
 *  <li>{@link #onUserDidLogin(User)}</li>
 *  <li>{@link #onUserDidLoginWithDataSynced()}</li>
 *  <li>{@link #onUserDidFailToLogin(GarbevanError)}</li>
 *  <li>{@link #onUserDidBecomeOffline()}</li>
 *  <li>{@link #onUserDidLogout()}</li>
 *  <li>{@link #onDashboardAppeared()}</li>
 *  <li>{@link #onDashboardDisappeared()}</li>
 *  <li>{@link #onSuspendedPurchaseFinished(String)}</li>
 * </ul>
 *
 * @see LaunchDashboardDelegate
 */
abstract public class GarbevanActivity extends Activity implements GarbevanListener, LaunchDashboardDelegate {

	/**
	 * Set in onCreate, either from GarbevanController.start or from getInstance; onResume,
	 * onPause, onStop and the version check dereference it directly.
	 */
	@Deprecated protected GarbevanController garbevan;

	protected void onUserDidLogin(User user) {};
	protected void onUserDidLoginWithDataSynced() {};
	protected void onUserDidFailToLogin(GarbevanError error) {};
	protected void onUserDidBecomeOffline() {};
	protected void onUserDidLogout() {};
	protected void onGarbevanStart() {};
	protected void onGarbevanStartFailed() {};
	protected void onDashboardAppeared() {};
	protected void onDashboardDisappeared() {};
	/**
	 * Called when a suspended purchase has finished.
	 *
	 * @param productID Product Id that is a parameter of dashboard URL
	 */
	@Override
	public void onSuspendedPurchaseFinished(String productID) {};

	/**
	 * Marks dashboard launches so that onActivityResult can tell their return apart and call
	 * onDashboardDisappeared.
	 */
	private static final int LAUNCHDASHBOARD_REQUEST_CODE = 444;

	@Deprecated
	@Override
	public void launchDashboardDelegate(String url) {
		// With no controller, only a message is shown. If IMEI login is disabled or the current
		// agreement version was accepted, a guest who is online and not an unregistered user gets
		// the registration page with url pended; everyone else opens url directly. Otherwise the
		// privacy policy is shown and agreement polling starts.
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController != null) {
			if (pnController.getConfig().isIMEILoginDisabled() ||
					Preferences.getStateOfAgreement(this, InternalSettings.mAgreementVersion)) {
				if (pnController.isGuest() && pnController.isConnectedToNetwork() && ! pnController.isUnRegisterUser()) {
					launchDashboardWithStartUp(this, url);
				} else {
					launchDashboard(this, url);
				}
			} else {
				// Polling starts before the policy screen opens, so that once the user agrees, the
				// runnable can open the home dashboard without further calls.
				startLaunchDashboardRunnable();
				launchDashboardWithPrivacyPolicy(this);
			}
		} else {
			showNotSignedInMessage();
		}
	}

	private void showNotSignedInMessage() {
		new GarbevanAlertDialog(this,
				getString(R.string.PN_UI_Connection_Fail),
				getString(R.string.PN_UI_SERVERERROR_not_signed_in_message),
				0).show();
	}

	/**
	 * Each setContentView variant re-adds the overlay frame after the new content, so it stays on
	 * top of whatever layout a subclass sets.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		addNotificationBarView();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		addNotificationBarView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		addNotificationBarView();
	}

	/**
	 * Agreement polling repeats every 2 s; a failed user key generation is retried after 8 s.
	 */
	private static final long CHECK_AGREE_INTERVAL_TIME_MILLIS = 2000L;
	private static final long GENERATE_USERKEY_DELAY_TIME_MILLIS = 8 * 1000L;
	/**
	 * Shared by the agreement polling and user key loops; while it is non-null, neither starter
	 * method posts a new loop, and the polling loop sets it to null when it ends.
	 */
	private Handler mHandler;
	/**
	 * Holds the delayed network pause posted in onStop; registerActivity clears it, so the pause
	 * is cancelled only if this same instance registers again within the delay.
	 */
	private final Handler mPauseNetworkHandler = new Handler();
	private ProgressDialog mProgressDialog;
	/**
	 * Reposts itself every 2 s until the agreement is stored. Once agreed and online, it shows a
	 * progress dialog and keeps polling until a session is active, then opens the home dashboard
	 * unless the user is a guest. When offline, it opens the home dashboard at once.
	 */
	private Runnable waitToAgreeToPrivacyPolicyRunnable = new Runnable() {

		@Override
		public void run() {
			GarbevanController pnController = GarbevanController.getInstance();
			Context context = pnController.getAppContext();
			if (Preferences.getStateOfAgreement(context, InternalSettings.mAgreementVersion)) {
				if (pnController.isConnectedToNetwork()) {
					// The dialog is created only if none is showing, so repeated polls reuse one
					// dialog, and it is never shown on a finishing activity.
					if ((mProgressDialog == null ||
							! mProgressDialog.isShowing()) && ! isFinishing()) {
						mProgressDialog = ProgressDialog.show(
								GarbevanActivity.this, "","Loading. Please wait...", true);
					}
					if (GarbevanCore.getInstance().hasActiveSession()) {
						if (! pnController.getCurrentUser().isGuest()) {
							launchDashboard(context);
						}
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						// Clearing the handler ends the loop, since nothing is reposted, and lets
						// a later call start a new loop.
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

	private void startLaunchDashboardRunnable() {
		if (mHandler == null) {
			// Bound to the main activity's looper, so the polls run on the UI thread where the
			// dialog and activity launches are allowed.
			mHandler = new Handler(GarbevanController.getMainActivity().getMainLooper());
			mHandler.post(waitToAgreeToPrivacyPolicyRunnable);
		}
	}

	/**
	 * Because mHandler is shared, generation does not start while agreement polling still holds
	 * the handler.
	 */
	private void startToGenerateUserkey() {
		if (mHandler == null) {
			mHandler = new Handler(getMainLooper());
			mHandler.post(generateUserkeyRunnable);
		}
	}

	/**
	 * Requests a new user key stamped with the current Unix time. On failure or exception it logs
	 * the reason and retries after 8 s on mHandler. On success the key is decrypted, stored under
	 * the current user id and login starts.
	 */
	private Runnable generateUserkeyRunnable = new Runnable() {

		@Override
		public void run() {
			final GarbevanController pnController = GarbevanController.getInstance();
			pnController.getSessionManager().generateUserKey(
					pnController.getConfig(),
					MiscUtil.getUnixTime(),
					new NullSessionManagerListener() {

						@Override
						public void onFailure(GarbevanError error) {
							PNLog.w("SessionManager.generateUserKey is failed. "+
									(error == null ? "" : error.message));
							mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);
						}

						@Override
						public void onException(Exception exn) {
							PNLog.w("SessionManager.generateUserKey is failed. "+
									(exn == null ? "" : exn.getMessage()));
							mHandler.postDelayed(generateUserkeyRunnable, GENERATE_USERKEY_DELAY_TIME_MILLIS);
						}

						@Override
						public void onGeneratedUserKey(String userkey) {
							// The key arrives encrypted with the game secret and is stored in
							// decrypted form.
							userkey = Aes256.decryptString(
									pnController.getConfig().getGameSecret(),
									userkey);
							Preferences.saveUserKey(
									pnController.getAppContext(),
									userkey,
									pnController.getCurrentUser().getStringUserId());
							startToLogin();
						}
            		}
            	);
		}
	};

	private void launchDashboardWithPrivacyPolicy(Context context) {
		// The web UI resource directory is deleted before the policy page opens, and the
		// hideHeader extra hides the dashboard header on that page.
		WebUiResourceUpdateManager.deleteRootDirectory();
		Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
		intent.putExtra("com.garbevan." + "Dashboard.hideHeader", true);
		launchDashboardAtUrl(context,
				intent,
				ScreenURLs.getPrivacyPolicyScreenURL());
	}

	/**
	 * Loads the registration page; when startupUrl is given, it is passed on
	 * as the pended dashboard URL.
	 *
	 * @param context Context used to build the dashboard intent
	 * @param startupUrl URL for the screen that user wants to see, or null.
	 */
	private void launchDashboardWithStartUp(Context context, String startupUrl) {
		PNLog.d(LogFilter.ACTIVITY, "Start to load register page. SuspendedURL is " + startupUrl);
		Intent intent = new Intent(context, InternalSettings.mDashboardActivity);
		if (startupUrl != null) {
			try {
				// URL-encoding keeps the pended URL a single query value; for example "x?y=1"
				// becomes "x%3Fy%3D1", giving registration URL +
				// "?dashboard_pended_url=x%3Fy%3D1".
				String startupUrlEncoded = URLEncoder.encode(startupUrl, "UTF-8");
				String newUrl = new StringBuilder(String.valueOf(ScreenURLs.getRegistrationScreenURL()))
					.append("?")
					.append("dashboard_pended_url=")
					.append(startupUrlEncoded)
					.toString();
				launchDashboardAtUrl(context, intent, newUrl);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
			}
		} else {
			launchDashboardAtUrl(context, intent, ScreenURLs.getRegistrationScreenURL());
		}
	}

	/**
	 * onDashboardAppeared fires before the activity starts. setFlags replaces any flags already on
	 * the intent with CLEAR_TOP, and the request code ties the result to onDashboardDisappeared.
	 */
	private void launchDashboardAtUrl(Context context, Intent intent, String url) {
    	onDashboardAppeared();
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.garbevan.Garbevan.url", url);
		startActivityForResult(intent,
				LAUNCHDASHBOARD_REQUEST_CODE);
	}

	private void launchDashboard(Context context) {
		WebUiResourceUpdateManager uiManager =
				GarbevanController.getInstance().getWebUiResourceUpdateManager();
		// The home URL comes from the web UI resource manager, not from a fixed screen URL.
		String nextPageUrl = uiManager.getHomeScreenUrl();
		launchDashboard(context, nextPageUrl);
	}

    /**
     * The intent is resolved against this activity rather than the passed context.
     */
    private void launchDashboard(Context context, String url){
    	Intent intent = new Intent(this, InternalSettings.mDashboardActivity);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.garbevan.Garbevan.url", url);
		launchDashboardAtUrl(context, intent, url);
	}

    private void startGarbevanService() {
    	// Start parameters come from getGarbevanStartParams, and this activity is passed as the
    	// listener; the onGarbevanStart hook runs only after start returns.
    	garbevan = GarbevanController.start(getApplicationContext(), getGarbevanStartParams(), this);
    	this.onGarbevanStart();
    }

    private void startToLogin() {
		// The login system runs on the application context's main looper, not on this activity's
		// handler.
		GarbevanCore.getInstance().startLoginSystem(
				GarbevanController.getInstance().getAppContext().getMainLooper());
    }

    private void registerActivity() {
		// Runs from onStart, and from onResume when another activity became main in between; it
		// cancels any pending delayed pause before resuming monitoring.
		GarbevanController.setMainActivity(this);
		garbevan.setGarbevanListener(this);
		mPauseNetworkHandler.removeCallbacksAndMessages(null);
    	garbevan.resumeMonitoringNetwork();
    }

    // A game activity is one that declares getGameConfig itself.
    private boolean isGameActivity() {
    	boolean result = false;
    	try {
    		// getDeclaredMethod looks only at the runtime class, so a subclass that inherits
    		// getGameConfig without redeclaring it is not treated as a game activity.
    		getClass().getDeclaredMethod("getGameConfig");
    		result = true;
    	} catch (Exception e) {}
		return result;
    }

	/**
	 * Created once and reused; onResume hands it to the notification manager, and onPause empties
	 * it.
	 */
	private FrameLayout frameLayout;
	@Deprecated
    protected void addNotificationBarView() {
    	if (frameLayout == null) {
    		frameLayout = new FrameLayout(this);
    	}
    	// A view that already has a parent cannot be added again, so the frame is detached before
    	// addContentView places it on top.
    	ViewGroup group = (ViewGroup) frameLayout.getParent();
    	if (group != null) {
    		group.removeView(frameLayout);
    	}
    	addContentView(frameLayout,
    			new ViewGroup.LayoutParams(
    					ViewGroup.LayoutParams.FILL_PARENT,
    					ViewGroup.LayoutParams.FILL_PARENT));
    }

	@Override
	protected void onStart() {
		super.onStart();
		registerActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	InternalSettings.mUiResourceVersion = "7";
    	InternalSettings.mFacebookAppID = "YOUR_FACEBOOK_APP_ID";

    	// Game activities start the controller and pick the login path from the config; other
    	// activities rely on a controller that is already running.
    	if(isGameActivity()) {
	        startGarbevanService();
			if (GarbevanController.getInstance().getConfig().isIMEILoginDisabled()) {
				PNLog.i(LogFilter.ACTIVITY, "IMEI login is disabled.");
				loginWithoutIMEI();
			} else {
				PNLog.i(LogFilter.ACTIVITY, "IMEI login is enabled.");
				loginWithIMEI();
			}
    	} else {
    		garbevan = GarbevanController.getInstance();
    		if(garbevan == null)
    			finish();
    	}
	}

	/**
	 * Login always starts; the privacy policy is also shown at launch when the push agreement for
	 * the current version is not stored and the config allows it.
	 */
	private void loginWithIMEI() {
		startToLogin();
		if (! Preferences.getPushStateOfAgreement(garbevan.getAppContext(), InternalSettings.mAgreementVersion) &&
				GarbevanController.getInstance().getConfig().canDisplayPrivacyPolicyViewAtLaunch()) {
			launchDashboardWithPrivacyPolicy(garbevan.getAppContext());
		}
	}

	/**
	 * A stored key for the current user id leads straight to login. Otherwise the latest key is
	 * looked up: a found key is saved under that id before login, and when none is found a new one
	 * is generated.
	 */
	private void loginWithoutIMEI() {
		final GarbevanController pnController = GarbevanController.getInstance();
		String userkey = Preferences.getUserKey(
				this, pnController.getCurrentUser().getStringUserId());
		if (userkey == null) {
			PNLog.i(LogFilter.ACTIVITY, "There is no userkey.");
			UserKeyUtil.findLatestUserKey(
					this,
					new UserKeyUtil.FindLatestUserKeyListener() {

						@Override
						public void onComplete(String userkey) {
							if (userkey == null) {
								startToGenerateUserkey();
							} else {
								Preferences.saveUserKey(
										pnController.getAppContext(),
										userkey,
										pnController.getCurrentUser().getStringUserId());
								startToLogin();
							}
						}

					}
				);
		} else {
			startToLogin();
		}
	}

	@Override
    protected void onResume(){
		super.onResume();
		// Registration is repeated only if another activity became main after this one's onStart.
		if (GarbevanController.getMainActivity() != this) {
			registerActivity();
		}
		addNotificationBarView();
		if(garbevan.getNotificationManager() != null) {
			garbevan.getNotificationManager().setup(this, frameLayout);
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Mirrors onResume: the notification manager is torn down and the overlay emptied while
		// the activity is not in front.
		if(garbevan.getNotificationManager() != null) {
			garbevan.getNotificationManager().finish();
		}
		if (frameLayout != null) {
			frameLayout.removeAllViews();
		}
		if (isFinishing()) {
			isTaskRoot();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the current main activity unregisters, so a stop arriving after another activity
		// took over leaves that activity registered; network monitoring pauses 5000 ms later.
		if (GarbevanController.getMainActivity() == this) {
			GarbevanController.setMainActivity(null);
			garbevan.setGarbevanListener(null);
			mPauseNetworkHandler.postDelayed(
					new Runnable() {

						@Override
						public void run() {
							garbevan.pauseMonitoringNetwork();
						}

					}, 5000);
		}
	}

    @Override
	@Deprecated
	public void onUserUpdate() {}

    @Override
	@Deprecated
	public void onTwitterLinkChange() {}

    @Override
	@Deprecated
	public void onSessionLost() {
    	onUserDidBecomeOffline();
	}

    @Override
	@Deprecated
	public void onDeviceStateChange(final boolean deviceState) {}

    @Override
	@Deprecated
	public void onSessionCreated(User user) {
    	PNLog.d(LogFilter.ACTIVITY, "Activity's onSessionCreated was called. " + user.toString());
		GarbevanController pnController = GarbevanController.getInstance();
    	// A guest opens the registration page without a pended URL only when the config asks for
    	// automatic registration.
    	if (user.isGuest() && pnController.getConfig().shouldShowRegistrationAutomaticallly()) {
    		launchDashboardWithStartUp(pnController.getAppContext(), null);
		}
    	// The login hook and the version-up check run only when a notification manager exists.
    	if (pnController.getNotificationManager() != null) {
    		onUserDidLogin(user);
    		if (pnController.getConfig().shouldShowVersionUpNotification() &&
        			isNewVersionAvailable()) {
        		showVersionUpNotification();
        	}
    	}
	}

	private static final long SHOW_VERSION_UP_NOTIFICATION_DELAY = 1500L;
	/**
	 * Compares the game's version with the config's mGameVersion after converting both to
	 * integers; for example 120 against 110 gives true, equal values give false, and a null game
	 * version gives false.
	 */
	private boolean isNewVersionAvailable() {
		boolean result = false;
		String currentVersion = garbevan.getCurrentGame().getVersion();
		if (currentVersion != null) {
			int current = MiscUtil.convertStringVersionToInteger(currentVersion);
			int next = MiscUtil.convertStringVersionToInteger(
					garbevan.getConfig().mGameVersion);
			if (current > next) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

    private void showVersionUpNotification() {
    	// Shown 1.5 s later on the main looper; tapping it opens a market search for this app's
    	// package.
    	new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				final int iconId = R.drawable.pn_notification_garbevan_icon;
				final String title = String.format(
						getString(R.string.PN_UI_New_version_available),
						garbevan.getCurrentGame().getVersion());
				final String text = getString(R.string.PN_UI_Click_here_to_get_new_version);
				garbevan.getNotificationManager().show(
						getApplicationContext().getResources(),
	                    iconId,
	                    title,
	                    text,
	                    new View.OnClickListener() {

	                        @Override
	                        public void onClick(View v) {
	                            // Market
	                        	MarketUtil.searchAndroidMarketForPackage(
	                        			getApplicationContext(),
	                        			getPackageName());
	                        }
	                    });
			}
		}, SHOW_VERSION_UP_NOTIFICATION_DELAY);
    }

    @Override
	@Deprecated
	public void onSessionCreatedWithDataSynced() {
    	onUserDidLoginWithDataSynced();
	}

    @Override
	@Deprecated
	public void onException(Exception e) {}

    @Override
	@Deprecated
	public void onFailure (GarbevanError error){
    	// Only failures whose URI path is exactly "/api/session/create" count as login failures;
    	// any other failure is ignored here.
    	if (error.uri != null) {
    		if (error.uri.getPath().equals("/api/session/create")) {
    			onUserDidFailToLogin(error);
    		}
    	}
	}

    @Override
	@Deprecated
	public void onSwitchUser(User user) {}

    @Override
	@Deprecated
	public void onLogOut() {
    	onUserDidLogout();
	}

    @Override
	@Deprecated
	public void onLogIn() {}

    @Override
	@Deprecated
	public void onGameUpdateCatched(String marketURL) {}

	@Override
	@Deprecated
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	@Deprecated
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 300 creates a room through the nearby manager; the dashboard request code
		// calls onDashboardDisappeared.
		if (300 == requestCode){
    		GarbevanController garbevan = GarbevanController.getInstance();
    		garbevan.getNearbyManager().createRoom();
    	} else if (requestCode == LAUNCHDASHBOARD_REQUEST_CODE) {
    		onDashboardDisappeared();
    	}
	}

	@Deprecated
	public HashMap<String,Object> getGarbevanStartParams() {
		Config config = getGameConfig();
		// A resource ID of -1 means unset, and it is replaced by the raw resource
		// "pn_default_ui_theme_garbevan" (0 if the resource is absent).
		if (config.getCustomUIResourceID() == -1) {
			config.setCustomUIResourceID(getDefaultUIResourceID());
		}
		// The map keys "config" and "option" form the start parameters passed to
		// GarbevanController.start.
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("config", config);
		params.put("option", getOption());
		return params;
	}

	abstract protected Config getGameConfig();

	@Deprecated
	public HashMap<String,String> getOption(){
		return null;
	}

	@Deprecated
    public int getDefaultUIResourceID() {
    	return getResources().getIdentifier("pn_default_ui_theme_garbevan", "raw", getPackageName());
    }

    @Deprecated
    public void setContext(Context context) {
    	// Attaches the base context after construction; a ContextWrapper accepts a base context
    	// only once, so this must run on an instance that has none yet.
    	attachBaseContext(context);
    }

}
