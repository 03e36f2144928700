/*
 * Serves leaderboard requests. Ranks go to the server path, while scores are fetched through
 * GarbevanController and then go through a second asynchronous step that resolves user image URLs.
 * When that finishes, the answer is built as {"scores":[{"user":...,"value":...}]}. Success,
 * failure and exception paths each finish by calling performCallback on the shared request.
 */
package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.manager.UserManager;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.LeaderboardHighScoreListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for managing Garbevan leaderboard view.
 *
 */
public class LeaderboardController extends NativeController {

	/**
	 * FieldFieldName: scores
	 * Description: Return user's score information.
	 * Parameters: 
	 *  leaderboard : int
	 *  period : String
	 *  among : String
	 *  offset : int
	 *  limit : int
	 *  reverse : String
	 */
	public void scores() {
		// The response is cleared before waiting, so only what the callbacks write is returned.
		this.request.response = null;
		this.request.waitForServerResponse();
		// -1 and null mark a parameter as not supplied, and they are passed to getScores
		// unchanged.
		int leaderboard = -1;
		String period = null;
		String among = null;
		int offset = -1;
		int limit = -1;
		String reverse = null;

		Map<String, String> params = request.getParams();
		if (params.get("leaderboard") != null) {
			// Integer.valueOf throws NumberFormatException for non-numeric text such as "first".
			leaderboard = Integer.valueOf(params.get("leaderboard"));
		}
		if (params.get("period") != null) {
			period = params.get("period");
		}
		if (params.get("among") != null) {
			among = params.get("among");
		}
		if (params.get("offset") != null) {
			offset = Integer.valueOf(params.get("offset"));
		}
		if (params.get("limit") != null) {
			limit = Integer.valueOf(params.get("limit"));
		}
		if (params.get("reverse") != null) {
			reverse = params.get("reverse");
		}

		GarbevanController garbevan = GarbevanController
				.getInstance();
		garbevan.getScores(leaderboard, period, among, offset, limit, reverse, new LeaderboardHighScoreListener() {
			@Override
			public void didGetUserRank(Rank rank) {
				// The user-rank callback is ignored, so only didGetScores produces a response
				// here.
				return;
			}

			@Override
			public void didGetScores(final List<Rank> ranks) {
				// Users are collected in rank order, so index i of users matches index i of ranks
				// when entries are paired below.
				final List<User> users = new ArrayList<User>(ranks.size());
				for (Rank rank : ranks) {
					users.add(rank.getUser());
				}

				GarbevanController pnController = GarbevanController.getInstance();
				pnController.getUserManager().getImageURLForListUser(users,
						new UserManager.getImageURLListUserListener() {
				    @Override
				    public void onComplete(List<User> result) {
						// Entries are built from the users list gathered above, paired by position
						// with ranks. The result argument is not read.
						JSONObject fix = new JSONObject();
						JSONArray scoreArray = new JSONArray();
						for (int i = 0; i < ranks.size(); i++) {
							JSONObject j = new JSONObject();
							Rank rank = ranks.get(i);
							User user = users.get(i);

							try {
								j.put("user", user.toJSONObject());
								j.put("value", rank.getScore());
								// For two ranks this fills positions 0 and 1, each holding the
								// user's JSON and that rank's score as "value".
								scoreArray.put(i, j);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						try {
							fix.put("scores", scoreArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						request.response = fix.toString();
						request.performCallback();
					}
				});
			}

			@Override
			public void onFailure(GarbevanError error) {
				PNLog.e("onFailure");
				// The error code from GarbevanError is passed on to the request, while exceptions
				// below get a generic error.
				request.setAsError(error.code);
				request.performCallback();
			}

			@Override
			public void onException(Exception e) {
				PNLog.e("onException " + e.getMessage());
				request.setAsError();
				request.performCallback();
			}

		});

	}


	/**
	 * FieldFieldName: ranks
	 * Description: Return rank information.
	 */
	public void ranks() {
		// Ranks are not built locally and go straight to the server path "/leaderboard/ranks".
		asyncRequest("/leaderboard/ranks");
	}

}
