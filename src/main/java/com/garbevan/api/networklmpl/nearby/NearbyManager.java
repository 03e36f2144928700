/*
 * Runs a local Bluetooth match: one device owns a room and accepts connections, others join it,
 * and the room's address-keyed peer map and the ConnectionManager's socket map are kept in step as
 * connection events arrive. ConnectionManager reports events through the inner listener, which
 * updates NearbyRoom, calls the room-update and joined-activity listeners, and posts
 * GameSessionListener callbacks to mainThreadHandler. When the room reaches its maximum size the
 * owner calls callMatchStart, and a game-start success schedules startGame on the private looper
 * thread, which registers every socket with the heartbeat manager. createRoom, joinRoom and
 * addSelf dereference nearbyRoom, and accepting uses the static UUID that setNearbyLobby derives,
 * so setNearbyRoom and setNearbyLobby come first.
 */
package com.garbevan.api.networklmpl.nearby;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.Lobby;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.bluetooth.AsyncBluetoothSocket;
import com.garbevan.api.networklmpl.bluetooth.BluetoothController;
import com.garbevan.api.networklmpl.bluetooth.BluetoothPacket;
import com.garbevan.api.networklmpl.udp.RematchListener;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NearbyMatchJoinedRoomActivityListener;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.parts.GarbevanAlertDialog;
import com.garbevan.util.MiscUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NearbyManager extends GameSession {
    /**
     * Callback for getRoomNameFromDevice, which hands ConnectionManager's room-name lookup result
     * to it unchanged.
     */
    public static interface GetRoomNameFromDeviceListener {
        public void onSuccess(BluetoothDevice device, String roomName);
        public void onFailure(BluetoothDevice device);
    }

    /**
     * Holds two collections: mPeers, keyed by Bluetooth address in insertion order, drives
     * sending, counting and the full-room checks, while mRoomMembers only grows through
     * addMembershipFromPeer and is not touched by clearPeers or removePeers.
     */
    public static class NearbyRoom extends Room {
        private LinkedHashMap<String, NearbyPeer> mPeers;
        private List<NearbyPeer> mRoomMembers;

        public NearbyRoom(GameSession gameSession) {
            super(gameSession);
            mPeers = new LinkedHashMap<String, NearbyPeer>();
            mRoomMembers = new ArrayList<NearbyPeer>(0);
        }

        public LinkedHashMap<String, NearbyPeer> getPeers() {
            return mPeers;
        }

        /**
         * The peer is appended only when the base-class helper returns true, so whatever that
         * helper refuses never reaches the member list.
         */
        public void addMembershipFromPeer(NearbyPeer peer) {
            if (super.addMembershipFromPeerHelper(peer)) {
                mRoomMembers.add(peer);
            }
        }

        /**
         * A repeated key replaces the stored peer object, but LinkedHashMap keeps the address at
         * its original position, so iteration order stays the order of first insertion.
         */
        public void addPeers(String _key, NearbyPeer _peer) {
            PNLog.i(LogFilter.ROOM, "addPeers " +  "\"" + _key + "\":{\"" + _peer.toString() + "\"}");
            mPeers.put(_key, _peer);
        }

        @Override
        public void removePeers(Peer peer) {
            // Peers of any other type are ignored; a NearbyPeer is removed by its address, which
            // must equal the key it was added under.
            if (peer instanceof NearbyPeer) {
                NearbyPeer nearbyPeer = (NearbyPeer)peer;
                removePeers(nearbyPeer.address);
            }
        }

        public void removePeers(String _key) {
            PNLog.i(LogFilter.ROOM, "removePeers " +  "\"" + _key + "\"");
            mPeers.remove(_key);
        }

        public void clearPeers() {
            PNLog.i(LogFilter.ROOM, "ClearPeers " + mPeers);
            mPeers.clear();
        }

        /**
         * These overrides only narrow the return type, so chained calls such as
         * setRoomId(id).setMaxMemberNum(4) keep the NearbyRoom type.
         */
        @Override
        public NearbyRoom setRoomId(String roomId) {
            return (NearbyRoom)super.setRoomId(roomId);
        }

        @Override
        public NearbyRoom setMaxMemberNum(int maxMemberNum) {
            return (NearbyRoom)super.setMaxMemberNum(maxMemberNum);
        }

        @Override
        public NearbyRoom setMinMemberNum(int minMemberNum) {
            return (NearbyRoom)super.setMinMemberNum(minMemberNum);
        }

        @Override
        public NearbyRoom setRoomName(String roomName) {
            return (NearbyRoom)super.setRoomName(roomName);
        }

        /**
         * Counts the address map, which includes the local device once addSelf has added it, not
         * the member list.
         */
        @Override
        public int getPeersNum() {
            return mPeers.size();
        }

        /**
         * Each peer's toString is appended with no separator between entries, all inside a single
         * "Peer":{...} wrapper.
         */
        @Override
        protected String getPeersString() {
            StringBuffer buf = new StringBuffer();
            buf.append("\"Peer\":{");
            for (Peer peer: getPeers().values()) {
                buf.append(peer.toString());
            }
            buf.append("}");
            return buf.toString();
        }

        /**
         * Returns the live list, so callers see members added later.
         */
        @Override
        public List<? extends Peer> getRoomMembers() {
            return mRoomMembers;
        }
    }

    /**
     * The address is both the key in NearbyRoom's peer map and the target string handed to
     * ConnectionManager when sending.
     */
    public static class NearbyPeer extends Peer {
        private static final long serialVersionUID = 1L;
        private String address;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public String toStringAddress() {
            return address;
        }
    }


    /**
     * ConnectionManager calls these methods; room and socket state is changed directly on the
     * calling thread and the room-update listener is called there too, while every
     * GameSessionListener callback is posted to mainThreadHandler.
     */
    private class MyConnectionManagerListener implements ConnectionManagerListener {
        @Override
        public void onDisconnect(final String address) {
            // An address that is not in the map yields null, and disconnectPeer does nothing for
            // null; the heartbeat target is removed in both branches.
            if (nearbyRoom != null) {
                disconnectPeer(nearbyRoom.getPeers().get(address));
            } else {
                PNLog.w(address + " was already removed from peer list.");
            }
            heartbeatManager.removeTarget(address);
        }

        /**
         * The owner has gone, so accepting stops, every socket is finished and the peer map is
         * emptied; the room's member list is kept.
         */
        @Override
        public void onHostLeave() {
            if (joinedActivityListener != null)
                joinedActivityListener.onHostLeave();
            else
                PNLog.w("joinedActivityListener is null.");
            connectionManager.stopAccept();
            removeAllMemberSockets();
            nearbyRoom.clearPeers();
        }

        @Override
        public void onLeave(final String address) {
            // The peer is looked up before its removal at the end of this method, so the posted
            // runnable still holds the object after the map entry is gone.
            final NearbyPeer leftPeer = nearbyRoom.getPeers().get(address);
            if (LogFilter.LOCAL_MATCH.IsEnabled() && leftPeer != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("Receive Leave Packet. ")
                    .append(leftPeer.getAddress()).append(":").append(leftPeer.getUser().getUsername())
                    .append(" was left.");
                PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());
            }
            // This runs before the peer is removed below, so a listener reading the peer map
            // during this call still sees the leaving peer.
            if (mRoomUpdateListener != null)
                mRoomUpdateListener.onUpdateRoomMembers();
            else {
                PNLog.w("mRoomUpdateListener is null.");
            }
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (leftPeer != null) {
                        for (GameSessionListener listener : mGameSessionListeners.values()) {
                            listener.onDisconnect(NearbyManager.this, leftPeer);
                        }
                    } else {
                        PNLog.w(address + "'s peer isn't found.");
                    }
                }
            });

            // Removal after the post does not affect the runnable, which only uses the captured
            // leftPeer.
            removeMemberSocket(address);
            nearbyRoom.removePeers(address);
        }

        @Override
        public void onFinish() {
            notifyFinishMatch();
        }

        @Override
        public void onGameStartFailed() {
            // Pairing is abandoned: peers and heartbeat targets are cleared and the timeout
            // callback is posted; mRoomUpdateListener is not null-checked here.
            PNLog.w("GameStartFailed");
            nearbyRoom.clearPeers();
            heartbeatManager.clearTarget();
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRoomUpdateListener.onPairingProcessingTimeout();
                }
            });
        }

        @Override
        public void onGameStartSuccess() {
            // Clearing the flag makes the timeout scheduled in onUpdateRoom do nothing when it
            // fires.
            hasNotReceivedGameStart = false;
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
                        gameSessionListener.onAvailable(NearbyManager.this);
                    }
                }
            });
            // startGame runs on the private looper thread GAME_START_DELAY_MILLIS (500 ms) after
            // this call, not on the main thread.
            privateThread.myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGame();
                }
            }, GAME_START_DELAY_MILLIS);
        }

        @Override
        public void onJoinedMember(User user, String address) {
            // The joiner's number is the room's join count plus one: with a count of 1, as
            // createRoom sets it, the first joiner gets 2.
            NearbyPeer member = new NearbyPeer();
            member.setUser(user);
            member.setAddress(address);
            member.setJoinedNumber(nearbyRoom.getJoinCount() + 1);
            nearbyRoom.addPeers(member.getAddress(), member);
            nearbyRoom.addMembershipFromPeer(member);

            if (mRoomUpdateListener != null)
                mRoomUpdateListener.onUpdateRoomMembers();
            else
                PNLog.w("roomUpdateListener is null.");

            PNLog.d(LogFilter.LOCAL_MATCH, "Room member number "
                    + nearbyRoom.getPeers().size() + "/" + nearbyRoom.getMaxMemberNum());

            // Room is full: stop accepting and start the match.
            if (nearbyRoom.getMaxMemberNum() == nearbyRoom.getPeers().size()) {
                // Example: with a maximum of 4 and the map holding the owner plus three joiners,
                // size 4 equals the maximum, so accepting stops and callMatchStart sends the start
                // to the three others.
                connectionManager.stopAccept();
                callMatchStart();
            }
        }

        @Override
        public void onRoomJoinSuccess(int maxMember, int minMember, int currentMember) {
            // A joined member also accepts connections while the room still has space beyond
            // itself: max 4 with 2 current gives 4 > 3, so it accepts; max 3 with 2 current gives
            // 3 > 3, false, so it does not; an IOException is only printed.
            if (maxMember > currentMember + 1) {
                try {
                    startAccept();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mRoomUpdateListener.onUpdateRoomMembers();

            if (joinedActivityListener != null)
                joinedActivityListener.onJoinSuccess();
            else
                PNLog.w("joinedActivityListener is null.");
        }

        @Override
        public void onRoomJoinFailed() {
            if (joinedActivityListener != null) {
                joinedActivityListener.onJoinFailed();
            } else {
                PNLog.w("joinedActivityListener is null.");
            }
        }

        @Override
        public void onUpdateRoom(int max, int min, ArrayList<NearbyPeer> members) {
            // The host's list replaces the peer map wholesale and the join count becomes its size,
            // for example 3 for three members; the member list is not cleared first, so
            // addMembershipFromPeer sees the same peers again on each update.
            nearbyRoom.clearPeers();
            nearbyRoom.setMaxMemberNum(max);
            nearbyRoom.setMinMemberNum(min);
            for (NearbyPeer member: members) {
                nearbyRoom.addPeers(member.getAddress(), member);
                nearbyRoom.addMembershipFromPeer(member);
            }
            nearbyRoom.setJoinCount(nearbyRoom.getPeers().size());

            if (LogFilter.LOCAL_MATCH.IsEnabled()) {
                StringBuffer buf = new StringBuffer();
                buf.append("Room members : ");
                for (String memberAddress: getNearbyRoom().getPeers().keySet()) {
                    buf.append(memberAddress).append("  ");
                }
                PNLog.d(LogFilter.LOCAL_MATCH, buf.toString());
            }

            mRoomUpdateListener.onUpdateRoomMembers();

            if (nearbyRoom.getMaxMemberNum() == nearbyRoom.getPeers().size()) {
                connectionManager.stopAccept();

                // The flag is set true before scheduling so that a false value left from an
                // earlier match cannot suppress this timeout.
                hasNotReceivedGameStart = true;

                // Give up pairing if the game start does not arrive in time.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PNLog.d(LogFilter.LOCAL_MATCH, "Manager hasn't received TYPE_GAME_START ? " + hasNotReceivedGameStart);
                        if (hasNotReceivedGameStart) {
                            nearbyRoom.clearPeers();
                            heartbeatManager.clearTarget();
                            mRoomUpdateListener.onPairingProcessingTimeout();
                        }
                    }
                }, GAME_START_WAIT_TIME_MILLIS);
            }
        }

        @Override
        public void onReceiveData(final String address, final byte[] data) {
            // Data from an address outside the peer map is dropped; the lookup is repeated inside
            // the runnable, so a peer removed in between arrives at listeners as a null fromPeer.
            if (nearbyRoom.getPeers().containsKey(address) == false) {
                PNLog.w(address + " doesn't exist in peer pool.");
                return;
            }

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Peer fromPeer = nearbyRoom.getPeers().get(address);
                    for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
                        gameSessionListener.onReceive(NearbyManager.this, data, fromPeer);
                    }
                }
            });
        }
    }

    /** Background thread with its own looper, used for the delayed game start. */
    protected class PrivateThread extends Thread {
        /**
         * Assigned on the thread itself after Looper.prepare, and the no-argument Handler binds to
         * that thread's looper, so it is null until run has reached that point.
         */
        public Handler myHandler;
        @Override
        public void run() {
            Looper.prepare();
            myHandler = new Handler();
            Looper.loop();
        }
    }

    /**
     * Static, so every NearbyManager instance shares it; updateUUID sets it and startAccept passes
     * it to ConnectionManager.
     */
    public static UUID myUUID = null;
    protected final static int BLUETOOTH = 1; 
    private final static int GAME_START_WAIT_TIME_MILLIS = 3000;
    private final static int GAME_START_DELAY_MILLIS = 500;
    public NearbyRoom nearbyRoom;
    /**
     * Set true by onUpdateRoom when the room fills, cleared by onGameStartSuccess, and read by the
     * game-start timeout.
     */
    protected boolean hasNotReceivedGameStart = true;
    protected RoomUpdateListener mRoomUpdateListener;
    
    protected String hostAddress = null;
    protected ArrayList<String> pairAddressCounter = null;
    protected ArrayList<String> syncAddressCounter = null;
    protected PrivateThread privateThread = new PrivateThread();
    
    /**
     * Zero until startGame sets it, so getElapsedTimeMillis before a match start measures from the
     * epoch.
     */
    private long matchStartedTimeMillis = 0;

    protected NearbyMatchJoinedRoomActivityListener joinedActivityListener;
    
    protected HashMap<String, GameSessionListener> mGameSessionListeners;

    protected boolean hasGameStarted;

    protected ConnectionManager connectionManager = null;
    /**
     * Fetched once when the manager is built and reused for scan-mode checks and the local
     * address.
     */
    private BluetoothAdapter btAdapter = BluetoothController.getBluetoothAdapter();
    protected Handler mainThreadHandler;

    protected NearbyHeartbeatManager heartbeatManager = new NearbyHeartbeatManager();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the main-thread
     * posts reach the main thread only when the manager is built there; the private thread starts
     * right away.
     */
    public NearbyManager() {
        connectionManager = new ConnectionManager(new MyConnectionManagerListener());
        hasGameStarted = false;
        hostAddress = null;
        mGameSessionListeners = new HashMap<String, GameSessionListener>();
        mainThreadHandler = new Handler();
        
        privateThread.start();
    }

    public String generateUUID(String gameKey, String lobbyId)
            throws IllegalArgumentException, NoSuchAlgorithmException {
        // The seed is a fixed prefix followed by gameKey and lobbyId, hashed with MD5 by MiscUtil;
        // updateUUID expects the result to be at least 20 characters.
        if (gameKey == null || lobbyId == null) {
            throw new IllegalArgumentException();
        }
        StringBuffer seed = new StringBuffer();
        seed.append("Garbevan");
        seed.append(gameKey);
        seed.append(lobbyId);
        
        PNLog.d(LogFilter.LOCAL_MATCH, "generate UUID from seed of " + seed.toString());
        return MiscUtil.getMD5FromString(seed.toString());
    }

    public void updateUUID(String uuid) throws IllegalArgumentException {
        if (uuid == null) {
            throw new IllegalArgumentException();
        }
        // Splits the string at 8, 12, 16 and 20 and rejoins it with dashes, e.g.
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef"; fewer
        // than 20 characters throws StringIndexOutOfBoundsException, and UUID.fromString throws
        // IllegalArgumentException on a malformed result.
        String api = uuid.substring(0, 8);
        String ns = uuid.substring(8, 12);
        String p = uuid.substring(12, 16);
        String cs = uuid.substring(16, 20);
        String cas = uuid.substring(20);
        
        String ret = String.format("%s-%s-%s-%s-%s", api, ns, p, cs, cas); 
        myUUID = UUID.fromString(ret);
    }

    public void initialize() {
        // Clears the heartbeat targets and the socket map directly, without calling
        // connectionManager.finish as removeMemberSocket does.
        heartbeatManager.clearTarget();
        connectionManager.btSockets.clear();
    }

    /**
     * Resets all per-match state after leaveRoom, including the started flag, the join count (0)
     * and the host address.
     */
    private void complete() {
        heartbeatManager.clearTarget();
        hasGameStarted = false;
        nearbyRoom.clearPeers();
        nearbyRoom.setJoinCount(0);
        hostAddress = null;
        removeAllMemberSockets();
    }

    /**
     * The self peer is marked as owner and keyed under the adapter's address; a
     * NullPointerException, for example from an unset room, is only printed and leaves the peer
     * unadded.
     */
    public void addSelf(User user) {
        try {
            NearbyPeer selfPeer = new NearbyPeer();
            selfPeer.setUser(user);
            hostAddress = BluetoothController.getDeviceAddress();
            selfPeer.setAddress(hostAddress);
            selfPeer.setIsOwer(true);
            selfPeer.setJoinedNumber(this.nearbyRoom.getJoinCount());
            nearbyRoom.addPeers(this.btAdapter.getAddress(), selfPeer);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setRoomUpdateListener(RoomUpdateListener listner) {
        mRoomUpdateListener = listner;
    }

    public RoomUpdateListener getRoomUpdateListener() {
        return mRoomUpdateListener;
    }


    /** Becomes the room owner and starts accepting connections once the hint is confirmed. */
    public void createRoom() {
        PNLog.d(LogFilter.LOCAL_MATCH, "Start");

        nearbyRoom.setJoinCount(1);
        nearbyRoom.setOwner(true);
        hasGameStarted = false;
        
        showPairingHint(GarbevanController.getMainActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureBluetoothDiscoverable();
                try {
                    startAccept();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mRoomUpdateListener != null)
                        mRoomUpdateListener.onPairingProcessingTimeout();
                    else
                        PNLog.w("mRoomUpdateListener is null.");
                }
            }
        });
    }

    private void startAccept() throws IOException {
        connectionManager.startAccept(myUUID, nearbyRoom);
    }

    private void stopAccept() {
        connectionManager.stopAccept();
    }

    private void ensureBluetoothDiscoverable() {
        // Discoverability is requested only when the adapter is not already connectable and
        // discoverable, and only by the room owner.
        if (btAdapter.getScanMode() != 
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            if (nearbyRoom.isOwner()) {
                GarbevanController.getInstance().getIntentManager().ensureBluetoothDiscoverable(300);
            }
        }
    }

    /**
     * The join count starts at 0 and is later set by onUpdateRoom from the host's list; the
     * connection begins on the main handler after the hint's OK.
     */
    public void joinRoom(final BluetoothDevice hostDevice) {
        nearbyRoom.setOwner(false);
        hasGameStarted = false;
        nearbyRoom.setJoinCount(0);

        showPairingHint(GarbevanController.getMainActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startJoinInRoom(hostDevice);
                    }
                });
            }
        });
    }

    private void showPairingHint(Activity activity, final View.OnClickListener listener) {
        // With no activity, no dialog is shown and the listener never runs, so createRoom or
        // joinRoom only reset their flags.
        if (activity == null) {
            PNLog.e("Activity is null.");
            return;
        }
        
        GarbevanController controller = GarbevanController.getInstance();
        final GarbevanAlertDialog alert = controller.garbevanAlertOK("Hint", activity.getString(R.string.PN_UI_LOCALMATCH_pairing_hint));
        // The dialog cannot be cancelled, so OK is the only way to dismiss it and continue.
        alert.setCancelable(false);
        alert.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                listener.onClick(v);
            }
        });
        alert.show();
    }

    private void startJoinInRoom(BluetoothDevice device) {
        // Recorded before connecting because leaveRoom uses it to find the host's socket.
        hostAddress = device.getAddress();
        connectionManager.startJoin(device);
    }

    public void leaveRoom() {
        PNLog.d(LogFilter.LOCAL_MATCH, "");
        stopAccept();
        // The owner sends HOST_LEAVE to each connected member socket, while a member sends a leave
        // packet only to the host socket; in both cases all sockets are then finished and the peer
        // map cleared.
        if (nearbyRoom.isOwner()) {
            BluetoothPacket hostLeavePacket = BluetoothPacket.getHostLeavePacket(hostAddress);
            for (Map.Entry<String, AsyncBluetoothSocket> member: getMemberSocks().entrySet()) {
                AsyncBluetoothSocket socket = member.getValue();
                if (socket.connected()) {
                    PNLog.d(LogFilter.LOCAL_MATCH, "Sending HOST_LEAVE to " + member.getKey());
                    socket.send(hostLeavePacket);
                }
            }

        } else {
            PNLog.d(LogFilter.LOCAL_MATCH, "Send leave request to Host(" + hostAddress + ")");
            AsyncBluetoothSocket btSocket = getMemberSocks().get(hostAddress);
            if (btSocket != null) {
                btSocket.send(BluetoothPacket.getLeavePacket(BluetoothController.getDeviceAddress()));
            } else {
                PNLog.w("host socket is null");
            }
        }
        removeAllMemberSockets();
        nearbyRoom.clearPeers();
    }

    protected void removeAllMemberSockets() {
        // The keys are copied because removeMemberSocket removes entries from the same map, and
        // removing while iterating its live key set would throw ConcurrentModificationException.
        HashSet<String> memberAddresses = new HashSet<String>(getMemberSocks().keySet());
        for (String memberAddress: memberAddresses) {
            removeMemberSocket(memberAddress);
        }
    }

    protected void removeMemberSocket(String address) {
        // The connection is finished first, then the heartbeat target and the map entry are
        // dropped.
        connectionManager.finish(address);
        heartbeatManager.removeTarget(address);
        getMemberSocks().remove(address);
    }

    public void callMatchStart() {
        // Only the room owner may start a match; any other device throws IllegalStateException.
        if (!nearbyRoom.isOwner()) {
            throw new IllegalStateException("this method should be called when self peer is owner.");
        }

        ArrayList<String> members = new ArrayList<String>();
        for (String address: nearbyRoom.getPeers().keySet()) {
            members.add(address);
        }
        // The local address is taken out of the target list: a map of {A (self), B, C} yields
        // startMatch([B, C]); if the address is not present, nothing is removed.
        members.remove(connectionManager.getSelfAddress());
        connectionManager.startMatch(members);
    }

    protected Lobby nearbyLobby;

    public void setNearbyLobby(Lobby _lobby) throws IllegalStateException, NoSuchAlgorithmException {
        if (GarbevanController.getInstance() == null || GarbevanController.getInstance().getConfig() == null) {
            throw new IllegalStateException();
        }
        // The UUID is updated before the lobby is stored, so if generation throws, the previous
        // lobby stays; a null lobby throws NullPointerException at getId.
        updateUUID(generateUUID(GarbevanController.getInstance().getConfig().getGameKey(), String.valueOf(_lobby.getId())));
        nearbyLobby = _lobby;
    }

    public Lobby getNearbyLobby() {
        return nearbyLobby;
    }

    public void setNearbyRoom(NearbyRoom _room) {
        nearbyRoom = _room;
    }

    public NearbyRoom getNearbyRoom() {
        return nearbyRoom;
    }

    protected HashMap<String, AsyncBluetoothSocket> getMemberSocks(){
        // Returns ConnectionManager's own map, so removals made through it change that map
        // directly.
        return connectionManager.btSockets;
    }
    
    /**
     * Runs on the private thread; it records the start time, registers each socket open at that
     * moment as a heartbeat target, then posts onGameStart and onStart to the main thread.
     */
    protected void startGame() {
        hasGameStarted = true;
        matchStartedTimeMillis = System.currentTimeMillis();
        for (Map.Entry<String, AsyncBluetoothSocket> entry : getMemberSocks().entrySet()) {
            heartbeatManager.addTarget(entry.getKey(), entry.getValue());
        }
        
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mRoomUpdateListener.onGameStart();
                for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
                    gameSessionListener.onStart(NearbyManager.this);
                }
            }
        });
    }

    public void setNearbyMatchJoinedRoomActivityListener(NearbyMatchJoinedRoomActivityListener _listener) {
        joinedActivityListener = _listener;
    }



    // START Related to GameSession

    @Override
    public void closeGameSession() {
        // leaveRoom notifies the other side and closes sockets; complete then resets the flags,
        // join count and host address before listeners hear that the session closed.
        leaveRoom();
        complete();
        
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
                    gameSessionListener.onGameSessionClosed();
                }
            }
        });
    }

    @Override
    public void finishMatch(GameSet gameSet) {
        // gameSet is not used; the finish packet goes to the others, and local listeners get
        // onMatchFinished(null), the same call a remote finish reaches through onFinish.
        connectionManager.sendFinishPacket();
        notifyFinishMatch();
    }

    private void notifyFinishMatch() {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GameSessionListener listener : mGameSessionListeners.values()) {
                    listener.onMatchFinished(null);
                }
            }
        });
    }

    @Override
    public List<Peer> getPeers() {
        // Copies the peers in map insertion order, including the local entry when present; with no
        // room the list is empty.
        List<Peer> peers = null;
        if (nearbyRoom == null) {
            peers = new ArrayList<Peer>(0);
        } else {
            peers = new ArrayList<Peer>(nearbyRoom.getPeers().size());
            for (Peer peer: nearbyRoom.getPeers().values()) {
                peers.add(peer);
            }
        }
        return peers;
    }

    @Override
    public boolean send(byte[] data, Collection<Peer> toPeers, Session.ConnectionType connectionType) {
        boolean result = false;
        // connectionType is not used; a null argument returns false without sending.
        if (data == null || toPeers == null) {
            PNLog.w("Parameter is invalid.");
        } else {
            ArrayList<Peer> targets = new ArrayList<Peer>(toPeers);
            result = send(data, targets);
        }
        return result;
    }

    @Override
    public boolean send(byte[] data, Session.ConnectionType connectionType) {
        boolean result;
        if (data == null) {
            PNLog.w("Parameter is invalid.");
            result = false;
        } else {
            // The cast holds because getPeers always builds an ArrayList; the data goes to every
            // address in the peer map.
            result = send(data, (ArrayList<Peer>)getPeers());
        }
        return result;
    }

    private boolean send(byte[] data, ArrayList<Peer> targets) {
        ArrayList<String> sendTargets = new ArrayList<String>();
        for (Peer peer: targets) {
            // Every target is cast to NearbyPeer, so any other Peer type throws
            // ClassCastException.
            NearbyPeer nearbyPeer = (NearbyPeer)peer;
            sendTargets.add(nearbyPeer.getAddress());
        }
        return connectionManager.sendDataPacket(data, sendTargets);
    }

    @Override
    public boolean isInternetMatch() {
        return false;
    }

    @Override
    public int getLobbyId() {
        // The lobby is read from the controller's NearbyManager rather than from this instance; -1
        // is returned when the controller or that manager is missing.
        int result = -1;
        GarbevanController pnController = GarbevanController.getInstance();
        if (pnController != null && pnController.getNearbyManager() != null) {
            result = pnController.getNearbyManager().getNearbyLobby().getId();
        }
        return result;
    }

    @Override
    public long getElapsedTimeMillis() {
        return System.currentTimeMillis() - matchStartedTimeMillis;
    }


    @Override
    public Collection<GameSessionListener> getGameSessionListeners() {
        PNLog.i(LogFilter.LOCAL_MATCH, "getGameSessionListeners is called.");
        return null;
    }

    @Override
    public void registerGameSessionListener(String gameSessionListenerIdentifier,
            GameSessionListener gameSessionListener) {
        // A repeated identifier replaces the earlier listener; HashMap order means the order in
        // which listeners are called is unspecified.
        mGameSessionListeners.put(gameSessionListenerIdentifier, gameSessionListener);
    }

    @Override
    public void setRematchListener(RematchListener rematchListener) {
        PNLog.i(LogFilter.LOCAL_MATCH, "setRematchListener is called.");
    }

	@Override
	public void removeListener(String listenerIdentifier) {
        PNLog.i(LogFilter.LOCAL_MATCH, "removeListener is called.");		
	}

	@Override
	public void removeAllListener() {
        PNLog.i(LogFilter.LOCAL_MATCH, "removeAllListener is called.");		
	}

	@Override
	public List<Peer> peerList() {
        PNLog.i(LogFilter.LOCAL_MATCH, "peerList is called.");		
		
		return null;
	}

	@Override
	public void disconnect() {
        PNLog.i(LogFilter.LOCAL_MATCH, "disconnect is called");		
	}

	@Override
	public void disconnectPeer(final Peer peer) {
		// A null peer is ignored; otherwise the socket and heartbeat are removed by address while
		// the peer's entry stays in the room map, and listeners are told on the main thread.
		if (peer != null) {
	        PNLog.i(LogFilter.LOCAL_MATCH,
	        		"NearbyManager::DisconnectPeer is called. Peer:" + peer.getUser().getUsername());
	        removeMemberSocket(((NearbyPeer)peer).getAddress());
	        
	        mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (GameSessionListener gameSessionListener : mGameSessionListeners.values()) {
                        gameSessionListener.onDisconnect(NearbyManager.this, peer);
                    }
                }
            });
		}
	}

	@Override
	public void startGameSession() {	
        PNLog.i(LogFilter.LOCAL_MATCH, "startGameSession is called");		
		
	}

	@Override
	public void waitForRematch(int peersNum) {
        PNLog.i(LogFilter.LOCAL_MATCH, "waitForRematch is called");		
		
	}

	@Override
	public int getRematchTableSize() {
        PNLog.i(LogFilter.LOCAL_MATCH, "getRematchTableSize is called");
		return 0;
	}

	@Override
	public void sendRematchRequest(boolean isRematchWanted) {
        PNLog.i(LogFilter.LOCAL_MATCH, "sendRematchRequest is called");		
	}
	// END Related to GameSession



    public void getRoomNameFromDevice(final BluetoothDevice device, final GetRoomNameFromDeviceListener listner) {
        PNLog.d(LogFilter.LOCAL_MATCH, "getRoomName. " + device.getAddress());
        
        // ConnectionManager's callbacks are passed straight through to the caller's listener.
        connectionManager.startGetRoomName(device, new ConnectionManager.StartGetRoomNameListener() {
            @Override
            public void onSuccess(BluetoothDevice device, String roomName) {
                listner.onSuccess(device, roomName);
            }
            @Override
            public void onFailure(BluetoothDevice device) {
                listner.onFailure(device);
            }
        });
    }
}
