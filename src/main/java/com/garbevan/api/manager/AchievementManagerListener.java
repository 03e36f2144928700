/*
 * Callbacks for achievement requests: one for a completed unlock and one for a fetched unlocked
 * list, each receiving the achievements.
 */
package com.garbevan.api.manager;

import com.garbevan.Achievement;

import java.util.List;

public interface AchievementManagerListener extends ManagerListener {
    void onAchievementUnlockSuccess(List<Achievement> achievements);
    void onAchievementUnlocksSuccess(List<Achievement> achievements);
}
