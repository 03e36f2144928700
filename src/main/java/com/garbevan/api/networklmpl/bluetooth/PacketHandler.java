package com.garbevan.api.networklmpl.bluetooth;

import java.util.LinkedList;

/**
 * Batches queued packets and handles them on the thread running run(), in arrival order.
 */
public abstract class PacketHandler implements Runnable
{

    private LinkedList<BluetoothPacket> queue = new LinkedList<BluetoothPacket>();
    protected PacketEventListener listener;

    public PacketHandler(PacketEventListener lsnr)
    {
        this.listener = lsnr;
    }

    /**
     * Null packets are dropped. Waiters are woken even then.
     */
    public final void addToQueue(BluetoothPacket packet)
    {
        synchronized (queue)
        {
            try {
                if (packet != null && queue != null) {
                    queue.offer(packet);
                }
            } finally {
                queue.notifyAll();
            }
        }
    }

    /**
     * Empty only means nothing is waiting; a batch already taken may still be in handlePacket.
     */
    protected boolean jobDone()
    {
        synchronized (queue)
        {
            return queue.isEmpty();
        }
    }

    @Override
    public void run()
    {
        LinkedList<BluetoothPacket> copy = null;
        // An interrupt caught during wait clears the flag, so shutdownNow does not stop this loop;
        // it only ends if an interrupt arrives while handling packets.
        while (!Thread.interrupted())
        {
            synchronized (queue)
            {
                try {
                    while (queue.size() == 0) {
                        queue.wait();
                    }
                    // Taking the whole batch under the lock lets handlePacket run without the
                    // lock, so producers are not blocked.
                    copy = (LinkedList<BluetoothPacket>)queue.clone();
                    queue.clear();
                } catch (InterruptedException e) {
                    // the interrupt is swallowed and the loop goes on
                } finally {
                    queue.notifyAll();
                }
            }

            while (copy != null && copy.size() > 0) {
                BluetoothPacket packet = copy.poll();
                handlePacket(packet);
            }
            if (copy != null) {
                copy.clear();
                copy = null;
            }
        }
    }

    public abstract void handlePacket(BluetoothPacket packet);
}
