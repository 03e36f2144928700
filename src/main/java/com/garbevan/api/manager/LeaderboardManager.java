package com.garbevan.api.manager;

import com.garbevan.Leaderboard;
import com.garbevan.LeaderboardFormat;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.db.LocalLeaderboardDB;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.LeaderboardLatestsTask;
import com.garbevan.api.tasks.LeaderboardPostTask;
import com.garbevan.api.tasks.LeaderboardRanksTask;
import com.garbevan.api.tasks.LeaderboardScoresTask;

import java.security.InvalidParameterException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class is a manager of leaderboard ranking.
 *
 */
public class LeaderboardManager {
	
	/**
	 * Gets scores of rankings
	 * @param leaderboard Leaderboard id
	 * @param period Confined to retrieved ranking from a particular time.
	 * @param among Rankings are collected in accordance for the user.
	 * @param offset An offset in the rank retrieval.
	 * @param limit How many ranks take off from.
	 * @param listener
	 */
	public final LeaderboardScoresTask scores(
			int leaderboard,
			String period,
			String among, 
			int offset, 
			int limit,
			String reverse,
			LeaderboardManagerListener listener) { 
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		LeaderboardScoresTask leaderboardScoresTask = 
			new LeaderboardScoresTask(httpService, listener);
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(
				new BasicNameValuePair("leaderboard", String.valueOf(leaderboard)));
		params.add(
				new BasicNameValuePair("period", period));
		params.add(
				new BasicNameValuePair("among", among));
		params.add(
				new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(
				new BasicNameValuePair("limit", String.valueOf(limit)));
		// Reverse is sent only when given, so null leaves the server's default order.
		if (reverse != null)
			params.add(
					new BasicNameValuePair("reverse", reverse));
		return (LeaderboardScoresTask) 
		leaderboardScoresTask.execute(params);
	}

	/**
	 * Gets all ranks which are on the indicated leaderboards
	 * @param leaderboards Leaderboard ids joined into one string.
	 * @param user User name.
	 * @param period Confined to retrieved ranking from a particular time.
	 * @param among Rankings are collected in accordance for the user.
	 * @param listener
	 * @return task, or null without an active session
	 */
	public final LeaderboardRanksTask ranks(
			String leaderboards, 
			String user, 
			String period, 
			String among,
			LeaderboardManagerListener listener) {
		// Without an active session no request is made and the listener is failed at once, so the
		// listener must not be null here.
		if (GarbevanCore.getInstance().hasActiveSession()) {
			HTTPService httpService = GarbevanController.getInstance().getHttpService();
			LeaderboardRanksTask leaderboardRanksTask = 
				new LeaderboardRanksTask(httpService, listener);
			List<BasicNameValuePair> params = 
			 	new ArrayList<BasicNameValuePair>();
			params.add(
					new BasicNameValuePair("session", GarbevanController.getSessionID()));
			params.add(
					new BasicNameValuePair("leaderboards", leaderboards));
			params.add(
					new BasicNameValuePair("user", user));
			params.add(
					new BasicNameValuePair("period", period));
			params.add(
					new BasicNameValuePair("among", among));
			return (LeaderboardRanksTask) leaderboardRanksTask.execute(params);
		} else {
			listener.onFailure(GarbevanError.getNotLoggedInError());
			return null;
		}
	}
	
	/**
	 * Gets latest score for each leaderboard
	 * @param leaderboards Leaderboard ids. 
	 * @param listener
	 */
	public final LeaderboardLatestsTask latests(
			String leaderboards,
			LeaderboardManagerListener listener) {
		// Same session check as ranks: null is returned and the listener is failed at once.
		if (GarbevanCore.getInstance().hasActiveSession()) {
			HTTPService httpService = GarbevanController.getInstance().getHttpService();
			LeaderboardLatestsTask leaderboardLatests = 
				new LeaderboardLatestsTask(httpService, listener);
			List<BasicNameValuePair> params = 
			 	new ArrayList<BasicNameValuePair>();
			params.add(
					new BasicNameValuePair("session", GarbevanController.getSessionID()));
			params.add(
					new BasicNameValuePair("leaderboards", leaderboards));
			return (LeaderboardLatestsTask) leaderboardLatests.execute(params);
		} else {
			listener.onFailure(GarbevanError.getNotLoggedInError());
			return null;
		}
	}

	/**
	 * Returns the matching leaderboard, or null when the id is unknown or no controller exists.
	 */
	public static Leaderboard hasExistLeaderboard(int leaderboardId) {
		GarbevanController controller = GarbevanController.getInstance();
		Leaderboard leaderboard = null;
		if (controller != null) {
			List<Leaderboard> leaderboards = controller.getAllLeaderboards();
			Leaderboard temp = null;
			for (Iterator<Leaderboard> iterator = leaderboards.iterator(); iterator.hasNext(); ) {
				temp = iterator.next();
				if (leaderboardId == temp.getLeaderboardId()) {
					leaderboard = temp;
					break;
				}
			}
		}
		return leaderboard;
	}

	/**
	 * Posts score to local database
	 * @param score
	 * @param leaderboardId
	 * @param leaderboardListener
	 * @return score
	 */
	public final long postScore(
			long score,
			int leaderboardId,
			boolean isDelta,
			LeaderboardManagerListener leaderboardListener) {
		// The current user must exist, since its id is read here without a null check.
		score = LocalLeaderboardDB.getInstance().postScore(
				score,
				leaderboardId,
				GarbevanController.getInstance().getCurrentUser().getUserId(),
				isDelta,
				leaderboardListener);
		return score;
	}
	
	/**
	 * Posts score to the leaderboard
	 * @param score
	 * @param leaderboard Leaderboard id. 
	 * @param listener
	 */
	public final LeaderboardPostTask post(
			long score,
			int leaderboard, 
			boolean isDelta,
			LeaderboardManagerListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
		LeaderboardPostTask leaderboardPostTask = 
			new LeaderboardPostTask(httpService, isDelta, listener);
		List<BasicNameValuePair> params = 
		 	new ArrayList<BasicNameValuePair>();
		params.add(
				new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(
				new BasicNameValuePair("leaderboard", String.valueOf(leaderboard)));
		params.add(
				new BasicNameValuePair("scores", String.valueOf(score)));
		return (LeaderboardPostTask) leaderboardPostTask.execute(params);
	}

	/**
	 * Wraps the leaderboards in a read-only list view of their ids so they can be joined without
	 * copying.
	 */
	public static String getAllLeaderboardIdsString(String separator) {
		final List<Leaderboard> leaderboards = 
			GarbevanController.getInstance().getAllLeaderboards();
		return getLeaderboardIdsString(
				separator,
				new AbstractList<Integer>() {
				    public Integer get(int location) {
				        return leaderboards.get(location).getLeaderboardId();
				    }
				    public int size() {
				        return leaderboards.size();
				    }
				});
	}

	/**
	 * Every id is followed by the separator, including the last, so ids 1, 2 with "," give "1,2,".
	 * A null separator joins the ids with nothing between them.
	 */
	public static String getLeaderboardIdsString(String separator, List<Integer> leaderboards) {
		if (separator == null) {
			separator = "";
		}
		// Null or empty input gives an empty string.
		if (leaderboards == null || leaderboards.size() == 0) {
			return "";
		}
		StringBuffer leaderboadIds = new StringBuffer();
		for (int leaderboard: leaderboards) {
			leaderboadIds.append(String.valueOf(leaderboard));
			leaderboadIds.append(separator);
		}
		return leaderboadIds.toString();
	}

	// Leaderboard Score
	/**
	 * Gets latest score on leaderboard of the user
	 * @param leaderboard
	 * @param user
	 * @return
	 */
	private final long getCurrentScoreAtUser(Leaderboard leaderboard, User user) {
		return LocalLeaderboardDB.getInstance().getCurrentScoreOnLeaderboard(leaderboard, user.getUserId()).score;
	}

	public final long latestScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		// Only integer-format leaderboards can be read as a raw long; other formats must use their
		// own converter.
		if (leaderboard.getFormat() != LeaderboardFormat.LeaderboardFormatInteger)
			throw new InvalidParameterException("Leaderboard format is required type of Integer");
		return getCurrentScoreAtUser(leaderboard, user);
	}

	public final float latestFloatScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		return toFloatScore(getCurrentScoreAtUser(leaderboard, user), leaderboard.getFormat());
	}

	public final double latestTimeScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		return toTimeScore(getCurrentScoreAtUser(leaderboard, user), leaderboard.getFormat());
	}

	public final long latestMoneyScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		if (leaderboard.getFormat() != LeaderboardFormat.LeaderboardFormatMoneyWholeNumbers) {
			throw new InvalidParameterException("Leaderboard format is required type of MoneyWholeNumbers");
		}
		return getCurrentScoreAtUser(leaderboard, user);
	}

	public final float latestFloatMoneyScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		return toFloatMoneyScore(getCurrentScoreAtUser(leaderboard, user), leaderboard.getFormat());
	}

	/**
	 * Converts score of LeaderboardFormat to float score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static float toFloatScore(long score, LeaderboardFormat format) {
		// A stored score of -1 stays -1 through every converter below, so -1 passes through as-is
		// instead of being scaled.
		float result = -1;
		switch (format) {
		// Float formats keep scaled integers: 1234 is 123.4 for Float1, 12.34 for Float2 and 1.234
		// for Float3.
		case LeaderboardFormatFloat1:
			if (score != -1)
				result = score / 10.0f;
			break;
		case LeaderboardFormatFloat2:
			if (score != -1)
				result = score / 100.0f;
			break;
		case LeaderboardFormatFloat3:
			if (score != -1) 
				result = score / 1000.0f;
			break;
		default:
			throw new InvalidParameterException("Leaderboard format is required type of Float");
		}
		return result;
	}

	/**
	 * Converts score of LeaderboardFormat to long score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static long fromFloatScore(float score, LeaderboardFormat format) {
		// Inverse of toFloatScore, rounded to the nearest integer: 12.34 in Float2 gives 1234.
		long result = -1;
		switch (format) {
		case LeaderboardFormatFloat1:
			if (score != -1)
				result = Math.round(score * 10.0);
			break;
		case LeaderboardFormatFloat2:
			if (score != -1)
				result = Math.round(score * 100.0);
			break;
		case LeaderboardFormatFloat3:
			if (score != -1) 
				result = Math.round(score * 1000.0);
			break;
		default:
			throw new InvalidParameterException("Leaderboard format is required type of Float");
		}
		return result;
	}

	/**
	 * Converts score of LeaderboardFormat to double score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static double toTimeScore(long score, LeaderboardFormat format) {
		double result = -1;
		switch (format) {
		// Minute scores become seconds: 3 gives 180.0. Hundredths become seconds: 1234 gives
		// 12.34.
		case LeaderboardFormatElaspedTimeToMinute:
			if (score != -1) 
				result = (float)(score * 60.0f);
			break;
		case LeaderboardFormatElaspedTimeToSecond:
			if (score != -1)
				result = score;
			break;
		case LeaderboardFormatElaspedTimeToTheHunsredthOfASecond:
			if (score != -1)  
				result = (float)(score / 100.0f);
			break;
		default:
			throw new InvalidParameterException("Leaderboard format is required type of ElapsedTime");
		}
		return result;
	}

	/**
	 * Converts score of LeaderboardFormat to long score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static long fromTimeScore(double score, LeaderboardFormat format) {
		long result = -1;
		switch (format) {
		// Inverse of toTimeScore: 180 seconds gives 3 for minutes, and 12.34 seconds gives 1234
		// for hundredths.
		case LeaderboardFormatElaspedTimeToMinute:
			if (score != -1)
				result = Math.round(score / 60);
			break;
		case LeaderboardFormatElaspedTimeToSecond:
			if (score != -1) 
				result = Math.round(score);
			break;
		case LeaderboardFormatElaspedTimeToTheHunsredthOfASecond:
			if (score != -1)  
				result = Math.round(100.0 * score);
			break;
		default:
			throw new InvalidParameterException("Leaderboard format is required type of ElapsedTime");
		}
		return result;
	}
	
	/**
	 * Converts score of LeaderboardFormat to float-money score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static float toFloatMoneyScore(long score, LeaderboardFormat format) {
		if (format != LeaderboardFormat.LeaderboardFormatMoneyTwoDecimals)
			throw new InvalidParameterException("Leaderboard format is required MoneyTwoDecimals");
		// Stored in cents: 1999 gives 19.99.
		return score == -1 ? -1 : score / 100.0f;
	}

	/**
	 * Converts score of LeaderboardFormat to long score
	 * @param score
	 * @param format
	 * @return
	 */
	public final static long fromFloatMoneyScore(float score, LeaderboardFormat format) {
		if (format != LeaderboardFormat.LeaderboardFormatMoneyTwoDecimals)
			throw new InvalidParameterException("Leaderboard format is required MoneyTwoDecimals");
		// Rounding keeps float error out: 19.99 gives 1999.
		return score == -1 ? -1 : Math.round(score * 100.0);
	}
}
