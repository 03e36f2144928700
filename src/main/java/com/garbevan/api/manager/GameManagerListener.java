/*
 * Callbacks that GameManager's tasks deliver results to: one success method per request kind. The
 * show result arrives as a Game, the revision as a map from string keys to integers, and the other
 * requests report a game ID string.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;

import java.util.HashMap;

public interface GameManagerListener extends ManagerListener {

    void onGameShowSuccess(Game game);

    void onGameAchievementsSuccess(String game_id);

    void onGameLeaderboardsSuccess(String game_id);

    void onGameLobbiesSuccess(String game_id);

    void onGameCategoriesSuccess(String game_id);

    void onGameGradesSuccess(String game_id);

    void onGameItemsSuccess(String game_id);

    void onGameMerchandisesSuccess(String game_id);

    void onGameRevisionSuccess(HashMap<String, Integer> revision);
}
