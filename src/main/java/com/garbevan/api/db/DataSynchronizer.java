/*
 * Reconciles the data saved on the user's device with the data on the server, in two stages that
 * run off the calling thread. startSynchronization stores a listener in a static field and starts
 * SynchronizationThread. That thread first syncs master data through MasterManager, unless only
 * feature data was requested, and then starts FeatureDataSynchronizationThread. The feature thread
 * posts the item, achievement and leaderboard syncs onto the main looper and waits on a latch
 * until all three report back. It then checks the shared failure map on the main looper, and the
 * outcome reaches the static listener through callSuccessListener or callFailureListener.
 */
package com.garbevan.api.db;

import android.os.Handler;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * ユーザが持つデバイスに保存されたデータ(ローカル）とサーバ上データを突き合わせを行う.
 *
 */
public class DataSynchronizer {

    /**
     * 同期処理完了通知リスナー
     */
    public interface DataSynchronizerListener {

        /**
         * 同期が正常に完了した場合呼び出される.
         */
        void onSuccess();

        /**
         * 同期処理に失敗した場合呼び出される.
         * @param error Pankiaエラー.
         */
        void onFailure(GarbevanError error);
    }

    /**
     * One static slot shared by every run. Each startSynchronization call overwrites it, so a run
     * still in progress reports to whichever listener was registered most recently; while it is
     * null, results are dropped.
     */
    private static DataSynchronizerListener mDataSynchronizerListener = null;

    /**
     * Masterデータとすべてのfeatureデータの同期を行う.
     * 同期が終了すると指定したリスナーに通知が行われる。
     *
     * @param _listener 同期完了通知リスナー.
     * @param isFeatureDataOnly Featureデータのみの同期かどうかを指定する.falseでMasterも含む.
     *
     */
    public static synchronized void startSynchronization(boolean isFeatureDataOnly, DataSynchronizerListener _listener) {

        // リスナー準備
        mDataSynchronizerListener = _listener;

        // 同期処理開始
        SynchronizationThread thread = new SynchronizationThread(isFeatureDataOnly);
        // Returns at once; the outcome is always delivered later through a post to the main
        // looper, never synchronously from this call.
        thread.start();
    }

    /**
     * 同期処理成功通知リスナー呼び出し.
     */
    static void callSuccessListener() {
        // When no listener is registered, nothing is posted and the success is discarded.
        final DataSynchronizerListener listener = mDataSynchronizerListener;
        if (listener != null) {
            // Posting to the main looper makes onSuccess run on the UI thread, whichever worker
            // thread finished the sync.
            Handler mainHandler = new Handler(GarbevanController.getInstance().getAppContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the task is posted, not when it runs, so the
                    // listener current at posting time receives the result.
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * 同期失敗通知リスナー呼び出し.
     * @param error Pankiaエラー.
     */
    static void callFailureListener(final GarbevanError error) {
        final DataSynchronizerListener listener = mDataSynchronizerListener;
        if (listener != null) {
            Handler mainHandler = new Handler(GarbevanController.getInstance().getAppContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // error can be null: the feature stage and both interrupted waits report
                    // failure without an error object, and a master failure passes MasterManager's
                    // error as given.
                    listener.onFailure(error);
                }
            });
        }
    }

    /**
     * 同期処理終了リスナー.
     */
    interface FeatureDataListener {

        /**
         * 同期処理正常完了通知.
         */
        void onSuccess();

        /**
         * 同期処理失敗通知.
         * @param error エラー.
         */
        void onFailure(GarbevanError error);
    }

    /**
     * Featureデータの同期を行う.
     * itemの所有情報、アチーブメント達成情報、リーダーボードスコア情報の同期を行う.
     * 同期が終了すると指定したリスナーが呼び出される。
     */
    static class FeatureDataSynchronizationThread extends Thread {

        private static final String KEY_ITEM = "Items";
        private static final String KEY_ACHIEVEMENT = "Achievements";
        private static final String KEY_LEADERBOARD = "Leaderboards";

        
        /**
         * One entry per sub-sync. Its length sizes both the failure map and the latch count, so
         * each element needs exactly one matching countDown in run, or await never returns.
         */
        static final String[] SYNC_ELEMENTS = new String[] { KEY_ITEM, KEY_ACHIEVEMENT, KEY_LEADERBOARD };
        
        private static final int SYNC_ELEMENT_NUM = SYNC_ELEMENTS.length;
        
        FeatureDataListener mFeatureDataListener = null;
        /**
         * Per-element failure flags, all false at construction through an instance initializer on
         * an anonymous HashMap subclass, which is why it declares a serialVersionUID. The sync
         * callbacks set an entry to true, and run ORs all values together.
         */
        Map<String, Boolean> isSynchronizationFailed = new HashMap<String, Boolean>(SYNC_ELEMENT_NUM) {
            private static final long serialVersionUID = 1L;

            {
                for(String key : SYNC_ELEMENTS) {
                    put(key, false);
                }
            }
        };

        /**
         * The listener receives the combined result of all three elements.
         */
        public FeatureDataSynchronizationThread(FeatureDataListener _listener) {
            mFeatureDataListener = _listener;
        }

        @Override
        public void run() {
            // 同期とのトリガーとなるlatch
            final CountDownLatch synchronizeLatch = new CountDownLatch(SYNC_ELEMENT_NUM);

            // The three sync calls are started from the main looper while this worker thread
            // blocks on the latch. Each callback path counts down once, whether the element
            // succeeded, failed or was disabled.
            Handler mainHandler = new Handler(GarbevanController.getInstance().getAppContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronizeItemOwnerships(new SynchronizeListener() {
                        @Override
                        public void onFinished() {
                            synchronizeLatch.countDown();
                        }
                    });
                    synchronizeUnlockedAchievements(new SynchronizeListener() {
                        @Override
                        public void onFinished() {
                            synchronizeLatch.countDown();
                        }
                    });
                    synchronizeLeaderboardScores(new SynchronizeListener() {
                        @Override
                        public void onFinished() {
                            synchronizeLatch.countDown();
                        }
                    });
                }
            });

            // 同期終了待ち
            try {
                // Waits with no timeout until all three elements have called onFinished.
                synchronizeLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interruption, failure is reported directly from this worker thread instead of
                // through the main looper. The listener supplied by SynchronizationThread then
                // posts it to the main thread anyway.
                mFeatureDataListener.onFailure(null);
                return;
            }

            // 同期失敗が含まれていないかを確認
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // 同期失敗が含まれていないかを確認
                    Boolean isFailed = false;
                    // The result check runs on the main looper. Example: items succeeded,
                    // achievements failed and leaderboards are disabled, so the flags are false,
                    // true and false. The OR is true, and onFailure(null) is reported.
                    for (Boolean b : isSynchronizationFailed.values()) {
                        isFailed |= b;
                    }
                    if (isFailed) {
                        PNLog.w("synchronized timed out.");
                        // No GarbevanError is passed; which element failed is visible only in the
                        // logs.
                        mFeatureDataListener.onFailure(null);
                    } else {
                        PNLog.i(LogFilter.DB, "All synchronized Finished. ");
                        mFeatureDataListener.onSuccess();
                    }
                }
            });

        }

        /**
         * 所有アイテム情報の同期を行う.
         */
        void synchronizeItemOwnerships(final SynchronizeListener listener) {
            // When the config disables items, the element counts as finished and not failed, so a
            // disabled feature never makes the overall sync fail.
            if (GarbevanController.getInstance().getConfig().isItemsEnabled()) {
                ItemHistory.getInstance().startSynchronizationWithServer(new ItemHistory.syncServerListener() {
                    @Override
                    public void onSuccess() {
                        PNLog.i(LogFilter.DB, "Success, synchronized data of item.");
                        listener.onFinished();
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        PNLog.w("Failed, synchronized data of item");
                        // The flag is set before onFinished so that the check posted after await
                        // returns already sees it.
                        isSynchronizationFailed.put(KEY_ITEM, true);
                        listener.onFinished();
                    }

                    @Override
                    public void onException(Exception exn) {
                        PNLog.w("Exception, synchronized data of item. " + ((exn == null) ? "Exception is null" : exn.getMessage()));
                        isSynchronizationFailed.put(KEY_ITEM, true);
                        listener.onFinished();
                    }
                });
            } else {
                listener.onFinished();
            }
        }

        /**
         * アチーブメント情報の同期を行う.
         */
        void synchronizeUnlockedAchievements(final SynchronizeListener listener) {
            // Same rule as items: when achievements are disabled, the element finishes at once
            // without a failure flag.
            if (GarbevanController.getInstance().getConfig().isAchievementEnabled()) {
                LocalAchievementDB.getInstance().startSynchronizationWithServer(new LocalAchievementDB.syncServerListener() {

                    @Override
                    public void onSuccess() {
                        PNLog.i(LogFilter.DB, "Success, synchronized data of achievement.");
                        listener.onFinished();
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        PNLog.w("Failed, synchronized data of achievement.");
                        isSynchronizationFailed.put(KEY_ACHIEVEMENT, true);
                        listener.onFinished();
                    }

                    @Override
                    public void onException(Exception exn) {
                        PNLog.w("Exception, synchronized data of achievement. " + ((exn == null) ? "Exception is null" : exn.getMessage()));
                        isSynchronizationFailed.put(KEY_ACHIEVEMENT, true);
                        listener.onFinished();
                    }
                });
            } else {
                listener.onFinished();
            }
        }

        /**
         * リーダーボードスコア情報の同期を行う.
         */
        void synchronizeLeaderboardScores(final SynchronizeListener listener) {
            if (GarbevanController.getInstance().getConfig().isLeaderboardsEnabled()) {
                // Unlike the item and achievement listeners, this one has no onException; only
                // onSuccess and onFailure count the latch down.
                LocalLeaderboardDB.getInstance().startSynchronizationWithServer(new LocalLeaderboardDB.syncServerListener() {

                    @Override
                    public void onSuccess() {
                        PNLog.i(LogFilter.DB, "Success, synchronized data of leaderboard.");
                        listener.onFinished();
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        PNLog.w("Failed, synchronized data of leaderboard.");
                        isSynchronizationFailed.put(KEY_LEADERBOARD, true);
                        listener.onFinished();
                    }
                });
            } else {
                listener.onFinished();
            }
        }

        /**
         * A bare completion signal used only to count down the latch. Success or failure is
         * recorded separately in isSynchronizationFailed.
         */
        interface SynchronizeListener {
            void onFinished();
        }
    }

    /**
     * Master、Featureデータの同期を行う.
     */
    static class SynchronizationThread extends Thread {

        /**
         * When true, run skips the master stage and goes straight to the feature data.
         */
        boolean isFeatureDataOnly = false;

        public SynchronizationThread(boolean isFeatureDataOnly) {
            super();
            this.isFeatureDataOnly = isFeatureDataOnly;
        }

        @Override
        public void run() {
            // Master同期処理
            if (!isFeatureDataOnly) {
                // Holds this thread until MasterManager's callback has fired once.
                CountDownLatch mLatchForMaster = new CountDownLatch(1);
                // A one-element array lets the anonymous callback pass a result back to run,
                // because the callback cannot assign a local variable.
                final boolean[] isSynchronizationRequired = new boolean[1];

                // Master情報を同期
                MasterManager.getInstance().syncMasterDataWithServer(new MasterManager.syncServerListener() {

                    @Override
                    public void onSuccess() {
                        // Guests stop after master data: success is reported here and the feature
                        // sync is skipped. Registered users go on to the feature stage, which
                        // reports the final result.
                        if (!GarbevanController.getInstance().getCurrentUser().isGuest()) {
                            PNLog.i(LogFilter.MASTER, "Master data synchronization has done.");
                            isSynchronizationRequired[0] = true;
                        } else {
                            PNLog.i(LogFilter.MASTER, "Master data is only synchronized data becase current user is guest.");
                            isSynchronizationRequired[0] = false;
                            callSuccessListener();
                        }
                        mLatchForMaster.countDown();
                    }

                    @Override
                    public void onFailure(GarbevanError error) {
                        PNLog.w("Failed to synchronize master data. Error: " + ((error != null) ? error.getErrorMessage() : "unknown"));
                        isSynchronizationRequired[0] = false;
                        // The failure is reported immediately, and the false flag makes run return
                        // before the feature stage.
                        callFailureListener(error);
                        mLatchForMaster.countDown();
                    }

                });

                // Master同期終了待ち
                try {
                    mLatchForMaster.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait is reported as failure with no error object, and feature
                    // sync is not started.
                    callFailureListener(null);
                    return;
                }
                
                //ゲストユーザの場合やMaster同期失敗時は、リスナー通知済みのためここで処理を中断する
                if(!isSynchronizationRequired[0])
                    return;
            }

            // Featureデータ同期
            new FeatureDataSynchronizationThread(new FeatureDataListener() {
                // Feature results are forwarded to the static listener. SynchronizationThread ends
                // right after starting this thread and does not wait for it.
                @Override
                public void onSuccess() {
                    callSuccessListener();
                }

                @Override
                public void onFailure(GarbevanError error) {
                    callFailureListener(error);
                }
            }).start();

        }

    }
}
