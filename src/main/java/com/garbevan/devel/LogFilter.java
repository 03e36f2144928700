package com.garbevan.devel;

/**
 * Log categories of PNLog. The name of a constant is its logcat tag. Messages of a disabled
 * category are dropped, except warnings and errors, which PNLog always shows.
 */
public enum LogFilter {
    /**
     * Each name is the logcat tag, so renaming a constant changes the tag that log filters match.
     */
    ACTIVITY(true),
    APPLICATION(true),
    DASHBOARD(true),
    DB(true),
    ERROR(true),
    FUNNEL(true),
    GAME_SESSION(true),
    GARBEVAN_CONTROLLER(true),
    HEARTBEAT(false),
    HTTP_REQUEST(true),
    HTTP_RESPONSE(true),
    ITEM(true),
    JUNIT(true),
    LEADERBOARDS(true),
    LOCAL_MATCH(true),
    LOCAL_PACKET(false),
    LOCAL_PAIRING(true),
    MASTER(true),
    MATCHSYNC(true),
    MISC(true),
    NAT(true),
    NATIVE_REQUEST(true),
    NETWORK_MATCH(true),
    NOTIFICATION(true),
    PAIRING(true),
    RAW_NETWORK(false),
    ROOM(true),
    SESSION(true),
    SOCIAL(true),
    SPLASH(true),
    STORE(true),
    TCP(true),
    UDP(true),
    UI(true),
    USERKEY_UTIL(true),
    WARNING(true),
    WEBUI_REQUEST(true),
    WEBUI_UPDATER(true);

    /**
     * Per-packet categories (heartbeat, raw and local packets) are off because they log every
     * second.
     */
    private final boolean mIsEnabled;

    LogFilter(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * PNLog checks this only below warning level, so warnings and errors ignore it.
     */
    public boolean IsEnabled() {
        return mIsEnabled;
    }
}
