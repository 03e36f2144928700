/*
 * Implements GameSessionListener with every callback empty, so code holding this instance can call
 * any session or match callback with no effect.
 */
package com.garbevan;

public class NullGameSessionListener implements GameSessionListener {
	@Override
	public void onMatchFinished(GameSet gameSet) {
	}

	@Override
	public void onGameSessionClosed() {
	}

	@Override
	public void onAvailable(Session session) {
	}

	@Override
	public void onStart(Session session) {
	}

	@Override
	public void onReceive(Session session, byte[] bytes, Peer from) {
	}

	@Override
	public void onDisconnect(Session session, Peer peer) {
	}

	@Override
	public void onFailure(Session session, Peer peer, String networkMode) {
	}

	@Override
	public void onRestart(Session session) {
	}

}
