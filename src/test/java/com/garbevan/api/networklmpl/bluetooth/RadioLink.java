package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.Socket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the radio between two phones. What one Robolectric BluetoothSocket writes goes
 * over a loopback TCP connection and comes out of the other phone's socket, each write as one
 * read, the way RFCOMM hands it over.
 */
public final class RadioLink {

    private RadioLink() {
    }

    /**
     * A phone calling in over tcp reaches the host's listening socket, as if it had connected;
     * a closed one listens no more.
     */
    public static BluetoothSocket answer(BluetoothServerSocket server, BluetoothDevice caller, Socket tcp)
            throws IOException {
        ShadowBluetoothServerSocket shadow = Shadow.extract(server);
        // Reads the shadow's private closed field by reflection.
        if (ReflectionHelpers.<Boolean>getField(shadow, "closed")) {
            throw new IOException("Nothing listens for " + caller.getAddress());
        }
        // The socket returned here is the one the host's accept() hands out.
        BluetoothSocket socket = shadow.deviceConnected(caller);
        attach(socket, tcp);
        return socket;
    }

    /**
     * Carries the socket's traffic over tcp in both directions.
     */
    public static void attach(final BluetoothSocket socket, Socket tcp) throws IOException {
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // Each write becomes one frame: a 4-byte length, then the bytes. Writing 5 bytes sends 9.
        final DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
        final DataInputStream in = new DataInputStream(tcp.getInputStream());
        // The setter takes a PipedOutputStream. This one is never connected, and every write is
        // overridden.
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writers on different threads must not interleave a length with another frame's
                // bytes.
                synchronized (out) {
                    out.writeInt(len);
                    out.write(b, off, len);
                    out.flush();
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void flush() {
            }
        });
        Thread receiver = new Thread("radio " + tcp.getLocalPort()) {
            @Override
            public void run() {
                try {
                    InputStream received = socket.getInputStream();
                    while (true) {
                        // A negative length throws and ends the loop the same way a closed
                        // connection does.
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        // The reader takes one frame per read: the next waits until it is taken.
                        while (received.available() > 0) {
                            Thread.sleep(1);
                        }
                        shadow.getInputStreamFeeder().write(frame);
                        shadow.getInputStreamFeeder().flush();
                    }
                } catch (Exception e) {
                    // The other phone is gone: the socket stays silent until its owner closes it.
                    try {
                        // Returns once the owner closes the socket, letting the thread end.
                        while (socket.isConnected()) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ie) {
                    }
                }
            }
        };
        // A daemon thread, so a link left open does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();
    }
}
