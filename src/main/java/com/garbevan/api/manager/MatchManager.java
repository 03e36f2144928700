package com.garbevan.api.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garbevan.GameSet;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.MatchFinishTask;
import com.garbevan.api.tasks.MatchStartTask;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is a manager of match.
 *
 */
public class MatchManager {

	/**
	 *  (Contribute) Starts the match in the room and locks the room.
	 * @param name Room id.
	 * @param listener
	 */
	public final MatchStartTask start(String name, MatchManagerListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		MatchStartTask matchStartTask = 
			new MatchStartTask(httpService, listener);
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(
				new BasicNameValuePair("room", name));
		// The room is always locked when the match starts.
		params.add(
				new BasicNameValuePair("lock", "true"));
		return (MatchStartTask) matchStartTask.execute(params);
	}

	/**
	 *  (Contribute) Finishes the match started by start().
	 * @param name Room id.
	 * @param userNames It is the name of a user match ended.
	 * @param matchPoints It is the grade points that will vary depending on the match user ended.
	 * @param matchScores It is the score of the match user ended.
	 * @param listener
	 */
	public final MatchFinishTask finish(
			String name, 
			List<String> userNames, 
			List<Integer> matchPoints, 
			List<Long> matchScores,
			MatchManagerListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		MatchFinishTask matchFinishTask = 
			new MatchFinishTask(httpService, listener);
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(
				new BasicNameValuePair("room", name));
		// The three lists are joined separately, and the server matches them up by position.
		params.add(
				new BasicNameValuePair("users", StringUtil.join(userNames)));
		params.add(
				new BasicNameValuePair("match_scores", StringUtil.join(matchScores)));
		params.add(
				new BasicNameValuePair("grade_points", StringUtil.join(matchPoints)));
		return (MatchFinishTask) matchFinishTask.execute(params);
	}

	/**
	 * @param gameSet 
	 * */
	public final MatchFinishTask finish(
			String name,
			GameSet gameSet,
			MatchManagerListener listener) {
		List<String> userNames = new ArrayList<String>(0);
		List<Integer> gradePoints = new ArrayList<Integer>(0);
		List<Long> matchScores = new ArrayList<Long>(0);
		HashMap<String, Integer> gradePointMap = gameSet.getGradePoint();
		HashMap<String, Long> matchScoreMap = gameSet.getMatchScore();
		// Users come from the grade-point map, so a user who has only a match score is left out.
		Set<String> keys = gradePointMap.keySet();
		for(Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
			String userName = iterator.next();
			if (gradePointMap != null && gradePointMap.size() != 0) {
				// Unboxing throws if this user has no grade point in the map.
				int gradePoint = gradePointMap.get(userName);
				userNames.add(userName);
				PNLog.d(LogFilter.GAME_SESSION, "finish. Set Grade Point : " + userName + " to " + gradePoint);
				gradePoints.add(gradePoint);
			}
			if (matchScoreMap != null && matchScoreMap.size() != 0) {
				// A user missing from the score map is sent a score of zero, so the score list
				// keeps its positional alignment with the user list.
				Long storedScore = matchScoreMap.get(userName);
				long matchScore = (storedScore != null) ? storedScore : 0L;
				PNLog.d(LogFilter.GAME_SESSION, "finish. Set Match Scores : " + userName + " to " + matchScore);
				matchScores.add(matchScore);
			}
		}
		return finish(name, userNames, gradePoints, matchScores, listener);
	}

	/**
	 * Displays a notification of the grade point change
	 * @param changePoint
	 */
	public static final void showGradeNotif(int changePoint, int newPoint) {
		GarbevanController garbevan = GarbevanController.getInstance();
		Context context = garbevan.getAppContext();
		
		// The "same" title with an empty message is kept when the change is zero.
		String title = context.getString(R.string.PN_FINISH_SAME_TITLE);
		String message = "";
		if (changePoint > 0) {
			title = context.getString(R.string.PN_FINISH_UP_TITLE);
			message = context.getString(R.string.PN_FINISH_UP_DESCRIPTION);
		} else if (changePoint < 0) {
			title = context.getString(R.string.PN_FINISH_DOWN_TITLE);
			message = context.getString(R.string.PN_FINISH_DOWN_DESCRIPTION);
		}
		// Shows the change followed by the new total, for example "5 (1205)".
		String point = changePoint + " (" + String.valueOf(newPoint) + ")";
    	
    	Drawable image = 
    		context.getResources().getDrawable(R.drawable.pn_grade_icon_small);
		PNLog.d(LogFilter.GAME_SESSION, "onMatchFinish. show title:" + title + ". message:" + message + ". changePoint:" + changePoint + ". newPoint:" + newPoint);
    	garbevan.getNotificationManager().show(
    			image,
    			title,
    			message,
    			null,
    			point);
	}
}
