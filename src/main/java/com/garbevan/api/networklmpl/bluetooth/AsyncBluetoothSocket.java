/*
 * Runs a connected BluetoothSocket on three background daemon threads. Reader parses each raw read
 * into a packet and queues it on Callback, which passes it to the listener's onReceive. send
 * queues a copy on Sender, which writes it to the output stream. A write failure reports to the
 * listener through handleIOException and closes the socket. The isOpen flag is shared by the three
 * loops, send and close, and close does nothing once isOpen is false.
 */
package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncBluetoothSocket implements PacketEventListener {

	/**
	 * Read buffer size; each read of up to this many bytes is parsed as one whole packet.
	 */
	public final int PACKET_SIZE = 9216;

	private ExecutorService exec;
	private BluetoothSocket socket;
	private boolean isOpen;
	private AsyncBluetoothSocketListener delegate;

	private Callback callback;
	private Reader reader;
	private Sender sender;

	public AsyncBluetoothSocket(BluetoothSocket socket,
			AsyncBluetoothSocketListener lsnr) throws NullPointerException {
		if (lsnr == null)
			throw new NullPointerException(
					"AsyncBluetoothSocketListner is null in AsyncUdpSocket().");
		if (socket == null)
			throw new NullPointerException(
					"BluetoothSocket is null in AsyncUdpSocket().");
		delegate = lsnr;
		this.socket = socket;
		isOpen = true;
		callback = new Callback(this);
		reader = new Reader(this);
		sender = new Sender(this);
		exec = Executors.newCachedThreadPool(new DaemonThreadFactory());
		exec.execute(callback);
		exec.execute(reader);
		exec.execute(sender);
		// shutdown only refuses new tasks; the three loops keep running until close calls
		// shutdownNow.
		exec.shutdown();
	}

	public void send(BluetoothPacket packet) {
		if (LogFilter.LOCAL_PACKET.IsEnabled()
				&& packet.getPacketType() != PacketType.TYPE_DATA) {
			PNLog.d(LogFilter.LOCAL_PACKET, "Send " + packet.toString());
		}
		if (isOpen) {
			// A copy is queued so later field changes on the caller's packet don't affect it; the
			// data array is still shared.
			sender.addToQueue(BluetoothPacket.duplicate(packet));
		} else {
			PNLog.e("Socket closed.");
		}
	}

	@Override
	public void handleIOException(IOException e) {
		PNLog.e("Shut down due to I/O exceptions." + e.getLocalizedMessage());
		close();
		delegate.onFailure(e, this);
	}

	public void close() {
		if (isOpen) {
			isOpen = false;
			// Draining and closing happen on a new thread so the caller, possibly the Sender
			// thread itself, returns at once.
			new Thread() {
				public void run() {
					// Wait until the sender has flushed its queue
					while (!sender.allSent()) {
						Thread.yield();
					}
					// shutdownNow interrupts the Callback and Sender loops; Reader ends when its
					// blocking read fails on the closed socket or it sees isOpen false.
					exec.shutdownNow();
					try {
						socket.close();
					} catch (IOException e) {
						PNLog.e("Error occurs when closing socket: "
								+ e.getLocalizedMessage());
					}
				}
			}.start();
		}
	}

	class Callback extends PacketHandler {

		public Callback(PacketEventListener lsnr) {
			super(lsnr);
		}

		@Override
		public void handlePacket(BluetoothPacket packet) {
			if (LogFilter.LOCAL_PACKET.IsEnabled()
					&& packet.getPacketType() != PacketType.TYPE_DATA) {
				PNLog.d(LogFilter.LOCAL_PACKET, "Receive " + packet.toString());
			}
			delegate.onReceive(packet);
		}
	}

	/**
	 * Turns each non-empty read into one packet for Callback; a malformed packet is logged and
	 * dropped and reading continues.
	 */
	class Reader implements Runnable {

		public Reader(PacketEventListener lsnr) {
		}

		@Override
		public void run() {
			byte[] buff = new byte[PACKET_SIZE];
			while (isOpen) {
				try {
					InputStream istream = socket.getInputStream();
					int numRead = -1;
					numRead = istream.read(buff);
					// Zero-length reads are skipped; end-of-stream and I/O errors end the reader. The
					// peer's leave packet or the timeout detector then closes and reports it.
					if (numRead < 0) {
						break;
					}
					if (numRead == 0) {
						continue;
					}

					BluetoothPacket packet = BluetoothPacket.pack(buff, 0,
							numRead);
					callback.addToQueue(packet);
				} catch (IOException e) {
					break;
				} catch (IllegalArgumentException e) {
					PNLog.e("Discarded malformed packet.");
				}
			}
		}
		
	}

	class Sender extends PacketHandler {

		public Sender(PacketEventListener lsnr) {
			super(lsnr);
		}

		@Override
		public void handlePacket(BluetoothPacket packet) {
			try {
				OutputStream ostream = socket.getOutputStream();
				ostream.write(packet.unpack());
				ostream.flush();
			} catch (IOException e) {
				PNLog.e("Sender error");
				listener.handleIOException(e);
				close();
			}

		}

		/**
		 * True once close has cleared isOpen and no packets remain in the Sender queue.
		 */
		public boolean allSent() {
			return !isOpen && jobDone();
		}
	}

	public AsyncBluetoothSocketListener getAsyncBluetoothSocketListener() {
		return delegate;
	}

	public boolean connected() {
		return isOpen;
	}
}
