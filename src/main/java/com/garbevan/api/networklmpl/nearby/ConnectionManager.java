/*
 * Manages the Bluetooth links for a nearby match, keyed by peer MAC address, for both the joining
 * side and the host side. The joining side calls startGetRoomName to connect and ask for the room
 * name, then startJoin. The host side calls startAccept to store its room and take incoming
 * sockets. Each socket is wrapped in an AsyncBluetoothSocket with its own BluetoothPacketReceiver,
 * which tracks liveness and passes every valid packet to packetDividerHandler. Timed checks for
 * join, pairing and game start run on the single PrivateThread looper and report to
 * ConnectionManagerListener.
 */
package com.garbevan.api.networklmpl.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocketListener;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
    /**
     * The *_DELAY values set how long before a send or success callback runs. The *_WAIT_TIME
     * values set how long a reply may take before the matching timer reports failure.
     */
    private static final int SEND_JOIN_DELAY_MILLIS            =   200;
    private static final int JOIN_ACK_WAIT_TIME_MILLIS         =  5000;
    private static final int PAIR_ACK_WAIT_TIME_MILLIS         =  5000;
    private static final int GAME_START_DELAY_MILLIS           =   500;
    private static final int GAME_START_WAIT_TIME_MILLIS       =  5000;
    
    /**
     * Filled by startGetRoomName, startAccept and connectDevices. A second put for the same
     * address replaces the earlier socket, so each peer has at most one entry.
     */
    protected HashMap<String, AsyncBluetoothSocket> btSockets                   = new HashMap<String, AsyncBluetoothSocket>();
    protected ConnectionManagerListener listener                                = null;
    
    /**
     * Each flag is reset to false just before its timer is posted, and the timer reports failure
     * only if the flag is still false when it fires.
     */
    protected boolean hasReceivedJoinAck                                        = false;
    protected boolean hasReceivedGameStart                                      = false;

    /**
     * Receives every packet that passes the null checks in BluetoothPacketReceiver.onReceive.
     */
    private Handler packetDividerHandler                                        = null;
    private PrivateThread privateThread                                         = null;
    /**
     * Assigned on PrivateThread, not on the constructing thread, so every delayed task posted
     * through it runs in order on that one thread.
     */
    private Handler privateHandler                                              = null;
    /**
     * Set only by startAccept, so it is non-null only on the hosting device, and the owner-only
     * getters throw while it is null.
     */
    private NearbyManager.NearbyRoom room                                       = null;
    /**
     * Null until startMatch is called. Afterwards it holds the addresses that have not yet
     * answered the pair packet.
     */
    private ArrayList<String> notFinishSyncList                       = null;
    /**
     * Kept in a field because the room-name reply arrives later in
     * BluetoothPacketReceiver.onReceive. It is cleared after the first result, so only one reply
     * is reported.
     */
    private StartGetRoomNameListener startGetRoomNameListener                   = null;
    
    public ConnectionManager(ConnectionManagerListener listener){
        this.listener               = listener;
        packetDividerHandler        = new PacketHandler(this).getMessageHandler();
        privateThread               = new PrivateThread();
        // Starting the thread creates privateHandler, which startJoin, startSynchronization,
        // sendGameStartPacket and startGameStartPacketTimer post to.
        privateThread.start();
    }
    
    
    
    
    /**
     * Return Bluetooth MAC Address.
     * @return MAC Address
     */
    protected String getSelfAddress(){
        return BluetoothController.getDeviceAddress();
    }
    
    /**
     * Start Bluetooth Pairing Sequence.
     * @param hostDevice
     * @param listener
     */
    protected void startGetRoomName(final BluetoothDevice hostDevice, StartGetRoomNameListener listener){
        // Replaces any listener still waiting from an earlier call.
        this.startGetRoomNameListener = listener;
        ConnectionTasks.getInstance().new ConnectThread(hostDevice, new ConnectionTasks.ConnectThreadListener() {
            
            @Override
            public void onSuccess(BluetoothSocket hostSocket) {
                // Creating the receiver starts its timeout timer at once, before any packet has
                // arrived.
                AsyncBluetoothSocket asyncHostSocket = new AsyncBluetoothSocket(hostSocket, new BluetoothPacketReceiver(hostDevice));
                btSockets.put(hostDevice.getAddress(), asyncHostSocket);
                // The host answers with TYPE_ROOM_NAME_ACK, which onReceive decodes and passes to
                // startGetRoomNameListener.
                asyncHostSocket.send(BluetoothPacket.getRoomNamePacket());
                PNLog.i(LogFilter.LOCAL_PAIRING, "Send [TYPE_ROOM_NAME] packet to " + hostDevice.getAddress());
            }
            
            @Override
            public void onFailure() {
                PNLog.w("Failed to connection with " + hostDevice.getAddress());
                if (startGetRoomNameListener != null) {
                    startGetRoomNameListener.onFailure(hostDevice);
                }
                // Cleared so that a later room-name reply on this path is not reported as well.
                startGetRoomNameListener = null;
            }
        }).start();
    }

    
    /**
     * Start server mode.
     * In server mode, clients can connect to you.
     */
    protected void startAccept(UUID uuid, NearbyManager.NearbyRoom room) throws IOException{
        // Storing the room marks this device as the owner for getRoomMembersJson, getRoomName and
        // getRoomMemberAddress.
        this.room = room;
        PNLog.d(LogFilter.LOCAL_MATCH, "Start Accept.");
        ConnectionTasks.getInstance().startAccept(uuid, new ConnectionTasks.AcceptThreadListener() {
            
            @Override
            public void onAccepted(BluetoothSocket socket) {
                // Accepted sockets are registered under the remote address, so later sends to that
                // address go through this socket.
                String address = socket.getRemoteDevice().getAddress();
                AsyncBluetoothSocket asyncSocket = new AsyncBluetoothSocket(socket, new BluetoothPacketReceiver(socket.getRemoteDevice()));
                btSockets.put(address, asyncSocket);
                PNLog.i(LogFilter.LOCAL_MATCH, "Accepted. " + address);
            }
        });
    }
    
    /**
     * Stop server mode.
     */
    protected void stopAccept(){
        PNLog.d(LogFilter.LOCAL_MATCH, "Stop Accept.");
        // Closing the server socket and clearing the thread ends the accept loop in
        // ConnectionTasks.
        ConnectionTasks.getInstance().stopAccept();
    }
    
    /**
     * Return room members information by JSONObject.
     * This informations will return to report.
     * @return JSONObject
     * @throws JSONException
     */
    protected JSONObject getRoomMembersJson() throws JSONException{
        // Owner-only: room is null on a device that never called startAccept.
        if(room == null){
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }
        
        // 参加しているユーザーの情報をJSONObjectに格納
        JSONArray members = new JSONArray();
        // With one peer the result looks like
        // {"room_max":4,"room_min":2,"members":[{"username":"u1","mac_address":"AA:.."}]}.
        for(Map.Entry<String, NearbyManager.NearbyPeer> joinedUser : room.getPeers().entrySet()){
            JSONObject member = new JSONObject();
            member.put("username", joinedUser.getValue().getUser().getUsername());
            member.put("mac_address", joinedUser.getKey());
            members.put(member);
        }
        
        // 送信用のJSONObjectを生成
        JSONObject result = new JSONObject();
        // On a new object, accumulate stores a plain value, just as put would.
        result.accumulate("room_max", room.getMaxMemberNum());
        result.accumulate("room_min", room.getMinMemberNum());
        result.put("members", members);
        
        JSONObject reportJson = result;
        if (LogFilter.LOCAL_MATCH.IsEnabled()) PNLog.d(LogFilter.LOCAL_MATCH, reportJson.toString());
        return reportJson;
    }
    
    protected String getRoomName(){
        if(room == null){
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }
        return room.getRoomName();
    }
    
    private Set<String> getRoomMemberAddress(){
        if(room == null){
            throw new IllegalStateException("Can't call this method when isn't owner.");
        }
        return room.getPeers().keySet();
    }
    
    /**
     * Connect to the specified host.
     * @param hostDevice Host device
     */
    protected void startJoin(final BluetoothDevice hostDevice){
        // Works only after startGetRoomName has stored a socket for this host; otherwise nothing
        // is sent and no timer is set.
        final AsyncBluetoothSocket hostSocket = btSockets.get(hostDevice.getAddress());
        if (hostSocket != null) {
            // 参加リクエストの送信
            privateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hostSocket.send(BluetoothPacket.getJoinPacket());
                }
            }, SEND_JOIN_DELAY_MILLIS);
            // Reset before the 5000 ms check is queued. The join packet itself goes out 200 ms
            // after the call, and both tasks run on the private thread.
            hasReceivedJoinAck = false;
            
            // 返信待ち受けタイマーの設定
            privateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The failure callback runs only if no join ack has been recorded within 5000
                    // ms of the call.
                    if (!hasReceivedJoinAck) {
                        PNLog.w("Timed out join process.");
                        listener.onRoomJoinFailed();
                    }
                }
            }, JOIN_ACK_WAIT_TIME_MILLIS);
        }
    }
    
    protected void startMatch(ArrayList<String> addressList) {
        startSynchronization(addressList);
    }
    
    protected boolean isFinishedPairing(){
        // Returns false while no match has started (list is null), and true once every address has
        // acked.
        if (notFinishSyncList != null && notFinishSyncList.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    protected void receivePairAck(String address){
        // Acks from addresses not in the list, or repeated acks from one peer, are only logged.
        if(notFinishSyncList != null && notFinishSyncList.contains(address)){
            notFinishSyncList.remove(address);
        }else{
            PNLog.w("Received Pair ack packet from unknown peer.");
        }
    }
    
    private void startSynchronization(ArrayList<String> addressList) {
        // Copied so that removing acked addresses does not change the caller's list.
        notFinishSyncList = new ArrayList<String>(addressList);
        BluetoothPacket pairPacket = BluetoothPacket.getPairPacket();
        for (int index = 0; index < addressList.size(); index++) {
            String address = addressList.get(index);
            // An address with no socket gets no pair packet but stays in the pending list, so the
            // check 5000 ms later reports failure.
            if (btSockets.containsKey(address)) {
                btSockets.get(address).send(pairPacket);
            } else {
                PNLog.w(address + " isn't found.");
            }
        }
        
        // Example: pair packets go to A and B, only A acks, so the list is [B] after 5000 ms and
        // onGameStartFailed is called.
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PNLog.d(LogFilter.LOCAL_MATCH, "Check PairAddressCounter. " + notFinishSyncList.size());
                if (notFinishSyncList.size() != 0) {
                    for (int index = 0; index < notFinishSyncList.size(); index++) {
                        PNLog.d(LogFilter.LOCAL_MATCH, "Response didn't receive from " + notFinishSyncList);
                    }
                    listener.onGameStartFailed();
                }
            }
        }, PAIR_ACK_WAIT_TIME_MILLIS);
    }
    
    protected void sendGameStartPacket(){
        BluetoothPacket gameStartPacket = BluetoothPacket.getGameStartPacket();
        // Sent to every socket in btSockets, not only to room members.
        for (AsyncBluetoothSocket memberSocket : btSockets.values()) {
            memberSocket.send(gameStartPacket);
        }
        
        // Success is reported 500 ms later whether or not any peer has received the packet.
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onGameStartSuccess();
            }
        }, GAME_START_DELAY_MILLIS);
    }
    
    protected void startGameStartPacketTimer(){
        // Reset before the 5000 ms check, as in startJoin.
        hasReceivedGameStart = false;
        privateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasReceivedGameStart) {
                    PNLog.w("Connection Manager hasn't received TYPE_GAME_START packet.");
                    listener.onGameStartFailed();
                }
            }
        }, GAME_START_WAIT_TIME_MILLIS);
    }
    
    /**
     * Connect to all peers.
     * @param addressList Peer's MAC Address list
     * @param listener
     */
    protected void connectDevices(ArrayList<String> addressList, final ConnectDevicesListener listener){
        // With no peers, success is reported at once on the caller's thread.
        if(addressList.size() == 0){
            listener.onSuccess();
        }else{
            // One countdown is shared by every ConnectThread. Callbacks run on separate threads
            // and update it while holding the result's lock.
            final ConnectDevicesResult result = new ConnectDevicesResult(addressList.size());
            // Sockets from every ConnectThread are gathered here, so the finalization that fires
            // when the count reaches zero sees all of them.
            final ArrayList<BluetoothSocket> sockets = new ArrayList<BluetoothSocket>();
            for(String address : addressList){
                final BluetoothDevice device = BluetoothController.getBluetoothAdapter().getRemoteDevice(address);
                
                ConnectionTasks.getInstance().new ConnectThread(device, new ConnectionTasks.ConnectThreadListener() {
                    
                    @Override
                    public void onSuccess(BluetoothSocket tmpSocket) {
                        boolean isLast;
                        synchronized(result){
                            result.count--;
                            sockets.add(tmpSocket);
                            // isLast is read inside the lock, so only the callback that brings
                            // count to zero runs finalization. Example: with 3 addresses the
                            // counts go 3, 2, 1, 0, and the third callback finalizes.
                            isLast = result.count == 0;
                        }
                        if(isLast){
                            finalization();
                        }
                    }
                    
                    @Override
                    public void onFailure() {
                        boolean isLast;
                        synchronized(result){
                            result.count--;
                            result.isSuccess = false;
                            isLast = result.count == 0;
                        }
                        if(isLast){
                            finalization();
                        }
                    }
                    private void finalization(){
                        // All or nothing: if any connect attempt failed, none of the collected
                        // sockets are registered and the listener hears onFailure.
                        if(result.isSuccess){
                            for(BluetoothSocket socket : sockets){
                                String address = socket.getRemoteDevice().getAddress();
                                AsyncBluetoothSocket asyncSocket = new AsyncBluetoothSocket(socket, new BluetoothPacketReceiver(socket.getRemoteDevice()));
                                btSockets.put(address, asyncSocket);
                                PNLog.i(LogFilter.LOCAL_MATCH, "Connected. " + address);
                            }
                            listener.onSuccess();
                        }else{
                            listener.onFailure();
                        }
                    }
                }).start();
            }
        }
    }
    
    
    
    /**
     * Send any data to specified targets.
     * @param data Byte array
     * @param targets Address list of targets.
     * @return Always is true.
     */
    protected boolean sendDataPacket(byte[] data, ArrayList<String> targets){
        BluetoothPacket dataPacket = BluetoothPacket.getDataPacket(data);
        for(String address : targets){
            // The device's own address may appear in targets and is skipped.
            if(!BluetoothController.getDeviceAddress().equals(address)){
                AsyncBluetoothSocket socket = btSockets.get(address);
                socket.send(dataPacket);
            }
        }
        return true;
    }
    
    protected void sendReportPacket() throws JSONException{
        JSONObject json = getRoomMembersJson();
        // The JSON text is encoded with the platform default charset.
        BluetoothPacket reportPacket = BluetoothPacket.getReportPacket(json.toString().getBytes());
        Set<String> roomMemberAddress = getRoomMemberAddress();
        for(String address : roomMemberAddress){
            // Only room members that have a socket are sent the report; the others are logged.
            if(btSockets.containsKey(address)){
                AsyncBluetoothSocket socket = btSockets.get(address);
                PNLog.d(LogFilter.LOCAL_MATCH, "Telling " + address);
                socket.send(reportPacket);
            }else{
                PNLog.e(address + " doesn't exist in socket pool.");
            }
        }
    }
    
    protected boolean sendFinishPacket(){
        BluetoothPacket finishPacket = BluetoothPacket.getFinishPacket();
        for(AsyncBluetoothSocket socket : btSockets.values()){
            socket.send(finishPacket);
        }
        return true;
    }
    
    /**
     * Finish to communicate specified device and close socket.
     * @param address MAC Address
     */
    protected void finish(String address){
        AsyncBluetoothSocket socket = btSockets.get(address);
        if(socket != null){
            // The cast holds because every AsyncBluetoothSocket in btSockets is created here with
            // a BluetoothPacketReceiver.
            BluetoothPacketReceiver receiver = (BluetoothPacketReceiver)socket.getAsyncBluetoothSocketListener();
            // The detector is stopped before the socket is closed, so the timeout check does not
            // report this deliberate close as a disconnect.
            receiver.stopTimeoutDetector();
            socket.close();
        }else{
            PNLog.w(address + " isn't found.");
        }
    }
    
    protected void finishAll(){
        // The sockets are closed but stay in btSockets.
        for(AsyncBluetoothSocket socket : btSockets.values()){
            BluetoothPacketReceiver receiver = (BluetoothPacketReceiver)socket.getAsyncBluetoothSocketListener();
            receiver.stopTimeoutDetector();
            socket.close();
        }
    }
    
    
    
    
    
    
    
    //==============================================================================================
    //
    //
    //  Internal Classes
    //
    //
    //==============================================================================================
    
    /**
     * BluetoothのPacketが届いたときにListenerに通知する。
     */
    private class BluetoothPacketReceiver implements AsyncBluetoothSocketListener {
        /**
         * The timer checks every 1000 ms. A peer counts as gone once more than 8000 ms have passed
         * since its last counted packet, so it is detected after roughly 8 to 9 seconds.
         */
        private static final long TIMEOUT_MILLIS            = 8000;
        private static final long SCHEDULE_WAIT_TIME_MILLIS = 1000;
        
        private BluetoothDevice bluetoothDevice     = null;
        private String address                      = null;
        private long receivingTimestamp             = 0;
        
        /**
         * A daemon Timer, so it does not keep the process alive.
         */
        private Timer timer                         = new Timer(true);
        private TimerTask timerTask                 = new TimerTask(){
                                                        @Override
                                                        public void run() {
                                                            long diffTimeMillis = System.currentTimeMillis() - receivingTimestamp;
                                                            // A timestamp of 0 means no counted packet has
                                                            // arrived yet, so the peer never times out before
                                                            // its first one. Example: last packet at 10000 ms, a
                                                            // check at 18000 sees 8000 (not over), and a check
                                                            // at 19000 sees 9000 and disconnects.
                                                            if (receivingTimestamp != 0 && diffTimeMillis > TIMEOUT_MILLIS) {
                                                                PNLog.w(address + " has disconnected.");
                                                                // The timer is cancelled first, so the disconnect is
                                                                // reported only once by this path.
                                                                timer.cancel();
                                                                disconnectedPeer();
                                                            }
                                                        }
        };
        
        /**
         * 受信したBluetoothPacketとLinkされるデバイスをセットする。
         * @param bluetoothDevice BluetoothPacketと紐付けられる相手先デバイス
         */
        public BluetoothPacketReceiver(BluetoothDevice bluetoothDevice){
            this.bluetoothDevice    = bluetoothDevice;
            address                 = bluetoothDevice.getAddress();
            timer.schedule(timerTask, 0, SCHEDULE_WAIT_TIME_MILLIS);
        }
        
        public void stopTimeoutDetector(){
            timer.cancel();
        }
        
        @Override
        public void onReceive(BluetoothPacket packet) {
            if(packet != null && packet.getPacketType() != null){
                PacketType packetType = packet.getPacketType();
                // Acted on only while a room-name request is pending. The payload is read as UTF-8
                // text.
                if(packetType == PacketType.TYPE_ROOM_NAME_ACK && startGetRoomNameListener != null){
                    try {
                        String roomName = new String(packet.getData(), "UTF-8");
                        startGetRoomNameListener.onSuccess(bluetoothDevice, roomName);
                    } catch (UnsupportedEncodingException e) {
                        startGetRoomNameListener.onFailure(bluetoothDevice);
                        e.printStackTrace();
                    }
                    startGetRoomNameListener = null;
                }
                // Only these types refresh liveness, so a peer sending only other packet types
                // still times out.
                if(packetType == PacketType.TYPE_DATA ||
                   packetType == PacketType.TYPE_HEARTBEAT ||
                   packetType == PacketType.TYPE_PAIR ||
                   packetType == PacketType.TYPE_PAIR_ACK){
                    receivingTimestamp = System.currentTimeMillis();
                }
                // onFinish is called straight from the socket callback, and the packet is also
                // forwarded below.
                if(packetType == PacketType.TYPE_FINISH){
                    listener.onFinish();
                }
                // Every valid packet, including the ones handled above, goes to
                // packetDividerHandler with what code 1.
                packetDividerHandler.obtainMessage(1, packet).sendToTarget();
            }else{
                PNLog.e("Received BluetoothPacket. BluetoothPacket is invalid.");
            }
        }

        @Override
        public void onFailure(Exception e, AsyncBluetoothSocket socket) {
            PNLog.e("BluetoothListener.onFailure(): " + e.getMessage());
            // Stops the timeout detector so a failed socket is not reported a second time by it.
            timer.cancel();
            disconnectedPeer();
        }
        
        private void disconnectedPeer(){
            // Looked up by address, so it acts on whatever socket is stored for that peer now.
            AsyncBluetoothSocket disconnectedSocket = btSockets.get(address);
            if(disconnectedSocket != null){
                disconnectedSocket.close();
                listener.onDisconnect(address);
            }else{
                PNLog.w(address + " was already removed from peer list.");
            }
        }
    }
    
    
    
    
    
    /**
     * Bluetooth通信をする際に別スレッドで行う必要があるので、
     * PrivateThreadはそのスレッドを生成をして、通信をするためのHandlerを所持する
     */
    private class PrivateThread extends Thread {
        @Override
        public void run() {
            // Looper.prepare must come before the Handler is created, because a Handler binds to
            // the current thread's looper. Looper.loop then runs posted tasks until the looper
            // quits.
            Looper.prepare();
            privateHandler = new Handler();
            Looper.loop();
        }
    };
    
    /**
     * ConnectDevicesでの結果を格納する
     */
    private class ConnectDevicesResult{
        /**
         * Shared by all ConnectThread callbacks from one connectDevices call and changed only
         * while holding its lock.
         */
        public boolean isSuccess    = true;
        public int count            = 0;
        
        public ConnectDevicesResult(int numberOfPeers){
            count = numberOfPeers; 
        }
    }
    
    
    
    
    
    
    
    
    
    
    //==============================================================================================
    //
    //
    //  Listeners
    //
    //
    //==============================================================================================
    
    protected interface StartGetRoomNameListener{
        /**
         * Called from BluetoothPacketReceiver when the room name arrives, or from startGetRoomName
         * when the connection fails.
         */
        public void onSuccess(BluetoothDevice bluetoothDevice, String roomName);
        public void onFailure(BluetoothDevice bluetoothDevice);
    }
    
    protected interface ConnectDevicesListener{
        /**
         * Called once per connectDevices call, after every connection attempt has finished.
         */
        public void onSuccess();
        public void onFailure();
    }
    
} // Class ConnectionManager
