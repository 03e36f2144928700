/*
 * SyncData is one message of a clock-sync exchange: a command, a state step, a counter and five
 * double timestamps. pack writes them in a fixed order into a byte array, giving 3 ints plus 5
 * doubles, or 52 bytes. unpack reads them back in the same order, so the two methods must change
 * together.
 */
package com.garbevan.api.networklmpl.udp;

import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.ByteBuffer;

class SyncData {
	// Command
	static final int kReliableProtocolCommandSync = 257;
	int command;
	
	//State
	static final int kSyncStart = 1;
	static final int kSyncSend = 2;
	static final int kSyncResponse = 3;
	static final int kSyncAck = 4;
	static final int kSyncEnd = 5;
	static final int kSyncDone = 6;
	static final int kSyncTimeoutCheck = 7;
	/**
	 * Holds one of the kSync constants above.
	 */
	int state;
	
	int counter;
	double ts;
	double tr;
	double Ts;
	double Tr;
	double startTime;
	   
	static int getSyncDataFlag(){
		// Evaluates to 0x30002, which puts 3 in byte 2 and 2 in byte 0 of the P2PPacket flag
		// layout.
		return 0x10000 | 2 | 0x20000 | 2;
	}
	
	int pack(byte[] dst){
		ByteBuffer buff = ByteArrayPool.getByteBuffer(dst);
		buff.putInt(command);
		buff.putInt(state);
		buff.putInt(counter);
		buff.putDouble(ts);
		buff.putDouble(tr);
		buff.putDouble(Ts);
		buff.putDouble(Tr);
		buff.putDouble(startTime);
		// The position after writing is the payload length that P2PPacket.setData stores.
		return buff.position();
	}
	
	void unpack(byte[] data, int length){
		ByteBuffer buff = ByteArrayPool.getByteBuffer(data, length);
		command = buff.getInt();
		state = buff.getInt();
		counter = buff.getInt();
		ts = buff.getDouble();
		tr = buff.getDouble();
		Ts = buff.getDouble();
		Tr = buff.getDouble();
		startTime = buff.getDouble();
		PNLog.i(LogFilter.MATCHSYNC, "CM:" + command + " ST:" + state + " CO:" + counter);
	}

}
