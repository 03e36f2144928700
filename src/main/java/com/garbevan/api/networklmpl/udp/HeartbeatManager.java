/*
 * Sends periodic UDP ping messages to registered targets and watches peers of the current room for
 * silence. The constructor starts the thread, whose run method only creates a main-looper Handler
 * and posts two self-reposting runnables. One runnable sends pings and the other declares a peer
 * disconnected when it has been silent for too long. onReceiveFromPeer stamps a peer's last-heard
 * time, which the monitoring runnable reads. Target list changes are synchronized on this object,
 * and the ping loop takes the same lock.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class HeartbeatManager extends Thread implements UDPConnectionServiceListener {
	
    // 8000 msec. 受信判定する時間
    private static final int HEARTBEAT_TIMEOUT_MILLIS = 8000;
	
	/**
	 * Stays null until onAvailable is called, and until then the ping loop sends nothing but keeps
	 * rescheduling.
	 */
	private UDPConnection udpConnection = null;
	
	// 送信する対象の配列
	private ArrayList<TargetInformation> targetList = new ArrayList<TargetInformation>();
	
	// HeartBeatをloop処理するためのHandler。Mainスレッドで処理する。
    private Handler heartbeatHandler = null;
	
	// timeout するとMainスレッドで情報を返す
	private Handler mainHandler = null;
	
	// Timeoutしたときに返す
    public static interface HeartbeatManagerListener {
        void onDisconnect(InternetMatchManager.InternetPeer peer);
    }
    private HeartbeatManagerListener listener = null;
	
    
	
    @Override
    public void
	onAvailable(UDPConnection udpConnection) {
    	this.udpConnection = udpConnection;
    	
	}
	
	public HeartbeatManager() {
		// The thread starts before mainHandler is assigned, so disconnect callbacks are posted
		// only after both the listener and mainHandler are set.
		start();
		
		mainHandler = new Handler(Looper.getMainLooper());
	}

	
	@Override
	public void
	run() {
		// The Handler uses the main looper, so both runnables run on the main thread, not on this
		// thread, which ends after posting them.
		heartbeatHandler = new Handler(Looper.getMainLooper());
		
		// 受信の監視を行う
		heartbeatHandler.post(new MonitoringRunnable());
		// 送信を行う
		heartbeatHandler.post(new HeartbeatRunnable());
		
	}

    public void registerHeartbeatManagerListener(HeartbeatManagerListener listener) {
        this.listener = listener;
    }
	
	/**
	 * ハートビートの送信対象を追加します。
	 */
	public synchronized void startHeartBeatWithHost(InetAddress address, int port, int ttl, int interval) throws IllegalArgumentException {
		PNLog.d(LogFilter.HEARTBEAT, "" + address + ":" + port + " ttl:" + ttl);
		
		// Rejects a null address or a port below 1; a target that is already listed is added again
		// as a duplicate entry.
		if (address == null || port < 1) {
			throw new IllegalArgumentException();
		}
		targetList.add(new TargetInformation(address, port, ttl, interval));
	}
	
	public void startHeartBeatWithHost(InetAddress address, int port, int interval) throws IllegalArgumentException {
		// Uses a TTL of 64 by default.
		startHeartBeatWithHost(address, port, 64, interval);
	}
	
	/**
	 * 指定したIPとポートへの送信を停止します。
	 */
	public synchronized void stopHeartBeatWithHost(InetAddress address, int port) throws IllegalArgumentException {
		if (address == null || port < 1) {
			throw new IllegalArgumentException();
		}
		
		// Removes only the first entry that matches the address and port, so a target added twice
		// keeps one entry.
		for(int i = 0; i < targetList.size(); i++) {
			int targetPort = targetList.get(i).port;
			InetAddress targetAddress = targetList.get(i).address;
			if(targetPort == port && targetAddress.equals(address)) {
				targetList.remove(i);
				break;
			}
		}
	}

	/**
	 * すべてのIPとポートへの送信を停止します。
	 */
	public synchronized void stopAllHeartBeat() {
		PNLog.d(LogFilter.HEARTBEAT, "Stop All Heartbeat. Length:" + targetList.size());
		targetList.clear();
	}
	
	private class TargetInformation {
		public InetAddress address;
		public int port;
		/**
		 * Milliseconds counted since the last ping; it grows by one tick each second.
		 */
		public long currentMillis = 0;
		public int ttl;
		public long intervalMillis;
		
		public TargetInformation(InetAddress address, int port, int ttl, int interval) {
			this.address = address;
			this.port = port;
			this.ttl = ttl;
			intervalMillis = interval;
		}
	}

    // Checks peers if they're alive/dead
    private class MonitoringRunnable implements Runnable {
        /**
         * Retry delays used while the controller, the manager or the room is not ready yet.
         */
        private static final long DELAY_MILLIS_OF_GARBEVAN_IS_NULL = 20 * 1000;
        private static final long DELAY_MILLIS_OF_MANAGER_IS_NULL = 10 * 1000;
        private static final long DELAY_MILLIS_OF_ROOM_IS_NULL = 5 * 1000;
        private static final long DELAY_MILLIS_OF_MONITORING = 2 * 1000;

        @Override
        public void run() {
            if (GarbevanController.getInstance() == null) {
                heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_GARBEVAN_IS_NULL);
                return;
            }

            // GarbevanControllerがコンストラクタ実行直後に、InternetMatchManagerを生成する前にここにくると
            // nullが返ってくるので、再度executeする。
            InternetMatchManager manager = GarbevanController.getInstance().getInternetMatchManager();
            if (manager == null) {
                heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_MANAGER_IS_NULL);
                return;
            }

            if (manager.currentRoom == null) {
                heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_ROOM_IS_NULL);
                return;
            }

            Collection<InternetMatchManager.InternetPeer> peers = manager.currentRoom.getPeers().values();

            long currentTime = System.currentTimeMillis();

            for (final InternetMatchManager.InternetPeer peer: peers) {
                // Zero means the peer has not been heard from yet or was already timed out, so it
                // is skipped.
                if(peer.previousTimeMillis == 0) {
                    continue;
                }
                // 8秒以上返事がなければタイムアウトとみなす
                if(currentTime - peer.previousTimeMillis > HEARTBEAT_TIMEOUT_MILLIS) {
                    PNLog.w(peer.getAddress() + ":" + peer.getUdpPort() + " was timed out.");

                    // Resetting to zero makes sure a timed-out peer is reported only once, until a
                    // new packet stamps it again.
                    peer.previousTimeMillis = 0;
                    // Called on the main thread while the pings are sent from the same thread, so
                    // the lock is free here.
                    stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());

                    if (listener != null && mainHandler != null) {
                        // callbackをメインスレッドで返す
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisconnect(peer);
                            }
                        });
                    }
                }
            }

            heartbeatHandler.postDelayed(this, DELAY_MILLIS_OF_MONITORING);
	    }
	}
	
	// Send ping messages between peers.
	private class HeartbeatRunnable implements Runnable {
		/**
		 * One tick of the ping loop; target intervals are counted in steps of this size.
		 */
		private static final long RUNNABLE_INTERVAL_MILLIS = 1000;
    	
		private final byte[] message = UDPControllerUtil.BuildDoMessage("p2p.punch.ping").toString().getBytes();
		
		@Override
		public void
		run() {
			if (udpConnection != null) {
				// Iterates targetList under the lock that guards the synchronized methods.
				synchronized (HeartbeatManager.this) {
				for(TargetInformation info : targetList) {
					if(LogFilter.HEARTBEAT.IsEnabled()) {
						PNLog.d(LogFilter.HEARTBEAT, info.address + ":" + info.port + " " + info.currentMillis + "/" + info.intervalMillis + "(ms)");
					}
					
					info.currentMillis += RUNNABLE_INTERVAL_MILLIS;
					// An interval of 3000 ms sends a ping on every third tick; an interval of 1000
					// ms or less sends one on every tick.
					if(info.currentMillis >= info.intervalMillis) {
						UDPPacket udpPacket = UDPControllerUtil.CreateHeartbeatPacket(message, info.address, info.port);
						info.currentMillis = 0;
				    	if (LogFilter.HEARTBEAT.IsEnabled()) {
				    		PNLog.d(LogFilter.HEARTBEAT, "send ping message to " + udpPacket.ipv4 + ":" + udpPacket.port + " ttl:" + info.ttl);
				    	}
				    	udpConnection.sendUDPPacket(udpPacket, info.ttl);
					}
				}
				}
			}
			
			// Reposts on every tick, even without a connection, so pinging begins as soon as
			// onAvailable supplies one.
			heartbeatHandler.postDelayed(this, RUNNABLE_INTERVAL_MILLIS);
		}
	}

    @Override
	public void
	onReceiveFromPeer(UDPPacket packet, UDPConnection conn) {
		// Packets are matched to room peers by the same Pair(port, address) key the room uses, and
		// only known peers are stamped.
		if (GarbevanController.getInstance().getInternetMatchManager().currentRoom != null) {
			LinkedHashMap<Pair<Integer, InetAddress>, InternetMatchManager.InternetPeer> peers = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getPeers();
			Peer peer = peers.get(Pair.create(packet.port, packet.ipv4)); 
			if (peer != null) {
				peer.previousTimeMillis = System.currentTimeMillis();
			}
		}
	}

    @Override
	public void
	onReceiveFromServer(UDPPacket packet, UDPConnection conn) {
		
	}

    @Override
	public void
	onError(Exception e) {
	}

}
