package com.garbevan;

/**
 * The game of the internet match tests: a GarbevanActivity whose config turns internet match on
 * (rooms of 2 to 4 members, 500 ms round trip at most), logging in by user key.
 */
public class InternetMatchGameActivity extends GarbevanActivity {

    @Override
    protected Config getGameConfig() {
        // 2, 4 and 500 are the member range and the round trip limit of the class comment.
        Config config = new Config(this, "YOUR_GAME_KEY", "YOUR_GAME_SECRET", "Internet match", null, 2, 4, 500);
        config.setIMEILoginDisabled(true);
        return config;
    }
}
