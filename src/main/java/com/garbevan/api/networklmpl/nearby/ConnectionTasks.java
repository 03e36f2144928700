/*
 * Runs the blocking Bluetooth work on background threads through one shared instance. AcceptThread
 * keeps accepting RFCOMM connections on a server socket and hands each accepted socket to its
 * listener until stopAccept closes the socket. ConnectThread makes up to three outgoing connection
 * attempts to one device and reports onSuccess with the connected socket or onFailure. Callbacks
 * run on these worker threads.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Singletonを使って、Bluetooth接続だけするための機能をまとめたSingleton Class。
 */
public class ConnectionTasks {
    
    /**
     * Bluetooth通信ソケットの作成、Accept、削除を行うThread
     */
    private class AcceptThread extends Thread {
        
        /**
         * Each accept call blocks for at most 20000 ms before throwing, and the loop then tries
         * again.
         */
        private static final int ACCEPT_TIMEOUT_MILLIS   = 20000;
        private static final String SERVICE_NAME         = "GarbevanLocalMatch";
        private static final String TIMED_OUT_MESSAGE    = "Connection timed out";
        
        // Server Socket
        private BluetoothServerSocket serverSocket = null;
        /**
         * Cleared by stopAccept to end the loop.
         */
        private boolean isThreadAvailable          = false;
        
        private BluetoothAdapter btAdapter         = null;
        
        private AcceptThreadListener listener      = null;
        
        public AcceptThread(UUID myUUID) throws IOException{
            btAdapter               = BluetoothController.getBluetoothAdapter();
            // Registers the service record under SERVICE_NAME and the given UUID; an IOException
            // here propagates out of startAccept.
            serverSocket            = btAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, myUUID);
            isThreadAvailable       = true;
        }
        
        @Override
        public void run() {
            // Runs until stopAccept clears the flag. Closing the server socket makes the blocked
            // accept throw, so the loop checks the flag again.
            while (isThreadAvailable) {
                BluetoothSocket tmpSocket = null;
                try {
                    PNLog.i(LogFilter.LOCAL_MATCH, "BluetoothServerSocket Accept start.");
                    // Returns a connected socket, or throws on timeout or when the server socket
                    // is closed.
                    tmpSocket = serverSocket.accept(ACCEPT_TIMEOUT_MILLIS);
                    PNLog.i(LogFilter.LOCAL_MATCH, "BluetoothServerSocket Accept finish.");
                } catch (IOException e) {
                    PNLog.w("Happend IOException. " + e.getMessage());
                    // An IOException may have no message, in which case getMessage() returns null,
                    // so the comparison is made from the constant side.
                    if(TIMED_OUT_MESSAGE.equals(e.getMessage())){
                    }
                    // Every IOException, timeout or not, leads to another pass of the loop.
                    continue;
                }
                
                PNLog.i(LogFilter.LOCAL_MATCH, "Success Accept. ");
                // The listener is read on each accept, so a later startAccept can swap it while
                // the thread keeps running.
                listener.onAccepted(tmpSocket);
            }
        }
        
    } // Class AcceptThread

    protected interface AcceptThreadListener{
        public void onAccepted(BluetoothSocket socket);
    }
    
    
    
    
    
    
    
    
    
    /**
     * Bluetooth通信のconnect()でブロックしている場合があるため
     * 別スレッドを生成しそのスレッド内で接続処理を行う。
     */
    protected class ConnectThread extends Thread{
        /**
         * Total attempts, not extra retries: the logged count after each decrement reads 2, 1, 0.
         */
        private static final int MAX_RETRY_TIMES    = 3;
        private int retryTimes                      = MAX_RETRY_TIMES;
        private BluetoothDevice hostDevice          = null;
        private ConnectThreadListener listener      = null;
        
        public ConnectThread(BluetoothDevice hostDevice, ConnectThreadListener listener){
            this.hostDevice     = hostDevice;
            this.listener       = listener;
        }
        
        public void run() {
            // A failure to create or to connect the socket uses up one attempt, and the loop moves
            // on to the next.
            while(retryTimes > 0){
                retryTimes--;
                PNLog.d(LogFilter.LOCAL_PAIRING, "Try connect. " + hostDevice.getAddress() + " RetryTimes is " + retryTimes);
                BluetoothSocket tmpSocket = null;
                try {
                    tmpSocket = hostDevice.createRfcommSocketToServiceRecord(NearbyManager.myUUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                try {
                    // Blocks until the link is made or fails.
                    tmpSocket.connect();
                    PNLog.i(LogFilter.LOCAL_PAIRING, "Finish BluetoothSocket::connect. " + hostDevice.getAddress());
                } catch (IOException e) {
                    PNLog.w(e.getMessage());
                    try {
                        // A failed socket is closed before the next attempt with a fresh socket.
                        tmpSocket.close();
                        continue;
                    } catch (Exception e1) {
                        e.printStackTrace();
                        continue;
                    }
                }
                // Only the first successful socket is reported, and the thread then ends.
                listener.onSuccess(tmpSocket);
                
                // スレッドを終了するために return で抜ける
                return;
            }
            // Reached only after all three attempts have failed.
            listener.onFailure();
        }
    }
    
    protected interface ConnectThreadListener{
        public void onSuccess(BluetoothSocket socket);
        public void onFailure();
    }
    
    
    
    
    
    
    // Class ConnectionTasks
    
    private static ConnectionTasks instance = null;
    /**
     * Created lazily on first use, and every ConnectThread and the single accept thread hang off
     * this one instance.
     */
    public static ConnectionTasks getInstance(){
        if(instance == null){
            instance = new ConnectionTasks();
        }
        return instance;
    }
    private ConnectionTasks(){}
    
    
    /**
     * BluetoothのSocketを作成し、待ち受け開始する。
     * @param listener Acceptされたときのコールバック
     */
    private AcceptThread acceptThread = null;
    protected synchronized void startAccept(UUID uuid, AcceptThreadListener listener) throws IOException{
        // Only one accept thread exists at a time. If one is already running, the new uuid is
        // ignored and only the listener is replaced.
        if (acceptThread == null) {
            acceptThread = new AcceptThread(uuid);
            acceptThread.start();
        }
        acceptThread.listener = listener;
    }
    
    /**
     * BluetoothのSocketを削除し、待ち受けを終了する。
     */
    protected synchronized void stopAccept(){
        if (acceptThread != null) {
            if (acceptThread.serverSocket != null) {
                try {
                    // Closing the socket unblocks a pending accept so the thread can see the
                    // cleared flag and exit.
                    acceptThread.serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            acceptThread.isThreadAvailable = false;
            // A later startAccept starts a new thread.
            acceptThread = null;
        }
    }
    
} // Class ConnectionTasks
