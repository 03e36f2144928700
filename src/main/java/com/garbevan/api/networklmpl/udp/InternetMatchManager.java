/*
 * Runs one internet match over UDP and shares the match's state between the session API and the
 * UDP receive callbacks. Each incoming datagram is matched to a room peer by its (port, address)
 * key. Reliable packets go to that peer's ReliableConnector, which reports back through
 * ReliableConnectorListenerImpl, and unreliable user data goes straight to the registered
 * listeners. onAvailable must supply the connection before startGameSession starts every peer's
 * connector loop and the host/client start handshake; closeGameSession stops heartbeats and
 * connectors. Rematch votes are tallied over a snapshot of the peers, and the same host election
 * by joined number is applied on each device.
 */
package com.garbevan.api.networklmpl.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Membership;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.models.MembershipModel;
import com.garbevan.api.networklmpl.http.models.RoomModel;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is both the GameSession handed to every listener callback and the UDPConnectionServiceListener
 * that receives datagrams, so session state and receive handling share the same fields.
 */
public class InternetMatchManager extends GameSession implements UDPConnectionServiceListener {
	
	/**
	 * Set by onAvailable and null until then; startGameSession hands it to each connector loop,
	 * and unreliable sends write to it directly.
	 */
	private UDPConnection mUDPConnection;
	
	/**
	 * Milliseconds after the sync start at which the timeout check runs, so 13000 means 13
	 * seconds.
	 */
	private final int SYNC_TIME_OUT = 13000;
	/**
	 * Delay in milliseconds between completing sync and calling onStart or onRestart on the
	 * listeners.
	 */
	private final int CALL_ONSTART_DELAY = 1000;
	/**
	 * A client waits this many milliseconds after starting sync before sending its SyncEnd packet
	 * to the host.
	 */
	private final int SEND_SYNC_END_DELAY = 4000;
	/**
	 * Incremented for each SyncDone handled, and once for a host that is alone in the room; the
	 * timeout check compares it with the baseline value.
	 */
	private int mReceivedSyncDoneCount;
	/**
	 * Counted only on the host; sync is complete when it reaches mRoomPeersNum - 1. With 4 peers,
	 * the third SyncEnd completes it.
	 */
	private int mReceivedSyncEndCount;
	/**
	 * Baseline for the timeout check, reset to 0 at sync start, so a timeout is reported only if
	 * no SyncDone was counted.
	 */
	private int mReceivedSyncDoneInitialValue;
	/**
	 * Room peer count taken when sync starts, self included; later joins or leaves do not change
	 * it.
	 */
	private int mRoomPeersNum;
	/**
	 * Created on the looper of the thread that starts sync; the sync timeout, the delayed SyncEnd
	 * send and the onStart calls are all posted to it.
	 */
	private Handler mHandler;
	/**
	 * Reliable sync packets spin in onReceiveData until this is true, so their counters and
	 * handler are set up before any packet is counted.
	 */
	private boolean mSyncProcStarted = false;
	/**
	 * False before the first start of a session, which selects onStart; each start sets it to
	 * true, so later starts call onRestart. Closing the session clears it.
	 */
	private boolean mIsRestart;
	
	/**
	 * A Peer that also holds its UDP endpoint and its own ReliableConnector; the setters return
	 * this so calls can be chained.
	 */
	public static class InternetPeer extends Peer {
		private static final long serialVersionUID = 1L;
		private InetAddress address;
		private int udpPort;
		/**
		 * Each peer gets its own connector, built with the peer itself; setReliableConnector can
		 * replace it.
		 */
		private ReliableConnector reliableConnector = new ReliableConnector(this);
		
		/**
		 * A non-null address argument wins; otherwise model.ip is resolved, and if that fails it
		 * is logged and the old address is kept. User fields are copied only when this peer's user
		 * is not the current user object, compared by reference.
		 */
		public void setMembershipModel(MembershipModel model, InetAddress address) {
			if (address != null) {
				this.address = address;
			} else {
				try {
					this.address = InetAddress.getByName(model.ip);
				} catch (UnknownHostException e) {
					PNLog.e(e.getMessage());
					PNLog.e(e);
				}
			}
			User user = getUser();
			if (user != GarbevanController.getInstance().getCurrentUser()) {
				user.setPublicSessionId(model.id);
				user.updateFieldsFromUserModel(model.user);
			}
		}
		
		public InternetPeer setAddress(InetAddress _add) {
			address = _add;
			return this;
		}
		
		public InternetPeer setUdpPort(int _port) {
			udpPort = _port;
			return this;
		}
		
		public InternetPeer setReliableConnector(ReliableConnector _connector) {
			reliableConnector = _connector;
			return this;
		}
		
		public InetAddress getAddress() {
			return address;
		}
		
		public int getUdpPort() {
			return udpPort;
		}
		
		public ReliableConnector getReliableConnector() {
			return reliableConnector;
		}
		
		/**
		 * These overrides only narrow the return type to InternetPeer so chained setup calls keep
		 * the subtype.
		 */
		public InternetPeer setUser(User _user) {
			super.setUser(_user);
			return this;
		}
		
		public InternetPeer setIsOwer(boolean _is) {
			super.setIsOwer(_is);
			return this;
		}
		
		public InternetPeer setJoinedNumber(int _num) {
			super.setJoinedNumber(_num);
			return this;
		}
		
		public InternetPeer setSubDeviceTime(long _time) {
			super.setSubDeviceTime(_time);
			return this;
		}
		
		public InternetPeer setPacketTimeStamp(long _time) {
			super.setPacketTimeStamp(_time);
			return this;
		}
		
		public InternetPeer setIsConnecting(boolean _is) {
			super.setIsConnecting(_is);
			return this;
		}
		
		public InternetPeer setIsTryRematch(boolean _is) {
			super.setIsTryRematch(_is);
			return this;
		}
		
		public InternetPeer setHasReceivedRematchMessage(boolean _is) {
			super.setHasReceivedRematchMessage(_is);
			return this;
		}
		
		public InternetPeer setReceivedPacketsForRtt(Integer _key, Long _value) {
			super.setReceivedPacketsForRtt(_key, _value);
			return this;
		}
		
		public InternetPeer setSavedRtts(long _rtts) {
			super.setSavedRtts(_rtts);
			return this;
		}
		
		public InternetPeer setSavedNTTPTimeStamps(Integer _key, long _value) {
			super.setSavedNTTPTimeStamps(_key, _value);
			return this;
		}
		
		public InternetPeer setSyncPackets(String _key, String _value) {
			super.setSyncPackets(_key, _value);
			return this;
		}
		
		public InternetPeer setSpeedLevel(int _level) {
			super.setSpeedLevel(_level);
			return this;
		}
		
		@Override
		public String toStringAddress() {
			// InetAddress's toString form followed by a colon and the port.
			return address + ":" + udpPort;
		}
	}
	/**
	 * Callbacks a reliable connector raises for one peer: connection failure, disconnect and
	 * received data.
	 */
	public static interface InternetReliableConnectorListener {
		public void onConnectionFaild(InternetPeer peer);
		public void onDisconnect(InternetPeer peer);
		public void onReceiveData(InternetPeer peer, P2PPacket packet);
	}
	
	/**
	 * Set when onStart or onRestart fires. While it is still 0, getElapsedTimeMillis returns the
	 * raw current time in milliseconds.
	 */
	private long mMatchStartTime = 0;
	/**
	 * All peer lookups go through this room's peer map, by way of getPeersMap.
	 */
	public InternetRoom currentRoom;
	private GameSession mGameSession = this;
	/**
	 * Keyed by the caller's string, so registering an existing key replaces that listener.
	 * Callbacks run in the HashMap's iteration order.
	 */
	private HashMap<String, GameSessionListener> mGameSessionListeners = new HashMap<String, GameSessionListener>();
	/**
	 * Attached to a peer's connector each time a reliable packet from that peer arrives.
	 */
	private ReliableConnectorListenerImpl mRCListener = new ReliableConnectorListenerImpl();
	/**
	 * Scratch list reused for every datagram: it is cleared on entry and its packets are recycled
	 * in the finally block.
	 */
	private ArrayList<P2PPacket> packets = new ArrayList<P2PPacket>();
	
	/**
	 * Returns the peers map of the current room.
	 * 
	 * @return Map of peers
	 */
	private LinkedHashMap<Pair<Integer, InetAddress>, InternetPeer> getPeersMap() {
		// Returns the room's live map, so callers' changes persist. When there is no room, each
		// call returns a new empty map and any changes to it are lost.
		return currentRoom != null ? currentRoom.getPeers() : new LinkedHashMap<Pair<Integer, InetAddress>, InternetPeer>();
	}
	
	/**
	 * Returns connecting peers without oneself.
	 * You should use this function if you send packet.
	 * 
	 * @return Available PeerList
	 */
	private Collection<InternetPeer> getAvailablePeers() {
		// Keeps only peers that are connecting, and drops self by reference. With self plus two
		// connecting peers, the result holds those two.
		ArrayList<InternetPeer> newList = new ArrayList<InternetPeer>();
		Peer self = UDPController.getSelfPeer();
		for (InternetPeer peer : getPeersMap().values()) {
			if (peer != self) {
				if (peer.isConnecting() != true) continue;
				newList.add(peer);
			}
		}
		return newList;
	}

	/**
	 * Skips null listener entries; unlike disconnectPeer, it does not stop the connector.
	 */
	void callOnDisconnectListener(InternetPeer disconnectedPeer) {
		for (GameSessionListener listener : mGameSessionListeners.values()) {
			if (listener != null) {
				listener.onDisconnect(mGameSession, disconnectedPeer);
			}
		}
	}
	private void callMatchFinishListener(GameSet gameSet) {
		for (GameSessionListener listener : mGameSessionListeners.values()) {
			if (listener != null) {
				listener.onMatchFinished(gameSet);
			}
		}
	}
	private void callCloseGameSessionListener() {
		for (GameSessionListener listener : mGameSessionListeners.values()) {
			if (listener != null) {
				listener.onGameSessionClosed();
			}
		}
		// Cleared so the next session's first start calls onStart again.
		mIsRestart = false;
	}
	
	/**
	 * Only connectors of peers still marked connecting are stopped.
	 */
	private void stopAllReliableConnectors() {
		for (final InternetPeer peer : getPeersMap().values()) {
			if (peer.isConnecting()) {
				peer.getReliableConnector().stopLoop();
			}
		}
	}
	
	/**
	 * Matches by address only, not port, and stops only the first connecting match in map order.
	 */
	void stopReliableConnector(InternetPeer myPeer) {
		for (final InternetPeer peer : getPeersMap().values()) {
			if (myPeer.getAddress().equals(peer.getAddress()) && peer.isConnecting() == true) {
				PNLog.d(LogFilter.GAME_SESSION, "stopReliableConnector. " + myPeer.toString());
				peer.getReliableConnector().stopLoop();
				break;
			}
		}
	}
	
	/**
	 * 渡されたPeerList中からHostPeerを返す
	 * 
     * @param peers
     * @return host
     */
	private InternetPeer getHostPeer(Collection<InternetPeer> peers) {
		// Returns the first peer marked owner in iteration order, or null if there is none.
		InternetPeer host = null;
		for (InternetPeer p: peers) {
			if (p.isOwner()) {
				host = p;
				break;
			}
		}
		return host;
	}

    /**
     * Receives what each peer's ReliableConnector has delivered and sends it on by the packet's
     * command field (flag 2) and method field (flag 1).
     */
    private class ReliableConnectorListenerImpl implements ReliableConnectorListener {
    	
		/**
		 * Every listener gets onFailure with the failing peer; null entries are not skipped here.
		 */
		public void onConnectionFaild(InternetPeer peer) {
	        PNLog.i(LogFilter.UDP,"onConnectionFailured()");
	        for (GameSessionListener listener : mGameSessionListeners.values()) {
	        	listener.onFailure(mGameSession, peer, "Detected heartbeat timeout.");
	        }
		}
		
		public void onDisconnect(InternetPeer peer) {
	        PNLog.i(LogFilter.UDP,"onDisconnect()");
	        for (GameSessionListener listener : mGameSessionListeners.values()) {
	        	listener.onDisconnect(mGameSession, peer);
	        }
		}
		
		public void onReceiveData(InternetPeer peer, P2PPacket packet) {
	        PNLog.i(LogFilter.UDP,"onReceiveData()");
	        PNLog.i(LogFilter.MATCHSYNC,"ReliableListener::onReceiveData");
        	
        	InternetPeer from = peer;
        	// getFlag's second argument selects the field: 2 is the command and 1 is the method.
        	int command = P2PPacket.getFlag(packet.theFlag, 2);
        	int method = P2PPacket.getFlag(packet.theFlag, 1);
        	// User data goes to every listener as trimmed payload bytes, with the sending peer.
        	if (command == P2PPacket.commandUser && method == P2PPacket.methodUser) {
        		for (GameSessionListener listener : mGameSessionListeners.values()) {
        			if (LogFilter.UDP.IsEnabled()) {
        				PNLog.i(LogFilter.UDP,"Calls Session.onReceive. " + listener);
        			}
        			listener.onReceive(mGameSession, packet.getTrimmedData(), from);
        		}
        	} else if (command == P2PPacket.commandSystem) {
        		if (method == P2PPacket.methodSync) {
        			// Sync packet: wait until the synchronous process has been started.
        			while (mSyncProcStarted == false) {
        				Thread.yield();
        			}
        			// Only the first getLength() bytes of the packet data are decoded.
        			SyncData syncData = new SyncData();
        			syncData.unpack(packet.getData(), packet.getLength());
        			// The room argument is used only in the SyncEnd log message.
        			onReceivedSyncPacket(syncData, from, GarbevanController.getInstance().getCurrentRoom());
        		} else if (method == P2PPacket.methodRematch) {
        			onReceivedRematchPacket(from, packet);
        		}
        	}
		}
		
		/* ****************************************************************************
		 * Synchronous Mode
		 * **************************************************************************** */
        private void startSynchronousProcess() {
	        PNLog.i(LogFilter.UDP,"Start");
			try {
				callGameSessionListenerOnAvailable(InternetMatchManager.this);
				mReceivedSyncDoneCount = 0;
				mReceivedSyncEndCount = 0;
				mReceivedSyncDoneInitialValue = 0;
				mRoomPeersNum = currentRoom.getPeers().size();
				// Uses the calling thread's looper, so it must be called on a looper thread; the
				// onStart scheduling reuses this handler.
				mHandler = new Handler(Looper.myLooper());
				startSyncTimeOutCounter(mHandler, SYNC_TIME_OUT);
				if (currentRoom.isOwner()) {
					// 自分がHost。クライアントからの同期パケットを待つ。
					PNLog.i(LogFilter.MATCHSYNC,"Self is host. Wait for opponents packet. Peer Size is " + currentRoom.getPeers().values().size());
					for (Peer peer: currentRoom.getPeers().values()) {
						PNLog.i(LogFilter.MATCHSYNC,"in startSync : " + peer.toString());
					}
					if (mRoomPeersNum == 1) {
						//自分しかいない場合
						mReceivedSyncDoneCount++;
						// The increment already made the done count differ from the baseline, so
						// the timeout check reports no failure for a host alone in the room.
						callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
					}
				} else {
					// 自分がクライアント。ホストにtypeSyncEndを送信。
					PNLog.i(LogFilter.MATCHSYNC,"Self is Client. Sends SyncEnd packet to host.");
					// The code's own logs call command 257 ReliableProtocolCommandSync and state 5
					// SyncEnd.
					SyncData syncData = new SyncData();
					syncData.command = 257;
					syncData.state = 5;
					// Found in the live peer map; the client sends only to this peer.
					final InternetPeer host = getHostPeer(getPeersMap().values());
					final P2PPacket packet = UDPControllerUtil.CreateSyncPacket(syncData, host.getAddress(), host.getUdpPort());
					PNLog.i(LogFilter.MATCHSYNC, "Host address is " + host.getAddress() + ":" + host.getUdpPort());
					// The send runs on the handler's thread after SEND_SYNC_END_DELAY, not on the
					// caller's.
					mHandler.postDelayed(new Runnable(){public void run() {
						host.getReliableConnector().send(packet);
					}}, SEND_SYNC_END_DELAY);
				}
			} catch (Throwable exn) {
				PNLog.e(exn);
			}
			// A new table per sync, so rematch sync entries from an earlier match are not counted
			// again.
			mRematchTable = new HashMap<Pair<Integer, InetAddress>, Peer>();
	    }
		
		/**
		 * State 5 (SyncEnd) is counted only on the host. State 6 (SyncDone) counts on each device
		 * and schedules the start.
		 */
		private void onReceivedSyncPacket(SyncData syncData, Peer peer, Room room) {
			PNLog.i(LogFilter.MATCHSYNC,"Start. Received SyncData is " + syncData.command + "." + syncData.state + ". " + peer.toString());
			if (syncData.command == 257) {
				PNLog.i(LogFilter.MATCHSYNC,"Received command ReliableProtocolCommandSync");
				// 同期データを受け取った
				if (syncData.state == 5) {
					// クライアントからSyncEnd受信。
					// もし、以下の条件を満たしたら同期完了とみなし、typeSyncDoneをasync送信。
					// (クライアントからtypeSyncEndが自分の数だけ受信できていたら)
					mReceivedSyncEndCount++;
					PNLog.i(LogFilter.MATCHSYNC,"Received state SyncEnd. Check. Room max member:" + room.getMaxMemberNum() + "-1 == count:" + mReceivedSyncEndCount);
					// With 3 peers the host completes on the second SyncEnd. It turns the same
					// SyncData into SyncDone, stamped with its clock.
					if ((mRoomPeersNum-1) == mReceivedSyncEndCount) {
						PNLog.i(LogFilter.MATCHSYNC,"OK. Synchronized!!");
						syncData.state = 6;
						// Seconds as a double with millisecond fraction; 12345 ms becomes 12.345.
						syncData.startTime = (double)System.currentTimeMillis()/1000;
						for (final InternetPeer p: getAvailablePeers()) {
							P2PPacket packet = UDPControllerUtil.CreateSyncPacket(syncData, p.getAddress(), p.getUdpPort());
							p.getReliableConnector().send(packet);
						}
						// The recursive call takes the state-6 branch, so the host counts its own
						// SyncDone and schedules its own start.
						onReceivedSyncPacket(syncData, peer, room);
					}
				} else if (syncData.state == 6) {
					mReceivedSyncDoneCount++;
					PNLog.i(LogFilter.MATCHSYNC,"Received state SyncDone. Sync counter:" + mReceivedSyncDoneCount);
					InternetPeer host = getHostPeer(getPeersMap().values());
					// Used only to log the server time beside this device's time offset.
					PNLog.i(LogFilter.MATCHSYNC, "ServerTime:" + ((long)syncData.startTime * 1000) + 
							"ms DiffTime:" + host.getSubDeviceTime() +
							"ms DeviceTime:" + System.currentTimeMillis() + "ms");
					callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
				}
			}
		}
	}
    
    /**
     * Runs on mHandler after the delay. It records the match start time and calls onStart for the
     * first start of a session, onRestart for later ones.
     */
    private void callGameSessionListenerStartDelayed(final GameSession session, long delayMillis) {
		mHandler.postDelayed(new Runnable(){ public void run() {
			mMatchStartTime = System.currentTimeMillis();
			if (mIsRestart) {
				callGameSessionListenerOnRestart(session);
			} else {
				callGameSessionListenerOnStart(session);
			}
			mIsRestart = true;
		}}, delayMillis);
    }
    
    /**
     * After the given time, if no SyncDone has been counted, each listener gets onFailure with a
     * null peer. For each null listener entry, an alert dialog is shown instead when the app
     * context is available.
     */
    private void startSyncTimeOutCounter(Handler handler, long time) {
		handler.postDelayed(new Runnable(){ public void run() {
			PNLog.i(LogFilter.MATCHSYNC,"Checks MatchSync Timeout. " + mReceivedSyncDoneInitialValue + " : " + mReceivedSyncDoneCount);
			if (mReceivedSyncDoneInitialValue == mReceivedSyncDoneCount) {
				PNLog.w("MatchSync Timeout.");
				for (GameSessionListener l: mGameSessionListeners.values()) {
					if (l != null) {
						l.onFailure(mGameSession, null, "Synchronous processing timeout.");
					} else {
						PNLog.e("Unsets GameSessionListener.");
						GarbevanController garbevan = GarbevanController.getInstance();
						if (garbevan != null) {
							if (garbevan.getAppContext() != null) {				
								Context con = garbevan.getAppContext();
								garbevan.showAlertDialog(con.getString(R.string.PN_UI_Internet_Match),
										con.getString(R.string.PN_MATCH_Synchronous_fail));
							}
						}
					}
				}
			}
		}}, time);
    }
	
	/**
	 * Stops the heartbeat for every peer endpoint in the room, self included if present. Does
	 * nothing without a room.
	 */
	public void stopAllHeartbeat() {
		if (currentRoom != null) {
			Iterator<InternetPeer> peers = currentRoom.getPeers().values().iterator();
			HeartbeatManager manager = GarbevanController.getInstance().getHeartBeatManager();
			while (peers.hasNext()) {
				InternetPeer peer = peers.next();
				manager.stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
			}
		}
	}
	
	@Override
	public Collection<GameSessionListener> getGameSessionListeners() {
		// Returns the map's live values view, not a copy.
		return mGameSessionListeners.values();
	}
	
	private void callGameSessionListenerOnAvailable(GameSession session) {
    	for (GameSessionListener listener : getGameSessionListeners()) {
    		listener.onAvailable(session);
    	}
    }
    
	private void callGameSessionListenerOnStart(GameSession session) {
    	for (GameSessionListener listener : getGameSessionListeners()) {
    		listener.onStart(session);
    	}
    }
    
    private void callGameSessionListenerOnRestart(GameSession session) {
    	for (GameSessionListener listener : getGameSessionListeners()) {
    		listener.onRestart(session);
    	}
    }

	@Override
	public void registerGameSessionListener(String key, GameSessionListener listener) {
		mGameSessionListeners.put(key, listener);
	}

	@Override
	public void removeListener(String key) {
		mGameSessionListeners.remove(key);
	}
	
	@Override
	public void removeAllListener() {
		mGameSessionListeners.clear();
	}

	@Override
	public List<Peer> getPeers() {
		// A copy in map insertion order; changing it does not change the room.
		return new ArrayList<Peer>(getPeersMap().values());
	}

	@Override
	public List<InternetPeer> peerList() {
		// Sorted by joined number, lowest first. Collections.sort is stable, so peers with equal
		// numbers keep map order; joined numbers 3, 1, 2 come out as 1, 2, 3.
		List<InternetPeer> list = new ArrayList<InternetPeer>(getPeersMap().values());
		Collections.sort(list, new Comparator<Peer>() {
			@Override
			public int compare(Peer object1, Peer object2) {
				int result = 0;
				if (object1.getJoinedNumber() < object2.getJoinedNumber() ) {
					result = -1;
				} else if (object1.getJoinedNumber() > object2.getJoinedNumber() ) {
					result = 1;
				}
				return result;
			}
		});
		return list;
	}

	/**
	 * Replaces the live map's contents in place, so references to the room's map see the new
	 * peers.
	 */
	public void setPeers(Map<Pair<Integer, InetAddress>, InternetPeer> peers) {
		getPeersMap().clear();
		getPeersMap().putAll(peers);
	}

	@Override
	public void startGameSession() {
		PNLog.i(LogFilter.GAME_SESSION, "Call startGameSession.");
		for (InternetPeer peer : getPeersMap().values()) {
			if (peer == null) {
				PNLog.i(LogFilter.GAME_SESSION, "Peer is Null");
			} else if (peer.getReliableConnector() == null) {
				PNLog.i(LogFilter.GAME_SESSION, "reliableConnector Null");
			}
			if (mUDPConnection == null) {
				PNLog.i(LogFilter.GAME_SESSION, "connection Null");
			}
			peer.getReliableConnector().startLoop(mUDPConnection);
			peer.setIsConnecting(true);
			PNLog.d(LogFilter.GAME_SESSION, "set to IsConnecting true. " + peer.toString());
		}
		mRCListener.startSynchronousProcess();
		mSyncProcStarted = true;
	}	
	
	/**
	 * checkResult goes on only when the value passed to it equals this field.
	 */
	private int mRematchCheckTransactionCounter;
	/**
	 * True while a rematch vote is open. It is set only when the full room waits for a rematch and
	 * cleared once every vote is in, so each vote is decided once.
	 */
	private boolean mIsVotingTimeoutCheckNecessary;
	/**
	 * Snapshot of the peers, self included, taken when voting opens. Votes are counted over it, so
	 * a peer dropped from the live map by a no vote still counts as having voted.
	 */
	private HashMap<Pair<Integer, InetAddress>, InternetPeer> mCachedPeersForRematch;
	
	/**
	 * Peers that have sent p2p.rematch.sync, keyed by endpoint. It is null until sync first
	 * starts.
	 */
	public HashMap<Pair<Integer, InetAddress>, Peer> mRematchTable;	
	
	@Override
	public void waitForRematch(int waitSecond) {
		Peer selfPeer = UDPController.getSelfPeer();
		selfPeer.setIsTryRematch(false);
		selfPeer.setHasReceivedRematchMessage(false);
		mIsVotingTimeoutCheckNecessary = false;
		Room room = GarbevanController.getInstance().getCurrentRoom();
		int activeMember = 0;
		for (Peer p: getPeersMap().values()) {
			if (p.isConnecting() == true) activeMember++;
		}
		if (room.getMaxMemberNum() == activeMember) {
			mCachedPeersForRematch = new HashMap<Pair<Integer,InetAddress>, InternetPeer>(getPeersMap());
			mIsVotingTimeoutCheckNecessary = true;
			PNLog.i(LogFilter.GAME_SESSION, "waitForRematch");
			JSONObject json = null;
			try {
				json = JSONUtil.buildDoJSONObject("p2p.rematch.sync");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			byte[] rematchSyncData = json.toString().getBytes();
			PNLog.i(LogFilter.GAME_SESSION, "send rematch data = " + json.toString());
			for (InternetPeer p: getPeersMap().values()) {
				if (p.getUser().getUserId() != selfPeer.getUser().getUserId() && p.isConnecting() == true) {
		        	P2PPacket packet = UDPControllerUtil.CreateRematchPacket(rematchSyncData, p.getAddress(), p.getUdpPort());
					p.getReliableConnector().send(packet);
				}
			}
		}
	}
	
	@Override
	public void sendRematchRequest(boolean doContinue) {
		JSONObject json = null;
		try {
			json = JSONUtil.buildDoJSONObject("p2p.rematch.request");
			if (doContinue == true) {
				json.put("is_continue", "YES");
			} else {
				json.put("is_continue", "NO");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		InternetPeer selfPeer = UDPController.getSelfPeer();
		byte[] data = json.toString().getBytes();
		for (InternetPeer p: getPeersMap().values()) {
			if (p.getUser().getUserId() != selfPeer.getUser().getUserId() && p.isConnecting() == true) {
	        	P2PPacket packet = UDPControllerUtil.CreateRematchPacket(data, p.getAddress(), p.getUdpPort());
				p.getReliableConnector().send(packet);
			}
		}
		selfPeer.setIsTryRematch(doContinue);
		selfPeer.setHasReceivedRematchMessage(true);
		if (doContinue == true) {
			checkResult(mRematchCheckTransactionCounter);
		}
	}
	
	public RematchListener mRematchListener;
	
	@Override
	public int getLobbyId() {
		// Returns -1 when there is no controller or current lobby.
		int lobbyId = -1;
		if (GarbevanController.getInstance() != null && GarbevanController.getInstance().getCurrentLobby() != null) {
			lobbyId = GarbevanController.getInstance().getCurrentLobby().getId();
		}
		return lobbyId;
	}
	
	@Override
	public void setRematchListener(RematchListener listener) {
		mRematchListener = listener;
	}
	
	@Override
	public void disconnect() {
	}
	@Override
	public void disconnectPeer(Peer peer) {
		PNLog.i(LogFilter.GAME_SESSION, "Disconnect [" + peer.toString() + "]");
		if (peer instanceof InternetPeer) {
			InternetPeer internetPeer = (InternetPeer) peer;
			stopReliableConnector(internetPeer);
			callOnDisconnectListener(internetPeer);
		}
	}
	
    /**
     * Decodes the packet's first getLength() bytes as UTF-8 JSON and acts on its "do" field.
     */
    private void onReceivedRematchPacket(InternetPeer peer, P2PPacket packet) {
		JSONObject json = null;
		try {
			json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String method = json.optString("do", "");
		if (method.equals("p2p.rematch.sync")) {
			// Keyed by endpoint, so repeats from one peer count once. With 3 seats the dialog
			// opens after 2 distinct peers have sent sync.
			mRematchTable.put(Pair.create(peer.getUdpPort(), peer.getAddress()), peer);
			Room room = GarbevanController.getInstance().getCurrentRoom();
			if (mRematchTable.size() == room.getMaxMemberNum()-1) {
				if (mRematchListener != null) {
					mRematchListener.onShowRematchDialog();
				}
			}
		} else if (method.equals("p2p.rematch.request")) {
			boolean doContinue = false;
			// Only an exact "YES" counts as continue; a missing field counts as "NO".
			doContinue = json.optString("is_continue", "NO").equals("YES");
			
			Pair<Integer, InetAddress> key = Pair.create(peer.getUdpPort(), peer.getAddress());
			// The sender's entry in the live map, found by its (port, address) key.
			InternetPeer p = (InternetPeer)getPeersMap().get(key);
			p.setIsTryRematch(doContinue);
			p.setHasReceivedRematchMessage(true);
			// A no vote removes the peer from the live map before the tally, tells the rematch
			// listener and the session listeners, and marks the peer not connecting.
			if (doContinue == false) {
				if (key != null) {
					getPeersMap().remove(key);
				}
				if (mRematchListener != null) {
					mRematchListener.onLeaveUser(p.getUser());	
				}
				for (GameSessionListener l : mGameSessionListeners.values()) {
					if (l != null) {
						l.onDisconnect(mGameSession, p);
					}
				}
				p.setIsConnecting(false);
				checkResult(mRematchCheckTransactionCounter);
				return;
			}
			// A "continue" vote is tallied as it arrives, so the owner decides whichever vote
			// comes last.
			checkResult(mRematchCheckTransactionCounter);
		}
	}
    
    /**
     * Decides the rematch once every peer in the snapshot has voted: it counts the yes votes,
     * announces peers that have left, elects the new owner, reports the result, and then clears
     * the votes.
     */
    private void checkResult(int counter) {
		if (counter != mRematchCheckTransactionCounter) return;
		if (mIsVotingTimeoutCheckNecessary == false) return;
		int memberValidationCounter = 0;
		for (InternetPeer p: mCachedPeersForRematch.values()) {
			if (p.hasReceivedRematchMessage() == true) memberValidationCounter++;
		}
		// Returns until every peer in the snapshot, self included, has its vote-received flag set.
		if (memberValidationCounter != mCachedPeersForRematch.size()) {
			return;
		}
		mIsVotingTimeoutCheckNecessary = false;
		
		int yesCounter = 0;
		for (InternetPeer p: mCachedPeersForRematch.values()) {
			 if (p.isTryRematch() == true) {
				 yesCounter++;
				 continue;
			 }
			 // For a peer that did not vote yes, the leave callbacks fire only when the peer is
			 // already gone from the live map.
			 Pair<Integer, InetAddress> key = Pair.create(p.getUdpPort(), p.getAddress());
			 if (getPeersMap().get(key) == null) {
				if (p.getAddress() == null) {
					getPeersMap().remove(key);
				}
				if (mRematchListener != null) {
					mRematchListener.onLeaveUser(p.getUser());	
				}
				for (GameSessionListener l : mGameSessionListeners.values()) {
					if (l != null) {
						l.onDisconnect(mGameSession, p);
					}
				}
				p.setIsConnecting(false);
				PNLog.i(LogFilter.GAME_SESSION,"-------------------remove------------------");
				PNLog.i(LogFilter.GAME_SESSION, p.getUser().getUsername() + " was deleted.");
			}
		}
		
		// Built from the live map after departures, so it holds only the remaining peers, in
		// joined order.
		List<InternetPeer> newPeersList = peerList();
		Room room = GarbevanController.getInstance().getCurrentRoom();
		
		InternetPeer selfPeer = UDPController.getSelfPeer();
		for (InternetPeer p: newPeersList) {
			// The first peer in join order that voted to continue owns the room, the same on
			// every device; self becomes owner when that peer is self (by address and port).
			if (p.isTryRematch() == true) {
				if (selfPeer.getAddress().equals(p.getAddress()) && selfPeer.getUdpPort() == p.getUdpPort()) {
					room.setOwner(true);
				}
				break;
			}
		}
		if (mRematchListener != null) {
			mRematchListener.onDecidedRematchResult(newPeersList);
		}
		// With 4 seats and 3 yes votes, the joined-users list is updated and the owner unlocks the
		// room; with 4 of 4, the owner starts the rematch.
		if (room.getMaxMemberNum() != yesCounter) {
			List<User> userArray = new ArrayList<User>();
			for (Peer p: newPeersList) {
				userArray.add(p.getUser());
			}
			if (mRematchListener != null) {
				mRematchListener.onUpdateJoinedUsers(userArray);
			}
			if (room.isOwner() == true) {
				if (mRematchListener != null) {
					mRematchListener.onUnlock();
				}
			}
		} else {
			if (room.isOwner() == true) {
				mRematchListener.onRematchStart();
			}
		}
		// Clears the votes of every peer still in the live map so the next round starts fresh.
		for (Peer p: getPeersMap().values()) {
			p.setIsTryRematch(false);
			p.setHasReceivedRematchMessage(false);
		}
    }

	@Override
	public int getRematchTableSize() {
		// Throws if sync has never started, since the table is created there.
		return mRematchTable.size();
	}

	@Override
	public boolean isInternetMatch() {
		return true;
	}

	/**
	 * Sends to each InternetPeer in the list except self; non-internet peers are skipped. Returns
	 * true if at least one send was handed off.
	 */
	public boolean send(byte[] data, Collection<Peer> peerList, Session.ConnectionType connectionType) {
        if( data == null ) {
            PNLog.e( "Data is invalid." );
            return false;
        }

        if( peerList == null ) {
            PNLog.e( "Data is invalid." );
            return false;
        }

        boolean res = false;
        
        InternetPeer self = UDPController.getSelfPeer();
        
        for (Peer peer : peerList) {
        	if (peer instanceof InternetPeer) {
        		InternetPeer p = (InternetPeer) peer;
	        	// Self is compared by port and address, not by reference.
	        	if (self.getUdpPort() != p.getUdpPort() || !self.getAddress().equals(p.getAddress())) {
	        	    res |= sendWithType( data, p, connectionType );
	        	}
        	}
        }
        return res;
    }

	@Override
	public boolean send(byte[] data, Session.ConnectionType connectionType) {
		if( data == null ) {
			PNLog.e("Data is invalid.");
			return false;
		}
		
		boolean res = false;
		
		InternetPeer self = UDPController.getSelfPeer();
		
		for (InternetPeer peer : getPeersMap().values()) {
			if (self.getUdpPort() != peer.getUdpPort() || !self.getAddress().equals(peer.getAddress())) {
			    res |= sendWithType( data, peer, connectionType );
			}
        }
		return res;
	}
	
	/**
	 * Returns true once a Reliable or Unreliable send is handed off, and false for any other type.
	 * True means handed off, not delivered.
	 */
	public boolean sendWithType( byte[] data, InternetPeer target, Session.ConnectionType type ) {
        PNLog.i(LogFilter.GAME_SESSION, "send(byte[] data, Peer target, int type)" );
        boolean res = false;

        switch( type ) {
        case Reliable:
        	sendReliable(data, target);
            res = true;
            break;
        case Unreliable:
        	sendUnreloable(data, target);
            res = true;
            break;
        default:
            break;
        }
        return res;
    }
	
	private void sendReliable(byte[] data, InternetPeer target) {
		// Queued on the target's connector, which needs its loop running from startGameSession.
		P2PPacket p2p = UDPControllerUtil.CreateReliableDataPacket(data, target.getAddress(), target.getUdpPort());
		target.getReliableConnector().send(p2p);
	}
	
	private void sendUnreloable(byte[] data, InternetPeer target) {
		// Written straight to the shared connection, so onAvailable must have run first.
		UDPPacket udpPacket = UDPControllerUtil.CreateUnreliableDataPacket(data, target.getAddress(), target.getUdpPort());
		mUDPConnection.sendUDPPacket(udpPacket);
	}
	
	@Override
	public void finishMatch(GameSet gameSet) throws IllegalArgumentException {
		// A null gameSet throws before any listener is called.
		if (gameSet == null) throw new IllegalArgumentException("Invalid argument. gameSet is null.");
		PNLog.i(LogFilter.GAME_SESSION, "finishMatchWithResult. " + gameSet.toString());
		callMatchFinishListener(gameSet);
	}
	
	@Override
	public void closeGameSession() {
		PNLog.i(LogFilter.GAME_SESSION, "endMatch.");
		stopAllHeartbeat();
		stopAllReliableConnectors();
		callCloseGameSessionListener();
	}
	
	public long getElapsedTimeMillis() {
		return System.currentTimeMillis() - mMatchStartTime;
	}	
	
	/**
	 * Must be called before startGameSession, which hands this connection to each connector loop.
	 */
	public void onAvailable(UDPConnection connection) {
		mUDPConnection = connection;
	}
	
	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
		packets.clear();
		try {
			InternetPeer from = getPeersMap().get(Pair.create(packet.port, packet.ipv4));
			if (from == null) {
				PNLog.w("Invalid packet from unregistered peer. key is " + packet.ipv4 + ":" + packet.port);
				return;
			}
			if (!from.isConnecting()) {
				PNLog.w("Invalid packet from already disconnected peer. "+ from.toString());
				return;
			}
			P2PPacket.blockUnpack(packet.data, packet.length, packets);
			for (P2PPacket pk: packets) {
				final int sendType = P2PPacket.getFlag(pk.theFlag, 3);
				final int command = P2PPacket.getFlag(pk.theFlag, 2);
				P2PPacket.getFlag(pk.theFlag, 1);
		        final int type = P2PPacket.getFlag(pk.theFlag, 0);
		        if (sendType == P2PPacket.reliable) {
		        	// Packet from Reliable Session.
		        	PNLog.d(LogFilter.GAME_SESSION,"Get Reliable Data.");
		        	(from).getReliableConnector().setListener(mRCListener);
		        	(from).getReliableConnector().recv(type, pk, (from));
		        	continue;
		        }

		        // Only unreliable user data packets reach the listeners; any other unreliable
		        // packet is dropped.
		        if (sendType == P2PPacket.unreliable &&
		        		command == P2PPacket.commandUser &&
		        		type == P2PPacket.dataData) {
		        	PNLog.d(LogFilter.GAME_SESSION,"Get Unreliable Data.");
		        	// Packet from Unreliable Session.
		        	for (GameSessionListener listener : mGameSessionListeners.values()) {
		        		listener.onReceive(mGameSession, pk.getTrimmedData(), from);
		        	}
			    }
			}
		} catch (Throwable e) {
			PNLog.e(e);
		} finally {
			// Runs even after an exception. On the early returns the list is empty, since it was
			// cleared on entry.
			for (P2PPacket p: packets) {
				p.recycle();
			}
		}
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet,
			UDPConnection connection) {
		// Server packets are only logged here.
		PNLog.i(LogFilter.GAME_SESSION, "onReceiveFromServer(UDPPacket packet, UDPConnection connection)");
	}
	@Override
	public void onError(Exception e) {
		PNLog.e(e);
		
	}
	/**
	 * A Room whose peers are kept in insertion order by (port, address), with a separate member
	 * list built from memberships and a pairing table keyed by game session id.
	 */
	public static class InternetRoom extends Room {
		/**
		 * The key is Pair(port, address), port first; every lookup must use Pair.create(port,
		 * address) to match.
		 */
		private LinkedHashMap<Pair<Integer, InetAddress>, InternetPeer> mPeers = new LinkedHashMap<Pair<Integer, InetAddress>, InternetPeer>();
		private HashMap<String, Pairing> mPairingTable = new HashMap<String, Pairing>();
		/**
		 * Filled only through addMembershipFromPeer; getRoomMembers returns this live list.
		 */
		private List<InternetPeer> mRoomMembers = new ArrayList<InternetPeer>(0);
		
		public InternetRoom(GameSession gameSession) {
			super(gameSession);
		}
		
		public LinkedHashMap<Pair<Integer, InetAddress>, InternetPeer> getPeers() {
			return mPeers ;
		}
		
		public void putToPairingTable(String gameSessionId, Pairing pairing) {
			PNLog.d(LogFilter.ROOM, "Put " + gameSessionId + ":" + pairing + " to PairingTable.");
			mPairingTable.put(gameSessionId, pairing);
		}
		
		public void removeFromPairingTable(String gameSessionId) {
			PNLog.d(LogFilter.ROOM, "Remove " + gameSessionId + " from PairingTable.");
			mPairingTable.remove(gameSessionId);
		}
		
		public Pairing getFromPairingTable(String gameSessionId) {
			return mPairingTable.get(gameSessionId);
		}
		
		public Collection<Pairing> valuesPairingTable() {
			return mPairingTable.values();
		}
		
		public boolean containsKeyInPairingTable(String gameSessionId) {
			return mPairingTable.containsKey(gameSessionId);
		}
		
		public void clearPairingTable() {
			PNLog.d(LogFilter.ROOM, "Clear PairingTable");
			mPairingTable.clear();
		}
		
		@Override
		public List<InternetPeer> getRoomMembers() {
			return mRoomMembers;
		}
		
		public void addMembershipFromPeer(InternetPeer peer) {
			// The peer is added to the member list only when the base helper accepts it.
			if (super.addMembershipFromPeerHelper(peer) == true) {
				mRoomMembers.add(peer);
			}
		}

		// roomModelからRoomオブジェクトのステータスを変更(すでに存在するRmoModelに対して)
		public void setRoomModel(RoomModel roomModel) {
			// Copies the room fields, adds every membership, and takes the host name from the
			// first member, or "" when there are no members.
			setRoomId(roomModel.id);
			setRoomName(roomModel.name);
			setMaxMemberNum(roomModel.max_members);
			setPublished(roomModel.is_public);
			setNeedPairingReqest(roomModel.is_pairing_requested);
			setLocked(roomModel.is_locked);
			if (roomModel.memberships != null && roomModel.memberships.size() > 0) {
				for (MembershipModel membershipModel : roomModel.memberships) {
					addMembershipFromModel(membershipModel);
				}
			}
			Peer host = getRoomMembers().size() != 0 ?  getRoomMembers().get(0) : null;
			setHostName(host != null ? host.getUser().getUsername() : "");
			setMinVersion(roomModel.minVersion);
			setMaxVersion(roomModel.maxVersion);
		}

		public void addMembershipFromList(List<Membership> memberships) {
			for (Membership membership : memberships) {
				User user = membership.getUser();
				// Peers made here have no port set. If the address cannot be resolved it stays
				// null, but the peer is still added.
				InternetPeer peer = new InternetPeer().setUser(user);
				try {
					peer.setAddress(InetAddress.getByName(membership.getIp()));
				} catch (UnknownHostException e) {
					PNLog.e(e.getMessage());
					PNLog.e(e);
				}
				addMembershipFromPeer(peer);
			}
		}
		
		public void addMembershipFromModel(MembershipModel membership) {
			// Each model gets a new User, filled from the model's fields.
			User user = new User();
			user.setPublicSessionId(membership.id);
			user.updateFieldsFromUserModel(membership.user);
			InternetPeer peer = new InternetPeer().setUser(user);
			try {
				peer.setAddress(InetAddress.getByName(membership.ip));
			} catch (UnknownHostException e) {
				PNLog.e(e.getMessage());
				PNLog.e(e);
			}
			addMembershipFromPeer(peer);
		}
		
		public void addPeers(InetAddress host, int port, InternetPeer _peer) {
			PNLog.i(LogFilter.ROOM, "addPeers \"" + host + "," + port + "\":{\"" + _peer.toString() + "\"}");
			// put replaces any peer already at the same endpoint.
			mPeers.put(Pair.create(port, host), _peer);
		}
		
		@Override
		public void removePeers(Peer _peer) {
			if (_peer instanceof InternetPeer) {
				InternetPeer peer = (InternetPeer) _peer;
				removePeers(peer.address, peer.udpPort);
			}
		}

		public void removePeers(InetAddress host, int port) {
			PNLog.i(LogFilter.ROOM, "removePeers \"" + host + "," + port + "\"");
			mPeers.remove(Pair.create(port, host));
		}

		public void clearPeers() {
			PNLog.i(LogFilter.ROOM, "ClearPeers " + mPeers);
			mPeers.clear();
		}
		
		public void deleteMembership(InternetPeer peer) {
			// Removes the peer from the map and, under the room's lock, from the member list,
			// marks it disconnected and clears its firewall entry. Then the remaining peer with
			// the lowest joined number becomes host; the strict comparison keeps the first in
			// insertion order on ties, so joined numbers 2, 5, 3 elect 2. If the new host is self,
			// the room becomes owned.
			PNLog.d(LogFilter.ROOM, "Start");
			PNLog.i(LogFilter.TCP, "-------------------remove------------------ " + peer.toString());
			removePeers(peer.getAddress(), peer.getUdpPort());
			synchronized (this) {
				Iterator<InternetPeer> i = getRoomMembers().iterator();
				while (i.hasNext()) {
					InternetPeer p = i.next();
					if (p.getUdpPort() == peer.getUdpPort() && p.getAddress().equals(peer.getAddress())) {
						i.remove();
						break;
					}
				}
			}
			peer.setIsConnecting(false);
			
			FireWall.removeCilentIP(peer.getAddress(), peer.getUdpPort());
			
			// The remaining peer with the lowest joined number becomes the host.
			InternetPeer host = null;
			int num = Integer.MAX_VALUE;
			for (InternetPeer p: mPeers.values()) {
				if (num > p.getJoinedNumber()) {
					host = p;
					num = p.getJoinedNumber();
				}
			}
			if (host != null) {
				host.setIsOwer(true);
				InternetPeer self = UDPController.getSelfPeer();
				if (host.getUdpPort() == self.getUdpPort() && host.getAddress().equals(self.getAddress())) {
					setOwner(true);
				}
			}
		}
		
		/**
		 * Runs only when the peer and user counts differ. It then removes every peer whose user id
		 * is not in the users list, collecting the keys first so the key set is not changed while
		 * it is being iterated. With 3 peers and 2 users, the unmatched peer is removed.
		 */
		public void peerVerifier(List<User> users) {
			PNLog.i(LogFilter.ROOM, "Start");
			int peersSize = getPeers().size();
			if (peersSize != users.size()) {
				PNLog.w("Size is not same. Room.peers:" + peersSize + ". users:" + users.size());
				Set<Pair<Integer, InetAddress>> peerkeys = getPeers().keySet();
				List<Pair<Integer, InetAddress>> invalidKeys = new ArrayList<Pair<Integer,InetAddress>>(peersSize);
				for (Pair<Integer, InetAddress> key: peerkeys) {
					boolean isExist = false;
					Peer peer = getPeers().get(key);
					for (int i = 0; i < users.size(); i++) {
						if (users.get(i).getUserId() == peer.getUser().getUserId()) {
							isExist = true;
							break;
						}
					}
					if (isExist == false) {
						PNLog.w("Key:" + key + ". UserId:" + peer.getUser().getUserId() + " not exist.");
						invalidKeys.add(key);
					}
				}
				for (Pair<Integer, InetAddress> key: invalidKeys) {
					removePeers(key.second, key.first);
				}
			}
		}

		@Override
		public int getPeersNum() {
			return mPeers.size();
		}

		@Override
		protected String getPeersString() {
			StringBuffer buf = new StringBuffer();
			buf.append("\"Peer\":{");
			for (InternetPeer p: getPeers().values()) {
				buf.append(p.toString());
			}
			buf.append("}");
			return buf.toString();
		}
	}
	
}
