/*
 * ReliableConnector gives one peer ordered, acknowledged delivery over UDP. send numbers each data
 * packet, keeps it in sentPackets until it is acked, and schedules a resend check on a worker
 * thread shared by all connectors; acks and heartbeats are only queued. The sender runnable drains
 * sendQueue into one datagram per run. recv acks each data packet, drops duplicates, holds
 * out-of-order packets in a heap sorted by sequence and hands them to the listener in order.
 * Nothing goes out until startLoop supplies the connection and sets mIsAlive.
 */
package com.garbevan.api.networklmpl.udp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReliableConnector {
	
	InternetMatchManager.InternetPeer peer;
	
	ConcurrentLinkedQueue<P2PPacket> sendQueue;
	ConcurrentLinkedQueue<P2PPacket> readQueue;
	/**
	 * Keyed by sequence; an entry is present only while its packet is still unacknowledged, and
	 * the resend handler relies on that.
	 */
	ConcurrentHashMap<Integer, P2PPacket> sentPackets;
	/**
	 * Min-heap by sequence that holds data packets which arrived ahead of readSequenceCounter.
	 */
	PriorityQueue<P2PPacket> readPackets;
	
	ReliableConnectorListener listener;
	
	boolean isConnecting;
	boolean mIsAlive;
	long rttvar;
	long srtt;
	double packetTimeStamp;
	double icmpRtt;
	static final int SENDLOOPDELAY = 70;
	
	/**
	 * Smoothed retransmission timeout in ms, recomputed on each ack and used as the base for
	 * resend backoff.
	 */
	long rto = 200;
	long rtt = 200;
	
	UDPConnection connection;
	Handler mainHandler;
	Handler workerThreadHandler;
	int sendSequenceCounter;
	int readSequenceCounter;
	/**
	 * Shared by every connector and started once when the class loads, so all resend checks and
	 * sender runs share one thread.
	 */
	static HandlerThread handlerThread = new HandlerThread(ReliableConnector.class.getName(), -1);
	static {
		handlerThread.start();
	}

	@SuppressLint("HandlerLeak")
	public ReliableConnector(InternetMatchManager.InternetPeer peer){
		
		this.peer = peer;
		sendQueue = new ConcurrentLinkedQueue<P2PPacket>();
		readQueue = new ConcurrentLinkedQueue<P2PPacket>();
		sentPackets = new ConcurrentHashMap<Integer, P2PPacket>();
		readPackets = new PriorityQueue<P2PPacket>(16, new Comparator<P2PPacket>() {
			@Override
			public int compare(P2PPacket lhs, P2PPacket rhs) {
				return lhs.sequence - rhs.sequence;
			}
		});

		mainHandler = new Handler(Looper.getMainLooper());
		workerThreadHandler = new Handler(handlerThread.getLooper()) {
			
			public void handleMessage(Message msg) {
				
				if( !mIsAlive )return;
				
				if (msg.obj instanceof P2PPacket) {
					P2PPacket p = (P2PPacket)msg.obj;
					// Resends only while the packet is still unacked. Once the ack has removed it,
					// the packet is recycled and this message ends the chain.
					if (sentPackets.containsKey(p.sequence)) {
						//有効な再送処理
						p.rto = Math.max((1L << p.resendCount)*rto, 200);
						p.resendCount++;
						sendQueue.add(p);
						if (LogFilter.UDP.IsEnabled()) {
							PNLog.i(LogFilter.UDP, "Resend packet.(" + p.sequence +")");
						}
						
						Message sendMsg = obtainMessage(0, p);
						// The deadline counts from the original send timestamp rather than from
						// now. For a packet sent at 0 with p.rto 800, the next check lands at 800,
						// and a deadline already passed runs at once.
						sendMessageDelayed(sendMsg, (p.rto + p.timestamp) - SystemClock.elapsedRealtime());
						// Runs the sender directly because this already runs on the worker thread.
						sender.run();
					} else {
						//不要となったためリサイクル
						p.recycle();
					}
				}
			}
		};
	}
	
	void startLoop(UDPConnection connection){
	    mIsAlive = true;
		this.connection = connection;
		workerThreadHandler.postDelayed(sender, 0);
	}
	
	protected void finalize() {
		stopLoop();
	}
	
	void stopLoop(){
		this.mIsAlive = false;
	}
	
	boolean checkLoop(){
		return mIsAlive;
	}
	
	/**
	 * Packs frames from the head of the queue until the queue is empty or the next frame does not
	 * fit. A frame that does not fit stays queued for a later run, so each run sends at most one
	 * datagram.
	 */
	Runnable sender = new Runnable(){
		public void run(){
			if(mIsAlive){
				if( !(sendQueue.isEmpty()) ) {
					UDPPacket udp = new UDPPacket();
					udp.ipv4 = peer.getAddress();
					udp.port = peer.getUdpPort();					
					ByteBuffer buff = ByteArrayPool.getByteBuffer(udp.data);
					P2PPacket p;
					while(true){
						p = sendQueue.peek();
						if( p == null || !p.pack(buff)) break;
						sendQueue.poll();
					}
					udp.length = buff.position();
					if (LogFilter.UDP.IsEnabled()) {
						PNLog.i(LogFilter.UDP, "Send to " + peer.getAddress() +":" + peer.getUdpPort());
						PNLog.i(LogFilter.UDP, "Connection instance is " + connection);
					}
					connection.sendUDPPacket(udp);
				}
			}
		}
	};
	
	/**
	 * Only data, ack and heartbeat types are queued; other types are ignored, though the sender is
	 * still posted.
	 */
	void send(P2PPacket pk){
		int type = P2PPacket.getFlag(pk.theFlag,0);
		switch(type){
			case P2PPacket.dataData:
				{
					pk.sequence = sendSequenceCounter++;
					// Resetting the timestamp makes RTT and resend deadlines count from this send.
					pk.timestamp = SystemClock.elapsedRealtime();
					sentPackets.put(pk.sequence, pk);
					sendQueue.add(pk);
					// The first resend check fires after pk.rto, which is 200 ms unless already
					// raised.
					workerThreadHandler.sendMessageDelayed(workerThreadHandler.obtainMessage(0, pk), pk.rto);
				}
				break;
			case P2PPacket.dataAck:
				sendQueue.add(pk);
				break;
			case P2PPacket.dataHeartbeat:
				sendQueue.add(pk);
				break;
		}
		workerThreadHandler.post(sender);
	}
	
	void recv(int type, P2PPacket packet, InternetMatchManager.InternetPeer peer){
		PNLog.i(LogFilter.UDP, "ReliableConnector recv");
		
		switch(type){
			case P2PPacket.dataData:
				{
					PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kData:");
					
					
					P2PPacket newPacket = new P2PPacket();
					newPacket.sequence = packet.sequence;
					// The ack copies the incoming flag word with byte 0 set to dataAck and keeps
					// the same sequence. It goes out even for duplicates, so a lost ack gets
					// another chance.
					newPacket.theFlag = P2PPacket.setFlag(packet.theFlag,P2PPacket.dataAck,0);
					newPacket.setData(new byte[0]);
					send(newPacket);
					
					// Anything below the next expected sequence has already been delivered and is
					// dropped.
					if (packet.sequence < readSequenceCounter) {
						if (LogFilter.UDP.IsEnabled()) {
							PNLog.i(LogFilter.UDP, "Already received packet SEQ(" + packet.sequence +")");
						}
						break;
					}

					// The arriving packet goes back to the pool once its datagram is handled, so the
					// queue keeps a copy that outlives it.
					P2PPacket kept = new P2PPacket();
					kept.sequence = packet.sequence;
					kept.theFlag = packet.theFlag;
					kept.setData(packet.getTrimmedData());
					readPackets.add(kept);//sequenceをソートしてまとめる
					
					P2PPacket p;
					// Pops every entry at or below the counter, delivering only the one equal to
					// it. With the counter at 3 and the heap at {3,4,6}, 3 and 4 are delivered,
					// the counter becomes 5 and 6 waits. A second copy of 4 would be popped and
					// discarded, and listener must be set before any data arrives.
					while(true){
						p = readPackets.peek();
						if( p!= null && p.sequence <= readSequenceCounter){
							readPackets.poll();
							if(p.sequence == readSequenceCounter){
								if (LogFilter.UDP.IsEnabled()) {
									PNLog.i(LogFilter.UDP, "ReliableConnector::recv(). Packet is Data. listener =" + listener + "  peer = " + peer + "  p = " + packet );
								}
								
								listener.onReceiveData(peer, p);
								readSequenceCounter++;
							}
						}else{
							break;
						}
					}
				}
				break;
			case P2PPacket.dataAck:
				{
					PNLog.i(LogFilter.UDP, "ReliableConnector recv P2PPacket.kAck:");
					
					P2PPacket deletePacket = sentPackets.get(packet.sequence);
					if (deletePacket == null) {
						if (LogFilter.UDP.IsEnabled()) {
							PNLog.i(LogFilter.UDP, "Already received Ack.(" + packet.sequence +")");
						}
						break;
					}
					else {
						if (LogFilter.UDP.IsEnabled()) {
							PNLog.i(LogFilter.UDP, "Received Ack.(" + deletePacket.sequence +")");
						}
					}
					
					long now = SystemClock.elapsedRealtime();
					// The RTT runs from the first send, because resends keep the original
					// timestamp.
					long rtt = now - deletePacket.timestamp;
					long delta = srtt - rtt;
					// srtt keeps 3/4 of its old value and takes 1/4 of the new sample; srtt 200
					// with rtt 120 gives 180. rto uses the rttvar from before this update.
					srtt = (srtt*3+rtt) / 4;
					rto = srtt + 4 * rttvar;
					// This reduces to |delta|/8, with delta taken against the old srtt; 200 - 120
					// gives 10.
					rttvar =  ( rttvar + Math.abs(delta) - rttvar ) / 8;
					
					// Removing the entry makes the pending resend message recycle the packet
					// instead of sending it again.
					sentPackets.remove(packet.sequence);
				}
				break;
			
		}
	}
	
	void setListener(ReliableConnectorListener l){
		listener = l;
	}
	
	void setConnector(UDPConnection c){
		connection = c;
	}

}
