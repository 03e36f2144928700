/*
 * Keeps one process-wide session state (session ID, logged-in flag, active flag) and drives the
 * login and session-verification loops. startLoginSystem binds a Handler to the given looper and
 * posts a runnable that calls login(). login() either verifies an existing session ID on a
 * background VerifyThread or requests a new session, then reschedules itself after a delay that
 * grows from 15 s to 30 s to 60 s. Verify results arrive at mSessionVerifyListener, which
 * deactivates the session on failure and, for an invalid session of a logged-in user, clears the
 * ID and restarts the loop. startLoginSystem must run before restart or finalize, since both use
 * its handler.
 */
package com.garbevan;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.manager.SessionManagerListener;
import com.garbevan.api.util.AndroidTerminalUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;

public class GarbevanCore {

	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	private static GarbevanCore instance = new GarbevanCore();
	/**
	 * Every login attempt and retry is posted here, so login() runs on the thread of the looper
	 * given to startLoginSystem.
	 */
	private Handler mGarbevanContextHandler;
	private String sessionID;

	/**
	 * ログイン状態
	 */
	private boolean mIsLoggedIn;

	/**
	 * セッションがアクティヴかどうか
	 */
	private boolean hasActiveSession;

	// 心拍用タイマー
	private VerifyThread verifyThread;
	/**
	 * Zero means no attempt since the last finalize, which lets login() skip the back-off check.
	 */
	private long previousLoginTryMilis = 0;

	/**
	 * ログインシステムが有効かどうか
	 */
	private boolean isSessionManagementEnabled = false;

	// ログインリトライ間隔
	private static final long LOGIN_RETRY_DELAY_SHORT = 5 * 1000;

	// セッション作成時の追加パラメータ
	private HashMap<String, String> mSessionCreateOption = null;

	// セッションイベントのコールバック
	private GarbevanCoreSessionManagerListener createSessionListener = GarbevanCoreSessionManagerListener.createSessionListener;
	private GarbevanCoreSessionManagerListener verifySessionListener = GarbevanCoreSessionManagerListener.verifySessionListener;

	// 再接続用タイマ
	private static RetryDelayLevel loginRetryDelayTimeMillis = RetryDelayLevel.LEVEL0;
	/**
	 * Both back-off levels are static and advance one step per attempt. The login level is reset
	 * by finalizeLoginSystem, the verify level by stopVerifyThread.
	 */
	private static RetryDelayLevel verifyRetryDelayTimeMillis = RetryDelayLevel.LEVEL0;

	/**
	 * Loop condition of VerifyThread; once cleared, the thread exits at its next check, after any
	 * sleep in progress.
	 */
	private boolean isVerifyThreadValid = false;

	// セッション維持の登録リスナーリスト
	private HashMap<String, GarbevanCoreListener> garbevanCoreListener = new HashMap<String, GarbevanCoreListener>();;

	/**
	 * 開始時刻（インスタンス生成時）
	 */
	private long mStartActiveTime = System.currentTimeMillis();

	/**
	 * 登録されたリスナーを返す
	 * 
	 * @return 登録されたリスナーのハッシュマップ
	 */
	public HashMap<String, GarbevanCoreListener> getGarbevanCoreListener() {
		// Returns the live map, so changes made through it alter who is notified.
		return garbevanCoreListener;
	}

	public static GarbevanCore getInstance() {
		return instance;
	}

	/**
	 * コンストラクタ
	 */
	private GarbevanCore() {
	}

	/**
	 * ログイン状態を取得
	 * 
	 * @return ログイン状態（true:ログイン false:ログインできていない）
	 */
	public boolean getIsLoggedIn() {
		return mIsLoggedIn;
	}

	/**
	 * セッションIDを取得
	 * 
	 * @return セッションID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * セッション作成オプションを取得する
	 * 
	 * @return オプション
	 */
	public HashMap<String, String> getSessionCreateOption() {
		return mSessionCreateOption;
	}

	/**
	 * セッション中かをチェックする
	 * 
	 * @return true:セッション中、false:セッション外
	 */
	public boolean hasActiveSession() {
		return hasActiveSession;
	}

	/**
	 * 開始時刻を取得する
	 * 
	 * @return 開始時刻
	 */
	public long getStartActiveTime() {
		return mStartActiveTime;
	}

	/**
	 * ログイン状態を設定する
	 * 
	 * @param _bool
	 *            ログイン状態
	 */
	public void setIsLoggedIn(Boolean _bool) {
		// The Boolean is unboxed, so a null argument throws NullPointerException.
		mIsLoggedIn = _bool;
	}

	/**
	 * セッションがアクティヴかどうかを設定する
	 * 
	 * @param hasActiveSession
	 */
	public void setHasActiveSession(boolean hasActiveSession) {
		this.hasActiveSession = hasActiveSession;
	}

	/**
	 * セッションIDの設定
	 * 
	 * @param sessionId 設定する値
	 */
	public void setSessionID(String sessionId) {
		sessionID = sessionId;
	}

	/**
	 * セッション作成時のオプション設定
	 * 
	 * @param option
	 */
	public void setSessionCreateOption(HashMap<String, String> option) {
		mSessionCreateOption = option;
	}

	/**
	 * リスナーの登録
	 * 
	 * @param key
	 *            リスナを識別するためのキー
	 * @param listener
	 *            登録するリスナ
	 */
	public void registerGarbevanCoreListener(String key, GarbevanCoreListener listener) {
		// A second listener under the same key replaces the first.
		garbevanCoreListener.put(key, listener);
	}

	/**
	 * ログインシステムをスタートする
	 * @param mainLooper
	 *            MainActivityのMainLooper
	 */
	public synchronized void startLoginSystem(Looper mainLooper) {
		PNLog.d(LogFilter.SESSION, "startLoginMechanism was called.");
		// Posting at once makes the first attempt run on the looper's next turn.
		mGarbevanContextHandler = new Handler(mainLooper);
		isSessionManagementEnabled = true;
		mGarbevanContextHandler.post(mLoginRunnable);
	}

	/**
	 * ログインシステムのリスタート
	 */
	private synchronized void restartLoginSystem() {
		PNLog.d(LogFilter.SESSION, "restartLoginMechanism was called.");
		// Finalizing first clears the pending runnable, the verify thread and the back-off, so the
		// restart begins at LEVEL0 with no prior attempt time. The flag is then set again because
		// finalize clears it.
		finalizeLoginSystem();
		isSessionManagementEnabled = true;
		mGarbevanContextHandler.post(mLoginRunnable);
	}

	/**
	 * ログインシステムを有効化する
	 */
	public synchronized void enableSessionManagement() {
		isSessionManagementEnabled = true;
	}

	/**
	 * ログインシステムを無効化する
	 */
	public synchronized void disableSessionManagement() {
		isSessionManagementEnabled = false;
	}

	/**
	 * ログインシステムの終了
	 */
	public synchronized void finalizeLoginSystem() {
		PNLog.d(LogFilter.SESSION, "finalizeLoginMechanism was called.");
		stopVerifyThread();
		previousLoginTryMilis = 0;
		loginRetryDelayTimeMillis = RetryDelayLevel.LEVEL0;
		// Together with the flag cleared below, no queued login attempt runs after finalizing.
		mGarbevanContextHandler.removeCallbacks(mLoginRunnable);
		isSessionManagementEnabled = false;
	}

	/**
	 * セッション作成処理実施
	 */
	public void requestCreateSession() {
		GarbevanController pnController = GarbevanController.getInstance();
		String userkey = Preferences.getUserKey(pnController.getAppContext(), pnController.getCurrentUser().getStringUserId());
		PNLog.d(LogFilter.SESSION, pnController.getCurrentUser().getStringUserId() + "'s decrypted userkey is "
				+ (userkey != null ? "present" : "null"));

		// Without a stored user key the session is created from the device IMEI plus the create
		// options; otherwise from the key. Both requests report to createSessionListener.
		if (userkey == null) {
			// 初回ログイン
			pnController.getSessionManager().create(pnController.getConfig(),
					AndroidTerminalUtil.getImei(GarbevanController.getMainActivity()), getSessionCreateOption(),
					createSessionListener);

		} else {
			// 2回目以降のログイン
			pnController.getSessionManager().createByUserkey(pnController.getConfig(), userkey, createSessionListener);
		}

	}

	/**
	 * セッション作成のリトライ用runnable
	 */
	private Runnable mLoginRunnable = new Runnable() {
		@Override
		public void run() {

			// If management was disabled, the run does nothing and posts no retry, which ends the
			// loop.
			if (isSessionManagementEnabled) {
				login();
			}
		}
	};

	/**
	 * セッション作成の実施
	 */
	private boolean login() {

		// Stays false when the game key is missing, when privacy-policy agreement is still needed
		// (rechecked every 5 s), or while backing off. It is true when a session is already active
		// or an attempt was made.
		boolean result = false;
		GarbevanController pnController = GarbevanController.getInstance();
		PNLog.d(LogFilter.SESSION, "Start login runnable. Has active session ? " + hasActiveSession());

		// No retry is posted here, so the loop stops until the login system is started again.
		if (pnController.getConfig().getGameKey() == null) {
			PNLog.e("gameKey is null.");

		} else if (hasActiveSession()) {
			// Also posts no retry, so the loop ends once a session is active.
			result = true;

		} else if (!pnController.getConfig().isIMEILoginDisabled() && PlatformConfig.getInstance().isUsePrivacyPolicy()
				&& !Preferences.getStateOfAgreement(pnController.getAppContext(), InternalSettings.mAgreementVersion)) {
			// プライバシーポリシーへの同意が必要
			mGarbevanContextHandler.postDelayed(mLoginRunnable, LOGIN_RETRY_DELAY_SHORT);

		} else if (previousLoginTryMilis != 0
				&& System.currentTimeMillis() - previousLoginTryMilis < loginRetryDelayTimeMillis.getTimeMillis()) {
			// Waits a full interval again, not the remainder. Example: after the first attempt the
			// level is LEVEL1, so a run 5 s later sees 5000 < 15000 and reposts for 15000 ms.
			mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayTimeMillis.getTimeMillis());

		} else if (!pnController.isShowingUpdateDialog()) {

			// When offline with a pending update, type 0 shows a recommendation and type 1 marks
			// the dialog as shown and passes the market URL to the listener. The login attempt
			// continues either way.
			if (!pnController.isConnectedToNetwork() && pnController.getForceUpdateManager().checkUpdateState()) {

				switch (PlatformConfig.getInstance().getForceUpdateType()) {
				case 0:
					pnController.getForceUpdateManager().updateRecommendation();
					break;

				case 1:
					pnController.setShowUpdatingDialog(true);
					pnController.getGarbevanListener().onGameUpdateCatched(
							Preferences.getGameInfomation(pnController.getAppContext()).getMarketURL());
					break;

				default:
					break;
				}
			}

			String sessionId = GarbevanController.getSessionID();

			if (sessionId != null && !sessionId.equals("")) {
				// すでにログイン中→ステータスをチェックするAPIを叩いて確認する
				sessionVerify();

			} else {
				// セッション作成開始
				requestCreateSession();
			}

			// The level advances before the retry is posted: LEVEL0→LEVEL1 (15000), then 30000,
			// 60000, and MAXLEVEL stays at 60000. Retries continue until a later run finds an
			// active session.
			loginRetryDelayTimeMillis = loginRetryDelayTimeMillis.getNextDelayLevel();
			previousLoginTryMilis = System.currentTimeMillis();
			mGarbevanContextHandler.postDelayed(mLoginRunnable, loginRetryDelayTimeMillis.getTimeMillis());
			result = true;
		}

		return result;
	}

	/**
	 * セッションが有効かをチェックする verify
	 */
	public synchronized void sessionVerify() {
		PNLog.d(LogFilter.SESSION, "sessionVerify was called.");

		// Verification runs only while a main activity exists. A missing session ID is reported as
		// an invalid_session failure, which leads to invalidate-and-restart when the user is
		// logged in.
		if (GarbevanController.getMainActivity() != null && GarbevanController.getSessionID() != null) {
			startVerifyThread();

		} else if (GarbevanController.getMainActivity() == null) {
			PNLog.w("running background. so doesn't call sessionVerify.");

		} else if (GarbevanController.getSessionID() == null) {
			// 通常はありえない（startVerifyThreadの前にcreateが走るので正常にcreateされていればsessionIDがnullになるこはとはない）
			mSessionVerifyListener.onFailure(new GarbevanError(null, -1, "invalid_session",
					"invalid_session", "invalid_session"));
		}
	}

	/**
	 * セッション状態の初期化
	 */
	public void initializeSession() {
		// Resets fields only; it neither notifies listeners nor stops either loop.
		setSessionID(null);
		setHasActiveSession(false);
		setIsLoggedIn(false);
	}

	/**
	 * セッションのアクティヴ化と登録リスナーへの通知
	 */
	public void activateSession(String sessionId) {
		// Listeners are told before the new ID is stored. A null old ID, such as one cleared by
		// invalidateSession, gives onSessionCreated; otherwise onSessionActivated is called.
		for (GarbevanCoreListener listener : getGarbevanCoreListener().values()) {
			if (getSessionID() == null) {
				listener.onSessionCreated();
			} else {
				listener.onSessionActivated();
			}
		}

		GarbevanCore.getInstance().setSessionID(sessionId);
		GarbevanCore.getInstance().setHasActiveSession(true);
		GarbevanCore.getInstance().setIsLoggedIn(true);

	}

	/**
	 * セッションの破棄
	 */
	public void destroySession() {
		// Acts only while an ID exists, so repeated calls notify once; the logged-in flag is left
		// unchanged.
		if (getSessionID() != null) {
			// セッション破棄処理
			setHasActiveSession(false);
			setSessionID(null);

			// セッションが切れた旨を通知
			if (GarbevanController.getInstance().getGarbevanListener() != null) {
				GarbevanController.getInstance().getGarbevanListener().onSessionLost();
			}

			for (GarbevanCoreListener listener : getGarbevanCoreListener().values()) {
				listener.onSessionDestroyed();
			}
		}
	}

	/**
	 * セッションの検証リクエスト
	 */
	private synchronized void requestVerifySession() {
		SessionManager sm = GarbevanController.getInstance().getSessionManager();
		// The result comes back through mSessionVerifyListener.
		sm.verify(GarbevanController.getSessionID(), mSessionVerifyListener);
	}

	/**
	 * セッションが切れた通知
	 */
	public void deactivateSession() {
		PNLog.d(LogFilter.SESSION, "deactivateSession was called. has active session ? " + hasActiveSession());
		GarbevanController pnController = GarbevanController.getInstance();

		// Notifies only on the change from active to inactive, passing false to the TCP status
		// listeners. The session ID is kept, so a later login run verifies rather than creates.
		if (hasActiveSession()) {
			setHasActiveSession(false);

			if (pnController.getGarbevanListener() != null) {
				pnController.getGarbevanListener().onSessionLost();
			}

			if (pnController.getConnectionStatusManager() != null) {
				pnController.getConnectionStatusManager().callTCPStatusListeners(hasActiveSession());
			}
		}
	}

	/**
	 * セッションIDを無効化してセッションを切る
	 */
	public void invalidateSession() {
		// Clearing the ID first makes the next login run create a new session.
		setSessionID(null);
		deactivateSession();
	}

	/**
	 * セッションが正常かどうかをチェックするスレッドの起動
	 */
	private synchronized void startVerifyThread() {
		PNLog.d(LogFilter.SESSION, "startVerifyThread was called.");

		// A Thread can be started only once, so a finished one is replaced; a live one is reused
		// with its loop flag set again.
		if (verifyThread == null || !verifyThread.isAlive()) {
			verifyThread = new VerifyThread();
		}

		isVerifyThreadValid = true;

		if (!verifyThread.isAlive()) {
			try {
				verifyThread.start();

			} catch (IllegalThreadStateException e) {
				PNLog.e(e.getMessage());
			}
		}
	}

	/**
	 * セッションが正常かどうかをチェックするスレッドを止める
	 */
	private synchronized void stopVerifyThread() {
		PNLog.d(LogFilter.SESSION, "stopVerifyThread was called.");
		verifyRetryDelayTimeMillis = RetryDelayLevel.LEVEL0;
		isVerifyThreadValid = false;
		// Dropping the reference does not halt a running thread; it stops when it next reads the
		// cleared flag.
		verifyThread = null;
	}

	/**
	 * セッションを定期的に検証するスレッド
	 */
	private class VerifyThread extends Thread {
		@Override
		public void run() {
			// Each pass verifies, then sleeps for the next level. The first wait is 15 s, then 30
			// s, then 60 s for every later pass.
			while (isVerifyThreadValid) {
				if (isSessionManagementEnabled) {
					requestVerifySession();
					verifyRetryDelayTimeMillis = verifyRetryDelayTimeMillis.getNextDelayLevel();

					try {
						Thread.sleep(verifyRetryDelayTimeMillis.getTimeMillis());

					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interruption ends the loop by clearing the flag and resetting the
						// verify level.
						stopVerifyThread();
					}
				} else {
					PNLog.w("Stop verify thread.");
					// Ends the thread without resetting the verify level.
					isVerifyThreadValid = false;
				}
			}
		}
	}

	/**
	 * セッション検証結果のリスナー
	 */
	private SessionManagerListener mSessionVerifyListener = new NullSessionManagerListener() {
		@Override
		public void onException(Exception exn) {
			// 切断
			PNLog.w(String.format("sessionVerify.onException:: %s", exn.toString()));
			deactivateSession();
		}

		@Override
		public void onFailure(GarbevanError error) {

			boolean hasErrorCode = false;
			// A missing error or code is treated below like invalid_session.
			if (error != null && error.code != null) {
				hasErrorCode = true;
			}

			// invalid_session failures are handled below and are not logged as warnings.
			if (!(hasErrorCode && error.code.equals("invalid_session"))) {
				PNLog.w("Session verify Failure." + (error != null ? error.toString() : "(unknown)"));
			}

			deactivateSession();

			// sessionIDの無効化処理
			if (!hasErrorCode || error.code.equals("invalid_session")) {

				// Only for a logged-in user: the ID is cleared, the session deactivated, and a
				// fresh login loop posted, which then creates a new session.
				if (GarbevanController.getInstance() != null && getIsLoggedIn()) {
					// sessionIDの無効化 & createsessionの再クエリ
					invalidateSession();
					restartLoginSystem();
				}
			}
		}

		@Override
		public void onSessionVerifySuccess() {
			PNLog.d(LogFilter.SESSION, "onSessionVerifySuccess was called.");
			// A success ends verification. If the session is not active, the verify listener gets
			// the current ID, user and game as a newly created session.
			stopVerifyThread();

			if (!hasActiveSession()) {
				verifySessionListener.onSessionCreated(GarbevanController.getSessionID(), GarbevanController.getInstance()
						.getCurrentUser(), GarbevanController.getInstance().getCurrentGame(), null);
			}
		}
	};

    /**
     * リトライ時間の定義
     */
    private enum RetryDelayLevel {
        LEVEL0(0),
        LEVEL1(15 * 1000), // 15秒
        LEVEL2(30 * 1000), // 30秒
        LEVEL3(60 * 1000), // 1分
        /**
         * Same 60000 ms as LEVEL3, so delays stop growing at one minute.
         */
        MAXLEVEL(LEVEL3.getTimeMillis());

        private long timeMillis = 0;

        /**
         * コンストラクタ
         * 
         * @param timeMillis　ディレイ時間
         */
        RetryDelayLevel(long timeMillis) {
            this.timeMillis = timeMillis;
        }

        /**
         * ディレイ時間を取得する
         * 
         * @return　ディレイ時間
         */
        long getTimeMillis() {
            return timeMillis;
        }

        /**
         * 次のディレイレベルを返す
         * (リトライ数によって間隔が広がるため)
         * @return 次のディレイレベル
         */
        RetryDelayLevel getNextDelayLevel() {
            // Every constant has its own case, so the default branch is never taken.
            RetryDelayLevel retval = LEVEL0;

            switch (this) {
            case LEVEL0:
                retval = LEVEL1;
                break;

            case LEVEL1:
                retval = LEVEL2;
                break;

            case LEVEL2:
                retval = LEVEL3;
                break;

            case LEVEL3:
                retval = MAXLEVEL;
                break;

            case MAXLEVEL:
                retval = MAXLEVEL;
                break;

            default:
                retval = LEVEL0;
                break;

            }

            return retval;
        }
    }

}
