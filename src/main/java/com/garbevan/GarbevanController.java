package com.garbevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import com.garbevan.api.db.LocalDB;
import com.garbevan.api.db.LocalLeaderboardDB;
import com.garbevan.api.manager.AchievementManager;
import com.garbevan.api.manager.AgreementManager;
import com.garbevan.api.manager.AgreementManagerListener;
import com.garbevan.api.manager.ConnectionStatusManager;
import com.garbevan.api.manager.DedupRequestManager;
import com.garbevan.api.manager.DeviceManager;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.ForceUpdateManager;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.GameManagerListener;
import com.garbevan.api.manager.IntentManager;
import com.garbevan.api.manager.ItemAcquireItemsListener;
import com.garbevan.api.manager.ItemConsumeItemsListener;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.ItemOwnershipListener;
import com.garbevan.api.manager.LeaderboardManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NativeRequestManager;
import com.garbevan.api.manager.NotificationManager;
import com.garbevan.api.manager.NullAchievementManagerListener;
import com.garbevan.api.manager.NullDeviceManagerListener;
import com.garbevan.api.manager.NullLeaderboardManagerListener;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullReportManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.ReportManager;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.RoomManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.manager.SocialServiceManager;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.TwitterManager;
import com.garbevan.api.manager.TwitterManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.UserManagerListener;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.api.networklmpl.NetworkDeviceMonitor;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.nearby.NearbyMatchFindRoomManager;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.PairingListener;
import com.garbevan.api.networklmpl.udp.RematchListener;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.SocialServiceConnector;
import com.garbevan.api.util.ValidationUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.purchase.SuspendedPurchaseListener;
import com.garbevan.ui.AchievementListener;
import com.garbevan.ui.LeaderboardHighScoreListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.controller.MatchController;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Process-wide facade over the SDK. One instance is created by start(), and logout() discards it.
 * It holds the current user, game and lobby, hands out managers from the ManagerPool, and receives
 * rematch callbacks as a RematchListener and the back channel's room events as a TCPEventListener.
 */
public class GarbevanController implements RematchListener, TCPEventListener {

    /**
     * Set and cleared from outside. pauseMonitoringNetwork() reads a null value here as "the app
     * is in the background", and the alert helpers return null while it is unset.
     */
    private static Activity mainActivity;
    /**
     * Written only inside the synchronized start() and in logout(). Volatile lets getInstance() on
     * other threads see the latest reference without locking.
     */
    private static volatile GarbevanController instance;
    
    private Context mAppContext;
    
    private Activity mDashboard;

    private boolean mIsShowingUpdateDialog;
    private boolean hasShownLoginNotif = false;

    private User mCurrentUser;
    private Game mCurrentGame;
    private Lobby mCurrentLobby;
    private Config mConfig;
    private InternalSettings mInternalSettings;

    private ManagerPool mManagerPool;
    private UDPController mUDPController;
    private HTTPService mHttpService;

    private BroadcastReceiver mConnectivityReceiver;
    private GameSessionListener mGameSessionListener;
    private RoomUpdateListener mRoomUpdateListener;
    private GarbevanListener mGarbevanListener;
    private HttpEventObserver mHttpEventObserver;
    private GarbevanListener mGameGarbevanListener;

    private NATChecker mNATChecker;
    private GarbevanCoreSessionManagerListener mPNCoreSessionManagerListener;
    private NetworkDeviceMonitor mNetworkDeviceMonitor;

    /**
     * Order matters here. The session option must be set before initializeSession() reads it.
     * LocalDB must be initialized before ManagerPool builds managers that may use it.
     * getMasterManager() returns null until mManagerPool is assigned.
     */
    private GarbevanController(Context context, HTTPService httpService, Config config, HashMap<String, String> sessionCreateOption) {
        mHttpService = httpService;
        Global.init();
        mConfig = config;
        mAppContext = context;
        
        GarbevanCore.getInstance().setSessionCreateOption(sessionCreateOption);
        GarbevanCore.getInstance().initializeSession();

        mNetworkDeviceMonitor = new NetworkDeviceMonitor();
        mPNCoreSessionManagerListener = new GarbevanCoreSessionManagerListener();
        // The receiver only refreshes the cached network status. It is registered and unregistered
        // by resume/pauseMonitoringNetwork, not here.
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isConnectedToNetwork();
            }
        };

        // The database name includes the game secret, so each game configured on the device gets
        // its own local database file.
        LocalDB.initialize(context, 1, "Garbevan"+ config.getGameSecret());
        mManagerPool = new ManagerPool(mConfig);

        getMasterManager().setContext(mAppContext);
        mCurrentUser = Preferences.getCachedUser(mAppContext);
        mInternalSettings = new InternalSettings(context);
        
        // The store is set up only when the config enables it. restore() and purchase() check the
        // same flag before touching StoreManager.
        if (mConfig.isStoreEnabled()) {
            // setupStore
            StoreManager.getInstance().setup(context, mConfig.getMarketType() ,
                    new SuspendedPurchaseListener() {
                        @Override
                        public void onSuspendedPurchaseFinished(String productId) {
                            // Suspended purchases are reported to the game-facing listener, which
                            // setGameGarbevanListener() never leaves null after start().
                            getGameGarbevanListener().onSuspendedPurchaseFinished(productId);
                        }
                    });
        }
        
        // Records the game's activity class name in preferences so it can be looked up later
        // without this instance.
        Preferences.saveActivityClassName(mAppContext, mConfig.getGameContext().getClass().getName()); 
       
    }

    
    public Context getAppContext() {
        return mAppContext;
    }

    public String getBackgroundImgDirectory() {
        return getAppContext().getFilesDir() + "/.garbevan/ui/back_image";
    }
    
    public Activity getBaseDashboard() {
        return this.mDashboard;
    }

    public InternalSettings getInternalSettings() {
        return mInternalSettings;
    }

    public Config getConfig() {
        return mConfig;
    }

    public Game getCurrentGame() {
        return mCurrentGame;
    }

    /**
     * Falls back to the cached user on every call while no user is set. The fallback object is not
     * stored, so changes to it do not persist in mCurrentUser.
     */
    public User getCurrentUser() {
        if (mCurrentUser == null) {
            return Preferences.getCachedUser(getAppContext());
        } else {
            return mCurrentUser;
        }
    }

    public GarbevanListener getGameGarbevanListener() {
        return mGameGarbevanListener;
    }

    public GameSessionListener getGameSessionListener() {
        return mGameSessionListener;
    }

    public HttpEventObserver getHttpEventObserver() {
        return this.mHttpEventObserver;
    }

    public HTTPService getHttpService() {
        return mHttpService;
    }

    public static GarbevanController getInstance() {
        return instance;
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public ManagerPool getManagerPool() {
        return this.mManagerPool;
    }

    public NATChecker getInstanceOfNatChecker() {
        return mNATChecker;
    }

    public GarbevanListener getGarbevanListener() {
        return mGarbevanListener;
    }

    public boolean hasShownLoginNotif() {
        return hasShownLoginNotif;
    }

    public boolean isShowingUpdateDialog() {
        return mIsShowingUpdateDialog;
    }

    public UDPController getUDPController() {
        return mUDPController;
    }

    public List<ItemCategory> getAllCategories() {
        return getMasterManager().getCategories();
    }

    public List<Item> getAllItems() {
        return getMasterManager().getItems();
    }

    public List<Leaderboard> getAllLeaderboards() {
        return getMasterManager().getLeaderboards();
    }

    public List<Merchandise> getAllMerchandises() {
        return getMasterManager().getMerchandises();
    }

    public Item getItem(String itemId) {
        return getMasterManager().findItemById(itemId);
    }

    public AchievementManager getAchievementManager() {
        return mManagerPool != null ? mManagerPool.getAchievementManager() : null;
    }

    public AgreementManager getAgreementManager() {
        return mManagerPool != null ? mManagerPool.getAgreementManager() : null;
    }

    public ConnectionStatusManager getConnectionStatusManager() {
        return mManagerPool != null ? mManagerPool.getConnectionStatusManager() : null; 
    }

    public SplashManager getSplashManager() {
        return mManagerPool != null ? mManagerPool.getSplashManager() : null; 
    }

    public DedupRequestManager getDedupRequestManager() {
        return mManagerPool != null ? mManagerPool.getDedupeRequestManager() : null;
    }

    public DeviceManager getDeviceManager() {
        return mManagerPool != null ? mManagerPool.getDeviceManager() : null;
    }

    public FacebookManager getFacebookManager() {
        return mManagerPool != null ? mManagerPool.getFacebookManager() : null;
    }

    public ForceUpdateManager getForceUpdateManager() {
        return mManagerPool != null ? mManagerPool.getForceUpdateManager() : null;
    }

    public GameManager getGameManager() {
        return mManagerPool != null ? mManagerPool.getGameManager() : null;
    }

    public IntentManager getIntentManager() {
        return mManagerPool != null ? mManagerPool.getIntentManager() : null;
    }

    public ReportManager getReportManager() {
        return mManagerPool != null ? mManagerPool.getReportManager() : null;
    }

    public ItemManager getItemManager() {
        return mManagerPool != null ? mManagerPool.getItemManager() : null;
    }

    public LeaderboardManager getLeaderboardManager() {
        return mManagerPool != null ? mManagerPool.getLeaderboardManager() : null;
    }

    public MasterManager getMasterManager() {
        return mManagerPool != null ? mManagerPool.getMasterManager() : null;
    }

    public MatchManager getMatchManager() {
        return mManagerPool != null ? mManagerPool.getMatchManager() : null;
    }

    public NativeRequestManager getNativeRequestManager() {
        return mManagerPool != null ? mManagerPool.getNativeRequestManager() : null;
    }

    public NearbyManager getNearbyManager() {
        return mManagerPool != null ? mManagerPool.getNearbyManager() : null;
    }

    public InternetMatchManager getInternetMatchManager() {
        return mManagerPool == null ? null : mManagerPool.getInternetMatchManager();
    }
    
    public HeartbeatManager getHeartBeatManager() {
        return mManagerPool == null ? null : mManagerPool.getHeartbeatManager();
    }

    public NearbyMatchFindRoomManager getNearbyMatchFindRoomManager() {
        return mManagerPool != null ? mManagerPool.getNearbyMatchFindRoomManager() : null;
    }

    public NotificationManager getNotificationManager() {
        return mManagerPool != null ? mManagerPool.getNotificationManager() : null;
    }

    public RoomManager getRoomManager() {
        return mManagerPool != null ? mManagerPool.getRoomManager() : null;
    }

    public SessionManager getSessionManager() {
        return mManagerPool != null ? mManagerPool.getSessionManager() : null;
    }

    public SocialServiceConnector getSocialServiceConnector() {
        return mManagerPool != null ? mManagerPool.getSocialServiceConnector() : null;
    }

    public SocialServiceManager getSocialServiceManager() {
        return mManagerPool != null ? mManagerPool.getSocialServiceManager() : null;
    }

    public TwitterManager getTwitterManager() {
        return mManagerPool != null ? mManagerPool.getTwitterManager() : null;
    }

    public UserManager getUserManager() {
        return mManagerPool != null ? mManagerPool.getUserManager() : null;
    }

    public WebUiResourceUpdateManager getWebUiResourceUpdateManager() {
        return mManagerPool != null ? mManagerPool.getWebUiResourceUpdateManager() : null;
    }

    public static String getSessionID() {
        return GarbevanCore.getInstance() != null ? GarbevanCore.getInstance().getSessionID() : null;
    }

    
    public void getGame(String gameId, GameManagerListener _listener) {
        getGameManager().gameShow(gameId, _listener);
    }

    /**
     * Reads the field directly, unlike getCurrentUser(). With no current user set, this reports
     * guest even if a cached user exists.
     */
    public boolean isGuest() {
        if (mCurrentUser != null) {
            return mCurrentUser.isGuest();
        } else {
            return true;
        }
    }

    /**
     * A user id of -1 marks an unregistered user. Throws if getCurrentUser() returns null.
     */
    public boolean isUnRegisterUser() {
        User user = getCurrentUser();
        return (user.getUserId() == -1);
    }

    /**
     * The dialog is due once every other member has an entry in the rematch table. For example, a
     * room of 4 needs a table size of 3.
     */
    public boolean isShowRematchDialog() {
        if ((getCurrentRoom().getMaxMemberNum() - 1) == getGameSession()
                .getRematchTableSize()) {
            return true;
        }

        return false;
    }

    /**
     * Which lobby is current depends on the match mode. Internet uses the stored lobby, Local uses
     * the nearby manager's lobby, and any other state yields null.
     */
    public Lobby getCurrentLobby() {
        return (MatchController.getState() == MatchController.MatchState.Internet ? mCurrentLobby
                : (MatchController.getState() == MatchController.MatchState.Local ? getNearbyManager()
                        .getNearbyLobby() : null));
    }

    /**
     * Same mode switch as getCurrentLobby(). Callers such as internetMatchJoinRoom() dereference
     * the result, so they must run only in Internet or Local state.
     */
    public Room getCurrentRoom() {
        return (MatchController.getState() == MatchController.MatchState.Internet ? getInternetMatchManager().currentRoom
                : (MatchController.getState() == MatchController.MatchState.Local ? getNearbyManager()
                        .getNearbyRoom() : null));
    }

    /**
     * Both match managers serve as the GameSession for their mode. Outside a match this returns
     * null.
     */
    public GameSession getGameSession() {
        return (MatchController.getState() == MatchController.MatchState.Internet ? getInternetMatchManager()
                : (MatchController.getState() == MatchController.MatchState.Local ? getNearbyManager()
                        : null));
    }

    /**
     * In Internet mode the listener lives in this class. In Local mode it lives on the nearby
     * manager, so the setter below must be called in the same mode as this getter.
     */
    public RoomUpdateListener getRoomUpdateListener() {
        RoomUpdateListener listener = null;

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            listener = mRoomUpdateListener;
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            if (getNearbyManager() != null) {
                listener = getNearbyManager().getRoomUpdateListener();
            }
        }

        return listener;
    }

    /**
     * Returns copies, so callers cannot alter the master list's Achievement objects.
     */
    public List<Achievement> getAllAchievements() {
        List<Achievement> result = new ArrayList<Achievement>();
        for (Achievement achievement : MasterManager.getInstance()
                .getAchievements()) {
            result.add(new Achievement(achievement));
        }
        return result;
    }

    public List<Achievement> getUnlockedAchievements() {
        return AchievementManager.getUnlockedAchievements(getCurrentUser());
    }

    /**
     * Adapts the manager callback to the UI listener and passes aGameId and aPosition back
     * unchanged, so the caller can match each result to its request.
     */
    public void getUnlockedAchievements(final String aGameId,
            final AchievementListener aListener, final int aPosition) {
        NullAchievementManagerListener achievementUnlocksListener = new NullAchievementManagerListener() {
            @Override
            public void onAchievementUnlocksSuccess(
                    List<Achievement> unlockAchievements) {
                aListener.onDidGetUnlockAchievements(aGameId,
                        unlockAchievements, aPosition);
            }

            @Override
            public void onException(Exception exn) {
                aListener.onException(exn);
            }

            @Override
            public void onFailure(GarbevanError error) {
                aListener.onFailure(error);
            }
        };
        getAchievementManager().unlocks(getCurrentUser(), getHttpService(),
                aGameId, achievementUnlocksListener);

    }

    public Leaderboard getLeaderboard(int leaderboardId) {
        return getMasterManager().getLeaderboardById(leaderboardId);
    }

    public void getScores(int leaderboardId, String period, String among,
            int offset, int limit, String reverse, final LeaderboardHighScoreListener _listener) {
        
        getLeaderboardManager().scores(leaderboardId, period, among, offset, limit, reverse, new NullLeaderboardManagerListener() {
            @Override
            public void onException(Exception exn) {
                _listener.onException(exn);
            }

            @Override
            public void onFailure(GarbevanError error) {
                _listener.onFailure(error);
            }

            @Override
            public void onLeaderboardScoreSuccess(List<Rank> ranks) {
                _listener.didGetScores(ranks);
            }
        });
    }

    public void getUser(String username, String include,
            NullUserManagerListener listener) {
        getUserManager().show(username, include, listener);
    }

    public void getUserFollowing(String username, int offset, int limit,
            NullUserManagerListener listener) {
        getUserManager().following(username, offset, limit, listener);
    }

    public void getUserFollowers(String username, int offset, int limit,
            NullUserManagerListener listener) {
        getUserManager().followers(username, offset, limit, listener);
    }

    public void getUserBlockees(int offset, int limit,
            NullUserManagerListener listener) {
        getUserManager().blockees(offset, limit, listener);
    }

    public static void setMainActivity(Activity mainActivity) {
        GarbevanController.mainActivity = mainActivity;
    }

    public void setBaseDashboard(Activity _dashboard) {
        this.mDashboard = _dashboard;
    }

    public void setCurrentUser(User _user) {
        mCurrentUser = _user;
    }

    public void setCurrentGame(Game _game) {
        mCurrentGame = _game;
    }

    public void setCurrentLobby(Lobby lobby) {
        mCurrentLobby = lobby;
    }

    public void setCurrentLobbyFromId(int lobbyId) {
        setCurrentLobby(GameManager.getLobbyFromId(lobbyId));
    }

    public void setHasShownLoginNotif(boolean _bool) {
        hasShownLoginNotif = _bool;
    }

    public void setHttpEventObserver(HttpEventObserver _http) {
        mHttpEventObserver = _http;
    }

    public void setGameSessionListener(GameSessionListener _listener) {
        mGameSessionListener = _listener;
    }

    public void setInstanceOfNATChecker(NATChecker _nat) {
        mNATChecker = _nat;
    }

    public void setShowUpdatingDialog(boolean status) {
        mIsShowingUpdateDialog = status;
    }

    public void setUDPController(UDPController _udp) {
        mUDPController = _udp;
    }

    /**
     * Null is replaced by a no-op listener. Code throughout this class calls mGameGarbevanListener
     * without a null check.
     */
    public void setGameGarbevanListener(GarbevanListener listener) {
        if (listener != null) {
            this.mGameGarbevanListener = listener;
        } else {
            this.mGameGarbevanListener = new NullGarbevanListener();
        }
    }

    /**
     * Recomputes points from the locally unlocked achievements and overwrites the stored value.
     * Requires mCurrentUser to be set.
     */
    public void setLatestAchievementPointToUser() {
        mCurrentUser.setAchievementPoint(AchievementManager
                .getPointOfUnlockedAchevements(getCurrentUser()));
    }

    public void setInternetMatchPairingListener(PairingListener aListener) {
        if(mUDPController != null) {
            mUDPController.setPairingListener(aListener);
        }
    }
    
    /**
     * Same null replacement as setGameGarbevanListener(), because callbacks here invoke
     * mGarbevanListener directly.
     */
    public void setGarbevanListener(GarbevanListener listener) {
        if (listener != null) {
            this.mGarbevanListener = listener;
        } else {
            this.mGarbevanListener = new NullGarbevanListener();
        }
    }

    /**
     * Stores the listener where getRoomUpdateListener() will look for it in the current mode. In
     * any other state the listener is dropped.
     */
    public void setRoomUpdateListener(RoomUpdateListener aListener) {
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            mRoomUpdateListener = aListener;
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            if (getNearbyManager() != null) {
                getNearbyManager().setRoomUpdateListener(aListener);
            }
        }
    }

    /**
     *
     * start() initializes GarbevanController.
     * GarbevanController is managing garbevan resources and data.
     *
     * @param context
     * @param param holds the "config" and the session "option"
     * @param listener
     * @return If Already GarbevanController is instanced, This function returns already instanced object.
     */

    public synchronized static GarbevanController start(Context context, HashMap<String, Object> param, GarbevanListener listener) {
        // Only the first call after process start or logout() constructs the controller. Later
        // calls reuse it, and the passed config and options are ignored.
        if (instance == null) {
            Config config = (Config) param.get("config");
            instance = new GarbevanController(context, new HTTPService(), config, (HashMap<String, String>)param.get("option"));
            InternalSettings.packageName = context.getPackageName();
            PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "New GarbevanController created");
        }
        // Runs on every call, not only on construction, and the listeners are replaced on each
        // call. Both listener slots receive the same object here.
        PlatformConfig.getInstance().init(context);
        instance.setGarbevanListener(listener);
        instance.setGameGarbevanListener(listener);

        // Restores a previously downloaded icon as the user's icon URL. This reads mCurrentUser
        // directly, so a cached user must exist at this point.
        String iconUrl = instance.getWebUiResourceUpdateManager().getCachedIconUrl(String.valueOf(instance.mCurrentUser.getUserId()));
        if (iconUrl != null) {
            instance.mCurrentUser.setIconUrl(iconUrl);
        }
        
        return instance;
    }

    public  void restore() {
        if (GarbevanCore.getInstance().hasActiveSession() && getInstance().getConfig().isStoreEnabled() ) {
            StoreManager.getInstance().restore();
        }
    }
    /**
     * Does nothing, without notifying the listener, when there is no active session or the store
     * is disabled.
     */
    public  void purchase(String productId, Garbevan.PurchaseListener listener) {
        if (GarbevanCore.getInstance().hasActiveSession()  && getInstance().getConfig().isStoreEnabled() ) {
            StoreManager.getInstance().purchase(getMainActivity(), productId, listener);
        }
    }

    /**
     * The back channel and touch observer are stopped before the server session is deleted. The
     * core session is destroyed only after the server confirms the delete. The local cleanup below
     * runs whether or not a session was active.
     */
    public void logout() {

        if (GarbevanCore.getInstance().hasActiveSession()) {
            
            TCPBackChannel.removeAllObservers(); 
            TCPBackChannel.disconnect();
            if (mHttpEventObserver != null) {
                mHttpEventObserver.finishTouch();
            }
            
            getSessionManager().delete(GarbevanController.getSessionID(), new NullSessionManagerListener() {
                
                @Override
                public void onSessionDeleteSuccess() {
                    GarbevanCore.getInstance().destroySession();
                }
            });

        }

        // The game is notified before the stored user data is deleted.
        getGameGarbevanListener().onLogOut();
        Preferences.deleteCurrentUserData(getAppContext());
        hasShownLoginNotif = false;
        GarbevanCore.getInstance().setIsLoggedIn(false);
        GarbevanCore.getInstance().invalidateSession();
        GarbevanCore.getInstance().finalizeLoginSystem();
        // Cleared so the next start() builds a new controller with fresh managers.
        instance=null;
    }

    public void switchUserByGarbevan(String username, String password,SessionManagerListener locallistener) {
        // The request is sent only when the parameters pass validation. Validation problems are
        // reported through the core session listener, not through locallistener.
        if (!ValidationUtil.hasInvalidParams(mPNCoreSessionManagerListener, username, password)) {
            getSessionManager().createByPassword(username, password,mConfig,
                    new switchUserListener(locallistener));
        }
    }

    public void switchUserBySocial(SessionManager.SocialServiceType service, String token,String secret,SessionManagerListener locallistener) {
        getSessionManager().createBySocial(service, token,secret,mConfig,new switchUserListener(locallistener));
    }

    /**
     * Goes through the manager's acquire/consume path with a positive quantity. The returned long
     * comes straight from the manager.
     */
    public long acquireItem(int itemId, long quantity, final Garbevan.AcquireItemListener listener) {
        return getItemManager().acquireOrConsumeItem(itemId,
                quantity, listener);
    }

    public long consumeItem(int itemId, long quantity,
            final Garbevan.ConsumeItemListener listener) {
        // Consumption reuses the acquire path with the sign flipped. Consuming 3 sends -3.
        return getItemManager().acquireOrConsumeItem(itemId,
                -quantity, listener);
    }

    /**
     * Sends a one-element batch to the server. The onComplete callback is ignored, and exceptions
     * are reported as failures with an empty-message error.
     */
    public void acquireItemDirectly(int itemId, long quantity,
            final Garbevan.AcquireItemListener listener) {
        List<Integer> itemIds = new ArrayList<Integer>(1);
        itemIds.add(itemId);

        List<Long> quantities = new ArrayList<Long>(1);
        quantities.add(quantity);

        getItemManager().acquireItems(itemIds, quantities, new ItemAcquireItemsListener() {

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onFailure(new GarbevanError("", exn));
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<ItemOwnership> itemOwnerships) {
                listener.onSuccess(itemOwnerships);
            }

        });
    }

    /**
     * Mirror of acquireItemDirectly(). Here the quantity stays positive because consumeItems is a
     * separate call.
     */
    public void consumeItemDirectly(int itemId, long quantity,
            final Garbevan.ConsumeItemListener listener) {
        List<Integer> itemIds = new ArrayList<Integer>(1);
        itemIds.add(itemId);

        List<Long> quantities = new ArrayList<Long>(1);
        quantities.add(quantity);

        getItemManager().consumeItems(itemIds, quantities, new ItemConsumeItemsListener() {

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                listener.onFailure(new GarbevanError("", exn));
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<ItemOwnership> itemOwnerships) {
                listener.onSuccess(itemOwnerships);
            }
        });
    }

    public long quantityOfItem(int itemId) {
        return getItemManager()
                .quantityForItemId(String.valueOf(itemId));
    }

    public void getQuantityOfItemDirectly(final int itemId,
            final Garbevan.GetQuantityOfItemListener listener) {
        getItemManager().itemOwnerships(new ItemOwnershipListener() {
            @Override
            public void onException(Exception exn) {
                listener.onFailure(new GarbevanError("", exn));
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onSuccess(HashMap<String, ItemOwnership> itemOwnerships) {
                // Ownerships are keyed by the item id as a string. An item the user does not own
                // yields an ownership of quantity 0 instead of null.
                ItemOwnership itemOwnership = itemOwnerships.get(String.valueOf(itemId));
                if (itemOwnership == null) {
                    itemOwnership = new ItemOwnership(String.valueOf(itemId), (long) 0);
                }
                listener.onSuccess(itemOwnership);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public void internetMatchCreateRoom(String roomname, int lobbyId, int maxMembers, String gradeRange,  boolean isPublic, final RoomManagerListener aListener) {
        getRoomManager().create(isPublic, maxMembers, roomname, gradeRange, lobbyId, new NullRoomManagerListener(aListener) {
            @Override
            public void onRoomCreateSuccess(InternetMatchManager.InternetRoom room) {
                // A room is usable only once this device's own peer exists. Without one, creation
                // is reported as failed and a new NAT check is started.
                Peer selfPeer = UDPController.getSelfPeer();
                if(selfPeer != null) {
                    selfPeer.setIsOwer(true);
                    aListener.onRoomCreateSuccess(room);
                } else {
                    PNLog.e("peer is null");
                    aListener.onFailure(new GarbevanError(null, -1, "Peer is null", "Peer is null", "Peer is null"));
                    mNATChecker.startNatCheck(GarbevanController.getSessionID());
                }
                // Runs in both branches, so the wrapped listener's completion fires once either
                // way.
                delegateOnComplete();
            }
        }
                );
    }

    public void internetMatchFindRoom(String except, int offset, int limit, int lobbyId, RoomManagerListener _listener) {
        // Rooms are searched within the current user's grade, so mCurrentUser must be set.
        getRoomManager().find(except, offset, limit, mCurrentUser.getGradeId(), lobbyId, _listener);
    }

    public void internetMatchJoinRoom(RoomManagerListener _listener) {
        getRoomManager().join(getCurrentRoom().getRoomId(), _listener);
    }

    public void internetMatchLeaveRoom(RoomManagerListener _listener) {
        getRoomManager().leave(getCurrentRoom().getRoomId(), _listener);
    }
    
    public void internetMatchRoomMembers(String roomId, RoomManagerListener _listener) {
        getRoomManager().memberships(roomId, _listener);
    }

    public void startInternetMatchPairing(PairingListener _listener) {
        // Requires setUDPController() to have been called. Unlike
        // setInternetMatchPairingListener(), there is no null check here.
        mUDPController.startPairing(_listener);
    }
    
    public void deleteInternetMatchAllPairing() {
        mUDPController.deletePairing(getSessionID());
    }
    
    public void stopInternetMatchPing(Peer peer) {
        // Only internet peers have a UDP heartbeat to stop. Other peer types are ignored.
        if(peer instanceof InternetMatchManager.InternetPeer) {
            InternetMatchManager.InternetPeer internetPeer = (InternetMatchManager.InternetPeer)peer;
            getHeartBeatManager().stopHeartBeatWithHost(internetPeer.getAddress(), internetPeer.getUdpPort());
        }
    }
    
    /**
     * Only ids that are still locked are processed. The points are added and saved locally, and
     * the notification is shown, before the server call. The server result is discarded by the
     * no-op listener.
     */
    public void unlockAchievements(List<Integer> achievementIDs) {

        List<Integer> sortedIds = AchievementManager.getLockedAchievements(achievementIDs);

        if (sortedIds.size() > 0) {

            // Shows the notification and returns the total points of the newly unlocked
            // achievements.
            int unlockPoint =  AchievementManager.showUnlockNotification(this, sortedIds);
            
            mCurrentUser.setAchievementPoint(mCurrentUser.getAchievementPoint()
                            + unlockPoint);
            Preferences.saveCurrentUserData(getAppContext(), mCurrentUser);

            getAchievementManager().unlock(getCurrentUser(), getHttpService(), sortedIds, new NullAchievementManagerListener());
        }
    }

    public void fetchAllLeaderboardsRank(final Garbevan.FetchRankOnAllLeaderboardListener listener) {
        // All leaderboard ids are joined with commas into one request, for example "1,2,5", for
        // the "forever" period.
        String ids = LeaderboardManager.getAllLeaderboardIdsString(",");
        getLeaderboardManager().ranks(ids, mCurrentUser.getUsername(), "forever", null, new NullLeaderboardManagerListener() {
            @Override
            public void onException(Exception exn) {
                listener.onFailure(new GarbevanError(null, exn));
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onLeaderboardRankSuccess(List<Rank> ranks) {
                listener.onSuccess(ranks);
            }
        });
    }

    public void fetchLatestLeaderboardsScore(List<Integer> _leaderboardIds,
            final Garbevan.FetchLatestLeaderboardsScoreListener listener) {
        String ids = LeaderboardManager.getLeaderboardIdsString(",", _leaderboardIds);
        getLeaderboardManager().latests(ids, new NullLeaderboardManagerListener() {
            @Override
            public void onException(Exception exn) {
                // An exception is reported as a failure with a null error, so listeners must
                // accept null.
                listener.onFailure(null);
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onLeaderboardLatestsSuccess(List<Rank> ranks) {
                listener.onSuccess(ranks);
            }
        });
    }

    public void fetchRankOnLeaderboard(int leaderboardId, String period,
            final Garbevan.FetchRankOnLeaderboardListener _listener) {
        String username = mCurrentUser.getUsername();
        getLeaderboardManager().ranks(String.valueOf(leaderboardId), username, period, null, new NullLeaderboardManagerListener() {

            @Override
            public void onException(Exception exn) {
                _listener.onFailure(null);
            }

            @Override
            public void onFailure(GarbevanError error) {
                _listener.onFailure(error);
            }

            @Override
            public void onLeaderboardRankSuccess(List<Rank> ranks) {
                // One leaderboard id was requested, so the first rank is the only one used.
                _listener.onSuccess(ranks.get(0));
            }
        });
    }

    public void fetchRankOnLeaderboard(int leaderboardId,
            Garbevan.FetchRankOnLeaderboardListener _listener) {
        fetchRankOnLeaderboard(leaderboardId, "forever", _listener);
    }

    public void fetchScoresOnLeaderboard(int leaderboardId, String period, int offset, int limit,
             final Garbevan.FetchScoresOnLeaderboardListener listener) {
        // Scores are requested for everyone (null among) in the default order (null reverse). The
        // listener may be null.
        getLeaderboardManager().scores(leaderboardId, period, null, offset, limit, null, new NullLeaderboardManagerListener() {

            @Override
            public void onFailure(GarbevanError error) {
                if (listener != null) listener.onFailure(error);
            }

            @Override
            public void onException(Exception exn) {
                if (listener != null) listener.onFailure(null);
            }

            @Override
            public void onLeaderboardScoreSuccess(List<Rank> ranks) {
                if (listener != null) listener.onSuccess(ranks);
            }
        });
    }

    /**
     * Sends the score only for a registered user on a live connection. Otherwise the listener gets
     * guestUserError or offlineError, with guest status checked first.
     */
    public void postScoreDirectly(long gradeScore, int leaderboardId,
            boolean isDelta, final Garbevan.PostScoreListener listener) {
        final User myUser = getCurrentUser();
        if (!myUser.isGuest() && isConnectedToNetwork()) {
            getLeaderboardManager().post(gradeScore, leaderboardId, isDelta, new NullLeaderboardManagerListener() {

                @Override
                public void onException(Exception exn) {
                    PNLog.e(exn == null ? "onException." : exn.getMessage());
                    // When exn is null, the log line above is guarded but this line is not.
                    String msg = exn.getMessage();
                    if (listener != null) listener.onFailure(new GarbevanError(null, -1, msg, msg, msg));
                }

                @Override
                public void onFailure(GarbevanError error) {
                    PNLog.w("postScoreDcirectory has been failed..."
                            + (error == null ? "" : error.message));
                    if (listener != null) listener.onFailure(error);
                }

                @Override
                public void onLeaderboardPostSuccess(Rank userRank) {
                    PNLog.d(LogFilter.DASHBOARD, "" + userRank.toString());
                    if (listener != null) listener.onSuccess(userRank.getScore());
                }
            });
        } else {
            PNLog.w("postScoreDirectly has been failed... guest?"
                            + myUser.isGuest() + ". connecting?"
                            + isConnectedToNetwork());
            if (listener != null) {
                if (myUser.isGuest()) {
                    listener.onFailure(GarbevanError.guestUserError);
                } else if (!isConnectedToNetwork()) {
                    listener.onFailure(GarbevanError.offlineError);
                }
            }
        }
    }

    /**
     * The manager decides when to send. The returned long comes from the manager, and exceptions
     * also go to the global listener.
     */
    public long postScore(long score, int leaderboardId, boolean isDelta,
            final Garbevan.PostScoreListener listener) {
        return getLeaderboardManager().postScore(score, leaderboardId, isDelta, new NullLeaderboardManagerListener() {
            @Override
            public void onException(Exception exn) {
                mGarbevanListener.onException(exn);
                if (listener != null) {
                    listener.onFailure(new GarbevanError(null, exn));
                }
            }

            @Override
            public void onFailure(GarbevanError error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }

            @Override
            public void onLeaderboardPostSuccess(Rank userRank) {
                if (listener != null) {
                    listener.onSuccess(userRank.getScore());
                }
            }
        });
    }

    /**
     * Exceptions and failures are reported to both the global listener and the caller's listener.
     */
    public void followUserByName(String username, final Garbevan.FollowUserListener _listener) {
        getUserManager().follow(username, new NullUserManagerListener() {
            @Override
            public void onUserFollowSuccess() {
                _listener.onSuccess();
            }

            @Override
            public void onException(Exception exn) {
                mGarbevanListener.onException(exn);
                _listener.onFailure(new GarbevanError(null, exn));
            }

            @Override
            public void onFailure(GarbevanError error) {
                mGarbevanListener.onFailure(error);
                _listener.onFailure(error);
            }
        });
    }

    public void updateUser(List<BasicNameValuePair> params, final UserManagerListener listener) {
        getUserManager().update(params,new NullUserManagerListener(listener) {
            @Override
            public void onException(Exception e) { 	
                mGarbevanListener.onException(e);
                super.onException(e);
            }
            
            @Override
            public void onFailure(GarbevanError error) {
                mGarbevanListener.onFailure(error);
                super.onFailure(error);
            }
            
            @Override
            public void onUserUpdateSuccess(UserModel userModel) {
                // The guest flag must be cleared before postUnsentScores(), because
                // postScoreDirectly() rejects guests.
                mCurrentUser.updateFieldsFromUserModel(userModel);
                mCurrentUser.setIsGuest(false);
                mGarbevanListener.onUserUpdate();
                // Locally kept scores are uploaded as soon as the account becomes a registered
                // user.
                postUnsentScores();
                saveCurrentUserIcon();
                listener.onUserUpdateSuccess(userModel);
                delegateOnComplete();
            }
        });
    }

    /**
     * For each leaderboard, the local score is posted when it differs from the "nothing stored"
     * value for that sort order. Posting is fire-and-forget, and results are only logged.
     */
    private void postUnsentScores() {
        User currentUser = getCurrentUser();
        for(Leaderboard leaderboard: getAllLeaderboards()) {
            long invalidValue = 0L;
            // Sentinels depend on the sort order: "max" boards use -1, "min" boards use
            // Integer.MAX_VALUE - 1 = 2147483646, and others use 0. A stored score equal to the
            // sentinel is skipped.
            if(leaderboard.getSortBy().equals("max")) {
                invalidValue = -1L;
            } else if(leaderboard.getSortBy().equals("min")) {
                invalidValue = (long)Integer.MAX_VALUE - 1;
            }
            long unsentScore = LocalLeaderboardDB.getInstance().getCurrentScoreOnLeaderboard(leaderboard, currentUser.getUserId()).score;
            if(unsentScore != invalidValue) {
                // Sent as an absolute score (isDelta false), not added to the server value.
                postScoreDirectly(unsentScore, leaderboard.getLeaderboardId(), false, new Garbevan.PostScoreListener() {

                    @Override
                    public void onSuccess(long newScore) {
                        PNLog.i(LogFilter.LEADERBOARDS, "Synchronized. Score is " + newScore);
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        PNLog.w("Synchronization failed. "
                            + (error == null ? "" : error.message));
                    }
                });
            }
        }
    }

    public void updateUserName(String username, UserManagerListener listener) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        updateUser(params, listener);
    }

    /**
     * The age argument is accepted but not forwarded to the search.
     */
    public void userSearch(String query, String country, String age, String gender, int offset, int limit, String among, NullUserManagerListener _listener) {
        getUserManager().search(query, country, gender, offset,limit, among, _listener);
    }

    public void loginWithTwitter(String account, String password, TwitterManagerListener _listener) {
        getTwitterManager().login(account, password, _listener);
    }

    public void linkWithTwitter(String account, String password, TwitterManagerListener _listener) {
        getTwitterManager().link(account, password, _listener);
    }

    public void importGraphOfTwitter(TwitterManagerListener _listener) {
        getTwitterManager().importGraph(_listener);
    }

    public void sayInTwitter(String tweet, final Garbevan.PostTweetListener listener) {
        getTwitterManager().say(tweet,new NullTwitterManagerListener() {
            @Override
            public void onException(Exception exn) {
                listener.onFailure(null);
            }

            @Override
            public void onFailure(GarbevanError error) {
                listener.onFailure(error);
            }

            @Override
            public void onTwitterSaySuccess() {
                listener.onSuccess();
            }
        });
    }

    public void verifyTwitter(TwitterManagerListener _listener) {
        getTwitterManager().verify(getSocialServiceManager(),_listener);
    }

    public void unlinkWithTwitter(TwitterManagerListener _listener) {
        getTwitterManager().unlink(_listener);
    }

    public void linkFacebook(FacebookManagerListener _listener) {
        getFacebookManager().link(_listener);
    }

    public void postToFacebookWall(String message, final Garbevan.PostToFacebookWallListener listener) {
        // Posts to the user's own wall with the Facebook key kept in InternalSettings as the
        // access token.
        postToFacebookWall("me", getInternalSettings().getFacebookKey(), message, listener);
    }

    public void postToFacebookWall(String uid, String accessToken, String message, final Garbevan.PostToFacebookWallListener listener) {
        getFacebookManager().postToWall(uid, message, accessToken,
                new HTTPUpload.UploadFileToURLListener() {
                    @Override
                    public void onSuccess(String message) {
                        listener.onSuccess(message);
                    }

                    @Override
                    public void onFailure(HttpFailureException exception) {
                        listener.onFailure(exception);
                    }
                });
    }

    public void sendRequestToFacebook(String options, String accessToken, final Garbevan.RequestToFacebookListener listener) {
        getFacebookManager().requestWithOptions(options, accessToken,
                new HTTPDownload.DownloadJSONFromURLInBackgroundListener() {
                    @Override
                    public void onFailure(HttpFailureException mHttpFailureException) {
                        listener.onFailure(mHttpFailureException);
                    }

                    @Override
                    public void onSuccess(String json_string) {
                        listener.onSuccess(json_string);
                    }
                });
    }

    public void unlinkFacebook(FacebookManagerListener _listener) {
        getFacebookManager().unlink(_listener);
    }

    /**
     * Refreshes and returns the current connectivity state on each call, so repeated calls may
     * disagree.
     */
    public boolean isConnectedToNetwork() {
        return mNetworkDeviceMonitor.updateStatus();
    }

    private void stopTcpBackchannel() {
        TCPBackChannel.removeAllObservers();
        TCPBackChannel.disconnect();
    }
    
    /**
     * Acts only when no main activity is set, which is taken to mean the app went to the
     * background. The session is marked inactive so that resumeMonitoringNetwork() will restart
     * it.
     */
    public void pauseMonitoringNetwork() {
        if (getMainActivity() == null) {

            PNLog.d(LogFilter.GARBEVAN_CONTROLLER,
                    "Application was moved to background. Pause network monitoring.");
            GarbevanCore core = GarbevanCore.getInstance();
            core.setHasActiveSession(false);
            core.disableSessionManagement();
            disableConnectivityReceiver();

            if (getInstance() != null && getInstance().getConfig().isInternetMatchEnabled()) 
            {
                stopTcpBackchannel();
                try {
                    // heartbeat port of the primary host
                    getHeartBeatManager().stopHeartBeatWithHost(InetAddress
                            .getByName(InternalSettings.mPrimaryHost),
                            InternalSettings.mUdpPort);
                } catch (UnknownHostException e) {
                    PNLog.e(e.getMessage());
                    PNLog.e(e);
                }
            }
            if (mHttpEventObserver != null) {
                mHttpEventObserver.stopTouch();
            }
        }
    }

    public void resumeMonitoringNetwork() {
        // Pairs with pauseMonitoringNetwork(). Only an inactive session is re-enabled and
        // re-verified, so repeated calls while active do nothing.
        if (!GarbevanCore.getInstance().hasActiveSession()) {

            PNLog.d(LogFilter.GARBEVAN_CONTROLLER,
                    "Application was moved to foreground. Resume network monitoring.");
            enableConnectivityReceiver();
            GarbevanCore pnCore = GarbevanCore.getInstance();
            pnCore.enableSessionManagement();
            pnCore.sessionVerify();
        }
    }

    private void enableConnectivityReceiver() {
        getAppContext().registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void disableConnectivityReceiver() {
        // unregisterReceiver throws if the receiver is not registered, for example when pausing
        // twice. That exception is only logged.
        try {
            getAppContext().unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                PNLog.e(e.getMessage());
            }
        }
    }

    /**
     * Dialog type 0 is a single OK button. Returns null without a main activity, so callers must
     * check the result as showAlertDialog() does.
     */
    public GarbevanAlertDialog garbevanAlertOK(String title, String message) {
        if (getMainActivity() != null) {
            return new GarbevanAlertDialog(getMainActivity(), title, message,
                    0);
        } else {
            return null;
        }
    }

    /**
     * Dialog type 1 adds a cancel button with the given label.
     */
    public GarbevanAlertDialog garbevanAlertOKCancel(String button, String title,
            String message) {
        if (getMainActivity() != null) {
            return new GarbevanAlertDialog(getMainActivity(), button, title,
                    message, 1);
        } else {
            return null;
        }
    }

    public void saveCurrentUserIcon() {

        getUserManager().getImageURLForUser(mCurrentUser,
                new UserManager.getImageURLUserListener() {
                    @Override
                    public void onComplete(User user) {
                        // A null user from the lookup clears the stored icon for the current user.
                        if (user != null) {
                            saveUserIconUrl(String.valueOf(user.getUserId()),
                                    user.getIconUrl());
                        } else {
                            clearUserIconUrl(String.valueOf(mCurrentUser.getUserId()));
                        }
                    }
                });
    }

    /**
     * A null URL clears the cached icon. The same URL as last time just points the user at the
     * cached file. A new URL is downloaded in the background.
     */
    public void saveUserIconUrl(final String userId, final String iconUrl) {
        if (iconUrl == null) {
            clearUserIconUrl(userId);
        } else {
            String prevIconUrl = Preferences.getIconUrl(mAppContext, userId);
            final WebUiResourceUpdateManager manager = getWebUiResourceUpdateManager();
            // The download goes to a temporary file named by the user id alone. It is then renamed
            // to the final name so that a partial download never replaces the cached icon.
            final String tmpFile = new StringBuilder(String.valueOf(manager.getCachedIconDirectory()))
                    .append(File.separator).append(userId)
                    .toString();
            
            if (iconUrl.equals(prevIconUrl)) {
                mCurrentUser.setIconUrl(getWebUiResourceUpdateManager().getCachedIconUrl(userId));
            } else {

                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            String mimeType = mHttpService.downloadFromUrlToFile(
                                    iconUrl, 
                                    tmpFile);

                            // The file extension comes from the MIME type the server returned,
                            // with png as the fallback when the type is unknown.
                            String ext = MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(mimeType);
                            if (ext == null)
                                ext = "png";

                            // The elapsed-realtime stamp makes each download's name unique. For
                            // user 42 the file might be "42.123456.png", so a new file never
                            // reuses an old path.
                            File newFile = new File(new StringBuilder(
                                    String.valueOf(manager.getCachedIconDirectory()))
                                    .append(File.separator).append(userId)
                                    .append(".")
                                    .append(SystemClock.elapsedRealtime())
                                    .append(".").append(ext).toString());
                            
                            String oldFilename = manager.getCachedIconPath(userId);
                            
                            // The previous icon is deleted before the rename, so the cache keeps
                            // at most one icon per user.
                            if (oldFilename != null) {
                                new File(oldFilename).delete();
                            }
                                
                            new File(tmpFile).renameTo(newFile);

                        } catch (HttpFailureException e) {
                            // A failed download is only printed. onPostExecute still runs and
                            // saves the new URL.
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread after the background work, which is why the user
                        // object is updated here.
                        getCurrentUser().setIconUrl(manager.getCachedIconUrl(userId));
                        
                        // Saving the URL makes the next call with the same URL skip the download.
                        Preferences.saveUserIconUrl(mAppContext, userId, iconUrl);
                    }
                };
                task.execute();
            }
        }
    }

    public void clearUserIconUrl(String userId) {
        String filename = getWebUiResourceUpdateManager().getCachedIconPath(userId);
        if (filename != null) {
            new File(filename).delete();
        }
        Preferences.clearIconUrl(getAppContext(), userId);
    }

    public void sendReport(String text) {
        final String format = "User<%s:%s> %s";
        // Example: user "alice" with session "abc" and text "hi" gives "User<alice:abc> hi".
        String report = String.format(format, getCurrentUser().getUsername(), getSessionID(), text);
        getReportManager().sendReport(report, "info", new NullReportManagerListener());
    }

    public void getAgreement(AgreementManagerListener _listener) {
        getAgreementManager().show(_listener);
    }

    public void showAlertDialog(String title, String message) {
        GarbevanAlertDialog alert = garbevanAlertOK(title, message);
        if (alert != null) {
            alert.show();
        }
    }

    @Override
    public void onDecidedRematchResult(List<? extends Peer> newPeers) {
    }

    @Override
    public void onLeaveUser(User user) {
    }

    @Override
    public void onRematchStart() {
        // The rematch is started in the current room, so the match state must still be Internet or
        // Local.
        getMatchManager().start(getCurrentRoom().getRoomId(), new NullMatchManagerListener(true));
    }

    @Override
    public void onShowRematchDialog() {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onShowRematchDialog();
        }
    }

    @Override
    public void onUnlock() {
        getRoomManager().unlock(getCurrentRoom().getRoomId(), new NullRoomManagerListener(true));
    }

    @Override
    public void onUpdateJoinedUsers(List<User> users) {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onUpdateRoomMembers();
        }
    }

    @Override
    public void onJoinedUser(InternetMatchManager.InternetPeer peer) {
    }

    @Override
    public void onLeaveUser(InternetMatchManager.InternetPeer peer) {
        getInternetMatchManager().disconnectPeer(peer);
    }

    @Override
    public void onUpdateJoinedUsers() {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onUpdateRoomMembers();
        }
    }

    /**
     * The room is full and this device owns it: the match is started in the room.
     */
    @Override
    public void onMatchStartSuccess(String roomId) {
        getMatchManager().start(roomId, new NullMatchManagerListener(true));
    }

    @Override
    public void onMatchStartFailed(String reason) {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onMatchStartTimeout();
        }
    }

    @Override
    public void onMatchFinish(boolean gradeEnabled, int changePoint, int newGradePoint) {
        if (gradeEnabled) {
            MatchManager.showGradeNotif(changePoint, newGradePoint);
        }
    }

    @Override
    public void onGameSessionStart() {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onMatchStarted();
        }
    }

    @Override
    public void onSessionDelete(String reason) {
        PNLog.w("Back channel session deleted. " + reason);
    }

    @Override
    public void onError(String reason) {
        PNLog.w("Back channel error. " + reason);
    }

    @Override
    public void onDisconnect(String reason) {
        PNLog.i(LogFilter.TCP, "Back channel disconnected. " + reason);
    }

    public void rematchOk() {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onRematchOk();
        }
    }

    public void rematchCancel() {
        if (getRoomUpdateListener() != null) {
            getRoomUpdateListener().onRematchCancel();
        }
    }

    public void waitForRematch() {
        // Asks the current game session to wait for rematch answers, passing 20.
        getGameSession().waitForRematch(20);
    }

    public boolean trackFunnel(String step) {
        return getReportManager().trackFunnel(step, null);
    }

    /**
     * Session listener for switching accounts. On a new session, the old session is deleted on the
     * server. If IMEI login is on, the device is transferred to the new session, and every
     * listener is notified.
     */
    private class switchUserListener extends NullSessionManagerListener {
        public switchUserListener() {
            super();
        }
        
        public switchUserListener(SessionManagerListener listener) {
            super(listener);
        }

        @Override
        public void onFailure(GarbevanError error) {
            super.onFailure(error);
            mPNCoreSessionManagerListener.onFailure(error);
        }

        @Override
        public void onSessionCreated(final String session, final User user, final Game game,
            final List<Splash> splashes) {
            PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "session:" + session + ". user:" + user.getUsername() + ". game:" + game.getGameTitle());
            // getSessionID() still returns the old session here. Core listeners learn that it is
            // gone only after the server confirms the delete.
            getSessionManager().delete(getSessionID(), new NullSessionManagerListener() {

                @Override
                public void onSessionDeleteSuccess() {
                    for (GarbevanCoreListener listener: GarbevanCore.getInstance().getGarbevanCoreListener().values()) {
                        listener.onSessionDestroyed();
                    }
                }
            });
            if (!getConfig().isIMEILoginDisabled()) {
                getDeviceManager().transfer(session, AndroidTerminalUtil.getImei(getMainActivity()), new NullDeviceManagerListener() {

                    @Override
                    public void onException(Exception exn) {
                        // The game listener is called separately only when it is a different
                        // object, so a shared listener is not notified twice.
                        if (mGarbevanListener != mGameGarbevanListener)
                            mGameGarbevanListener.onException(exn);
                        mGarbevanListener.onException(exn);
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        if (mGarbevanListener != mGameGarbevanListener)
                            mGameGarbevanListener.onFailure(error);
                        mGarbevanListener.onFailure(error);
                    }

                    @Override
                    public void onTransferSuccess() {
                        // With IMEI login enabled, the core is told about the new session only
                        // after the device transfer succeeds.
                        mPNCoreSessionManagerListener.onSessionCreated(session, user, game, splashes);
                        mGarbevanListener.onUserUpdate();
                    }
                });
            }
            // This static listener and the delegate are notified right away, without waiting for
            // the delete or the transfer to finish.
            GarbevanCoreSessionManagerListener.createSessionListener.onSessionCreated(session, user, game, splashes);
            if (delegate != null) ((SessionManagerListener)delegate).onSessionCreated(session, user, game, splashes);
            delegateOnComplete();
        }
    }
    
    /**
     * Deprecated and does nothing. It is kept only so existing callers still compile.
     */
    @Deprecated
    public synchronized static void startTest(Context context, HTTPService http,
            Global global, InternalSettings config, String imei,
            GarbevanListener listener) {

    }

    /**
     * Recreates just the social service and user managers in the current pool. Both parameters are
     * unused.
     */
    public void testMankeManagers(InternalSettings _config, HTTPService _http) {
        getManagerPool().createSocialServiceManager();
        getManagerPool().createUserManager();
    }
}
