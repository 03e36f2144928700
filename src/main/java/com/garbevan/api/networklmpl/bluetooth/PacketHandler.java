/*
 * Base for a worker that drains a queue of packets on its own thread. addToQueue may be called
 * from any thread and wakes the worker. run waits on the queue's monitor, takes everything queued
 * in one batch, and calls handlePacket for each packet outside the lock so producers aren't
 * blocked while packets are handled.
 */
package com.garbevan.api.networklmpl.bluetooth;

import java.util.LinkedList;

public abstract class PacketHandler implements Runnable
{

    private LinkedList<BluetoothPacket> queue = new LinkedList<BluetoothPacket>();
    protected PacketEventListener listener;

    public PacketHandler(PacketEventListener lsnr)
    {
        this.listener = lsnr;
    }

    public final void addToQueue(BluetoothPacket packet)
    {
        synchronized (queue)
        {
            try {
                // Null packets are ignored, but waiting threads are still woken.
                if (packet != null && queue != null) {
                    queue.offer(packet);
                }
            } finally {
                queue.notifyAll();
            }
        }
    }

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
        // An interrupt caught during wait is restored on the thread, so shutdownNow stops this loop;
        // an interrupt arriving while handling packets also ends it.
        while (!Thread.interrupted())
        {
            synchronized (queue)
            {
                try {
                    while (queue.size() == 0) {
                        queue.wait();
                    }
                    // Cloning and clearing under the lock moves the whole batch out at once;
                    // jobDone turns true as soon as this happens, before the batch is handled.
                    copy = (LinkedList<BluetoothPacket>)queue.clone();
                    queue.clear();
                } catch (InterruptedException e) {
                    // restore the interrupt so the loop condition sees it and exits
                    Thread.currentThread().interrupt();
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
