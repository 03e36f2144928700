package com.garbevan.api.networklmpl.udp.lib;

import java.util.LinkedList;

/**
 *  PacketHandler that passes incomming packet to delegate's method.This class contains Queue for handling packets in its own thread.
 */
public abstract class PacketHandler implements Runnable {

    private LinkedList<UDPPacket> queue = new LinkedList<UDPPacket>();
    protected PacketEventListener listener;

    /** Constructor of packet
    *
    *@param lsnr packet listener of the caller
    */
    public PacketHandler(PacketEventListener lsnr){
        listener = lsnr;
    }

    /** add packet to own queue and notifies the waiting thread.
     *
     * @param packet
     *
     * @return  none
     *
     */
    public final void addToQueue( final UDPPacket packet ) {
        // Producers (reader or send callers) and the consumer thread share this lock; notifyAll
        // wakes the thread blocked in run.
        synchronized( queue ) {
            try{
                // A null packet is dropped without error, but waiters are still notified.
                if(packet != null && queue != null) {
                    queue.add( packet );
                }
            } finally {
                queue.notifyAll();
            }
        }
    }



    /** Overriden from Runnable
    *
    *   use by all non UI thread.
    *
    *@return none
    */
    public void run() {

        LinkedList<UDPPacket> loop = null;

        while( true ) {

            // Checked between batches; an interrupt during wait is restored below, so it ends the
            // loop here.
            if( Thread.interrupted() ) break;

            synchronized( queue ) {
                try {
                    while( true ) {
                        if( queue.size() != 0 ) {
                           // The whole queue is taken in one step, so handlePacket runs outside
                           // the lock and producers are never blocked by a slow handler.
                           loop = (LinkedList)queue.clone();
                           queue.clear();
                           break;
                        }

                        // Waiting for adding packet to q
                        queue.wait();
                    }
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    queue.notifyAll();
                }
            }

            while( loop != null && loop.size() > 0 ) {
                handlePacket( loop.removeFirst() );
            }
            if( loop != null ) {
                loop.clear();
                loop = null;
            }
        }
    }

    /** Abstract method for handle packet
    *
    *   Override this and implement reflecting.
    *
    *@param packet packet to handle
    *@return none
    */
    public abstract void handlePacket( final UDPPacket packet );
}
