/*
 * Abstract base for a match room: it holds the settings and flags shared by every kind of room,
 * while subclasses own the peer list and expose it through getRoomMembers, getPeersNum and
 * getPeersString. Subclasses call addMembershipFromPeerHelper before adding a peer, and
 * JsonRepresentation and toString read members through the same abstract accessors. The id, name
 * and member-limit setters return this for chaining; the flag setters return nothing.
 */
package com.garbevan;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A match room, either on the server (internet match) or on a nearby host. The fields mirror the
 * server's room model; the subclasses keep the peers.
 */
public abstract class Room {

    private final GameSession mGameSession;
    private String mRoomId;
    private String mRoomName;
    /**
     * A value of 0 or less means no member limit: both the join check and isFullMember enforce the
     * limit only when it is positive.
     */
    private int mMaxMemberNum = -1;
    private int mMinMemberNum;
    private boolean mIsOwner;
    private boolean mIsLocked;
    private boolean mIsPublished;
    private boolean mNeedPairingRequest;
    private String mHostName;
    private int mMinVersion;
    private int mMaxVersion;
    private int mJoinCount;
    private Lobby mLobby;

    public Room(GameSession gameSession) {
        mGameSession = gameSession;
    }

    public abstract void removePeers(Peer peer);

    public abstract int getPeersNum();

    protected abstract String getPeersString();

    public abstract List<? extends Peer> getRoomMembers();

    /**
     * Decides whether the peer may be added to the room members: a peer already listed (same
     * address and user) or one beyond the member limit is refused.
     *
     * @return true when the subclass should add the peer
     */
    protected boolean addMembershipFromPeerHelper(Peer peer) {
        // Peers without a user are refused because the duplicate check below compares user ids.
        if (peer == null || peer.getUser() == null) {
            return false;
        }
        List<? extends Peer> members = getRoomMembers();
        for (Peer member : members) {
            // A member matches only when both the user id and the address text agree;
            // String.valueOf turns a null address into "null", so two null addresses compare equal
            // instead of throwing.
            if (member.getUser() != null && member.getUser().getUserId() == peer.getUser().getUserId()
                    && String.valueOf(member.toStringAddress()).equals(String.valueOf(peer.toStringAddress()))) {
                PNLog.d(LogFilter.ROOM, "Already a member. " + peer.toStringAddress());
                return false;
            }
        }
        // The limit is checked against getRoomMembers().size(): with a limit of 4 and 4 members
        // listed the fifth peer is refused, while a limit of 0 or -1 lets every new peer through.
        if (mMaxMemberNum > 0 && members.size() >= mMaxMemberNum) {
            PNLog.w("Room is full. " + peer.toStringAddress() + " was not added.");
            return false;
        }
        return true;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public Room setRoomId(String roomId) {
        mRoomId = roomId;
        return this;
    }

    public String getRoomName() {
        return mRoomName;
    }

    public Room setRoomName(String roomName) {
        mRoomName = roomName;
        return this;
    }

    public int getMaxMemberNum() {
        return mMaxMemberNum;
    }

    public Room setMaxMemberNum(int maxMemberNum) {
        mMaxMemberNum = maxMemberNum;
        return this;
    }

    public int getMinMemberNum() {
        return mMinMemberNum;
    }

    public Room setMinMemberNum(int minMemberNum) {
        mMinMemberNum = minMemberNum;
        return this;
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public void setOwner(boolean isOwner) {
        mIsOwner = isOwner;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
    }

    public void setPublished(boolean isPublished) {
        mIsPublished = isPublished;
    }

    public void setNeedPairingReqest(boolean needPairingRequest) {
        mNeedPairingRequest = needPairingRequest;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public int getMinVersion() {
        return mMinVersion;
    }

    public void setMinVersion(int minVersion) {
        mMinVersion = minVersion;
    }

    public int getMaxVersion() {
        return mMaxVersion;
    }

    public void setMaxVersion(int maxVersion) {
        mMaxVersion = maxVersion;
    }

    public int getJoinCount() {
        return mJoinCount;
    }

    public void setJoinCount(int joinCount) {
        mJoinCount = joinCount;
    }

    /**
     * True once the room holds as many peers as its member limit.
     */
    public boolean isFullMember() {
        // Uses getPeersNum rather than the member list size, so the result follows whatever count
        // the subclass reports.
        return mMaxMemberNum > 0 && getPeersNum() >= mMaxMemberNum;
    }

    public void setLobby(Lobby lobby) {
        mLobby = lobby;
    }

    /**
     * The room for the web UI, with the server's room keys plus the versions.
     */
    public JSONObject JsonRepresentation() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mRoomId);
            json.put("name", mRoomName);
            json.put("max_members", mMaxMemberNum);
            // These two version keys are camelCase while the other keys follow the server's
            // snake_case.
            json.put("minVersion", mMinVersion);
            json.put("maxVersion", mMaxVersion);
            json.put("is_public", mIsPublished);
            json.put("is_locked", mIsLocked);
            json.put("is_pairing_requested", mNeedPairingRequest);
            // -1 stands for no lobby, when setLobby was never called or was given null.
            json.put("lobby_id", mLobby != null ? mLobby.getId() : -1);
            json.put("host_name", mHostName);
            JSONArray memberships = new JSONArray();
            for (Peer peer : getRoomMembers()) {
                JSONObject membership = new JSONObject();
                // Reads the user of every listed peer, so every member is expected to carry a
                // user, as addMembershipFromPeerHelper requires before admitting one.
                membership.put("id", peer.getUser().publicSessionId);
                membership.put("ip", peer.toStringAddress());
                membership.put("nat", "");
                membership.put("user", peer.getUser().toJSONObject());
                memberships.put(membership);
            }
            json.put("memberships", memberships);
        } catch (JSONException e) {
            PNLog.e(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Members shows the listed member count over the limit, e.g. 2/4, or 2/-1 when no limit is
        // set.
        return String.format("\"Room\":{\"Id\":\"%s\",\"Name\":\"%s\",\"Owner\":%b,\"Members\":%d/%d,%s}",
                mRoomId, mRoomName, mIsOwner, getRoomMembers().size(), mMaxMemberNum, getPeersString());
    }
}
