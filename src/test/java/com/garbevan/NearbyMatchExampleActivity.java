package com.garbevan;

/**
 * The GarbevanActivity example with nearby match turned on in its Config.
 */
public class NearbyMatchExampleActivity extends GarbevanActivity {

    @Override
    protected Config getGameConfig() {
        Config config = new Config(this, "EXAMPLE_GAME_KEY", "EXAMPLE_GAME_SECRET", "Example", null);
        // Set before the Config is returned, so the activity starts with nearby match on.
        config.setNearbyMatchEnabled(true);
        return config;
    }
}
