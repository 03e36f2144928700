package com.garbevan.api.networklmpl.udp.lib;

import com.garbevan.api.jni.socket.NativeSocket;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Asynchronous UDP Socket
 *
 *  Design :
 *   AsyncUdpSocket can send UDP packet and pass UDP packet to reciever thread.One socket and 3 threads.
 *      1. Sender thread send UDPPacket
 *      2. Reader thread recv UDPPacket
 *      3. Callback thread pass an incoming UDPPacket to delegate
 *  two approach for sending data by UDP socket.
 *
 *   1. createPacket and send data
 *   2. send data and in this method it create UDPPacket
 *
 *  Usage:
 *  like this
 *      //store delegate
 *      delegate = this;
 *      //create a socket
 *      socket = new AsyncUdpSocket(delegate);
 *  if you want to get the port, call socket.getPort().
 */
public class AsyncUdpSocket implements PacketEventListener {

    public final int PACKET_SIZE = 9216;

    private NativeSocket socket;
    private AsyncUdpSocketListener delegate;
    private Callback callback;
    private Reader reader;
    private Sender sender;
    private ExecutorService exec;

    /** Constructor of AsyncUdpSocket
    *
    *   create socket and add delegate as an callback object.
    *   and this method start threads including sender,reader,callback.
    *
    *@param  ddelegate  delegate
    *@throws NullPointerException
    */
    public AsyncUdpSocket(AsyncUdpSocketListener ddelegate) throws NullPointerException {
        // Only the delegate is checked; a failed socket open is just logged, and the object is
        // still built and its threads started.
        if(ddelegate == null) {
            throw new NullPointerException("DatagramSocket or DatagramDelegate is null in AsyncUdpSocket().");
        }

        try {
            // Using UDP Native Socket
            socket = new NativeSocket();
            if (socket.openDatagramSocket()) {
                PNLog.i(LogFilter.UDP, "Opened.");
            } else {
                PNLog.e("Can't open socket.");
            }
        } catch (Exception e) {
            PNLog.e(e);
        }


        //set delegate for callback
        delegate = ddelegate;

        callback = new Callback(this);
        reader = new Reader(this);
        sender = new Sender(this);


        // Daemon threads, so the three endless loops never keep the JVM alive on their own.
        exec = Executors.newCachedThreadPool( new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread ret = new Thread(r);
                ret.setDaemon(true);
                ret.setPriority(Thread.MAX_PRIORITY);
                return ret;
            }
        });

        // Callback and reader are started before sender, so a received packet always has a
        // consumer queue waiting.
        exec.execute( callback );
        exec.execute( reader );
        exec.execute( sender );
        // Only stops new submissions; the three loops already started keep running until
        // shutdownNow interrupts them.
        exec.shutdown();

    }


    public void sendDummy(String host, int port)
    {
        try {
            // Sends a fixed two-byte payload "{}" with a TTL of 1, so it never passes the first
            // router.
            DatagramPacket packet = new DatagramPacket("{}".getBytes(), 2, InetAddress.getByName(host), port );
            socket.sendto(packet, 1);
        }
        catch (Exception e) {
            PNLog.e(e);
        }
    }


    /** Get socket host
     *
     *@return socket host
     */
    public String getHost(){
        return socket.getBoundIP();
    }


    /** Get socket port
     *
     *@return socket port
     */
    public int getPort(){
        return socket.getBoundPort();
    }



    /** Accepts a Datagram packet; does nothing.
     *
     * @param packet ignored
     */
    public void send(DatagramPacket packet) {
    }

    /** Send a packet passed by parameter
     *
     * send UDP packet
     *
     * @param packet data to send
     *
     * @return  none
     */
    public void send(UDPPacket packet) {
        sender.addToQueue(packet);
    }



    /** Send a data to destination host
     *
     * convert byte array to UDPPacket and send a UDP packet
     *
     * @param data data to send
     * @param length data length to send
     * @param toHost ip where the data will send to
     * @param toPort port where the data will send to
     *
     * @return  none
     */
    public void send(byte[] data, int length, InetAddress toHost, int toPort) {
        // 64 is the default TTL, the same default UDPPacket uses.
        send(data, length, toHost, toPort, 64);
    }





    /** Send a data to destination host
     *
     * convert byte array to UDPPacket and send a UDP packet
     *
     * @param message String data to send
     * @param toHost ip where the data will send to
     * @param toPort port where the data will send to
     *
     * @return  none
     */
    public void send(String message, InetAddress toHost, int toPort)
    {
        send(message, toHost, toPort, 64);
    }




    /** Send a data to destination host
     *
     * convert byte array to UDPPacket and send a UDP packet
     *
     * @param message String data to send
     * @param toHost IP of a host to send a UDP packet
     * @param toPort port
     * @param ttl ttl
     * @return  none
     */
    public void send(String message, InetAddress toHost, int toPort, int ttl)
    {
        // Uses the platform default charset, so non-ASCII text can encode differently on different
        // devices.
        byte[] array = message.getBytes();
        send(array, array.length, toHost, toPort, ttl);
    }


    /** Send a data to destination host
     *
     * convert byte array to UDPPacket and send a UDP packet
     *
     * @param data data to send
     * @param length data length to send
     * @param toHost IP of a host to send a UDP packet
     * @param toPort port in a host.
     * @param ttl ttl
     * @return  none
     */
    public void send(byte[] data, int length, InetAddress toHost, int toPort, int ttl)
    {
        try {

	        // The data is copied into a pooled buffer here, so the caller may reuse its array once
	        // send returns.
	        UDPPacket packet = new UDPPacket(toHost, toPort, data, length, ttl);
	        send(packet);
	        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /** Inherrited from Packet Event Hander
     *
     * Pass IO exception to delegate.
     *
     * @param exception
     *
     * @return  none
     */
    public void handleIOException( IOException exception ) {
        // Interrupts all three threads; the socket is then unusable and the delegate is told
        // through onFaild.
        exec.shutdownNow();
        PNLog.e("AsyncUdpSocket shut down due to I/O excpetions." + exception.getLocalizedMessage());
        delegate.onFaild(exception, this);
    }




    class Callback extends PacketHandler {

        public Callback(PacketEventListener lsnr){
            super(lsnr);
        }

        public void handlePacket(UDPPacket packet) {

            delegate.onReceive(packet, AsyncUdpSocket.this);

            // The buffer goes back to the pool only after the delegate returns, so a listener must
            // copy packet.data if it needs it later.
            ByteArrayPool.putByteArray(packet.data);
        }
    }

    class Reader implements Runnable {

        private PacketEventListener listener;

        public Reader(PacketEventListener lsnr){
            listener = lsnr;
        }

        /** Run method of Reader thread ( communication with the outside of JVM )
        *
        *@return none
        */
        public void run() {
            UDPPacket packet = null;
            // One receive buffer of PACKET_SIZE (9216) bytes is reused for every datagram; a
            // longer datagram is cut to that size.
            byte[] buffer = new byte[PACKET_SIZE];
            DatagramPacket adapter = new DatagramPacket(buffer, PACKET_SIZE);

            while(true) {
                try {
                    socket.recvfrom(adapter);

                    // unpack copies the bytes out of the shared buffer before the next recvfrom
                    // overwrites them.
                    packet = UDPPacket.unpack(adapter);

                    callback.addToQueue(packet);
                    
                } catch( IOException e ) {
                    // The loop ends after an error; it is the listener that shuts the
                    // executor down.
                    listener.handleIOException(e);
                    return;
                } 
            }
        }
    }

    class Sender extends PacketHandler {

        public Sender(PacketEventListener lsnr){
            super(lsnr);
        }

        public void handlePacket( UDPPacket packet ) {

            try {
                socket.sendto( packet.pack(), packet.ttl );

                // The buffer is returned only after a successful send; when sendto throws, it is
                // not put back in the pool.
                ByteArrayPool.putByteArray(packet.data);

            }
            catch( IOException exception ) {
                listener.handleIOException(exception);
            }
        }
    }

}
