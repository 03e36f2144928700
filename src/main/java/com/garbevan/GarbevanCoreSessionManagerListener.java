package com.garbevan;

import android.content.Context;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.SplashManager;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.http.HttpEventObserverListener;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.event.TCPEventParser;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Login callback of the SDK. onSessionCreated activates the session in GarbevanCore and starts
 * everything that runs while logged in. It is called for a new session and, from the session
 * verification, for an existing session that became active again (same session ID).
 *
 * The static listeners are read by GarbevanCore's static initializer, so nothing here may touch
 * GarbevanCore while this class is initialized.
 */
public class GarbevanCoreSessionManagerListener extends NullSessionManagerListener {

    /**
     * Both instances behave the same, because the listener keeps no per-instance state.
     */
    public static final GarbevanCoreSessionManagerListener createSessionListener = new GarbevanCoreSessionManagerListener();
    public static final GarbevanCoreSessionManagerListener verifySessionListener = new GarbevanCoreSessionManagerListener();

    /**
     * Keeps the NAT mapping to the match server open.
     */
    private static final int SERVER_HEARTBEAT_INTERVAL_MILLIS = 10 * 1000;

    /**
     * Static and shared by all instances, so at most one maintenance alert is open at a time.
     */
    private static GarbevanAlertDialog sMaintenanceDialog;

    /**
     * A session touch that fails has the session verified: one the server has dropped is lost, and
     * the SDK logs in again.
     */
    private static final HttpEventObserverListener sTouchListener = new HttpEventObserverListener() {
        @Override
        public void onDisconnect(GarbevanError error) {
            GarbevanCore.getInstance().sessionVerify();
        }

        @Override
        public void onError(String message) {
            PNLog.w("Session touch failed: " + message);
        }
    };

    public GarbevanCoreSessionManagerListener() {
        super();
    }

    @Override
    public void onSessionCreated(String session, User user, Game game, List<Splash> splashes) {
        final GarbevanController controller = GarbevanController.getInstance();
        // The login answer can arrive after the controller is gone; in that case nothing is set
        // up.
        if (controller == null) {
            PNLog.w("Session " + session + " was created, but GarbevanController is gone.");
            return;
        }
        GarbevanCore core = GarbevanCore.getInstance();
        // This is compared before activateSession replaces the stored ID, and a null session
        // always counts as new. For example, if the core holds "s1" and "s1" arrives again, the
        // session is a reactivation.
        boolean isNewSession = session == null || !session.equals(core.getSessionID());
        PNLog.i(LogFilter.SESSION, (isNewSession ? "Session created. " : "Session activated. ") + session
                + ". user:" + (user != null ? user.getUsername() : null));

        core.activateSession(session);
        controller.setCurrentUser(user);
        controller.setCurrentGame(game);

        Context context = controller.getAppContext();
        if (user != null) {
            Preferences.saveCurrentUserData(context, user);
            // The session hands the user's key back: the next start logs in with it.
            if (user.getUserkey() != null) {
                Preferences.saveUserKey(context, user.getUserkey(), user.getStringUserId());
            }
            // Funnel states move from the guest user only on a new login, so a reactivation does
            // not move them a second time.
            if (isNewSession) {
                Preferences.transferFunnelStatesFromGuestUser(context, user);
            }
        }
        if (game != null) {
            Preferences.saveGameInfomation(context, game);
        }
        // Whether the server has a newer web UI; the dashboard updates it when it opens next.
        if (game != null && game.getManifestUrl() != null) {
            controller.getWebUiResourceUpdateManager().checkIfUpdateAvaiableWithManifestUrl(game.getManifestUrl(), null);
        }

        // Session touch: a new observer for a new session, the paused one resumed otherwise.
        HttpEventObserver observer = controller.getHttpEventObserver();
        // With no observer yet, even a reactivated session needs a new one.
        if (isNewSession || observer == null) {
            // The old observer's touch is finished so that two observers never touch at once.
            if (observer != null) {
                observer.finishTouch();
            }
            observer = new HttpEventObserver(controller.getHttpService(), session);
            // Registered before start, so a failure on the very first touch already reaches
            // sTouchListener.
            observer.registerListener(GarbevanCore.class.getName(), sTouchListener);
            controller.setHttpEventObserver(observer);
            observer.start();
        } else {
            observer.startTouch();
        }

        if (controller.getConfig().isInternetMatchEnabled()) {
            startInternetMatchServices(controller, session);
        }
        if (controller.getConnectionStatusManager() != null) {
            controller.getConnectionStatusManager().callTCPStatusListeners(true);
        }

        // Splashes come only with a new session; they are shown only shortly after start-up.
        SplashManager splashManager = controller.getSplashManager();
        if (splashes != null && splashManager != null) {
            Preferences.updateSplashesCache(context, splashes, splashManager);
            // Without a main activity the splash time is not stamped and no splash is shown, but
            // the cache is still updated.
            if (GarbevanController.getMainActivity() != null) {
                splashManager.setSubmarineSplashesAtTime(System.currentTimeMillis());
                if (splashManager.isAliveSplash()) {
                    splashManager.showSplashAtRandom(context, GarbevanController.getMainActivity());
                }
            }
        }

        // hasShownLoginNotif limits the notification to once per controller, even across
        // reactivations.
        if (controller.getConfig().shouldShowLoginNotification() && !controller.hasShownLoginNotif()
                && controller.getUserManager() != null) {
            controller.getUserManager().showLoginNotification();
            controller.setHasShownLoginNotif(true);
        }

        // onSessionCreated goes to the listeners on a reactivation too; onLogIn goes to them only
        // for a new session.
        for (GarbevanListener listener : getListeners(controller)) {
            listener.onSessionCreated(user);
            if (isNewSession) {
                listener.onLogIn();
            }
        }

        // Master data first, then (for registered users) the feature data changed while offline.
        DataSynchronizer.startSynchronization(false, new DataSynchronizer.DataSynchronizerListener() {
            @Override
            public void onSuccess() {
                // The controller is fetched again because it may be gone by the time
                // synchronization finishes.
                GarbevanController controller = GarbevanController.getInstance();
                if (controller != null) {
                    for (GarbevanListener listener : getListeners(controller)) {
                        listener.onSessionCreatedWithDataSynced();
                    }
                }
            }

            @Override
            public void onFailure(GarbevanError error) {
                // On failure, the listeners never get onSessionCreatedWithDataSynced.
                PNLog.w("Data synchronization failed. " + (error != null ? error.toString() : ""));
            }
        });
    }

    /**
     * Opens the TCP back channel, whose room events reach the controller, and prepares the UDP side
     * of internet match: pairing, NAT check and the heartbeat to the match server (stopped by
     * GarbevanController.pauseMonitoringNetwork). The channel's first line names the session.
     */
    private void startInternetMatchServices(GarbevanController controller, String session) {
        // The parser is registered before open, so events arriving right after the channel opens
        // already have their parser.
        TCPBackChannel.registerObserver(TCPEventParser.class.getName(), new TCPEventParser(controller));
        TCPBackChannel.open(InternalSettings.mPrimaryHost, InternalSettings.mBackChannelPort);
        TCPBackChannel.getInstance().sendMessage(session);

        UDPConnectionService udpService = UDPConnectionService.getInstance();
        // Created and registered only once per controller; later sessions reuse it.
        if (controller.getUDPController() == null) {
            UDPController udpController = new UDPController(controller.getConfig());
            controller.setUDPController(udpController);
            udpService.registerListener(UDPController.class.getName(), udpController);
        }
        NATChecker natChecker = controller.getInstanceOfNatChecker();
        if (natChecker == null) {
            natChecker = new NATChecker();
            controller.setInstanceOfNATChecker(natChecker);
        }
        // The checker unregisters itself once the NAT type is known, so it is registered again.
        udpService.registerListener(NATChecker.class.getName(), natChecker);

        // Without a heartbeat manager only the heartbeat is skipped; the NAT check still runs.
        HeartbeatManager heartbeatManager = controller.getHeartBeatManager();
        if (heartbeatManager != null) {
            udpService.registerListener(HeartbeatManager.class.getName(), heartbeatManager);
            try {
                // getByName resolves the host and may block. An unknown host skips only the
                // heartbeat.
                InetAddress server = InetAddress.getByName(InternalSettings.mPrimaryHost);
                // Stopped first, so a reactivated session does not end up with two heartbeats to
                // the same server.
                heartbeatManager.stopHeartBeatWithHost(server, InternalSettings.mUdpPort);
                heartbeatManager.startHeartBeatWithHost(server, InternalSettings.mUdpPort, SERVER_HEARTBEAT_INTERVAL_MILLIS);
            } catch (UnknownHostException e) {
                PNLog.e(e);
            }
        }
        natChecker.startNatCheck(session);
    }

    @Override
    public void onFailure(GarbevanError error) {
        PNLog.w("Session failure. " + (error != null ? error.toString() : ""));
        GarbevanController controller = GarbevanController.getInstance();
        // A null error is only logged; the listeners hear only of real errors.
        if (controller != null && error != null) {
            for (GarbevanListener listener : getListeners(controller)) {
                listener.onFailure(error);
            }
        }
    }

    @Override
    public void onException(Exception exn) {
        PNLog.e(exn);
        GarbevanController controller = GarbevanController.getInstance();
        if (controller != null) {
            for (GarbevanListener listener : getListeners(controller)) {
                listener.onException(exn);
            }
        }
    }

    /**
     * Shows the maintenance alert, once while it stays open; GarbevanCore keeps retrying.
     */
    @Override
    public void onServerMaintenance() {
        PNLog.w("Server is under maintenance.");
        GarbevanController controller = GarbevanController.getInstance();
        // sMaintenanceDialog is also null when garbevanAlertOK returned null; a new alert is tried
        // on the next call.
        if (controller != null && (sMaintenanceDialog == null || !sMaintenanceDialog.isShowing())) {
            Context context = controller.getAppContext();
            sMaintenanceDialog = controller.garbevanAlertOK(context.getString(R.string.PN_UI_SERVERERROR_maintenance_title),
                    context.getString(R.string.PN_UI_SERVERERROR_maintenance_message));
            if (sMaintenanceDialog != null) {
                sMaintenanceDialog.show();
            }
        }
    }

    /**
     * The game version is too old: recommend (type 0) or force (type 1) the update, as
     * PlatformConfig's force update type says.
     */
    @Override
    public void onSessionNeedUpdate() {
        PNLog.w("Session needs a game update.");
        GarbevanController controller = GarbevanController.getInstance();
        // Type 1 sets the flag, so later calls are skipped while it is set; type 0 does not set it
        // here.
        if (controller != null && !controller.isShowingUpdateDialog()) {
            switch (PlatformConfig.getInstance().getForceUpdateType()) {
            case 0:
                controller.getForceUpdateManager().updateRecommendation();
                break;

            case 1:
                controller.setShowUpdatingDialog(true);
                // Only the registered listener is told, not the game's listener. The market URL
                // comes from the game info saved in onSessionCreated.
                controller.getGarbevanListener().onGameUpdateCatched(
                        Preferences.getGameInfomation(controller.getAppContext()).getMarketURL());
                break;

            default:
                // Any other type does nothing.
                break;
            }
        }
    }

    /**
     * The registered listener and, when it is another object, the game's listener.
     */
    private static GarbevanListener[] getListeners(GarbevanController controller) {
        GarbevanListener listener = controller.getGarbevanListener();
        GarbevanListener gameListener = controller.getGameGarbevanListener();
        // When both names refer to the same object, it is called once rather than twice.
        if (gameListener == null || gameListener == listener) {
            return new GarbevanListener[] { listener };
        }
        if (listener == null) {
            return new GarbevanListener[] { gameListener };
        }
        return new GarbevanListener[] { listener, gameListener };
    }
}
