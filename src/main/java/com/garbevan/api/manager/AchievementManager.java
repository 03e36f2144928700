/*
 * Handles achievement unlocking for a user, combining the local achievement store with server
 * requests and on-screen notifications. unlock writes the IDs to the local store first and then,
 * for a signed-in non-guest user, sends them in one request, while unlocks asks the server for a
 * user's unlocked list. The static helpers join MasterManager's achievement list with the local
 * store to list, count or filter unlocked achievements. showUnlockNotification must run before the
 * IDs are stored locally, because it only counts and announces achievements that are still locked.
 */
package com.garbevan.api.manager;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.garbevan.Achievement;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.api.db.LocalAchievementDB;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.AchievementUnlockTask;
import com.garbevan.api.tasks.AchievementUnlocksTask;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class AchievementManager {
    
    /**
     * Throws for a null user or service or an empty ID list; otherwise returns the running task,
     * or null after reporting a not-logged-in failure to the listener.
     */
    public final AchievementUnlockTask unlock(User user, HTTPService service, List<Integer> achievementIds, AchievementManagerListener listener) throws IllegalArgumentException {
        if (user == null) {
            throw new IllegalArgumentException("Invalid parameter is found. (user)");
        }
        if (service == null) {
            throw new IllegalArgumentException("Invalid parameter is found. (httpService)");
        }
        if (achievementIds == null || achievementIds.size() == 0) {
            throw new IllegalArgumentException("Invalid paramter is found. (achievementIds)");
        }
        LocalAchievementDB localUserAchievementDb = LocalAchievementDB.getInstance();
        // The local unlock is written before the session check, so guests and signed-out users
        // still keep the unlock on the device.
        localUserAchievementDb.unlockAchievements(achievementIds, user.getUserId());

        AchievementUnlockTask achievementUnlockTask = null;
        if (user.isGuest() || achievementIds.size() == 0 || GarbevanCore.getInstance().getSessionID() == null) {
            listener.onFailure(GarbevanError.getNotLoggedInError());
        } else {
            AchievementUnlockTask task = new AchievementUnlockTask(service, listener);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            params.add(new BasicNameValuePair("achievements", StringUtil.join(achievementIds)));
            achievementUnlockTask = (AchievementUnlockTask) task.execute(params);
        }
        return achievementUnlockTask;
    }

    /**
     * Returns null when the user is a guest or no session is active, and unlike unlock the
     * listener may be null here; user and game are sent only when non-null.
     */
    public final AchievementUnlocksTask unlocks(User _user, HTTPService service, String gameId, AchievementManagerListener listener) {        
        AchievementUnlocksTask achievementUnlocksTask = null;
        if (_user.isGuest() || !GarbevanCore.getInstance().hasActiveSession()) {
            if (listener != null) listener.onFailure(GarbevanError.getNotLoggedInError());
        } else {
            AchievementUnlocksTask task = new AchievementUnlocksTask(service, listener);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            if (_user.getUsername() != null) {
                params.add(new BasicNameValuePair("user", _user.getUsername()));
            }
            if (gameId != null) {
                params.add(new BasicNameValuePair("game", gameId));
            }
            achievementUnlocksTask = (AchievementUnlocksTask) task.execute(params);
        }

        return achievementUnlocksTask;
    }

    /**
     * The result follows the master list's order and holds new Achievement objects built from the
     * master entries; IDs in the local store but absent from the master list are dropped.
     */
    public static List<Achievement> getUnlockedAchievements(User user) {
        List<Integer> unlockedIds = LocalAchievementDB.getInstance().getUnlockedAchievements(user.getUserId());
        List<Achievement> unlocked = new ArrayList<Achievement>(unlockedIds.size());
        for(Achievement achievement : MasterManager.getInstance().getAchievements()) {
            if (unlockedIds.contains(achievement.getAchievementId())) {
                unlocked.add(new Achievement(achievement));
            }
        }
        return unlocked;
    }
    
    /**
     * Sums getValue over the unlocked list, e.g. two unlocked achievements worth 10 and 25 give
     * 35.
     */
    public static int getPointOfUnlockedAchevements(User _user) {
        int point = 0;
        for(Achievement achievement : getUnlockedAchievements(_user)) {
            point += achievement.getValue();
        }
        return point;
    }

    /**
     * Returns, in input order, the IDs the current user has not unlocked in the local store; null
     * or empty input gives an empty list, and a repeated ID appears each time.
     */
    public static List<Integer> getLockedAchievements(List<Integer> achievementIds) {
        List<Integer> lockBulkAchievementIds = new ArrayList<Integer>();
        if (achievementIds == null || achievementIds.size() < 1)
            return lockBulkAchievementIds;
        
        int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
        for (Integer id : achievementIds) {
            if(!LocalAchievementDB.getInstance().isAchievementUnlocked(id, userId)) {
                lockBulkAchievementIds.add(id);
            }
        }
        return lockBulkAchievementIds;
    }
    
    /**
     * @param garbevan
     * @param achievementIds
     * @return unlocked point
     */
    public static int showUnlockNotification(GarbevanController garbevan, List<Integer> achievementIds) {
    	if (garbevan == null) {
    		throw new IllegalArgumentException("Garbevan is null.");
    	}
    	
        if (achievementIds.size() < 1) {
            throw new IllegalArgumentException("achievementIds is empty.");
        }
		int userId = garbevan.getCurrentUser().getUserId();
		
		HashMap<Integer, Achievement> achievements = new HashMap<Integer, Achievement>();
		for(Achievement achievement : MasterManager.getInstance().getAchievements()) {
			achievements.put(achievement.getAchievementId(), achievement);
		}
		
		int totalPointOfUnlockedAchievements = 0;
		// Example: IDs [3, 5] where 3 is already unlocked and 5 is worth 10 return 10. IDs missing
		// from the master list are skipped, and because nothing is stored here a repeated ID is
		// counted each time.
		for(Integer achievementId : achievementIds) {
			if(achievements.containsKey(achievementId)) {
				if (!LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, userId)) {
					// The config setting decides only whether the notification appears; the points
					// are added either way.
					if (garbevan.getConfig().shouldShowAchievementNotification()) {
						showNotification(garbevan, achievements.get(achievementId));
					}
					totalPointOfUnlockedAchievements += achievements.get(achievementId).getValue();
				}
			}
		}
		return totalPointOfUnlockedAchievements;
    }

    private static void showNotification(final GarbevanController pnController, final Achievement achieve) {
		// The icon is built on a worker thread because it may open a network stream, then the
		// notification is shown through a Handler on the main looper.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// This achievement is unlocked now, So we should show notification.
				final Drawable image = AchievementManager.getAchievementIcon(pnController, achieve);
				
				Handler handler = new Handler(pnController.getAppContext().getMainLooper());
				handler.post(new Runnable() {
					public void run() {
				        NotificationManager manager = pnController.getNotificationManager();
				        manager.show(image, achieve.getTitle(),
				        		achieve.getValueString(),
				        		achieve.getDescription(),
				        		null);						
					}
				});
			}
		});
		t.start();
    }

    public boolean isUnlockedAchievement(int achievementId) {
        // Only negative IDs are rejected, and the answer comes from the current user's local
        // record, not the server.
        if (achievementId < 0) {
            throw new IllegalArgumentException("Invalid achievement ID.");
        }
        return LocalAchievementDB.getInstance().isAchievementUnlocked(achievementId, GarbevanController.getInstance().getCurrentUser().getUserId());
    }
    
    /**
     * Returns null for null input; when IDs repeat, the later achievement replaces the earlier
     * one.
     */
    private static final Map<Integer, Achievement> getMapFromList(List<Achievement> list) {
        Map<Integer, Achievement> map = null;
        if (list == null) {
            map = null;
        } else {
            map = new HashMap<Integer, Achievement>();
            for (Achievement achievement : list) {
                map.put(achievement.getAchievementId(), achievement);
            }
        }
        return map;
    }

    static Drawable getAchievementIcon(GarbevanController garbevan, Achievement achievement) {
        // Downloads the icon only when online and the URL's file name is not missing.png; any
        // failure, such as a malformed URL or a stream error, is logged and leads to the default
        // drawable.
        if (garbevan.isConnectedToNetwork() && achievement.getIconUrl() != null) {
        	try {
				URL iconUrl = new URL(achievement.getIconUrl());
				File file = new File(iconUrl.getPath());
				if (!file.getName().equals("missing.png")) {
					InputStream is = iconUrl.openStream();
				   return new BitmapDrawable(BitmapFactory.decodeStream(is));
				}
			} catch (Exception e) {
				PNLog.e(e);				
			}
        }
        // fall back to default icon.
        return garbevan.getAppContext().getResources().getDrawable(R.drawable.pn_achievement_point_icon);
    }

}
