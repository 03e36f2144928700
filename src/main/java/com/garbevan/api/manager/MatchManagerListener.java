package com.garbevan.api.manager;

import com.garbevan.Match;

/**
 * Callbacks for the match find, start and finish requests.
 */
public interface MatchManagerListener extends ManagerListener {
    /**
     * Find success carries no result; start and finish carry the Match.
     */
    void onMatchFindSuccess();
    void onMatchStartSuccess(Match match);
    void onMatchFinishSuccess(Match match);
}
