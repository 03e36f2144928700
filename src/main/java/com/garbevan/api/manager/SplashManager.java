/*
 * Shows, reports and schedules splash announcements. Dialogs are posted to the activity's main
 * looper, and each shown dialog is reported through a ping task carrying the current session id.
 * An ack is sent when onGetNewSplashInfo receives a non-empty list. Submarine splashes go to
 * AlarmManager instead; its broadcast reaches SplashBroadcastReceiver, which posts a notification.
 * All network calls use the controller's shared HTTP service.
 */
package com.garbevan.api.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Splash;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.SplashAckTask;
import com.garbevan.api.tasks.SplashPingTask;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.SplashDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public class SplashManager implements Preferences.SaveSplashesListener {
	public static final long SPLASH_MAX_WAITTIME = 10 * 1000; // millis sec
	public static final int MAX_SPLASH_QUANTITY = 1;
	
	
	/**
	 * A splash is alive for less than SPLASH_MAX_WAITTIME after the core's start-active time.
	 * Started at 1000 ms, it is alive at 9000 because the gap is 8000. At 11000 the gap reaches
	 * 10000 and it is not, since equality counts as expired.
	 */
	public boolean isAliveSplash() {
		if(SPLASH_MAX_WAITTIME <= (System.currentTimeMillis() - GarbevanCore.getInstance().getStartActiveTime()) ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Picks a random active splash from Preferences. If there is one and an activity is given, the
	 * dialog, displayed ping, count increment and saved count all run later on the main thread.
	 * The return value is true whether or not anything was queued.
	 */
	public boolean showSplashAtRandom(final Context context, final Activity activity) {
		PNLog.d(LogFilter.SPLASH, "Start");
		
		final Splash splash = Preferences.getActiveSplashAtRandom(context);
		
		if(null != splash && null != activity){
			Handler handler = new Handler(activity.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					PNLog.d(LogFilter.SPLASH, "Show Dialog");
					new SplashDialog(activity, splash, null).show();
					
					pingDisplayed(String.valueOf(splash.getSplashId()));
					
					splash.incrementDisplayCount();
					
					Preferences.updateDisplayCountForSplash(context, splash);
				}
			});
		}
		
		PNLog.d(LogFilter.SPLASH, "End");
		
		return true;
	}
	
	/**
	 * Shows the given splash with the caller's listener on the main thread. Unlike
	 * showSplashAtRandom, it neither changes nor saves a display count. It needs a non-null
	 * activity and context, and it also returns true in every case.
	 */
	public boolean showSplash(final Context context, final Activity a, final Splash s, final SplashManagerListener listener) {
		PNLog.d(LogFilter.SPLASH, "Start");
		
		if(null != a && null != context) {
			Handler handler = new Handler(a.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					PNLog.d(LogFilter.SPLASH, "Show Dialog");
					new SplashDialog(a, s, listener).show();
					
					pingDisplayed(String.valueOf(s.getSplashId()));
				}
			});
		}
		PNLog.d(LogFilter.SPLASH, "End");
		return true;
	}

	/**
	 * The three ping helpers differ only in the targets value: alert_accepted, visited or
	 * displayed.
	 */
	public SplashPingTask pingAlertAccepted(String splash_id) {
		PNLog.d(LogFilter.SPLASH, "Start");
		HashMap<String, String> hash = new HashMap<String, String>(1);
		hash.put("targets", "alert_accepted");
		return ping(splash_id, hash);
	}
	
	public SplashPingTask pingVisited(String splash_id) {
		PNLog.d(LogFilter.SPLASH, "Start");
		HashMap<String, String> hash = new HashMap<String, String>(1);
		hash.put("targets", "visited");
		return ping(splash_id, hash);
	}
	
	public SplashPingTask pingDisplayed(String splash_id) {
		PNLog.d(LogFilter.SPLASH, "Start");
		HashMap<String, String> hash = new HashMap<String, String>(1);
		hash.put("targets", "displayed");
		return ping(splash_id, hash);
	}
	
	
	/**
	 * Request fields are session, then id, then every option entry. The option map must be
	 * non-null, because its key set is read without a check.
	 */
	private SplashPingTask ping(String splash_id, HashMap<String, String> option) {
		GarbevanController pnController = GarbevanController.getInstance();
		HTTPService hs = pnController.getHttpService();
		SplashPingTask task = new SplashPingTask(hs);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("session", GarbevanController.getSessionID()) );
		pairs.add(new BasicNameValuePair("id", splash_id) );
		
		Set<String> keys = option.keySet();
		Iterator<String> itr = keys.iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			String param = (String)option.get(key);
			pairs.add(new BasicNameValuePair(key, param) );
		}
		
		return (SplashPingTask)task.execute(pairs);
	}
	
	/**
	 * The acknowledgement carries the session id alone.
	 */
	public SplashAckTask ack() {
		PNLog.d(LogFilter.SPLASH, "Start");
		GarbevanController pnController = GarbevanController.getInstance();
		HTTPService hs = pnController.getHttpService();
		SplashAckTask task = new SplashAckTask(hs);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("session", GarbevanController.getSessionID()) );
		return (SplashAckTask)task.execute(pairs);
	}

	/**
	 * New splashes were cached: their receipt is acknowledged to the server.
	 */
	@Override
	public void onGetNewSplashInfo(List<Splash> splashes) {
		// An empty list sends no ack.
		if (!splashes.isEmpty()) {
			ack();
		}
	}
	
	/**
	 * Sets an alarm for each submarine splash that Preferences returns for time, firing at that
	 * splash's start date; non-submarine splashes are skipped. The controller's main activity
	 * serves as the alarm's context.
	 */
	public void setSubmarineSplashesAtTime(long time) {
		GarbevanController controller = GarbevanController.getInstance(); 
	    Context context = controller.getAppContext();
	    Config config = controller.getConfig();

		List<Splash> splashes = Preferences.getSplashesAtTime(context, time);
		
		for(Splash s: splashes) {
			if(s.isSubmarine())
				setToAlarmManager(GarbevanController.getMainActivity(), config, s, s.getStartAtToDate().getTime());
		}
	}
	
	private void setToAlarmManager(Activity activity, Config config, Splash splash, long timeMillis) {
		// secondsleft is used only for the log; a start already in the past gives a negative
		// value.
		long secondsleft = (timeMillis - System.currentTimeMillis()) / 1000; 
		PNLog.d(LogFilter.SPLASH, "Start "+splash.getSplashId() + " @ " + secondsleft + "sec.");
		
		
		Intent intent = new Intent(activity, SplashBroadcastReceiver.class);
		intent.putExtra("splash_id", splash.getSplashId());
		intent.putExtra("text", splash.getText());
		// Game key and secret travel in the intent encrypted with the splash's start-at value as
		// the key.
		intent.putExtra("game_key", Aes256.getString(splash.getStartAt(), config.getGameKey()));
		intent.putExtra("game_secret", Aes256.getString(splash.getStartAt(), config.getGameSecret()));
		// The request code is the splash id, and FLAG_UPDATE_CURRENT replaces an existing pending
		// intent's extras. So scheduling the same splash again overwrites its alarm rather than
		// adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(activity,
														splash.getSplashId(),
														intent,
														PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP treats timeMillis as wall-clock time and wakes the device when the alarm
		// fires.
		am.set(AlarmManager.RTC_WAKEUP,
				timeMillis,
				pi);
		PNLog.d(LogFilter.SPLASH, "End");
	}

	private void cancelSplashFromAlarmManager(Activity activity, Splash splash) {
		PNLog.d(LogFilter.SPLASH, "Start");
		
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		
		// Pending-intent matching ignores extras. This bare intent, with the same receiver and the
		// splash id as request code, therefore finds the one built in setToAlarmManager, and its
		// alarm is cancelled.
		Intent intent = new Intent(activity, SplashBroadcastReceiver.class);
		
		PendingIntent pi = PendingIntent.getBroadcast(activity,
				splash.getSplashId(),
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pi);
		
		PNLog.d(LogFilter.SPLASH, "End");
	}
	
}
