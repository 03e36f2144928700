package com.garbevan;

/**
 * GarbevanListener whose callbacks all do nothing, so code can call the listener without checking
 * for null when none is registered.
 */
public class NullGarbevanListener implements GarbevanListener {

	@Override
	public void onSessionCreated(User user) {
	}

	@Override
	public void onSessionLost() {
	}

	@Override
	public void onSessionCreatedWithDataSynced() {
	}

	@Override
	public void onUserUpdate() {
	}

	@Override
	public void onTwitterLinkChange() {
	}

	@Override
	public void onDeviceStateChange(boolean devicePairing) {
	}

	@Override
	public void onGameUpdateCatched(String url) {
	}

	@Override
	public void onFailure(GarbevanError error) {
	}

	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onSwitchUser(User user) {
	}

	@Override
	public void onLogOut() {
	}

	@Override
	public void onLogIn() {
	}

	@Override
	public void onSuspendedPurchaseFinished(String productIdentifier) {
	}

}
