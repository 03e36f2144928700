package com.garbevan.ui.controller;

import com.garbevan.Game;
import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.manager.NullGameManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for managing Garbevan game view.
 *
 */
public class GameController extends NativeController {

	/**
	 * Fetches one game and its followees' image URLs, then answers asynchronously. When no "game"
	 * parameter is given, gameId stays null and is passed through unchanged.
	 */
	public void show() {
		// Marks the request as pending before any callback can fire, so the caller waits instead
		// of reading an empty response.
		request.waitForServerResponse();
		GarbevanController garbevan = GarbevanController.getInstance();
		String gameId = null;
		Map<String, String> params = request.getParams();
		if (params.get("game") != null) {
			gameId = params.get("game");
		}
		garbevan.getGame(gameId, 
				new NullGameManagerListener(request.defaultManagerListener) {
			@Override
			public void onGameShowSuccess(final Game game) {
				List<User> users = game.getFollowees();
				GarbevanController pnController = GarbevanController.getInstance();
				// Followee image URLs are resolved before the response is built, so the JSON
				// carries users with images filled in.
				pnController.getUserManager().getImageURLForListUser(users, new UserManager.getImageURLListUserListener() {
					@Override
					public void onComplete(List<User> result) {
						game.setFollowees(result);

						JSONObject game_json = new JSONObject();
						// On a JSONException the response still holds whatever was put before the
						// failure, possibly just the status.
						try {
							game_json.put("status", "ok");
							game_json.put("game", game.toJSONObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						request.response = game_json.toString();
						request.performCallback();
						// The callback runs before delegateOnComplete, so the response is set
						// before the delegate is told the request finished.
						delegateOnComplete();
					}
				});

			}
		});
	}

	/**
	 * FieldFieldName: find_random
	 * Description: Search a game randomly.
	 * Parameters: 
	 *  none
	 */
	public void find_random() {
		asyncRequest("/game/find_random");
	}

	/**
	 * FieldFieldName: achievements
	 * Description: Get achievements.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Achievements
	 */
	public void achievements() {
		// Synchronous: the response is read straight from MasterManager, with no callback and no
		// wait.
		request.response = MasterManager.getInstance().getAchievementsAtJSONString();
	}

	/**
	 * FieldFieldName: categories
	 * Description: Get categories.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Categories
	 */
	public void categories() {
		request.response = MasterManager.getInstance().getCategoriesAtJSONString();
	}

	/**
	 * FieldFieldName: grades
	 * Description: Get grades.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Grades
	 */
	public void grades() {
		request.response = MasterManager.getInstance().getGradesAtJSONString();
	}

	/**
	 * FieldFieldName: items
	 * Description: Get items.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Items
	 */
	public void items() {
		request.response = MasterManager.getInstance().getItemsAtJSONString();
	}

	/**
	 * FieldFieldName: leaderboards
	 * Description: Get leaderboards.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Leaderboards
	 */
	public void leaderboards() {
		request.response = MasterManager.getInstance().getLeaderboardsAtJSONString();
	}

	/**
	 * FieldFieldName: merchandises
	 * Description: Get merchandises.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  JSONObject of Merchandises
	 */
	public void merchandises() {
		request.response = MasterManager.getInstance().getMerchandisesAtJSONString();
	}
	
	/**
	 * FieldFieldName: lobbies
	 * Description: Get the list of lobbies.
	 * Parameters: 
	 *  none
	 * Returns:
	 *  list of lobbies
	 */
	public void lobbies() {
		// The server is asked only for Internet matches while the network is up; every other case
		// answers synchronously from MasterManager data.
		request.waitForServerResponse();
		GarbevanController pnController = GarbevanController.getInstance();
		// A missing controller instance is reported as an error so the caller's callback still
		// runs.
		if (pnController != null) {
			if (MatchController.getState() == MatchController.MatchState.Internet
					&& pnController.isConnectedToNetwork()) {
				PNLog.d(LogFilter.NETWORK_MATCH, "get lobbies information from PN Server.");
				pnController.getGameManager().lobbies(new NullGameManagerListener(request.defaultManagerListener) {
					@Override
					public void onGameLobbiesSuccess(String result) {
						request.response = result.toString();
						request.performCallback();
						delegateOnComplete();
					}
				});
			} else {
				PNLog.d(LogFilter.NETWORK_MATCH, "get lobbies information from Master Manager.");
				request.response = MasterManager.getInstance().getLobbiesAtJSONString();
				// Unlike the server branch, this path does not call delegateOnComplete.
				request.performCallback();
			}
		} else {
			request.setAsError();
			request.performCallback();
		}
	}
	
}
