/*
 * Gathers the game credentials, device details, feature switches and match settings into one
 * object. Every constructor first calls initialize, which checks for the offline-settings asset,
 * reads the app version from the package manager, records the OS version and build model, switches
 * the store on according to PlatformConfig, and enables achievements, items, leaderboards and
 * lobby. The constructor then sets the match options. Constructors that take member counts turn
 * internet match on, and turn nearby match on only when isSupportBluetooth passes. The others
 * leave both off, with a 500 ms threshold and 2 to 4 members. Setters can change any switch after
 * construction.
 */
package com.garbevan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

public class Config {
	public String mGameTitle;
	public String mGameVersion;
	public Bitmap mGameBackground;
	
	/**
	 * This field is static, so it is shared by every Config; the deprecated constructors overwrite
	 * it for all instances created later.
	 */
	public static String mPlistPath = "PNOfflineSettings.plist";
	
	private String  mGameKey;
	private String  mGameSecret;
	
	private String mOSVersion;
	private String mBuildModel;
	private String mBuildModelAndID;
	
	private boolean isAchievementEnabled;
	private boolean isItemsEnabled;
	private boolean isLeaderboardsEnabled;
	private boolean isLobbyEnabled;
	private boolean isStoreEnabled;
	private boolean isQuickMatchOnly;

	private boolean shouldShowVersionUpNotification = true;
	
	private boolean shouldShowLoginNotification = true;
	
	private boolean shouldShowAchievementNotification = true;
	
	private boolean isIMEILoginDisabled = false;
	
	private boolean shouldShowRegistrationAutomaticallly = true;
	
	private String customManifestURL = null;
	
	/**
	 * -1 means no custom UI resource has been set.
	 */
	private int customUIResourceID = -1;
	
	private boolean mCanDisplayPrivacyPolicyAtLaunch = true;
	
	private boolean isInternetMatchEnabled;
	private boolean isNearbyMatchEnabled;
	public int mRTTThreshold;
	public int mMinNumberOfMatch;
	public int mMaxNumberOfMatch;
	/**
	 * Only the nine-argument constructor sets this; with every other constructor it stays 0.
	 */
	public int mQuickMatchTimeLimit;
	
	private Context mContext;
	
	/**
	 * Leaves internet and nearby match off and the quick-match time limit at 0, even though
	 * isQuickMatchOnly and the other switches can still be set later.
	 */
	public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap background) {
		initialize(context, gameKey, gameSecret, gameTitle, background);
		isInternetMatchEnabled = false;
		isNearbyMatchEnabled   = false;
		mRTTThreshold 		   = 500;
		
		mMinNumberOfMatch      = 2;
		mMaxNumberOfMatch      = 4;
	}
	
	/**
	 * Same match setup as the nine-argument constructor, except that the quick-match time limit
	 * stays 0.
	 */
	public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap background,
					int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold) {
		initialize(context, gameKey, gameSecret, gameTitle, background);
		
		// internet match is enabled always.
		isInternetMatchEnabled = true;
		
		// nearby-match is enabled only if supports the target-device.
		isNearbyMatchEnabled   = isSupportBluetooth();
		
		mMinNumberOfMatch 	   = matchMinMemberNum;
		mMaxNumberOfMatch 	   = matchMaxMemberNum;
		mRTTThreshold 		   = rttThreshold;
	}
	
	public Config(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap background,
			int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold, int quickMatchTimeLimit) {
		// initialize must run before isSupportBluetooth, because that check reads the mOSVersion
		// field that initialize fills.
		initialize(context, gameKey, gameSecret, gameTitle, background);
		
		// internet match is enabled always.
		isInternetMatchEnabled = true;
		
		// nearby-match is enabled only if supports the target-device.
		isNearbyMatchEnabled   = isSupportBluetooth();
		
		mMinNumberOfMatch 	   = matchMinMemberNum;
		mMaxNumberOfMatch 	   = matchMaxMemberNum;
		mRTTThreshold 		   = rttThreshold;
		
		mQuickMatchTimeLimit   = quickMatchTimeLimit;
	}
	
	/**
	 * The version and gameIcon arguments are ignored: mGameVersion comes from the package manager.
	 * plistPath replaces the static path only after initialize has checked the path that was set
	 * before.
	 */
	@Deprecated
	public Config(Context context, String gameKey, String gameSecret, String gameTitle, String version, Bitmap gameIcon, Bitmap background, String plistPath) {
		// initialize
		initialize(context, gameKey, gameSecret, gameTitle, background);
		
		isInternetMatchEnabled = false;
		isNearbyMatchEnabled   = false;
		mRTTThreshold          = 500; // ms
		
		mMinNumberOfMatch 	   = 2;
		mMaxNumberOfMatch 	   = 4;
		
		// Other
		mPlistPath = plistPath;		// Use custom offline setting.
	}
	
	/**
	 * As with the other deprecated constructor, version and gameIcon are not used, and the asset
	 * check inside initialize runs against the previous static path, not against plistPath.
	 */
	@Deprecated
	public Config(Context context, String gameKey, String gameSecret, String gameTitle, String version, Bitmap gameIcon, Bitmap background, String plistPath,
					int matchMinMemberNum, int matchMaxMemberNum, int rttThreshold) {
		// initialize
		initialize(context, gameKey, gameSecret, gameTitle, background);
		
		// internet match is enabled always.
		isInternetMatchEnabled = true;
		
		// nearby-match is enabled only if supports the target-device.
		isNearbyMatchEnabled = isSupportBluetooth();
		
		mMinNumberOfMatch 	   = matchMinMemberNum;
		mMaxNumberOfMatch 	   = matchMaxMemberNum;
		mRTTThreshold 		   = rttThreshold;
		
		// Other
		mPlistPath = plistPath;		// Use custom offline setting.
	}

	/**
	 * Shared setup for every constructor. It sets credentials, device details and the default
	 * feature switches, but no match settings.
	 */
	private void initialize(Context context, String gameKey, String gameSecret, String gameTitle, Bitmap background){
		
		// A missing asset is only logged; construction carries on.
		if (MiscUtil.existsInAssetsDirectory(context, mPlistPath) == false) {
			PNLog.e(mPlistPath + " does not exists in your project assets directory.");
		}
		
		// Game
		mGameKey      	= gameKey;
        mGameSecret   	= gameSecret;
        mGameTitle 		= gameTitle;
        
        // Grab the version defined in AndroidManifest.xml
        PackageInfo packInfo;
		try {
			// If the package is not found, the stack trace is printed and mGameVersion stays null.
			packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			mGameVersion = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		// Device
		mOSVersion 		  = MiscUtil.getOSVersion();
		mBuildModel       = Build.MODEL;
		// Joins the model and the build ID with a colon, giving "MODEL:ID".
		mBuildModelAndID  = Build.MODEL + ":" + Build.ID;
		
		// Enable features
		// Store is enabled only where the platform config allows it.
		if (PlatformConfig.isUseFeatureStore(context)) {
			isStoreEnabled = true;
		}
		else {
			isStoreEnabled = false;
		}
		
		isAchievementEnabled  	= true;
		isItemsEnabled        	= true;
		isLeaderboardsEnabled 	= true;
		// Achievements, items, leaderboards and lobby always start enabled; only the store depends
		// on the platform config.
		isLobbyEnabled        	= true;

		// Context
		if (context != null) {
			mContext = context;
		}
		
		// Custom game background
		if (background != null) {
			// The background is stored only when one is given; otherwise mGameBackground stays
			// null.
			setBackground(background);
		}
	}
	
	/**
	 * Overwrites seven of the switches at once, but isQuickMatchOnly is left unchanged.
	 */
	@Deprecated
	public void setEnableViews(boolean achievement, boolean items, boolean leaderboards, boolean lobby, boolean internetMatch, boolean nearbyMatch, boolean store) {
		this.isAchievementEnabled        = achievement;
		this.isItemsEnabled        	  	 = items;
		this.isLeaderboardsEnabled 	  	 = leaderboards;
		this.isLobbyEnabled        	  	 = lobby;
		this.isInternetMatchEnabled  = internetMatch;
		// The requested value is combined with the Bluetooth check, so nearby match stays off on
		// an OS version the check rejects.
		this.isNearbyMatchEnabled    = nearbyMatch & isSupportBluetooth();
		this.isStoreEnabled        	 = store;
	}
	
	public boolean isIMEILoginDisabled() {
		return this.isIMEILoginDisabled;
	}

	public boolean shouldShowRegistrationAutomaticallly() {
		return this.shouldShowRegistrationAutomaticallly;
	}
	
	public String getCustomManifestURL() {
		return this.customManifestURL;
	}
	
	public int getCustomUIResourceID() {
		return this.customUIResourceID;
	}
	
	public boolean isAchievementEnabled() {
		return this.isAchievementEnabled;
	}
	
	public boolean isItemsEnabled() {
		return this.isItemsEnabled;
	}
	
	public boolean isLeaderboardsEnabled() {
		return this.isLeaderboardsEnabled;
	}
	
	public boolean isLobbyEnabled() {
		return this.isLobbyEnabled;
	}
	
	public boolean isInternetMatchEnabled() {
		return this.isInternetMatchEnabled;
	}
	
	public boolean isNearbyMatchEnabled() {
		return this.isNearbyMatchEnabled;
	}
	
	public boolean isStoreEnabled() {
		return this.isStoreEnabled;
	}
	
	public boolean isQuickMatchOnly() {
		return this.isQuickMatchOnly;
	}
	
	public boolean shouldShowVersionUpNotification() {
		return this.shouldShowVersionUpNotification;
	}
	public boolean shouldShowLoginNotification() {
		return this.shouldShowLoginNotification;
	}
	public boolean shouldShowAchievementNotification() {
		return this.shouldShowAchievementNotification;
	}
	
	/**
	 * A one-way switch: nothing in this class sets the flag back to true.
	 */
	public void avoidDisplayingPrivacyPolicyViewAtLaunch() {
		this.mCanDisplayPrivacyPolicyAtLaunch = false;
	}
	
	public boolean canDisplayPrivacyPolicyViewAtLaunch() {
		return this.mCanDisplayPrivacyPolicyAtLaunch;
	}
	
	public void setIMEILoginDisabled(boolean IMEILoginDisabled) {
		this.isIMEILoginDisabled = IMEILoginDisabled;
	}
	
	public void setShouldShowRegistrationAutomaticallly(boolean shouldShowRegistrationAutomaticallly) {
		this.shouldShowRegistrationAutomaticallly = shouldShowRegistrationAutomaticallly;
	}
	
	public void setCustomManifestURL(String url) {
		customManifestURL = url;
	}
	
	public void setCustomUIResourceID(int resourceID) {
		customUIResourceID = resourceID;
	}
	
	public void setAchievementEnabled(boolean isAchievementEnabled) {
		this.isAchievementEnabled = isAchievementEnabled;
	}
	
	public void setItemsEnabled(boolean isItemsEnabled) {
		this.isItemsEnabled = isItemsEnabled;
	}
	
	public void setLeaderboardsEnabled(boolean isLeaderboardsEnabled) {
		this.isLeaderboardsEnabled = isLeaderboardsEnabled;
	}
	
	public void setLobbyEnabled(boolean isLobbyEnabled) {
		this.isLobbyEnabled = isLobbyEnabled;
	}
	
	public void setInternetMatchEnabled(boolean isInternetMatchEnabled) {
		this.isInternetMatchEnabled = isInternetMatchEnabled;
	}
	
	/**
	 * Nearby match stays disabled when the OS is not considered to support Bluetooth,
	 * even if true is passed.
	 */
	public void setNearbyMatchEnabled(boolean isNearbyMatchEnabled) {
		this.isNearbyMatchEnabled = isNearbyMatchEnabled && isSupportBluetooth();
	}
	
	public void setStoreEnabled(boolean isStoreEnabled) {
		this.isStoreEnabled = isStoreEnabled;
	}
	
	public void setQuickMatchOnly(boolean isQuickMatchOnly) {
		this.isQuickMatchOnly = isQuickMatchOnly;
	}
	
	public void setShouldShowVersionUpNotification(boolean enable) {
		shouldShowVersionUpNotification = enable;
	}
	
	public void setShouldShowLoginNotification(boolean enable) {
		shouldShowLoginNotification = enable;
	}
	
	public void setShouldShowAchievementNotification(boolean enable) {
		shouldShowAchievementNotification = enable;
	}
	
	public int getRTTThreshold() {
		return mRTTThreshold;
	}
	
	public Context getGameContext() {
		return mContext;
	}
	
	public String getGameKey() {
		return mGameKey;
	}

	public String getGameSecret() {
		return mGameSecret;
	}
	
	public String getOSVersion() {
		return mOSVersion;
	}
	
	public String getBuildModel() {
		return mBuildModel;
	}
	
	public String getBuildModelAndID() {
		return mBuildModelAndID;
	}
	
	/**
	 * Null until setMarketType is called; no constructor sets it.
	 */
	private Garbevan.MarketType marketType;
	
	public void setMarketType(Garbevan.MarketType marketType) {
		this.marketType = marketType;
	}
	
	public Garbevan.MarketType getMarketType() {
		return marketType;
	}
	
	/*
	 * Private methods
	 */
	private void setBackground(Bitmap bmp) {
		// Both branches end with mGameBackground equal to bmp, so passing null clears it.
		if (bmp == null) {
			mGameBackground = null;
		}
		else {
			mGameBackground = bmp;
		}
	}

	/**
	 * Judges Bluetooth support by OS version only: true for versions newer than 1.9.
	 * The hardware itself is not checked.
	 */
	private boolean isSupportBluetooth() {
		return MiscUtil.convertStringVersionToInteger(mOSVersion) > MiscUtil.convertStringVersionToInteger("1.9");
	}
	
}
