package com.garbevan;

/**
 * Life-cycle events of the SDK for the game and the dashboard. NullGarbevanListener is the no-op
 * implementation.
 */
public interface GarbevanListener {
    /**
     * A session has been created (or re-activated) for the user.
     */
    void onSessionCreated(User user);

    void onSessionLost();

    /**
     * Local data has been synchronized with the server after the session was created.
     */
    void onSessionCreatedWithDataSynced();

    void onUserUpdate();

    void onTwitterLinkChange();

    void onDeviceStateChange(boolean deviceState);

    /**
     * A forced update is required; the argument is the market URL of the game.
     */
    void onGameUpdateCatched(String url);

    /**
     * Not called for a null error.
     */
    void onFailure(GarbevanError error);

    void onException(Exception e);

    void onSwitchUser(User user);

    void onLogOut();

    /**
     * For a login, this comes only for a new session, after onSessionCreated; a reactivated
     * session gets onSessionCreated alone.
     */
    void onLogIn();

    void onSuspendedPurchaseFinished(String productId);
}
