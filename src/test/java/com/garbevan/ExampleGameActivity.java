package com.garbevan;

/**
 * A game that is not on Unity starts the SDK from a GarbevanActivity subclass: it only gives its
 * Config. Items are on by default; the store is turned on with its market.
 */
public class ExampleGameActivity extends GarbevanActivity {

    @Override
    protected Config getGameConfig() {
        Config config = new Config(this, "YOUR_GAME_KEY", "YOUR_GAME_SECRET", "Example", null);
        // With device login off, the game logs in by user key.
        config.setIMEILoginDisabled(true);
        config.setStoreEnabled(true);
        // The store is enabled together with its market type.
        config.setMarketType(Garbevan.MarketType.GooglePlay);
        return config;
    }
}
