/*
 * Sends heartbeat packets on a daemon Timer every 2000 ms to each registered socket whose last
 * recorded send is more than 1000 ms old. It then stamps the current time for that socket. Callers
 * can also call updateSendingTimestamp after their own sends to put off the next heartbeat. All
 * methods, including the timer run, are synchronized on the instance, so target changes never
 * overlap a pass.
 */
package com.garbevan.api.networklmpl.nearby;

import android.util.Pair;

import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * このクラスはハートビートの機能を司るクラスです。
 * AsyncBluetoothSocketを所持しており、一定間隔(TIMER_INTERVAL_TIME_MILLIS)でtargetInformationに登録されたAsyncBluetoothSocketに対して、
 * 前回の送信時間(first)と比較し、閾値(PING_THRESHOLD_TIME_MILLIS)を超えたらハートビートパケットを送信して、送信時間(first)に現在の時間を更新します。
 */
public class NearbyHeartbeatManager extends TimerTask {
    /**
     * The timer starts right away in the constructor, with the first pass at 0 ms. Example: a
     * target stamped at 5500 and checked at 6000 (500 ms) is skipped, then checked at 8000 (2500
     * ms) and sent a heartbeat.
     */
    private static final long TIMER_INTERVAL_TIME_MILLIS    = 2000;
    private static final long PING_THRESHOLD_TIME_MILLIS   = 1000;
    
    private HashMap<String, Pair<Long, AsyncBluetoothSocket>> targetInformation = null;
    private Timer timer                                                         = new Timer(true);
    
    public NearbyHeartbeatManager(){
        targetInformation = new HashMap<String, Pair<Long, AsyncBluetoothSocket>>();
        timer.schedule(this, 0, TIMER_INTERVAL_TIME_MILLIS);
    }
    
    public synchronized void addTarget(String address, AsyncBluetoothSocket socket) throws IllegalArgumentException{
        if(address == null || socket == null){
            throw new IllegalArgumentException();
        }else{
            // The timestamp starts at 0, so a new target gets a heartbeat on the next pass. Adding
            // an existing address replaces its socket and resets its timestamp.
            targetInformation.put(address, new Pair<Long, AsyncBluetoothSocket>((long)0, socket));
        }
    }
    
    public synchronized void removeTarget(String address) throws IllegalArgumentException{
        if(address == null){
            throw new IllegalArgumentException();
        }else{
            targetInformation.remove(address);
        }
    }
    
    public synchronized void clearTarget(){
        targetInformation.clear();
    }
    
    /**
     * Unknown addresses are ignored. The pair is replaced rather than changed because Pair fields
     * are final.
     */
    public synchronized void updateSendingTimestamp(String address){
        if(address == null){
            throw new IllegalArgumentException();
        }
        Pair<Long, AsyncBluetoothSocket> pair = targetInformation.get(address);
        if(pair != null){
            targetInformation.put(address, new Pair<Long, AsyncBluetoothSocket>(System.currentTimeMillis(), pair.second));
        }
    }
    
    @Override
    public synchronized void run() {
        BluetoothPacket heartbeatPacket = BluetoothPacket.getHeartbeatPacket();
        for(Map.Entry<String, Pair<Long, AsyncBluetoothSocket>> entry : targetInformation.entrySet()){
            // The time is read again for each entry, and the entry's first value is the last
            // recorded send time.
            if(System.currentTimeMillis() - entry.getValue().first > PING_THRESHOLD_TIME_MILLIS){
                entry.getValue().second.send(heartbeatPacket);
                // This replaces the value for a key that already exists in the map being iterated.
                // Because the key set does not change, the iteration stays valid, and add or
                // remove calls from other threads are synchronized with it.
                updateSendingTimestamp(entry.getKey());
            }
        }
    }
}
