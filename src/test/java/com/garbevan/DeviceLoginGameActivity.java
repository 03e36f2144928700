package com.garbevan;

/**
 * A GarbevanActivity game that logs in by its device (IMEI login on).
 */
public class DeviceLoginGameActivity extends GarbevanActivity {

    @Override
    protected Config getGameConfig() {
        // IMEI login is left on: unlike the other games, this one does not disable it.
        return new Config(this, "YOUR_GAME_KEY", "YOUR_GAME_SECRET", "Example", null);
    }
}
