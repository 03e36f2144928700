/*
 * Pairs this device with the other members of the current room by UDP hole punching, coordinated
 * by a matchmaking server. startPairing records each opponent in the room's pairing table, sends
 * "pair.start" to the server and arms a 15 s timeout. The server's "p2p.punch.start" reply
 * supplies the opponent's endpoint, and startPunch then sends a jab, a burst of numbered punch
 * requests and, later, a report with the averaged round-trip time. Punch responses from the peer
 * fill that peer's RTT samples and clock offsets, which the report averages; the server's
 * "pair.done", "pair.fail" and "pair.delete" finish or remove the pairing. onAvailable must run
 * before any of this, because it supplies the connection and the main-looper handler that every
 * scheduled step uses. mPendingPairings is shared by the timeouts and the server replies, so
 * whichever removes a session first decides whether the timeout still reports failure.
 */
package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.Config;
import com.garbevan.GameSessionListener;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.Peer;
import com.garbevan.User;
import com.garbevan.api.networklmpl.udp.HeartbeatManager.HeartbeatManagerListener;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UDPController implements UDPConnectionServiceListener {

    /**
     * Command names carried in the "do" or "for" field of JSON messages, or as the first word of
     * the plain-text messages sent to the server.
     */
    private static final String P2P_PUNCH_JAB = "p2p.punch.jab";
    private static final String P2P_PUNCH_REQUEST = "p2p.punch.request";
    private static final String P2P_PUNCH_RESPONSE = "p2p.punch.response";
    private static final String P2P_PUNCH_START = "p2p.punch.start";
    private static final String P2P_SYMMETRIC_INITIATE = "p2p.symmetric.initiate";
    private static final String P2P_SYMMETRIC_RESPOND = "p2p.symmetric.respond";
    private static final String PAIR_DELETE = "pair.delete";
    private static final String PAIR_DONE = "pair.done";
    private static final String PAIR_FAIL = "pair.fail";
    private static final String PAIR_REPORT = "pair.report";
    private static final String PAIR_START = "pair.start";

    /**
     * Eight requests 300 ms apart, starting 2000 ms after the jab, go out at 2000, 2300 … 4100 ms;
     * the report follows at 8000 ms, which leaves time for late responses.
     */
    private static final int NUM_OF_REQUEST_PACKET_TO_SEND = 8;
    private static final int INTERVAL_OF_REQUEST_PACKET_TO_SEND = 300;

    /**
     * Longer than the 8000 ms report delay, so the timeout fires only if the server has not
     * answered with pair.done or pair.fail by then.
     */
    private static final int PAIRING_TIMEOUT_TIME = 15000;

    private static final int INTERVAL_HEARTBEAT = 1000;

    /**
     * Round-trip limit in milliseconds: the report says "ok" only when the averaged RTT is at
     * least 0 and below this value. The field is static, so each constructed controller overwrites
     * it for every instance; it stays 500 until a constructor runs.
     */
    private static int mPermissibleSpeed = 500;

    /**
     * Static and null until setSelfPeer runs. pair.done uses it to skip an endpoint equal to our
     * own, and punch responses take their "name" from it.
     */
    private static InternetPeer mSelfPeer;

    /**
     * Public session IDs of opponents whose pairing is still open. Set.remove returns true only
     * for the first caller, so only one of the timeout, pair.fail or pair.done acts on a given
     * session.
     */
    private final Set<String> mPendingPairings = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Null until onAvailable delivers the connection; startPairing and deletePairing check it
     * before sending.
     */
    private UDPConnection mUDPConnection;

    private PairingListener mPairingListener;

    /**
     * Main-looper handler, created once in onAvailable; posted listener callbacks and scheduled
     * punch steps run on it.
     */
    private Handler mHandler;

    public UDPController(Config config) {
        mPermissibleSpeed = config.mRTTThreshold;
    }

    /**
     * The peer must be non-null and carry a user, because its public session ID is overwritten
     * with the core's session ID right away.
     */
    public static void setSelfPeer(InternetPeer peer) {
        mSelfPeer = peer;
        mSelfPeer.getUser().publicSessionId = GarbevanCore.getInstance().getSessionID();
    }

    public static InternetPeer getSelfPeer() {
        return mSelfPeer;
    }

    /**
     * Asks the server to delete the pairings of this session and clears the pairing table.
     */
    public void deletePairing(String myPrivateSession) {
        PNLog.i(LogFilter.PAIRING, "UDPController:deletePairing");

        Collection<Pairing> pairingTable = GarbevanController.getInstance().getInternetMatchManager().currentRoom.valuesPairingTable();

        if (mUDPConnection != null) {
            // Builds a space-separated list with a leading space, e.g. " id1 id2", so the message
            // reads "pair.delete <session> id1 id2". Only pairings that received a pair ID from a
            // punch start are included.
            StringBuffer ids = new StringBuffer();
            boolean needDelete = false;
            for (Pairing p : pairingTable) {
                if (p.pairingID != null) {
                    ids.append(" " + p.pairingID);
                    needDelete = true;
                }
            }

            if (needDelete) {
                final String message = String.format("%s %s%s",
                        PAIR_DELETE,
                        myPrivateSession,
                        ids.toString());
                mUDPConnection.sendMessageToServer(message);
                // The same message is sent again after 500 ms on the main looper, giving the
                // server a second chance to receive it because UDP does not guarantee delivery.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUDPConnection.sendMessageToServer(message);
                    }
                }, 500);
            }
        }
        // Cleared even when there is no connection or nothing was sent.
        pairingTable.clear();
    }

    public synchronized void setPairingListener(PairingListener pairingListener) {
        this.mPairingListener = pairingListener;
    }

    /**
     * Starts pairing with every other member of the current room.
     */
    public boolean startPairing(PairingListener aListener) {
        GarbevanController pnController = GarbevanController.getInstance();
        InternetRoom room = pnController.getInternetMatchManager().currentRoom;
        // Drops entries from any earlier pairing attempt before new ones are added.
        room.clearPairingTable();

        boolean result = true;

        PNLog.d(LogFilter.PAIRING, "StartPairing. Current Member num : " + room.getRoomMembers().size());
        for (InternetPeer peer : room.getRoomMembers()) {
            PNLog.d(LogFilter.PAIRING, "StartPairing. Curent Member Id : " + peer.getUser().getUserId());
            // Skips the member whose user ID matches the current user, so the device never pairs
            // with itself.
            if (pnController.getCurrentUser().getUserId() != peer.getUser().getUserId()) {
                // One failed opponent makes the overall result false, but the loop still tries
                // every remaining member.
                if (!startPairing(GarbevanCore.getInstance().getSessionID(), peer)) {
                    result = false;
                }
            }
        }

        return result;
    }

    private boolean startPairing(String myPrivateSessionID, InternetPeer opponent) {
        PNLog.i(LogFilter.PAIRING, "UDPController:startPairing");
        boolean result = true;
        // All three preconditions must hold; otherwise each missing one is logged and false is
        // returned without sending anything.
        if (mUDPConnection != null
                && GarbevanController.getInstance().getInternetMatchManager().currentRoom != null
                && mPairingListener != null) {

            //Set Pairing Timeout
            final String opponentSession = opponent.getUser().publicSessionId;
            // Added before the timeout is armed, so the timeout can find the session.
            mPendingPairings.add(opponentSession);
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, otherwise Android throws.
            Handler timeout_handler = new Handler();
            timeout_handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Fires after 15000 ms and reports failure only if the session is still
                    // pending, that is, if neither pair.done nor pair.fail has removed it.
                    if (mPendingPairings.remove(opponentSession)) {
                        if (mPairingListener != null) {
                            PNLog.w("Pairing Timeout. Call onFailure");
                            mPairingListener.onFailure("Pairing failed.");
                        } else {
                            PNLog.w("unset pairingListener");
                        }
                    }
                }
            }, PAIRING_TIMEOUT_TIME);

            Pairing pair = new Pairing();
            pair.peer = opponent;
            // Keyed by the opponent's public session, the same key that
            // onReceivePunchStartFromServer looks up.
            GarbevanController.getInstance().getInternetMatchManager().currentRoom.putToPairingTable(pair.peer.getUser().publicSessionId, pair);
            PNLog.i(LogFilter.PAIRING, "startPairing : pairingTable put  key = " + pair.peer.getUser().publicSessionId);

            // Produces "pair.start <private session> <opponent public session>".
            final String message = String.format("%s %s %s",
                    PAIR_START,
                    myPrivateSessionID,
                    pair.peer.getUser().publicSessionId);
            mUDPConnection.sendMessageToServer(message);

            StringBuffer log = new StringBuffer();
            log.append("private session = " + myPrivateSessionID);
            log.append(": public session = " + pair.peer.getUser().publicSessionId);
            log.append(": address = " + pair.peer.getAddress());
            log.append(": port = " + pair.peer.getUdpPort());
            PNLog.i(LogFilter.PAIRING, log.toString());
        } else {
            if (mUDPConnection == null) {
                PNLog.e("UDP connection is not available.");
            }
            if (GarbevanController.getInstance().getInternetMatchManager().currentRoom == null) {
                PNLog.e("Room instance is not setted.");
            }
            if (mPairingListener == null) {
                PNLog.e("Listener instance is not setted.");
            }
            result = false;
        }
        return result;
    }

    @Override
    public void onAvailable(UDPConnection connection) {
        PNLog.i(LogFilter.PAIRING, "UDPController:onAvailable");
        mUDPConnection = connection;
        // Created only once, so repeated onAvailable calls keep the same handler.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onError(Exception e) {
        PNLog.i(LogFilter.PAIRING, "UDPController:onError");
        e.printStackTrace();
    }

    @Override
    public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
        try {
            // Decodes the datagram as UTF-8 JSON; a parse failure ends in the catch below and the
            // packet is dropped.
            JSONObject json = new JSONObject(new String(packet.data, 0, packet.length, "UTF-8"));

            if (LogFilter.PAIRING.IsEnabled()) {
                String text = json.toString();
                // Caps the logged text at the packet length.
                PNLog.i(LogFilter.PAIRING, "onReceiveFromServer:" + text.substring(0, Math.min(packet.length, text.length())));
            }

            // optString with a null fallback yields null when the field is absent. A "do" field is
            // handled first, and "for" is looked at only when "do" is missing.
            String doCommand = json.optString("do", null);
            String forCommand = json.optString("for", null);
            if (doCommand != null) {
                // for pairing
                if (doCommand.equals(P2P_PUNCH_START)) {
                    onReceivePunchStartFromServer(json);
                } else if (doCommand.equals(PAIR_FAIL)) {
                    onReceivePairFailFromServer(json);
                } else if (doCommand.equals(PAIR_DONE)) {
                    onReceivePairDoneFromServer(json);
                }
            } else if (forCommand != null) {
                // for clear pairing
                if (forCommand.equals(PAIR_DELETE)) {
                    onReceivePairDeleteFromServer(json);
                }
            } else if (doCommand == null && forCommand == null) {
                String message = json.optString("detail", "none");
                PNLog.e("onReceiveFromServer. Invalid message. detail is \"" + message + "\"");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void onReceivePunchStartFromServer(JSONObject json) {
        JSONObject opponent = null;
        String endPoint = null;
        String publicSession = null;
        String pairingID = null;
        try {
            // Expects {"pair": id, "opponent": {"endpoint": "host:port", "session": id}}.
            opponent = json.getJSONObject("opponent");
            endPoint = opponent.getString("endpoint");
            publicSession = opponent.getString("session");
            pairingID = json.getString("pair");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PNLog.d(LogFilter.PAIRING, "Session:" + publicSession +
                " endPoint:" + endPoint +
                " Pair:" + pairingID +
                " Opp:" + opponent.toString());

        // initiate punching method
        String[] sp = endPoint.split(":");
        InetAddress endPointAddress = null;
        try {
            endPointAddress = InetAddress.getByName(sp[0]);
        } catch (UnknownHostException e) {
            PNLog.e(e.getMessage());
            PNLog.e(e);
        }
        String endPointPort = sp[1];
        int iEndPointPort = Integer.valueOf(endPointPort);
        // The opponent's endpoint is registered with FireWall before any punch packet is sent to
        // it.
        FireWall.registerClientAddress(endPointAddress, iEndPointPort);

        // An entry exists when this side called startPairing for the session; otherwise the
        // opponent started the pairing, and a fresh peer is built from the endpoint.
        Pairing pair = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getFromPairingTable(publicSession);

        if (pair == null) {
            PNLog.i(LogFilter.PAIRING, "You are not client. Create a new Peer instance.");
            InternetPeer peer = new InternetPeer().setUser(new User());
            peer.setAddress(endPointAddress);
            peer.setUdpPort(iEndPointPort);
            peer.getUser().publicSessionId = publicSession;
            pair = new Pairing();
            pair.peer = peer;
            GarbevanController.getInstance().getInternetMatchManager().currentRoom.putToPairingTable(publicSession, pair);
            PNLog.i(LogFilter.PAIRING, "onReceiveFromServer : pairingTable put  key = " + publicSession);
        } else {
            pair.peer.setAddress(endPointAddress);
            pair.peer.setUdpPort(iEndPointPort);
        }

        // The pair ID is kept for the later report and for deletePairing.
        pair.pairingID = pairingID;

        // Punching is scheduled before the listener hears onStartPairing on the main looper.
        startPunch(pair, mUDPConnection, mHandler);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (UDPController.this) {
                    if (mPairingListener != null) {
                        mPairingListener.onStartPairing();
                    }
                }
            }
        });
    }

    private void onReceivePairFailFromServer(JSONObject json) {
        PNLog.w("Failed... " + json.toString());
        // "with" is the opponent's public session. It is removed from the pairing table and, on
        // the main looper, from the pending set, so the timeout will not report a second failure.
        final String failedSession = json.optString("with", "");

        try {
            // Uses getString, so if "with" is missing the error is only printed and the failure
            // callback is still posted.
            GarbevanController.getInstance().getInternetMatchManager().currentRoom.removeFromPairingTable(json.getString("with"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mPendingPairings.remove(failedSession);
                synchronized (UDPController.this) {
                    if (mPairingListener != null) {
                        mPairingListener.onFailure("Pairing failed.");
                    }
                }
            }
        });
    }

    private void onReceivePairDoneFromServer(JSONObject json) {
        final String opponentPublicSession = json.optString("with", "");
        PNLog.d(LogFilter.PAIRING, "opponent Public Session ID : " + opponentPublicSession);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (UDPController.this) {
                    if (mPairingListener != null) {
                        // The lookup runs on the main looper while the controller is locked, so
                        // setPairingListener cannot change the listener in the middle of it.
                        Pairing pairing = GarbevanController.getInstance().getInternetMatchManager().currentRoom.getFromPairingTable(opponentPublicSession);
                        if (pairing != null) {
                            InternetPeer peer = pairing.peer;
                            InternetPeer self = getSelfPeer();

                            // exclude self peer
                            if (self.getUdpPort() != peer.getUdpPort() || !self.getAddress().equals(peer.getAddress())) {
                                PNLog.d(LogFilter.PAIRING, "found pair. " + peer.toString());
                                // Removing the session first keeps the timeout from firing
                                // onFailure after onDone.
                                mPendingPairings.remove(opponentPublicSession);
                                mPairingListener.onDone(peer);
                                // Registers a new heartbeat listener on every pair.done; a
                                // disconnect reported by it removes the peer from the room.
                                GarbevanController.getInstance().getHeartBeatManager().registerHeartbeatManagerListener(new HeartbeatManagerListener() {

                                    @Override
                                    public void onDisconnect(InternetPeer peer) {
                                        removePeer(peer);
                                    }
                                });
                                // Heartbeats go to the peer's endpoint every 1000 ms.
                                GarbevanController.getInstance().getHeartBeatManager().startHeartBeatWithHost(
                                        peer.getAddress(),
                                        peer.getUdpPort(),
                                        INTERVAL_HEARTBEAT);
                            }
                        } else {
                            PNLog.e(this.getClass().toString() + ". not content same publicSession in pairing table. " + opponentPublicSession);
                            mPairingListener.onFailure("Pairing failed.");
                        }
                    } else {
                        PNLog.e(this.getClass().toString() + " pairingListener = null!!!!!!");
                        GarbevanController.getInstance().showAlertDialog("Pairing failed.", "Pairing failed.");
                    }
                }
            }
        });
    }

    private void onReceivePairDeleteFromServer(JSONObject json) {
        String opponentPublicSession = json.optString("with", "");
        PNLog.d(LogFilter.UDP, "opponent Public Session ID : " + opponentPublicSession);

        if (GarbevanController.getInstance().getInternetMatchManager().currentRoom != null) {
            // Locks the room object while its peers are searched and removed.
            synchronized (GarbevanController.getInstance().getInternetMatchManager().currentRoom) {
                final InternetRoom room = GarbevanController.getInstance().getInternetMatchManager().currentRoom;

                Pair<Integer, InetAddress> targetKey = null;
                // Linear search over peers keyed by (port, address); the first peer whose public
                // session matches is chosen.
                for (Pair<Integer, InetAddress> key : room.getPeers().keySet()) {
                    Peer peer = (Peer) room.getPeers().get(key);
                    if (peer.getUser().publicSessionId.equals(opponentPublicSession)) {
                        targetKey = key;
                        break;
                    }
                }

                // If no peer matches, the known session IDs are logged and nothing is removed.
                if (targetKey == null) {
                    PNLog.w("Received Pair.Delete. But didn't find " + opponentPublicSession);
                    StringBuffer buf = new StringBuffer();
                    for (Peer peer : room.getPeers().values()) {
                        buf.append(peer.getUser().publicSessionId + ". ");
                    }
                    PNLog.w("has public session IDs " + buf.toString());
                    return;
                }

                InternetPeer targetPeer = (InternetPeer) room.getPeers().get(targetKey);

                PNLog.d(LogFilter.UDP, "Received Pair.Delete. " + opponentPublicSession + ". So delete peer " + targetPeer.toString());

                // The key holds the port first and the address second, so the arguments are
                // swapped into (address, port) order.
                room.removePeers(targetKey.second, targetKey.first);
                room.deleteMembership(targetPeer);
                // Stops the heartbeat to the removed peer and resets its previousTimeMillis.
                clearPreviousTime(targetPeer);
            }
        } else {
            PNLog.w("Available room has not existed in UDPController.");
            return;
        }
    }

    @Override
    public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
        P2PPacket p = null;

        try {
            // Packets of the reliable type are ignored here.
            if (P2PPacket.isBlock(packet.data, packet.length)) {
                PNLog.i(LogFilter.PAIRING, "Packet type is reliable.");
                return;
            }

            p = P2PPacket.unpack(packet.data, packet.length);

            // Flag positions 2, 1 and 0 carry the command, the method and the data type.
            int command = P2PPacket.getFlag(p.theFlag, 2);
            int method = P2PPacket.getFlag(p.theFlag, 1);
            int dataType = P2PPacket.getFlag(p.theFlag, 0);

            switch (command) {
                case P2PPacket.commandSystem:
                    switch (method) {
                        // Heartbeats are only logged here.
                        case P2PPacket.methodHeartbeat: {
                            // heartbeat
                            if (LogFilter.PAIRING.IsEnabled()) {
                                PNLog.d(LogFilter.PAIRING, "Received heartbeat from " + packet.ipv4 + ":" + packet.port);
                            }
                        }
                        break;
                        case P2PPacket.methodPairing: {
                            PNLog.i(LogFilter.PAIRING, "UDPController:onReceiveFromPeer. Method Pairing.");

                            String received = new String(p.getData(), 0, p.getLength(), "UTF-8");

                            JSONObject json = new JSONObject(received);

                            String doCommand = json.optString("do", null);
                            if (doCommand == null) {
                                PNLog.i(LogFilter.PAIRING, "Invalid message.");
                                return;
                            }

                            if (LogFilter.PAIRING.IsEnabled()) {
                                PNLog.i(LogFilter.PAIRING, "Do message from Peer:" + doCommand + ":" + P2P_PUNCH_START);
                            }
                            // symmetric.respond is not handled
                            if (doCommand.equals(P2P_SYMMETRIC_RESPOND)) {
                            }
                            // symmetric.initiate is not handled
                            else if (doCommand.equals(P2P_SYMMETRIC_INITIATE)) {
                            } else if (doCommand.equals(P2P_PUNCH_REQUEST)) {
                                PNLog.i(LogFilter.PAIRING, "Received p2p.punch.request message.");

                                if (getSelfPeer() != null) {
                                    // The reply echoes the request's "number" so the requester can
                                    // match it to its send time. It also carries this device's
                                    // clock, ownership and name.
                                    JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_RESPONSE);
                                    j.put("number", json.get("number"));
                                    j.put("name", getSelfPeer().getUser().getUsername());
                                    j.put("deviceTime", System.currentTimeMillis());
                                    j.put("isOwner", GarbevanController.getInstance().getInternetMatchManager().currentRoom.isOwner());
                                    j.put("status", "ok");
                                    String message = j.toString();
                                    PNLog.i(LogFilter.PAIRING, "Response = " + message);
                                    // The reply goes to the packet's source address and port, not
                                    // to an endpoint from the pairing table.
                                    UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(message, packet.ipv4, packet.port);
                                    connection.sendUDPPacket(udpPacket);
                                } else {
                                    PNLog.w("Received p2p.punch.request. But self peer is null.");
                                }
                            } else if (doCommand.equals(P2P_PUNCH_RESPONSE)) {
                                PNLog.i(LogFilter.PAIRING, "Received p2p.punch.response message.");

                                int number = json.getInt("number");

                                InternetPeer peer = null;

                                Collection<Pairing> pairingList = GarbevanController.getInstance().getInternetMatchManager().currentRoom.valuesPairingTable();
                                // The responding peer is found in the pairing table by the source
                                // address and port.
                                for (Pairing pair : pairingList) {
                                    if (pair.peer.getAddress().equals(packet.ipv4) && pair.peer.getUdpPort() == packet.port) {
                                        peer = pair.peer;
                                        break;
                                    }
                                }

                                // RTT is the receive time minus the send time stored under the
                                // same number; sent at 1000 and received at 1120 gives 120 ms.
                                long sentTimeStamp = peer.getReceivedPacketsForRtt().get(number);
                                long recTimeStamp = System.currentTimeMillis();
                                long timePassed_ms = recTimeStamp - sentTimeStamp;

                                peer.getSavedRtts().add(timePassed_ms);

                                // Only guests estimate clock offset: the opponent's time + RTT/2 −
                                // our time. With RTT 120, opponent time 50000 and our time 50100,
                                // this gives 50000 + 60 − 50100 = −40, stored under the request
                                // number.
                                if (GarbevanController.getInstance().getInternetMatchManager().currentRoom.isOwner() == false) {
                                    //This was called only if peer is guest.
                                    long rttHalfTime = timePassed_ms / 2;
                                    long opponentDeviceTime = json.getLong("deviceTime");
                                    long selfDeviceTime = System.currentTimeMillis();
                                    long subDeviceTime = opponentDeviceTime + rttHalfTime - selfDeviceTime;
                                    peer.getSavedNTPTimeStamps().put(number, subDeviceTime);

                                    //This is not NTP. It updates the isOwner flag of the peer.
                                    peer.setIsOwer(json.getBoolean("isOwner"));
                                }
                            } else if (doCommand.equals(P2P_PUNCH_JAB)) {
                                PNLog.w("Received p2p.punch.jab message.");
                                PNLog.w("Warning. Check 'Time to live' value or network path.");
                            } else { // unknown message
                                PNLog.e("Invalid P2P message.");
                                return;
                            }
                        }
                        break;
                        // A fin notifies the game session listeners only if the peer was
                        // connecting. The flag is cleared first, so a repeated fin does not notify
                        // them again.
                        case P2PPacket.methodFin:
                            switch (dataType) {
                                case P2PPacket.dataFin:
                                    PNLog.w("Received kFin message. From " + packet.ipv4 + ":" + packet.port);
                                    InternetPeer peer = UDPControllerUtil.getPeer(GarbevanController.getInstance().getInternetMatchManager().currentRoom, packet.ipv4, packet.port);
                                    if (peer.isConnecting()) {
                                        peer.setIsConnecting(false);

                                        for (GameSessionListener listener : GarbevanController.getInstance().getInternetMatchManager().getGameSessionListeners()) {
                                            listener.onDisconnect(
                                                    GarbevanController.getInstance().getInternetMatchManager(), peer);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            PNLog.e(e);
        } finally {
            if (p != null) {
                p.recycle();
            }
        }
    }

    /**
     * Sends the first punch packet to the peer and schedules the punch requests and the report to the server.
     */
    private void startPunch(final Pairing pair, final UDPConnection connection,
            final Handler handler) {
        PNLog.i(LogFilter.PAIRING, "UDPController:startPunch");

        // first packet for server port
        JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_JAB);
        try {
            j.put("status", "ok");
        } catch (JSONException e) {
            PNLog.e(e);
        }
        String message = j.toString();
        PNLog.i(LogFilter.PAIRING, "jab = " + message.toString());

        UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(
                message,
                pair.peer.getAddress(),
                pair.peer.getUdpPort());
        connection.sendUDPPacket(udpPacket, 3);

        // request for first packet for peer
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPunchMessage(pair, connection, handler, NUM_OF_REQUEST_PACKET_TO_SEND, INTERVAL_OF_REQUEST_PACKET_TO_SEND);
            }
        }, 2000);

        // send report to server
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendReportToUDPServer(pair, connection, handler);
            }
        }, TimeUnit.MILLISECONDS.convert(NUM_OF_REQUEST_PACKET_TO_SEND, TimeUnit.SECONDS));

    }

    /**
     * Sends punch request packets, counting down to zero, one every delay milliseconds.
     *
     * @param pair
     * @param connection
     * @param handler
     * @param counter
     * @param delay
     */
    private void requestPunchMessage(final Pairing pair, final UDPConnection connection,
            final Handler handler, final int counter, final int delay) {
        PNLog.d(LogFilter.PAIRING, pair.toString() + " Counter:" + counter + " Delay:" + delay);

        // The counter goes from 8 down to 1, and each value doubles as the request number;
        // reaching 0 ends the chain.
        if (counter == 0) {
            return;
        }

        InternetPeer peer = pair.peer;

        JSONObject j = UDPControllerUtil.BuildDoMessage(P2P_PUNCH_REQUEST);
        try {
            j.put("number", counter);
            j.put("status", "ok");
            // The send time is stored under the request number just before sending, which is what
            // the response handler subtracts from.
            pair.peer.getReceivedPacketsForRtt().put(counter, System.currentTimeMillis());
        } catch (JSONException e) {
            PNLog.e(e);
        }
        String message = j.toString();
        PNLog.d(LogFilter.PAIRING, "" + message.toString());

        UDPPacket udpPacket = UDPControllerUtil.CreatePairingPacket(message, peer.getAddress(), peer.getUdpPort());
        connection.sendUDPPacket(udpPacket);

        // repeat send
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPunchMessage(pair, connection, handler, counter - 1, delay);
            }
        }, delay);
    }

    private void sendReportToUDPServer(final Pairing pair,
            final UDPConnection connection, final Handler handler) {
        PNLog.d(LogFilter.PAIRING, "Start. Pair:" + pair.peer.toString());

        InternetPeer peer = pair.peer;

        // Add peer to room
        GarbevanController.getInstance().getInternetMatchManager().currentRoom.addPeers(
                    peer.getAddress(),
                    peer.getUdpPort(),
                    peer);

        // averaging rtt and sub DeviceTime
        long rttAverage = peer.getSavedRtts().size() == 0 ? -1 : 0;
        if (rttAverage != -1) {
            for (long rtt : peer.getSavedRtts()) {
                rttAverage += rtt;
            }
            rttAverage /= peer.getSavedRtts().size();
        }

        long averageSubDeviceTime = 0;
        // The clock offset is averaged and stored only when guest samples exist; otherwise the
        // peer's earlier value stays.
        if (peer.getSavedNTPTimeStamps().size() != 0) {
            for (long timeStamp : peer.getSavedNTPTimeStamps().values()) {
                averageSubDeviceTime += timeStamp;
            }
            averageSubDeviceTime /= peer.getSavedNTPTimeStamps().size();
            peer.setSubDeviceTime(averageSubDeviceTime);
        }

        ReliableConnector reliableConnector = peer.getReliableConnector();
        // The connector's rtt and rto are set to the average only when samples exist.
        if (rttAverage >= 0) {
            peer.getReliableConnector().rtt = rttAverage;
            reliableConnector.rto = rttAverage;
        }

        // make send data
        String pairID = pair.pairingID;
        // Formats the address with InetAddress's string form, followed by the port.
        String opponentEndPoint = String.format("%s:%d",
                pair.peer.getAddress(),
                pair.peer.getUdpPort());

        final int resultRtt = (int) rttAverage;
        String status;
        // With the default limit of 500, an average of 120 gives "ok"; no samples (−1) or 500 and
        // above gives "ng".
        if (resultRtt >= 0 && resultRtt < mPermissibleSpeed) {
            status = "ok";
        } else {
            status = "ng";
        }

        JSONObject j = new JSONObject();
        try {
            j.put("status", status);
            j.put("with", opponentEndPoint);
            // Sent in seconds, e.g. 120 ms becomes 0.12 and −1 becomes −0.001.
            j.put("rtt", resultRtt / 1000.0);
            j.put("count", peer.getSavedRtts().size());
            j.put("pair", pairID);
            j.put("session", GarbevanController.getSessionID());
        } catch (JSONException e) {
            PNLog.e(e);
        }
        final String message = String.format("%s %s", PAIR_REPORT, j.toString());

        // send report
        PNLog.i(LogFilter.PAIRING, "send report to server = " + message.toString());
        connection.sendMessageToServer(message.toString());

        // result; success
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (UDPController.this) {
                    if (mPairingListener != null) {
                        mPairingListener.onResult(pair, resultRtt);
                    }
                }
            }
        });

        // send result; error
        if (status.equals("ng")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (UDPController.this) {
                        if (mPairingListener != null) {
                            mPairingListener.onFailure("Connection speed is too late.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes the room membership and then disconnects the peer; it returns true in every case.
     */
    public boolean removePeer(InternetPeer peer) {
        GarbevanController.getInstance().getInternetMatchManager().currentRoom.deleteMembership(peer);
        GarbevanController.getInstance().getInternetMatchManager().disconnectPeer(peer);
        return true;
    }

    public void clearPreviousTime(InternetPeer peer) {
        PNLog.i(LogFilter.HEARTBEAT, "Start");
        GarbevanController.getInstance().getHeartBeatManager().stopHeartBeatWithHost(peer.getAddress(), peer.getUdpPort());
        peer.previousTimeMillis = 0;
    }
}
