/*
 * Starts the per-game server requests and answers two local lookups. Each request method builds a
 * new task from the controller's shared HTTP service and the given listener, sends the current
 * session ID and returns the started task. merchandises and gameShow also send a game ID. Results
 * arrive through GameManagerListener callbacks. getThemeName derives a theme name from the current
 * game's manifest URL, and getLobbyFromId searches the lobbies held by MasterManager.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Lobby;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.GameAchievementsTask;
import com.garbevan.api.tasks.GameCategoriesTask;
import com.garbevan.api.tasks.GameGradesTask;
import com.garbevan.api.tasks.GameItemsTask;
import com.garbevan.api.tasks.GameLeaderboardsTask;
import com.garbevan.api.tasks.GameLobbiesTask;
import com.garbevan.api.tasks.GameMerchandisesTask;
import com.garbevan.api.tasks.GameRevisionTask;
import com.garbevan.api.tasks.GameShowTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GameManager {

    /**
     * Takes the file name after the last slash and cuts it at its last dot: a manifest URL ending
     * in /themes/dark.json gives dark. A file name without a dot, a missing manifest URL or no
     * current game leaves null, and then the MasterManager theme is returned instead.
     */
    public final String getThemeName() {
        String theme = null;
        Game currentGame = GarbevanController.getInstance().getCurrentGame();
        if (currentGame != null) {
            theme = currentGame.getManifestUrl();
            if (theme != null) {
                // マニフェストのファイル名から拡張子を除いたものをテーマ名とする
                int start = theme.lastIndexOf('/') + 1;
                theme = theme.substring(start);
                int end = theme.lastIndexOf('.');
                // For dark.json end is 4 and substring(0, 4) gives dark; end of -1 means there is
                // no extension, and the name is discarded.
                theme = (end < 0) ? null : theme.substring(0, end);
            }
        }
        // nullなら、MasterManager上のthemeを参照
        theme = (theme == null) ? MasterManager.getInstance().getTheme() : theme;
        return theme;
    }

    /**
     * Same pattern as the request methods below: each call creates its own task, so concurrent
     * calls each get a separate task and callback.
     */
    public final GameAchievementsTask achievements(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameAchievementsTask task = new GameAchievementsTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameAchievementsTask) task.execute(params);
    }

    public final GameLeaderboardsTask leaderboards(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameLeaderboardsTask task = new GameLeaderboardsTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameLeaderboardsTask) task.execute(params);
    }

    public final GameLobbiesTask lobbies(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameLobbiesTask task = new GameLobbiesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameLobbiesTask) task.execute(params);
    }

    public final GameCategoriesTask categories(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameCategoriesTask task = new GameCategoriesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameCategoriesTask) task.execute(params);
    }

    public final GameGradesTask grades(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameGradesTask task = new GameGradesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameGradesTask) task.execute(params);
    }

    public final GameItemsTask items(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameItemsTask task = new GameItemsTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameItemsTask) task.execute(params);
    }

    /**
     * gameId goes in the game parameter next to the session, so the caller names the game instead
     * of relying on the session alone.
     */
    public final GameMerchandisesTask merchandises(String gameId, GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameMerchandisesTask task = new GameMerchandisesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("game", gameId));
        return (GameMerchandisesTask) task.execute(params);
    }

    /**
     * Like merchandises, the given ID is sent in the game parameter.
     */
    public final GameShowTask gameShow(String localgameId, GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameShowTask task = new GameShowTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("game", localgameId));
        return (GameShowTask) task.execute(params);
    }

    public final GameRevisionTask getGameRevision(GameManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        GameRevisionTask task = new GameRevisionTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (GameRevisionTask) task.execute(params);
    }
    
    /**
     * Scans every lobby and keeps the last one whose ID equals id, so with duplicates the later
     * entry wins. When none match it returns a freshly constructed Lobby rather than null, so
     * callers cannot detect a miss with a null check.
     */
    public final static Lobby getLobbyFromId(int id){
        Lobby result = new Lobby();
        MasterManager manager = GarbevanController.getInstance().getMasterManager();
        List<Lobby> lobbies = manager.getLobbies();
        for(Lobby lobby: lobbies){
            if(id == lobby.getId()){
                result = lobby;
            }
        }
        return result;
    }
}
