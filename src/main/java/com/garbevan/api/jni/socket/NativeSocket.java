/*
 * Wraps one native datagram socket behind a DatagramPacket-style API, forwarding each call to
 * Native with the stored descriptor; openDatagramSocket must run first, and a descriptor of 0
 * means failure.
 */
package com.garbevan.api.jni.socket;

import com.garbevan.api.jni.Native;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NativeSocket {
	NativePacketStructure structure = new NativePacketStructure();
	int socketfd = 0;
	
	public boolean openDatagramSocket() {
		socketfd = Native.OpenDatagramSocket();
		return socketfd != 0;
	}
	
	public String getBoundIP() {
		return Native.GetLocalAddress(socketfd);
	}
	public int getBoundPort() {
		return Native.GetLocalPort(socketfd);
	}
	
	public void bind(String address, int port) throws UnknownHostException {
		Native.Bind(InetAddress.getByName(address).getHostAddress().getBytes(), port, socketfd);
	}
	
	public void sendto(DatagramPacket packet, int flags) throws IOException {
		Native.SendTo(flags, packet.getAddress().getAddress(), packet.getPort(), packet.getData(), packet.getLength(), socketfd);
	}
	
    public void recvfrom(DatagramPacket packet) throws IOException {
    	try {
    		// The packet's own buffer goes to the native call so data lands in it directly;
    		// address, port and length are then copied back, and non-IO errors are logged, not
    		// thrown.
    		structure.data = packet.getData();
    		Native.RecvFrom(structure, socketfd);
    		packet.setAddress(InetAddress.getByAddress(structure.address));
    		packet.setPort(structure.port);
    		packet.setLength(structure.length);
    	} catch (IOException e) {
    		throw e;
    	} catch (Throwable th) {
    		PNLog.e(th);
    	}
    }
    
    public void close() {
    	Native.Close(socketfd);
    }

}
