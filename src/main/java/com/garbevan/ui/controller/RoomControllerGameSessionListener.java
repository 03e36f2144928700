/*
 * Relays game session events to two listeners set on GarbevanController, the game session listener
 * and the room update listener, and logs a warning when either is missing. It uses
 * MatchController's state to adjust room membership when a peer disconnects and to clear the
 * current room when the session closes. It also reports finished Internet matches to the server
 * before the game listener hears about them.
 */
package com.garbevan.ui.controller;

import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Match;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.networklmpl.nearby.NearbyManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * GameSessionListener dedicated to Native-UI.
 * </p>
 * Each callback is forwarded to the GameSessionListener and the
 * RoomUpdateListener set on GarbevanController.
 * When a peer disconnects, it is removed from the current room's members.
 */
public class RoomControllerGameSessionListener implements GameSessionListener {

	/**
	 * The room listener learns that members changed before the game listener receives the session.
	 */
	@Override
	public void onAvailable(Session session) {
		PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onAvailable()");
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController.getRoomUpdateListener() != null) {
			pnController.getRoomUpdateListener().onUpdateRoomMembers();
		} else {
			PNLog.w("PNController didn't set RoomUpdateListener.");
		}

		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onAvailable(session);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
	}

	/**
	 * The game listener hears about the start first, and the room listener's onGameStart follows.
	 */
	@Override
	public void onStart(Session session) {
		PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onStart()");
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onStart(session);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
		if (pnController.getRoomUpdateListener() != null) {
			pnController.getRoomUpdateListener().onGameStart();
		} else {
			PNLog.w("PNController didn't set RoomUpdateListener");
		}
	}

	@Override
	public void onDisconnect(Session session, Peer peer) {
		PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onDisconnect()");
		GarbevanController pnController = GarbevanController.getInstance();

		Room targetRoom = null;
		// The match state picks which manager's room to update. The peer also has to be that
		// manager's peer type for its removal to take place.
		switch (MatchController.getState()) {
		case Local:
			if (peer instanceof NearbyManager.NearbyPeer) {
				NearbyManager.NearbyRoom room = pnController.getNearbyManager().getNearbyRoom();
				NearbyManager.NearbyPeer nearbyPeer = (NearbyManager.NearbyPeer)peer;
				// Nearby peers are removed by address, while Internet peers below are removed by
				// both address and UDP port.
				room.removePeers(nearbyPeer.getAddress());
				targetRoom = room;
			}
			break;
		case Internet:
			if (peer instanceof InternetMatchManager.InternetPeer) {
				InternetMatchManager.InternetRoom room = pnController.getInternetMatchManager().currentRoom;
				InternetMatchManager.InternetPeer internetPeer = (InternetMatchManager.InternetPeer)peer;
				room.removePeers(internetPeer.getAddress(), internetPeer.getUdpPort());
				targetRoom = room;
			}
			break;
		// For None, Waiting or Finishing the method returns at once, so neither listener is told
		// about the disconnect.
		default:
			return;
		}

		// Only the first member whose user id matches the peer's is removed.
		for (int i = 0; i < targetRoom.getRoomMembers().size(); i++) {
			if (targetRoom.getRoomMembers().get(i).getUser().getUserId() == peer.getUser().getUserId()) {
				targetRoom.getRoomMembers().remove(i);
				break;
			}
		}
		// Listeners are notified only after the room's membership has been updated.
		if (pnController.getRoomUpdateListener() != null) {
			pnController.getRoomUpdateListener().onUpdateRoomMembers();
		} else {
			PNLog.w("PNController didn't set RoomUpdateListener");
		}
		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onDisconnect(session, peer);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
	}

	@Override
	public void onFailure(Session session, Peer peer, String reason) {
		PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onFailure()");
		GarbevanController pnController = GarbevanController.getInstance();

		if (reason != null) {
			PNLog.i(LogFilter.GAME_SESSION, "message is " + reason);
			// Only this exact reason text is handled specially. It goes to the room listener's
			// onSynchronousProcessingTimeout, and the game listener is not told.
			if (reason.equals("Synchronous processing timeout."))
			{
				if (pnController.getRoomUpdateListener() != null) {
					pnController.getRoomUpdateListener().onSynchronousProcessingTimeout();
				} else {
					PNLog.w("PNController didn't set RoomUpdateListener");
				}
				return;
			}
		}

		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onFailure(session, peer, reason);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
	}

	@Override
	public void onGameSessionClosed() {
		// The game listener is told first. The room for the current mode is then cleared, and only
		// after that is the state reset. The reset must come last, because clearing the room reads
		// the state.
		GarbevanController pnController = GarbevanController.getInstance();

		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onGameSessionClosed();
		}
		if (MatchController.getState() == MatchController.MatchState.Internet) {
			pnController.getInternetMatchManager().currentRoom = null;
		} else if (MatchController.getState() == MatchController.MatchState.Local) {
			pnController.getNearbyManager().setNearbyRoom(null);
		}
		MatchController.setState(MatchController.MatchState.None);
	}

	@Override
	public void onMatchFinished(final GameSet set) {
		final GarbevanController pnController = GarbevanController.getInstance();
		if (MatchController.getState() == MatchController.MatchState.Internet) {
			PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onFinishGameSession(). " + set.toString());
			if (pnController.getCurrentRoom() != null) {
				// The match result is sent to the server with the current room id. The game
				// listener's onMatchFinished runs only when the server reports success.
				pnController.getMatchManager().finish(pnController.getCurrentRoom().getRoomId(), set, new NullMatchManagerListener(true) {
					@Override
					public void onMatchFinishSuccess(Match match) {
						if (pnController.getGameSessionListener() != null) {
							pnController.getGameSessionListener().onMatchFinished(set);
						}
					}
				});
			} else {
				// Without a current room, nothing is sent and the game listener is not notified.
				PNLog.w("Current room not exist.");
			}

		} else if (MatchController.getState() == MatchController.MatchState.Local) {
				// Nearby matches notify the game listener directly without contacting the server,
				// and other states notify no one.
				PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onFinishGameSession(). ");
				if (pnController.getGameSessionListener() != null) {
					pnController.getGameSessionListener().onMatchFinished(set);
				}
		}

	}

	@Override
	public void onReceive(Session session, byte[] message, Peer fromThisPeer) {
		// The check skips building the address string when this log filter is off, which matters
		// because messages arrive often.
		if (LogFilter.GAME_SESSION.IsEnabled()) {
			PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onReceive(). from:" + fromThisPeer.toStringAddress());
		}
		GarbevanController pnController = GarbevanController.getInstance();
		GameSessionListener listener = pnController.getGameSessionListener();
		if (listener != null) {
			listener.onReceive(session, message, fromThisPeer);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
	}

	@Override
	public void onRestart(Session session) {
		// Mirrors onStart: the game listener is notified first, and then the room listener
		// receives onGameStart.
		PNLog.i(LogFilter.GAME_SESSION, "GameSessionListener.onRestart()");
		GarbevanController pnController = GarbevanController.getInstance();
		if (pnController.getGameSessionListener() != null) {
			pnController.getGameSessionListener().onRestart(session);
		} else {
			PNLog.w("GameApplication didn't set mGameSessionListener");
		}
		if (pnController.getRoomUpdateListener() != null) {
			pnController.getRoomUpdateListener().onGameStart();
		} else {
			PNLog.w("PNController didn't set RoomUpdateListener");
		}
	}

}
