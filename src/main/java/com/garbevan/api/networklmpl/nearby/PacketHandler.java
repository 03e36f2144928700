/*
 * Dispatches Bluetooth packets delivered as Handler messages to one handler per packet type. Each
 * handler uses the shared ConnectionManager for sockets, state flags and the listener. To join,
 * the host answers JOIN with the room's member JSON. The guest connects to the other members and
 * replies FINISH_CONNECT with its user JSON, then the host reports the member to the listener and
 * sends a report. To pair, each receiver of PAIR answers PAIR_ACK and starts the game start timer.
 * The host sends GAME_START once isFinishedPairing is true, and a guest that receives it sets
 * hasReceivedGameStart and tells the listener.
 */
package com.garbevan.api.networklmpl.nearby;

import android.os.Handler;
import android.os.Message;

import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.bluetooth.PacketType;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketHandler {
    
    /**
     * Shared with the connection code: btSockets maps a peer address to its socket, and the
     * listener gets every room event raised here.
     */
    private ConnectionManager connectionManager = null;

    public PacketHandler(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }
    
    /**
     * Whoever reads packets posts them to this Handler with what set to 1 and the BluetoothPacket
     * as obj.
     */
    public Handler getMessageHandler() {
        return this.messageHandler;
    }
    

    // ===================================================================================================================
    // Use only from Host.
    // ===================================================================================================================
    
    private void onReceiveJoin(BluetoothPacket packet) throws JSONException {
        // Replies on the socket of the device that sent JOIN; if no socket is known for that
        // address, the join goes unanswered and only a warning is logged.
        AsyncBluetoothSocket targetSocket = connectionManager.btSockets.get(packet.getAddress());
        if (targetSocket != null) {
            JSONObject json = connectionManager.getRoomMembersJson();
            BluetoothPacket joinAckPacket = BluetoothPacket.getJoinAckPacket(json.toString().getBytes());
            targetSocket.send(joinAckPacket);
        } else {
            PNLog.w("Target socket is not found.");
        }
    }
    
    // ===================================================================================================================
    // Use only from Guest.
    // ===================================================================================================================
    
    private void onReceiveJoinAck(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive JOIN ACK");
        // Set before parsing, so it stays true even when the ack body fails to parse.
        connectionManager.hasReceivedJoinAck = true;
        ArrayList<String> memberAddress = new ArrayList<String>();
        try {
            JSONArray members = new JSONObject(new String(packet.getData())).getJSONArray("members");
            for (int i = 0, length = members.length(); i < length; i++) {
                // Each member contributes its mac_address, or an empty string if the field is
                // missing.
                memberAddress.add(members.getJSONObject(i).optString("mac_address"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            connectionManager.listener.onRoomJoinFailed();
            return;
        }
        // Removes this device and the host from the list so that connectDevices opens links only
        // to the other members; remove drops just the first equal entry.
        memberAddress.remove(BluetoothController.getDeviceAddress());
        memberAddress.remove(packet.getAddress());
        connectionManager.connectDevices(memberAddress, new ConnectionManager.ConnectDevicesListener() {
            // Taken from btSockets when the callback object is created, before connectDevices
            // runs.
            AsyncBluetoothSocket hostSocket = connectionManager.btSockets.get(packet.getAddress());
                
            @Override
            public void onSuccess() {
                JSONObject userJson = JSONUtil.getUserJson(GarbevanController.getInstance().getCurrentUser());
                // FINISH_CONNECT carries this user's JSON on success and empty bytes on failure,
                // and the host handles both cases in onReceiveFinishConnect.
                BluetoothPacket finishConnectPacket = BluetoothPacket.getFinishConnectPacket(userJson.toString().getBytes());
                hostSocket.send(finishConnectPacket);
                try {
                    JSONObject roomJson = new JSONObject(new String(packet.getData()));
                    // The ack body is parsed again for the limits; the member count is the full
                    // members array length, before the local and host addresses were removed.
                    connectionManager.listener.onRoomJoinSuccess(roomJson.getInt("room_max"), roomJson.getInt("room_min"), roomJson.getJSONArray("members").length());
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionManager.listener.onRoomJoinFailed();
                }
            }
            
            @Override
            public void onFailure() {
                BluetoothPacket finishConnectPacket = BluetoothPacket.getFinishConnectPacket("".getBytes());
                hostSocket.send(finishConnectPacket);
                connectionManager.listener.onRoomJoinFailed();
            }
        });
    }
    
    // ===================================================================================================================
    // Use from both of Host and Guest.
    // ===================================================================================================================
    
    /**
     * Receive data from another device.
     */
    private void onReceiveData(BluetoothPacket packet) {
        connectionManager.listener.onReceiveData(packet.getAddress(), packet.getData());
    }
    
    /**
     * Receive finish connect packet from another.
     * Using by Host only.
     */
    private void onReceiveFinishConnect(BluetoothPacket packet) throws JSONException {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive Finish Connect Packet.");
        // Data that is null is taken as a failed connect and only logged; nothing is added.
        if (packet.getData() == null) {
            PNLog.w(packet.getAddress() + " was failed connect process.");
        } else {
            User user = new User(new UserModel(new JSONObject(new String(packet.getData()))));
            connectionManager.listener.onJoinedMember(user, packet.getAddress());
            // After a member joins, the host reports the room again through
            // ConnectionManager.sendReportPacket.
            connectionManager.sendReportPacket();
        }
    }
    
    /**
     * Rebuilds the room from a report: the limits come from room_max and room_min, and each entry
     * in members becomes one peer.
     */
    private void onReceiveReport(BluetoothPacket packet) throws JSONException {
        JSONObject json = new JSONObject(new String(packet.getData()));
        NearbyRoomInfomation roomInfo = new NearbyRoomInfomation();
        roomInfo.maxNum = json.getInt("room_max");
        roomInfo.minNum = json.getInt("room_min");
        JSONArray members = json.getJSONArray("members");
        for (int i = 0, length = members.length(); i < length; i++) {
            json = members.getJSONObject(i);
            NearbyManager.NearbyPeer newComer = new NearbyManager.NearbyPeer();
            newComer.setUser(new User(new UserModel(json)));
            newComer.setAddress(json.optString("mac_address"));
            // The peer whose address equals the report's sender is marked as owner; for example, a
            // report sent from the host's address marks the host's entry as owner and no other
            // entry.
            if (newComer.getAddress().equals(packet.getAddress())) {
                newComer.setIsOwer(true);
            }
            roomInfo.member.add(newComer);
        }
        // The listener always gets the whole member list, not only the changes.
        connectionManager.listener.onUpdateRoom(roomInfo.maxNum, roomInfo.minNum, roomInfo.member);
    }
    
    /**
     * Receive host's leave packet from host
     * Using by Guest only.
     */
    private void onReceiveHostLeave(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive Host Leave Packet. "+packet.getAddress());
        connectionManager.listener.onHostLeave();
    }
    
    /**
     * Receive leave packet from another.
     * Using by Host only.
     */
    private void onReceiveLeave(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive Leave Packet. "+packet.getAddress());
        connectionManager.listener.onLeave(packet.getAddress());
    }
    
    // ===================================================================================================================
    // Pairing
    // Use from both of Host and Guest.
    // ===================================================================================================================
    
    /**
     * Receive pair packet.
     * Send pair ack packet to the other of host.
     */
    private void onReceivePair(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive Pair Packet. "+packet.getAddress());
        AsyncBluetoothSocket hostSocket = connectionManager.btSockets.get(packet.getAddress());
        if (hostSocket != null) {
            // Answers PAIR on the sender's socket; the timer below starts even when that socket is
            // missing.
            hostSocket.send(BluetoothPacket.getPairAckPacket());
        } else {
            PNLog.e("Host's AsyncBluetoothSocket isn't found.");
        }
        // The game start timer starts once the PAIR is handled; what happens when it runs out is
        // decided inside ConnectionManager.
        connectionManager.startGameStartPacketTimer();
    }
    
    /**
     * Receive pair ack packet.
     * Using by Host only.
     * If host received pair ack packet from all members, send game start packet to all members.
     */
    private void onReceivePairAck(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_MATCH, "Receive Pair Ack Packet from "+packet.getAddress());
        // Records this sender's ack; GAME_START goes out only once ConnectionManager reports that
        // pairing is finished.
        connectionManager.receivePairAck(packet.getAddress());
        if (connectionManager.isFinishedPairing()) {
            connectionManager.sendGameStartPacket();
        }
    }
    
    /**
     * Receive game start packet.
     * Using by Guest only.
     */
    private void onReceiveGameStart(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_PAIRING, "Receive Game Start Packet from "+packet.getAddress());
        connectionManager.hasReceivedGameStart = true;
        connectionManager.listener.onGameStartSuccess();
    }
    
    /**
     * Receive Room Name packet.
     * Using by Host only.
     * Send room name.
     */
    private void onReceiveRoomName(BluetoothPacket packet) {
        PNLog.d(LogFilter.LOCAL_PAIRING, "Receive Room Name Packet. "+packet.getAddress());
        String roomName = connectionManager.getRoomName();
        AsyncBluetoothSocket target = connectionManager.btSockets.get(packet.getAddress());
        if (target != null) {
            // Stays empty if encoding fails, for example when getRoomName returns null and
            // getBytes throws, so the peer still gets a room name ack with no bytes.
            byte[] roomNameByte = new byte[0];
            try {
                roomNameByte = roomName.getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            target.send(BluetoothPacket.getRoomNameAckPacket(roomNameByte));
        } else {
            PNLog.e("Target socket isn't found.");
        }
    }
    
    
    /**
     * Handler
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 (a packet was received) is handled; other codes and packet types
            // with no case here are ignored.
            switch (msg.what) {
            // A packet was received
            case 1:
                try {
                    BluetoothPacket packet = (BluetoothPacket)msg.obj;
                    switch (packet.getPacketType()) {
                    case TYPE_JOIN:
                        onReceiveJoin(packet);
                        break;
                    case TYPE_JOIN_ACK:
                        onReceiveJoinAck(packet);
                        break;
                    case TYPE_FINISH_CONNECT:
                        onReceiveFinishConnect(packet);
                        break;
                    case TYPE_REPORT:
                        onReceiveReport(packet);
                        break;
                    case TYPE_PAIR:
                        onReceivePair(packet);
                        break;
                    case TYPE_PAIR_ACK:
                        onReceivePairAck(packet);
                        break;
                    case TYPE_GAME_START:
                        onReceiveGameStart(packet);
                        break;
                    case TYPE_DATA:
                        onReceiveData(packet);
                        break;
                    case TYPE_LEAVE:
                        onReceiveLeave(packet);
                        break;
                    case TYPE_HOST_LEAVE:
                        onReceiveHostLeave(packet);
                        break;
                    case TYPE_ROOM_NAME:
                        onReceiveRoomName(packet);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PNLog.e(e.getMessage());
                }
                break;
            }
        }
    };
    
    /**
     * Holds the parsed report before it is passed to the listener: limits default to 0 and the
     * member list starts empty.
     */
    private class NearbyRoomInfomation {
        public int maxNum = 0;
        public int minNum = 0;
        public ArrayList<NearbyManager.NearbyPeer> member = new ArrayList<NearbyManager.NearbyPeer>();
    }
    
}
