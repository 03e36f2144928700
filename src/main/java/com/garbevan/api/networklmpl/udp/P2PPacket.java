/*
 * P2PPacket is one frame inside a UDP datagram: a 12-byte header of three ints (sequence, flag
 * word, payload length) followed by the payload bytes. pack appends a frame to a shared ByteBuffer
 * so several frames can ride in one datagram. blockUnpack splits a received datagram back into
 * frames, while unpack reads only the first one. When hasPooledArray is set the payload array came
 * from ByteArrayPool and must go back through recycle, which setData also calls before it replaces
 * the payload.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.SystemClock;

import com.garbevan.api.util.ByteArrayPool;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

class P2PPacket {
	InetAddress address;
	int port;
	/**
	 * Set to elapsedRealtime at construction; ReliableConnector.send resets it and measures RTT
	 * and resend deadlines from it.
	 */
	long timestamp;
	public int resendCount;//何回再送しているかのカウント
	/**
	 * Delay in ms before the first resend check; ReliableConnector raises it on each resend.
	 */
	long rto = 200;
	
	int sequence;
	/**
	 * The flag word holds one field per byte, as the constants below show: byte 0 is the data
	 * type, byte 1 the method, byte 2 the command and byte 3 the delivery mode.
	 */
	int theFlag;
	//部分パッキング用フラッグ
	static final int raw = 3 << 24;
	static final int reliable = 1 << 24;
	static final int unreliable = 2 << 24;
	static final int dataData = 1;
	static final int dataAck = 2;
	static final int dataSyc = 3;
	static final int dataFin = 4;
	static final int dataHeartbeat = 5;
	static final int commandSystem = 1 << 16;
	static final int commandUser = 2 << 16;
	static final int methodSync = 2 << 8;
	static final int methodUser = 1 << 8;
	static final int methodFin = 6 << 8;
	static final int methodRematch = 3 << 8;
	static final int methodPairing = 5 << 8;
	static final int methodHeartbeat = 4 << 8;
	
	private boolean hasPooledArray;
	private byte[] data;
	private int length;
	private byte[] trimmedData;
	
	P2PPacket(){
		sequence = -1;
		theFlag = 0;
		timestamp = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Masks the byte at index but does not shift it, so the result compares against the shifted
	 * constants. For example, with 0x01010201, index 0 gives 1 (dataData) and index 1 gives 0x200
	 * (methodSync).
	 */
	static int getFlag(int flag, int index){
		int ff = (( 0xff << (8 * index) ) & flag);
		return ff;
	}
	
	/**
	 * flag must already sit in the byte at index. That byte is cleared and flag is ORed in; for
	 * example setFlag(0x01010201, dataAck, 0) gives 0x01010202.
	 */
	static int setFlag(int srcflag, int flag, int index){
		int ff = ( ~(0xff << (8 * index)) ) & srcflag;
		ff = ff | flag;
		return ff;		
	}
	
	/**
	 * 12 header bytes plus the payload, e.g. 52 for a packed SyncData.
	 */
	int packLength(){
		return 4+4+4+length;
	}
	
	//1パケット中に複数のP2Pパケットが入っているか?
	static boolean isBlock(byte[] data, int length){
		// Reads the first frame's length field at offset 8. If 12 plus that length is below the
		// datagram length, more frames follow; a single 20-byte payload in a 32-byte datagram
		// gives 32 < 32, which is false.
		ByteBuffer buff = ByteArrayPool.getByteBuffer(data);
		//1パケット分の大きさと、トータル大きさが同じ→ブロックではない
		if( (buff.getInt(2*4) + 12 ) < length ) return true;
		
		return false;
	}
	
	/**
	 * The frame is written only when all of it fits; otherwise the buffer is left untouched and
	 * false tells the caller to send what is already packed.
	 */
	boolean pack(ByteBuffer b){
		if(b.remaining() >= packLength()){
			b.putInt(sequence);
			b.putInt(theFlag);
			b.putInt(length);
			b.put(data,0,length);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears list first, then reads frames while a full header remains. A frame with a bad length
	 * ends parsing and its pooled array is returned, while earlier frames stay listed. Each listed
	 * packet owns a pooled array that its holder must recycle.
	 */
	static void blockUnpack(byte[] data, int datalength, List<? super P2PPacket> list){
		ByteBuffer buff = ByteArrayPool.getByteBuffer(data,datalength);
		P2PPacket p;
		list.clear();
		while(buff.remaining() >= 12 ){
			p = new P2PPacket();
			p.sequence = buff.getInt();
			p.theFlag = buff.getInt();
			p.length = buff.getInt();
			p.data = ByteArrayPool.getByteArray();
			p.hasPooledArray = true;
			if (!isPayloadLengthValid(p.length, p.data, buff)) {
				p.recycle();
				break;
			}
			buff.get(p.data, 0, p.length);
			p.trimmedData = null;
			list.add(p);
		}
	}
	
	static P2PPacket unpack(byte[] data, int length){
		ByteBuffer buff = ByteArrayPool.getByteBuffer(data,length);
		P2PPacket p = new P2PPacket();
		p.sequence = buff.getInt();
		p.theFlag = buff.getInt();
		p.length = buff.getInt();
		p.data = ByteArrayPool.getByteArray();
		p.hasPooledArray = true;
		// A bad length yields an empty payload instead of an error, so the caller still gets the
		// header fields.
		if (!isPayloadLengthValid(p.length, p.data, buff)) {
			p.length = 0;
		}
		buff.get(p.data, 0, p.length);
		p.trimmedData = null;
		return p;
	}
	
	private static boolean isPayloadLengthValid(int length, byte[] dst, ByteBuffer src) {
		// Rejects a negative length, one larger than the pooled destination array, and one longer
		// than the bytes left in the source.
		return length >= 0 && length <= dst.length && length <= src.remaining();
	}
	
	/**
	 * Keeps the caller's array as is; since it is not pooled, recycle will not touch it.
	 */
	public void setData(byte[] data) {
	    this.recycle();
	    this.data = data;
	    this.length = data.length;
	    this.trimmedData = null;
	    this.hasPooledArray = false;
	}
	
	public void setData(SyncData data) {
	    this.recycle();
	    this.data = ByteArrayPool.getByteArray();
	    this.hasPooledArray = true;
	    // length is the byte count SyncData.pack wrote into the pooled array.
	    this.length = data.pack(this.data);
	}
	
	public byte[] getData() {
	    return this.data;
	}
	
	public int getLength() {
	    return this.length;
	}
	
	/**
	 * Returns a copy of exactly length bytes, cached until setData or recycle clears it.
	 */
	public byte[] getTrimmedData() {
	    if (this.trimmedData == null) {
			this.trimmedData = new byte[this.length];
			System.arraycopy(this.data, 0, this.trimmedData, 0, this.length);
		}
	    return trimmedData;
	}
	
	/**
	 * Only pooled payloads are released; the flag is cleared, so a second call does nothing.
	 */
	public void recycle() {
	    if (this.hasPooledArray) {
	        ByteArrayPool.putByteArray(this.data);
	        this.data = null;
	        this.trimmedData = null;
	        this.length = 0;
	        this.hasPooledArray = false;	        
	    }
	}
}
