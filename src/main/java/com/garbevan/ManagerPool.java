/*
 * Creates and holds one instance of each manager the SDK uses, so other code reaches them through
 * getters on a single pool. The constructor calls the create methods in a fixed order and reads
 * two flags from the given Config to decide whether the nearby and internet match managers are
 * built at all. When a flag is off, the matching getters return null. Every manager except
 * MasterManager is made with a no-argument constructor, while MasterManager comes from its static
 * getInstance. The create methods are public, so calling one later replaces the held instance with
 * a new one.
 */
package com.garbevan;

import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.AgreementManager;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.DedupRequestManager;
import com.garbevan.api.manager.DeviceManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NativeRequestManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.ReportManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SocialServiceManager;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.util.SocialServiceConnector;

public class ManagerPool {
	private NotificationManager mNotificationManager;
	private SessionManager mSessionManager;
	private DeviceManager mDeviceManager;
	private NativeRequestManager mNativeRequestManager;
	private WebUiResourceUpdateManager mWebUiResourceUpdateManager;
	private ReportManager mReportManager;
	private SocialServiceConnector mSocialServiceConnector;
	private ForceUpdateManager mForceUpdateManager;
	private DedupRequestManager mDedupeRequestManager;
	private ConnectionStatusManager mConnectionStatusManager;
	private SplashManager mSplashManager;
	private UserManager mUserManager;
	private GameManager mGameManager;
	private AchievementManager mAchievementManager;
	private LeaderboardManager mLeaderboardManager;
	private ItemManager mItemManager;
	private SocialServiceManager mSocialServiceManager;
	private MatchManager mMatchManager;
	private RoomManager mRoomManager;
	private TwitterManager mTwitterManager;
	private FacebookManager mFacebookManager;
	/**
	 * This field and mNearbyMatchFindRoomManager are set by the constructor only when nearby
	 * matching is enabled in its Config; otherwise they stay null.
	 */
	private NearbyManager mNearbyManager;
	/**
	 * This field and heartbeatManager are set by the constructor only when internet matching is
	 * enabled in its Config; otherwise they stay null.
	 */
	private InternetMatchManager internetMatchManager;
	private HeartbeatManager heartbeatManager;
	private NearbyMatchFindRoomManager mNearbyMatchFindRoomManager;
	/**
	 * Comes from MasterManager.getInstance instead of a constructor call like the other fields.
	 */
	private MasterManager mMasterManager;
	private IntentManager mIntentManager;

	private AgreementManager mAgreementManager;

	/**
	 * appConfig must not be null, since both flag checks dereference it; it is read only for those
	 * two flags and is not kept. No manager receives another manager through this class, so the
	 * call order here only decides which constructors run first.
	 */
	public ManagerPool(Config appConfig) {
		createUserManager();
		createSocialServiceManager();
		createNotificationManager();
		createGameManager();
		createAchievementManager();
		createLeaderboardManager();
		createItemManager();
		createMatchManager();
		createRoomManager();
		createTwitterManager();
		createFacebookManager();
		createSessionManager();
		createDeviceManager();
		createNativeRequestManager();
		createWebUiResourceUpdateManager();
		createReportManager();
		createSocialServiceConnector();
		createForceUpdateManager();
		createDedupeRequestManager();
		createConnectionStatusManager();
		createSplashManager();
		// Both nearby managers are created together or not at all, so code that reads them must
		// handle null when nearby matching is off.
		if (appConfig.isNearbyMatchEnabled()) {
			createNearbyManager();
			createNearbyMatchFindRoomManager();
		}
		// The internet match and heartbeat managers likewise depend only on the internet match
		// flag and are created as a pair.
		if (appConfig.isInternetMatchEnabled()) {
			createInternetMatchManager();
			createHeartbeatManager();
		}
		// These three are created after the optional groups whatever either flag says.
		createMasterManager();
		createIntentManager();
		createAgreementManager();
	}

	/**
	 * Like every create method here, this replaces the current reference each time it is called.
	 * Code that already fetched the old instance through the getter keeps using that one, while
	 * later getter calls see the new one.
	 */
	public void createNotificationManager() {
		mNotificationManager = new NotificationManager();
	}

	public void createSessionManager() {
		mSessionManager = new SessionManager();
	}

	public void createDeviceManager() {
		mDeviceManager = new DeviceManager();
	}

	public void createNativeRequestManager() {
		mNativeRequestManager = new NativeRequestManager();
	}

	public void createWebUiResourceUpdateManager() {
		mWebUiResourceUpdateManager = new WebUiResourceUpdateManager();
	}

	public void createReportManager() {
		mReportManager = new ReportManager();
	}

	public void createSocialServiceConnector() {
		this.mSocialServiceConnector = new SocialServiceConnector();
	}

	public void createForceUpdateManager() {
		this.mForceUpdateManager = new ForceUpdateManager();
	}

	public void createDedupeRequestManager() {
		this.mDedupeRequestManager = new DedupRequestManager();
	}

	public void createConnectionStatusManager() {
		this.mConnectionStatusManager = new ConnectionStatusManager();
	}

	public void createSplashManager() {
		this.mSplashManager = new SplashManager();
	}

	public void createUserManager() {
		this.mUserManager = new UserManager();
	}

	public void createGameManager() {
		this.mGameManager = new GameManager();
	}

	public void createAchievementManager() {
		this.mAchievementManager = new AchievementManager();
	}

	public void createLeaderboardManager() {
		this.mLeaderboardManager = new LeaderboardManager();
	}

	public void createItemManager() {
		this.mItemManager = new ItemManager();
	}

	public void createSocialServiceManager() {
		this.mSocialServiceManager = new SocialServiceManager();
	}

	public void createMatchManager() {
		this.mMatchManager = new MatchManager();
	}

	public void createRoomManager() {
		this.mRoomManager = new RoomManager();
	}

	public void createTwitterManager() {
		this.mTwitterManager = new TwitterManager();
	}

	public void createFacebookManager() {
		this.mFacebookManager = new FacebookManager();
	}

	/**
	 * The constructor calls this only when nearby matching is enabled, but it can be called
	 * directly to create the manager afterwards.
	 */
	public void createNearbyManager() {
		this.mNearbyManager = new NearbyManager();
	}

	public void createInternetMatchManager() {
		this.internetMatchManager = new InternetMatchManager();
	}

	public void createHeartbeatManager() {
		heartbeatManager = new HeartbeatManager();
	}

	public void createNearbyMatchFindRoomManager() {
		this.mNearbyMatchFindRoomManager = new NearbyMatchFindRoomManager();
	}

	/**
	 * Unlike the other create methods, this constructs nothing; it stores whatever
	 * MasterManager.getInstance returns.
	 */
	public void createMasterManager() {
		this.mMasterManager = MasterManager.getInstance();
	}

	public void createIntentManager() {
		this.mIntentManager = new IntentManager();
	}

	public void createAgreementManager() {
		this.mAgreementManager = new AgreementManager();
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public SessionManager getSessionManager() {
		return mSessionManager;
	}

	public DeviceManager getDeviceManager() {
		return mDeviceManager;
	}

	public NativeRequestManager getNativeRequestManager() {
		return mNativeRequestManager;
	}

	public WebUiResourceUpdateManager getWebUiResourceUpdateManager() {
		return mWebUiResourceUpdateManager;
	}

	public ReportManager getReportManager() {
		return mReportManager;
	}

	public SocialServiceConnector getSocialServiceConnector() {
		return mSocialServiceConnector;
	}

	public ForceUpdateManager getForceUpdateManager() {
		return mForceUpdateManager;
	}

	public DedupRequestManager getDedupeRequestManager() {
		return mDedupeRequestManager;
	}

	public ConnectionStatusManager getConnectionStatusManager() {
		return mConnectionStatusManager;
	}

	public SplashManager getSplashManager() {
		return mSplashManager;
	}

	public UserManager getUserManager() {
		return mUserManager;
	}

	public GameManager getGameManager() {
		return mGameManager;
	}

	public AchievementManager getAchievementManager() {
		return mAchievementManager;
	}

	public LeaderboardManager getLeaderboardManager() {
		return mLeaderboardManager;
	}

	public ItemManager getItemManager() {
		return mItemManager;
	}

	public SocialServiceManager getSocialServiceManager() {
		return mSocialServiceManager;
	}

	public MatchManager getMatchManager() {
		return mMatchManager;
	}

	public RoomManager getRoomManager() {
		return mRoomManager;
	}

	public TwitterManager getTwitterManager() {
		return mTwitterManager;
	}

	public FacebookManager getFacebookManager() {
		return mFacebookManager;
	}

	/**
	 * Returns null when the pool was built with nearby matching disabled and createNearbyManager
	 * has not been called since.
	 */
	public NearbyManager getNearbyManager() {
		return mNearbyManager;
	}

	/**
	 * Returns null when internet matching was disabled at construction and
	 * createInternetMatchManager has not been called since.
	 */
	public InternetMatchManager getInternetMatchManager() {
		return this.internetMatchManager;
	}

	/**
	 * Returns null under the same condition as getInternetMatchManager, unless
	 * createHeartbeatManager has been called since.
	 */
	public HeartbeatManager getHeartbeatManager() {
		return this.heartbeatManager;
	}

	/**
	 * Returns null when nearby matching was disabled at construction, unless
	 * createNearbyMatchFindRoomManager has been called since.
	 */
	public NearbyMatchFindRoomManager getNearbyMatchFindRoomManager() {
		return this.mNearbyMatchFindRoomManager;
	}

	public AgreementManager getAgreementManager() {
		return mAgreementManager;
	}

	public MasterManager getMasterManager() {
		return mMasterManager;
	}

	public IntentManager getIntentManager() {
		return mIntentManager;
	}
}
