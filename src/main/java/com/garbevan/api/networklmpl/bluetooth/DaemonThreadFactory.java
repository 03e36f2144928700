package com.garbevan.api.networklmpl.bluetooth;

import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads at top priority, so the socket's endless loops never keep the process
 * alive on their own.
 */
public class DaemonThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        // No name is set, so the threads show under the default "Thread-n" names.
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    }
}
