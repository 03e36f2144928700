/*
 * Runs database commands on one dedicated thread with its own Looper, passing them in through that
 * thread's Handler. initialize builds the LocalDBHelper, which opens the database on the caller's
 * thread, and then starts this thread. post blocks the caller until the command has run and
 * rethrows on the caller's thread any RuntimeException the command threw. A latch makes post wait
 * until run has created the Handler.
 */
package com.garbevan.api.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

import net.sqlcipher.database.SQLiteDatabase;

public class LocalDB extends Thread {

	/**
	 * Null until initialize runs; each further call to initialize creates a new helper and starts
	 * another thread.
	 */
	private static LocalDB instance;
	private LocalDBHelper helper;
	private Handler handler;
	/**
	 * Counted down in run once handler is set, so getHandler never returns a handler before it
	 * exists.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	
	/**
	 * SQLiteDatabase に対するコマンドを実装するためのインターフェイス
	 */
	public interface Command{
		
		void execute(SQLiteDatabase db);
	}
	
	/**
	 * ローカルDBのインスタンスを取得する
	 * @return
	 */
	public synchronized static LocalDB getInstance() {
		
		return instance;
	}
	
	private LocalDB(Context context, int newVersion, String password) {
		
		helper = new LocalDBHelper(context, newVersion, password);
		start();
	}
	
	
	/**
	 * ローカルDBを初期化
	 * @param context
	 * @param newVersion
	 * @param password
	 */
	public static void initialize(Context context, int newVersion, String password){
		
		instance = new LocalDB(context, newVersion, password);
	}
	
	@Override
	public void run() {
		Looper.prepare();
		
		// handleMessage is empty because work arrives as Runnables through handler.post, not as
		// Messages.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			}
		};
		ready.countDown();
		Looper.loop();
	}

	/**
	 * Keeps waiting through interrupts, then restores the interrupt flag so the caller can still
	 * see it.
	 */
	private Handler getHandler() {
		boolean interrupted = false;
		while (true) {
			try {
				ready.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

    /**
     * LocalDB用のスレッドにコマンドを渡す
     * @param command
     */
    public void post(final Command command) {

      // A command that posts another command is already on this thread; queueing it and waiting
      // would block the thread on itself, so it runs inline.
      if (Thread.currentThread().getId() == getHandler().getLooper().getThread().getId()) {
          command.execute(helper.getDatabase());
      } else {
            // Released in the finally block, so the caller is woken even when the command throws.
            final CountDownLatch latch = new CountDownLatch(1);
            final RuntimeException[] error = new RuntimeException[1];
            handler.post(new Runnable() {

                public void run() {
                    // If the command throws, the exception is handed back to the caller.
                    try {
                        command.execute(helper.getDatabase());
                    } catch (RuntimeException e) {
                        error[0] = e;
                    } finally {
                        latch.countDown();
                    }
                }
         });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (error[0] != null) {
                throw error[0];
            }
       }
    }
}
