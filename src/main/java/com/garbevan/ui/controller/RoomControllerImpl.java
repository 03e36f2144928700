package com.garbevan.ui.controller;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.Global;
import com.garbevan.InternalSettings;
import com.garbevan.Lobby;
import com.garbevan.Membership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.User;
import com.garbevan.api.manager.GameManager;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.RoomManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetPeer;
import com.garbevan.api.networklmpl.udp.InternetMatchManager.InternetRoom;
import com.garbevan.api.networklmpl.udp.Pairing;
import com.garbevan.api.networklmpl.udp.PairingListener;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.RoomUpdateListener;
import com.garbevan.ui.parts.DashboardView;
import com.garbevan.ui.parts.RematchDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the target of dashboard requests and also registers itself as the pairing
 * and room-update listener, so asynchronous callbacks and request handlers share the fields below.
 */
public class RoomControllerImpl extends NativeController implements PairingListener, RoomUpdateListener {

    /**
     * Set true when this device's create call succeeds, and false by join and
     * autoSelectRoomAndJoin. startFindingRooms reads it to decide between waiting and pairing.
     */
    protected boolean mIsOwner;
    /**
     * Set true after a room is created or joined. The pairing callbacks use it to tell a failed
     * attempt to join apart from a newcomer pairing with a room this device is already in.
     */
    protected boolean mIsJoined;

    protected List<String> mLocalRooms;

    /**
     * JavaScript function names taken from request parameters. A null name means the page asked
     * for no callback, and the dispatchers then only log a warning.
     */
    protected String onRoomUpdateMethod = null;
    protected String onRoomDestoryMethod = null;
    /**
     * Holds a JavaScript function name even though it shares its name with the method
     * onMatchStartFailed(), which reads it.
     */
    protected String onMatchStartFailed = null;
    
    /**
     * Lock tags for Global.setButtonsLock. Each lock taken with one of these tags is released with
     * the same tag in the matching success, failure or exception callback.
     */
    private static final String BUTTON_LOCK_TAG_CREATE = "createNetwork";
    private static final String BUTTON_LOCK_TAG_JOIN = "joinNetwork";

    /**
     * True only from quick_match until create, join or a create failure resets it. It decides
     * whether failures fall back to creating a room and whether the delayed auto-start still
     * fires.
     */
    private boolean mNowTryingToQuickMatch;
    /**
     * When true, startFindingRooms discards the rooms it found and only completes the delegate.
     */
    private boolean mShouldCancelMatching;
    /**
     * Replaced each time a quick-match auto-start is scheduled. It is bound to the looper of the
     * thread that scheduled it.
     */
    private Handler mHandler;
    /**
     * Room names that decideRoomToJoin skips when it picks a room.
     */
    private List<String> mFailedRoomNames = new ArrayList<String>();
    /**
     * Counts onDone calls since the last onStartPairing and is compared with the current room's
     * member count to know when every pairing has finished.
     */
    private int mEndPairngNum = 0;
    /**
     * Assigned on the main thread by onShowRematchDialog, and dismissed by onRematchOk and
     * onRematchCancel.
     */
    private RematchDialog mRematchDialog;

    /**
     * Each call to the returned factory's create builds a fresh controller with its own flags and
     * listeners.
     */
    public static RoomController.RoomControllerFactory getFactory() {
        return new RoomController.RoomControllerFactory() {

            @Override
            public RoomControllerImpl create() {
                return new RoomControllerImpl();
            }

        };
    }

    public RoomControllerImpl() {
        super();
    }

    // ======================= utilities =======================

    private void getRoomMemberIconUrl(Room room, getRoomMemberIconUrlListener listener) {
        // Gathers the User of every member so one UserManager call can resolve all their image
        // URLs together. The listener receives no data, so callers read the room again once the
        // lookup has completed.
        List<User> users = new ArrayList<User>();
        for (Peer peer : room.getRoomMembers()) {
            users.add(peer.getUser());
        }

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getUserManager().getImageURLForListUser(users, new UserManager.getImageURLListUserListener() {
            @Override
            public void onComplete(List<User> users) {
                listener.onComplete();
            }
        });
    }

    /**
     * Lets callers continue only after the icon URL lookup for a room's members has finished.
     */
    private interface getRoomMemberIconUrlListener {
        void onComplete();
    }

    /**
     * Builds one JSON object per member, with id set to the user's publicSessionId, ip set to the
     * peer address, nat set to an empty string and user set to the user's JSON. A JSONException
     * ends the loop and returns only the entries already added.
     */
    private JSONArray getMemberships(InternetRoom room) {
        JSONArray result = new JSONArray();

        try {
            for (InternetPeer peer_member : room.getRoomMembers()) {
                JSONObject membership = new JSONObject();
                membership.put("id", peer_member.getUser().publicSessionId);
                membership.put("ip", peer_member.getAddress());
                membership.put("nat", "");
                membership.put("user", peer_member.getUser().toJSONObject());
                result.put(membership);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Shared answer for every nearby entry point here: it finishes the pending request with the
     * error "not support".
     */
    private void performUnsupportedNearby() {
        PNLog.w("not Support Nearby.");
        request.setAsError("not support");
        request.performCallback();
    }

    // ======================= call back =======================

    protected void onRoomUpdateForInternetMatch(String method) {
        
        // Captures the manager's currentRoom now, so the asynchronous icon callback serializes
        // this room even if currentRoom is reassigned in the meantime.
        final InternetRoom currentRoom = GarbevanController.getInstance().getInternetMatchManager().currentRoom;
        getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener() {
            @Override
            public void onComplete() {    
                DashboardView dashboard = request.dashboard;
                if (dashboard != null) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("status", "ok");
                        result.put("memberships", getMemberships(currentRoom));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    PNLog.d(LogFilter.ROOM, "call onRoomUpdate(" + result.toString() + ")");
                    dashboard.loadUrl("javascript:" + method + "(" + result.toString().replace("%", "\\u0025") + ")");
                } else {
                    PNLog.e("Request.Dashboard is NULL.");
                }
            }
        });
    }
    
    /**
     * Hook for local matches that does nothing here. A subclass can push member updates to the
     * page.
     */
    protected void onRoomUpdateForLocalMatch(String method) {
    }

    /**
     * Runs after every member change. It sends the page's stored room-update function the new
     * member list and, for local matches, starts the match once the nearby room is full.
     */
    private void onRoomsUpdate() {
        if (onRoomUpdateMethod != null) {
            if (MatchController.getState() == MatchController.MatchState.Internet) {
                onRoomUpdateForInternetMatch(onRoomUpdateMethod);
            } else if (MatchController.getState() == MatchController.MatchState.Local) {
                onRoomUpdateForLocalMatch(onRoomUpdateMethod);

                // Each link is null-checked so a missing controller, nearby manager or nearby room
                // skips the start instead of throwing.
                if (
                        GarbevanController.getInstance() != null &&
                        GarbevanController.getInstance().getNearbyManager() != null &&
                        GarbevanController.getInstance().getNearbyManager().getNearbyRoom() != null &&
                        GarbevanController.getInstance().getNearbyManager().getNearbyRoom().isFullMember()) {

                    onMatchStartForLocalMatch();
                }
            }
        } else {
            PNLog.w("onRoomUpdate call Failed. method name is null");
        }
    }

    private void onMatchStartForInternetMatch() {
        // Calls the fixed page function onMatchStart(), unlike the other notifications, whose
        // names come from request parameters.
        request.dashboard.loadUrl("javascript:onMatchStart()");
    }

    protected void onMatchStartForLocalMatch() {
    }
    
    /**
     * Shared handler for the pairing, synchronization and match-start timeouts. It does nothing
     * beyond a warning when the page gave no callback name or the match state is neither Internet
     * nor Local.
     */
    private void onMatchStartFailed() {
        if (onMatchStartFailed != null) {
            if (MatchController.getState() == MatchController.MatchState.Internet) {
                onMatchStartFailedForInternetMatch(onMatchStartFailed);
            } else if (MatchController.getState() == MatchController.MatchState.Local){
                onMatchStartFailedForLocalMatch(onMatchStartFailed);
            } else {
                PNLog.w("onMatchStartFailed call failed. Match state is " + MatchController.getState().name());
            }
        } else {
            PNLog.w("onMatchStartFailed call failed. method name is null");
        }
    }
    
    protected void onMatchStartFailedForInternetMatch(String method) {
        DashboardView dashboard = request.dashboard;

        // Heartbeats are stopped before the page is told, so the failed match no longer keeps
        // peers alive.
        GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();

        JSONObject result = new JSONObject();
        try {
            // The page receives the fixed payload {"error":"error"}.
            result.put("error", "error");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dashboard.loadUrl("javascript:" + method + "(" + result.toString() + ")");
    }

    protected void onMatchStartFailedForLocalMatch(String method) {
    }

    /**
     * Active only in debug mode and only while a current room exists. It appends the room name to
     * the message shown by the page.
     */
    private void onProgressMessageUpdate(String message) {
        if (InternalSettings.IS_DEBUG_MODE) {
            Room room = GarbevanController.getInstance().getCurrentRoom();
            
            if (room != null) {
                PNLog.d(LogFilter.ROOM, "is calling to onProgressMessageUpdate. Room name is " + room.getRoomName());

                switch (MatchController.getState()) {
                case Internet:
                    onProgressMessageUpdateForInternetMatch(message, room);
                    break;
                case Local:
                    onProgressMessageUpdateForLocalMatch(message, room);
                default:
                    break;
                }
            }
        }
    }

    private void onProgressMessageUpdateForInternetMatch(String message, Room room) {
        DashboardView dashboard = request.dashboard;
        // For example, message "room/members has been called" and room name "abc's room" give
        // "room/members has been called. abc's room".
        String apiMessage = new StringBuilder(message).append(". ").append(room.getRoomName()).toString();
        // JSONObject.quote turns the text into a quoted JavaScript string literal, and % is
        // escaped for the javascript: URL as in onRoomUpdateForInternetMatch.
        dashboard.loadUrl("javascript:onProgressMessageUpdate(" + JSONObject.quote(apiMessage).replace("%", "\\u0025") + ")");
    }

    protected void onProgressMessageUpdateForLocalMatch(String message, Room room) {
    }

    // ==================== API Implement ====================

    public void find() {
        // Reads lobby_id, limit and offset. A missing value or the literal text "null" leaves the
        // default 0, and any other non-numeric text makes Integer.parseInt throw out of find.
        PNLog.d(LogFilter.ROOM, "Start");

        request.waitForServerResponse();

        Map<String, String> param = request.getParams();
        int lobbyId = 0;
        int limit = 0;
        int offset = 0;
        {
            String str = param.get("lobby_id");
            if (str != null && !str.equals("null"))
                lobbyId = Integer.parseInt(str);
        }
        {
            String str = param.get("limit");
            if (str != null && !str.equals("null"))
                limit = Integer.parseInt(str);
        }
        {
            String str = param.get("offset");
            if (str != null && !str.equals("null"))
                offset = Integer.parseInt(str);
        }
        // find stores the page's on_rooms_update name, while create, join and quick_match read
        // on_room_update into the same field.
        onRoomUpdateMethod = param.get("on_rooms_update");

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            // The current lobby is set first, because later room creation reads it back through
            // getCurrentLobby.
            GarbevanController.getInstance().setCurrentLobbyFromId(lobbyId);
            findForNetwork(offset, limit, lobbyId);
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            // Looking up the lobby and setting up nearby search can throw, and the exception's
            // message is returned as the request error.
            try {
                GarbevanController.getInstance().getNearbyManager().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
                findForNearby(limit, lobbyId);
            } catch (Exception e) {
                e.printStackTrace();
                request.setAsError(e.getMessage());
                request.performCallback();
            }
        }
    }

    /**
     * Collects the members of every room found, so one image URL lookup covers them all. Each room
     * then gets a Lobby carrying only the requested id before it is serialized into
     * {"rooms":[...]}.
     */
    private void findForNetwork(int offset, int limit, final int lobbyId) {
        final GarbevanController pnController = GarbevanController.getInstance();
        pnController.internetMatchFindRoom(null, offset, limit, lobbyId, new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomFindSuccess(final List<InternetRoom> rooms) {
                // A null list is reported as the error "Room is Null.", while an empty list still
                // succeeds as {"rooms":[]}.
                if (rooms != null) {
                    List<User> members = new ArrayList<User>();
                    for (Room room : rooms) {
                        for (Peer peer : room.getRoomMembers()) {
                            members.add(peer.getUser());
                        }
                    }
                    
                    // The response is built only after icon URLs resolve, so member data in each
                    // room's JSON is read after the lookup.
                    pnController.getUserManager().getImageURLForListUser(members, new UserManager.getImageURLListUserListener() {
                        @Override
                        public void onComplete(List<User> users) {

                            JSONObject result = new JSONObject();
                            JSONArray array = new JSONArray();

                            for (Room room : rooms) {
                                Lobby lobby = new Lobby();
                                lobby.setId(lobbyId);
                                room.setLobby(lobby);
                                array.put(room.JsonRepresentation());
                            }
                            
                            try {
                                result.put("rooms", array);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            request.response = result.toString();
                            request.performCallback();
                            
                            // delegateOnComplete follows every outcome of this lookup (success,
                            // null list, failure and exception), after the request callback.
                            delegateOnComplete();
                        }   
                    });
                } else {
                    request.setAsError("Room is Null.");
                    request.performCallback();
                    
                    delegateOnComplete();
                }
            }

            @Override
            public void onFailure(GarbevanError error) {
                PNLog.w("onFailure. " + (error == null ? "" : error.message));

                request.setAsError(error.message);
                request.performCallback();

                delegateOnComplete();
            }
            @Override
            public void onException(Exception exn) {
                PNLog.w("onException. " + (exn == null ? "Exception is null." : exn.getMessage()));

                request.setAsError(exn.toString());
                request.performCallback();

                delegateOnComplete();
            }
        });
    }

    protected void findForNearby(int limit, int lobbyId) {
        performUnsupportedNearby();
    }

    /**
     * A direct create is never a quick match, so the flag is cleared and the delayed auto-start
     * stays off for this room.
     */
    public void create() {
        PNLog.d(LogFilter.ROOM, "Start room/create.");

        mNowTryingToQuickMatch = false;

        request.waitForServerResponse();

        Map<String, String> params = request.getParams();
        String roomName = params.get("name");
        // The name parameter is required, because extractRoomName calls length on it. Long names
        // are shortened to 40 characters.
        roomName = extractRoomName(roomName);

        // The defaults are grade_range "all", is_public false (Boolean.parseBoolean accepts only a
        // case-insensitive "true"), and -1 for max_members and lobby_id. Unlike find, the text
        // "null" is not accepted here.
        String gradeRange = params.get("grade_range") == null ? "all" : params.get("grade_range");
        boolean isPublic = params.get("is_public") == null ? false : Boolean.parseBoolean(params.get("is_public"));
        int maxNum = params.get("max_members") == null ? -1 : Integer.parseInt(params.get("max_members"));
        int lobbyId = params.get("lobby_id") == null ? -1 : Integer.parseInt(params.get("lobby_id"));

        onRoomUpdateMethod = params.get("on_room_update");
        onMatchStartFailed = params.get("on_match_start_failed");

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            GarbevanController.getInstance().setCurrentLobbyFromId(lobbyId);
            createForNetwork(roomName, maxNum, gradeRange, isPublic, false);
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            try {
                GarbevanController.getInstance().getNearbyManager().setNearbyLobby(GameManager.getLobbyFromId(lobbyId));
                createForNearby(roomName, maxNum, gradeRange, isPublic);
            } catch (Exception e) {
                e.printStackTrace();
                request.setAsError(e.getMessage());
                request.performCallback();
            }
        }
    }

    /**
     * Shared by create and the quick-match fallback. The lobby comes from getCurrentLobby, so
     * create or quick_match must have set it first, and the create buttons stay locked until one
     * of the callbacks below releases them.
     */
    private void createForNetwork(final String roomName, final int maxNum, final String gradeRange, final boolean isPublic, final boolean isQuickMatch) {
        updateMessage(R.string.PN_MATCH_Creating_a_room);
        
        Global.setButtonsLock(true, BUTTON_LOCK_TAG_CREATE);

        final GarbevanController pnController = GarbevanController.getInstance();
        int lobbyId = pnController.getCurrentLobby().getId();
        pnController.internetMatchCreateRoom(roomName, lobbyId, maxNum, gradeRange, isPublic, new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomCreateSuccess(final InternetRoom room) {
                // The creator is both owner and member, so later pairing failures are treated as a
                // newcomer failing to pair, not as this device failing to join.
                mIsOwner = true;
                mIsJoined = true;

                updateMessage(R.string.PN_UI_Rematch_Waiting_for_other_players);
                // Makes the new room the manager's currentRoom and registers the UDP,
                // game-session, rematch, pairing and room-update listeners before the page is
                // answered.
                setupSomeListeners(room);
                
                JSONObject result = new JSONObject();

                try {
                    result.put("status", "ok");
                    result.put("room_name", room.getRoomName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only quick-match rooms schedule the auto-start, which starts the match with
                // whoever has joined once the time limit passes.
                if (isQuickMatch) {
                    setupAutoStartingMechanismForQuickMatch(room.getRoomId());
                    onProgressMessageUpdate("Has been called room/create");
                }

                // Buttons are unlocked before the response goes back, so the page can act as soon
                // as it receives the room name.
                Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);

                request.response = result.toString();
                request.performCallback();

                delegateOnComplete();
            }
            
            @Override
            public void onFailure(GarbevanError error) {
                Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
                // Falls back to the listener's default failure handling, built on
                // request.defaultManagerListener, and then clears quick-match mode so no further
                // fallback runs.
                super.onFailure(error);
                mNowTryingToQuickMatch = false;
            }
            
            @Override
            public void onException(Exception exn) {
                Global.setButtonsLock(false, BUTTON_LOCK_TAG_CREATE);
                super.onException(exn);
                mNowTryingToQuickMatch = false;
            }
        });
    }

    protected void createForNearby(final String roomName, final int maxNum, final String gradeRange, final boolean isPublic) {
        performUnsupportedNearby();
    }

    /**
     * Answers synchronously from Config without waiting for a server. For example, a minimum of 2
     * and a maximum of 4 give {"status":"ok","lower_limit":2,"upper_limit":4}. A JSONException
     * replaces the response with an error.
     */
    public void room_member_limit() {
        JSONObject result = new JSONObject();

        Config config = GarbevanController.getInstance().getConfig();
        try {
            result.put("status", "ok");
            result.put("lower_limit", config.mMinNumberOfMatch);
            result.put("upper_limit", config.mMaxNumberOfMatch);

            request.response = result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            request.setAsError(e.getMessage());
        }
    }

    public void show() {
        PNLog.d(LogFilter.ROOM, "Start");

        request.waitForServerResponse();

        // The room id comes from the "room" parameter. States other than Internet and Local are
        // ignored.
        final String roomId = (String) request.getParams().get("room");
        switch (MatchController.getState()) {
        case Internet:
            showForNetwork(roomId);
            break;
        case Local:
            showForNearby(roomId);
            break;
        default:
            break;
        }
    }

    /**
     * On success it waits for member icon URLs, makes the shown room current through
     * setupSomeListeners and answers {"status":"ok","room":...}. Failures use the listener's
     * default handling.
     */
    private void showForNetwork(final String roomId) {
        RoomManager manager = GarbevanController.getInstance().getRoomManager();
        manager.show(roomId, new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomShowSuccess(final InternetRoom room) {
                getRoomMemberIconUrl(room, new getRoomMemberIconUrlListener() {
                    @Override
                    public void onComplete() {
        
                        setupSomeListeners(room);
        
                        JSONObject result = new JSONObject();
        
                        try {
                            result.put("status", "ok");
                            result.put("room", room.JsonRepresentation());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
        
                        request.response = result.toString();
                        request.performCallback();
        
                        delegateOnComplete();
                    }
                });
            }
        });
    }

    protected void showForNearby(final String roomId) {
        performUnsupportedNearby();
    }
    
    /**
     * Detaches this controller as pairing and room-update listener before a quick match creates
     * its own room, so callbacks from the abandoned join attempt stop arriving until
     * createForNetwork's success registers it again.
     */
    private void initSomeListeners() {
        GarbevanController pnController = GarbevanController.getInstance();
        pnController.setInternetMatchPairingListener(null);
        pnController.setRoomUpdateListener(null);
    }
    
    /**
     * Sets currentRoom first, then registers the match manager with the UDP service under its
     * class name, the game session listener under this class's name, the controller as rematch
     * listener and this controller for pairing and room updates.
     */
    private void setupSomeListeners(InternetRoom room) {
        GarbevanController pnController = GarbevanController.getInstance();

        pnController.getInternetMatchManager().currentRoom = room;
        UDPConnectionService.getInstance().registerListener(pnController.getInternetMatchManager().getClass().getName(), pnController.getInternetMatchManager());
        pnController.getInternetMatchManager().registerGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener());
        pnController.getInternetMatchManager().setRematchListener(pnController);
        pnController.setInternetMatchPairingListener(this);
        pnController.setRoomUpdateListener(this);
    }

    public void current_room() {
        PNLog.d(LogFilter.ROOM, "Start");

        request.waitForServerResponse();

        // Uses the controller's current room for both branches and answers with
        // {"current_room":...,"status":"ok"} after the icon lookup.
        Room room = GarbevanController.getInstance().getCurrentRoom();
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            current_roomForNetwork(room);
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            current_roomForNearby(room);
        }
    }

    private void current_roomForNetwork(final Room room) {
        getRoomMemberIconUrl(room, new getRoomMemberIconUrlListener() {
            @Override
            public void onComplete() {
                JSONObject result = new JSONObject();
                try {
                    result.put("current_room", room.JsonRepresentation());
                    result.put("status", "ok");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.response = result.toString();
                request.performCallback();
            }
        });
    }

    protected void current_roomForNearby(final Room room) {
        performUnsupportedNearby();
    }

    public void members() {
        PNLog.d(LogFilter.ROOM, "room/members was called from javascript.");

        request.waitForServerResponse();

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            // Uses the internet match manager's currentRoom, which create, show or quick_match set
            // through setupSomeListeners.
            membersForNetwork(GarbevanController.getInstance().getInternetMatchManager().currentRoom);
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            final Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
            membersForNearby(currentRoom);
        }
    }

    /**
     * The response is {"memberships":[...],"status":"ok"}, built with getMemberships after icon
     * URLs are resolved.
     */
    private void membersForNetwork(final InternetRoom currentRoom) {
        getRoomMemberIconUrl(currentRoom, new getRoomMemberIconUrlListener() {
            @Override
            public void onComplete() {
                JSONObject result = new JSONObject();
                try {
                    result.put("memberships", getMemberships(currentRoom));
                    result.put("status", "ok");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Debug-only progress message, sent to the page before the response.
                onProgressMessageUpdate("room/members has been called");
                request.response = result.toString();
                request.performCallback();
            }
        });
    }

    protected void membersForNearby(final Room currentRoom) {
        performUnsupportedNearby();
    }

    public void join() {
        PNLog.d(LogFilter.ROOM, "Start");

        request.waitForServerResponse();

        // A joining device is never the owner. mIsJoined is left unchanged here and becomes true
        // only once the server join succeeds.
        mIsOwner = false;
        mNowTryingToQuickMatch = false;

        Map<String, String> params = request.getParams();
        final String roomId = params.get("room_id");

        // Join also records on_room_destroy, besides the update and match-start-failed callbacks.
        onRoomUpdateMethod = params.get("on_room_update");
        onRoomDestoryMethod = params.get("on_room_destroy");
        onMatchStartFailed = params.get("on_match_start_failed");

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            joinForNetwork(roomId);
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            joinNearby(roomId);
        }
    }
    
    /**
     * Fetches the room's memberships into the manager's currentRoom, which must already be this
     * room (show and quick_match set it), and then starts UDP pairing. The request is answered
     * later, by joinToSpecifyRoom after every member has paired or by onFailure(String) when
     * pairing fails.
     */
    private void joinForNetwork(final String roomId) {

        PNLog.d(LogFilter.ROOM, "Start");
        request.waitForServerResponse();

        // The join lock is released in the failure callbacks here, or later once joinToSpecifyRoom
        // finishes or pairing fails.
        Global.setButtonsLock(true, BUTTON_LOCK_TAG_JOIN);

        final GarbevanController pnController = GarbevanController.getInstance();
        RoomManager manager = pnController.getRoomManager();
        manager.memberships(roomId, new NullRoomManagerListener(request.defaultManagerListener) {
            public void onRoomGetMembersSuccess(List<Membership> memberships) {
                // Memberships must be in currentRoom before pairing starts, because pairing and
                // onDone count against this member list.
                pnController.getInternetMatchManager().currentRoom.addMembershipFromList(memberships);

                pnController.setInternetMatchPairingListener(RoomControllerImpl.this);
                pnController.setRoomUpdateListener(RoomControllerImpl.this);
                pnController.getUDPController().startPairing(RoomControllerImpl.this);
            };
            @Override
            public void onFailure(GarbevanError error) {
                Global.setButtonsLock(false, BUTTON_LOCK_TAG_JOIN);
                // During a quick match, failing to read the room's members falls back to creating
                // this device's own room instead of returning an error.
                if (mNowTryingToQuickMatch) {
                    createQuickMatchRoom();
                } else {
                    super.onFailure(error);
                }
            }

            @Override
            public void onException(Exception exn) {
                Global.setButtonsLock(false, BUTTON_LOCK_TAG_JOIN);
                super.onException(exn);
                mNowTryingToQuickMatch = false;
            }
        });
    }

    protected void joinNearby(final String roomId) {
        performUnsupportedNearby();
    }

    /**
     * Leaving is refused once the room is full. The check treats the pairing table plus this
     * device as the member count: with a maximum of 4, three paired peers give 3 + 1 = 4 and the
     * request fails with "full member", while two give 3 and the leave proceeds.
     */
    public void leave() {
        PNLog.d(LogFilter.ROOM, "Start");

        request.waitForServerResponse();

        GarbevanController garbevan = GarbevanController.getInstance();

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            final InternetRoom currentRoom = garbevan.getInternetMatchManager().currentRoom;
            if (currentRoom.getMaxMemberNum() != currentRoom.valuesPairingTable().size() + 1) {
                leaveNetwork();
            } else {
                PNLog.w("already full member. So can't leave this room.");
                request.setAsError("full member");
                request.performCallback();
            }
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            leaveNearby();
        }
        PNLog.d(LogFilter.ROOM, "End");
    }

    /**
     * Pairings are deleted right after the leave is sent, not in its callback, so they are gone
     * whatever the server answers. Heartbeats stop and the request succeeds only on
     * onRoomLeaveSuccess.
     */
    private void leaveNetwork() {
        GarbevanController.getInstance().internetMatchLeaveRoom(new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomLeaveSuccess(List<Membership> memberships) {
                GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();

                request.setAsOk();
                request.performCallback();
                
                delegateOnComplete();
            }
        });

        GarbevanController.getInstance().deleteInternetMatchAllPairing();
    }

    protected void leaveNearby() {
        performUnsupportedNearby();
    }

    public void quick_match() {
        request.waitForServerResponse();
        Map<String, String> param = request.getParams();

        // lobby_id defaults to 0 as in find. limit 1 means only the first room the server returns
        // is considered.
        int lobbyId = 0;
        {
            String str = param.get("lobby_id");
            if (str != null && !str.equals("null"))
                lobbyId = Integer.parseInt(str);
        }
        int limit = 1;
        onRoomUpdateMethod = param.get("on_room_update");
        onMatchStartFailed = param.get("on_match_start_failed");

        GarbevanController pnController = GarbevanController.getInstance();
        pnController.setCurrentLobbyFromId(lobbyId);
        // Set before the search, so the join and pairing failures that follow fall back to
        // creating a room.
        mNowTryingToQuickMatch = true;
        pnController.internetMatchFindRoom(null, 0, limit, lobbyId, new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomFindSuccess(List<InternetRoom> rooms) {
                // With no room to join, this device creates a public room sized to the configured
                // minimum match size.
                if (rooms == null || rooms.size() == 0) {
                    createQuickMatchRoom();
                } else {
                    updateMessage(R.string.PN_MATCH_WAITING_FOR_OTHER_PLAYERS);

                    InternetRoom room = rooms.get(0);
                    // setupSomeListeners must run before joinForNetwork, which adds the fetched
                    // memberships to currentRoom.
                    setupSomeListeners(room);
                    joinForNetwork(room.getRoomId());
                }
            }
            @Override
            public void onFailure(GarbevanError error) {
                // Search failures end the quick match with an error and do not fall back to
                // creating a room.
                PNLog.w("onFailure. " + (error == null ? "" : error.message));

                request.setAsError(error.message);
                request.performCallback();

                delegateOnComplete();
            }
            @Override
            public void onException(Exception exn) {
                PNLog.w("onException. " + (exn == null ? "Exception is null." : exn.getMessage()));

                request.setAsError(exn.toString());
                request.performCallback();

                delegateOnComplete();
            }
        });
    }
    
    /**
     * Uses a name derived from the display name, a maximum equal to the configured minimum match
     * size, grade "all", a public room and quick-match mode, so createForNetwork schedules the
     * auto-start.
     */
    private void createQuickMatchRoom() {
        initSomeListeners();
        GarbevanController pnController = GarbevanController.getInstance();
        updateMessage(R.string.PN_MATCH_Creating_a_room);
        String roomName = createRoomName(pnController.getCurrentUser().getDisplayname());
        createForNetwork(roomName, pnController.getConfig().mMinNumberOfMatch, "all", true, true);
    }

    /**
     * Only a positive mQuickMatchTimeLimit, in seconds, schedules the start, for example 30 gives
     * a delay of 30000 ms. The calling thread must have a Looper for the Handler to be built on
     * it.
     */
    private void setupAutoStartingMechanismForQuickMatch(final String roomId) {
        int timeLimit = GarbevanController.getInstance().getConfig().mQuickMatchTimeLimit;
        if (timeLimit > 0) {
            mHandler = new Handler(Looper.myLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the timer fires, the match starts only if quick matching is still
                    // active and the current room is still this room, owned by this device and not
                    // locked.
                    if (mNowTryingToQuickMatch) {
                        Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
                        if (currentRoom.getRoomId().equals(roomId) &&
                                currentRoom.isOwner() &&
                                !currentRoom.isLocked()) {
                            GarbevanController.getInstance().getMatchManager().start(roomId, new NullMatchManagerListener(true));
                        }
                    }
                }
            }, timeLimit * 1000);
        }
    }

    /**
     * Resets the ownership and join flags before an automatic search. lobby_id is required, since
     * Integer.parseInt throws on a missing value.
     */
    public void autoSelectRoomAndJoin() {
        PNLog.w("autoSelectRoomAndJoin");

        mIsOwner = false;
        mIsJoined = false;

        Map<String, String> params = request.getParams();
        PNLog.w("lobby id = " + params.get("lobby_id"));
        int lobbyId = Integer.parseInt(params.get("lobby_id"));
        startFindingRooms(lobbyId);
    }
    
    /* Quick Match Progress Message */
    public void quickMatchProgressMessage() {
        PNLog.w("quickMatchProgressMessage");
        
        // Maps message_id values 0 to 6 onto these strings in order, with indexes 1 and 4 giving
        // the same text. An index outside 0 to 6 throws from get.
        List<Integer> messages = new ArrayList<Integer>();
        messages.add(R.string.PN_MATCH_FINDING_ROOMS);
        messages.add(R.string.PN_ERROR_failed_remove_room);
        messages.add(R.string.PN_UDP_FAIL_p2p_speed_is_late);
        messages.add(R.string.PN_INTERNET_MATCH_ERROR_UHP_error);
        messages.add(R.string.PN_ERROR_failed_remove_room);
        messages.add(R.string.PN_MATCH_Creating_a_room);
        messages.add(R.string.PN_UI_Rematch_Waiting_for_other_players);
        
        // For example, message_id "5" selects PN_MATCH_Creating_a_room, and the response becomes
        // {"message":"<localized text>"}.
        int messageId = Integer.parseInt((String)request.getParams().get("message_id"));
        
        GarbevanController garbevan = GarbevanController.getInstance();
        String message = garbevan.getAppContext().getString(messages.get(messageId));

        request.response = String.format("{\"message\":\"%s\"}", message);
        request.performCallback();
    }

    /**
     * Resolves the string resource through the application context and forwards it to
     * updateMessage(String).
     */
    public void updateMessage(int messageId) {
        GarbevanController garbevan= GarbevanController.getInstance();
        String message = garbevan.getAppContext().getString(messageId);
        updateMessage(message);
    }

    /**
     * Quotes the message into JSON, then quotes that JSON again as a JavaScript string that the
     * page parses with evalJSON. For example, Wait becomes {"message":"Wait"}, and then
     * roomController.updateMessage("{\"message\":\"Wait\"}".evalJSON()).
     */
    public void updateMessage(String message) {
    	String json = "{\"message\":" + JSONObject.quote(message) + "}";
    	String js = String.format("roomController.updateMessage(%s.evalJSON())", JSONObject.quote(json));
    	request.performCallbackWithJSString(js);
    }

    /**
     * Searches up to 10 rooms. Without a suitable room it creates one, and otherwise it makes the
     * chosen room current, registers the listeners except pairing and reads its members. A
     * non-owner then starts pairing, which passes this controller as the pairing listener.
     */
    private void startFindingRooms(final int lobbyId) {
        PNLog.w("startFindingRooms");
        final GarbevanController garbevan = GarbevanController.getInstance();

        final int limit = 10;
        garbevan.internetMatchFindRoom(null, 0, limit, lobbyId, new NullRoomManagerListener(request.defaultManagerListener) {
            @Override
            public void onRoomFindSuccess(List<InternetRoom> rooms) {
                if (mShouldCancelMatching) {
                    PNLog.w("Quit Quick Matching");
                    delegateOnComplete();
                    return;
                }

                // May return null when no room is left after the failed-name filter, or when none
                // has a maximum of 2, 3 or 4 members.
                InternetRoom roomToJoin = decideRoomToJoin(rooms);
                if (roomToJoin == null) {
                    createARoomByMyself(lobbyId);
                    delegateOnComplete();
                } else {
                    updateMessage(String.format("- %s -", roomToJoin.getRoomName()));
                    // The chosen room becomes current before its members are read, because the
                    // membership callback adds them to currentRoom.
                    garbevan.getInternetMatchManager().currentRoom = roomToJoin;
                    UDPConnectionService.getInstance().registerListener(garbevan.getInternetMatchManager().getClass().getName(), garbevan.getInternetMatchManager());
                    garbevan.getInternetMatchManager().setRematchListener(garbevan);
                    garbevan.getInternetMatchManager().registerGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener());
                    garbevan.setRoomUpdateListener(RoomControllerImpl.this);
                    
                    garbevan.internetMatchRoomMembers(roomToJoin.getRoomId(), new NullRoomManagerListener() {
                        @Override
                        public void onRoomGetMembersSuccess(List<Membership> memberships) {
                            PNLog.w("onGetRoomMembers");
                            garbevan.getInternetMatchManager().currentRoom.addMembershipFromList(memberships);

                            if (mIsOwner) {
                                updateMessage(R.string.PN_MATCH_WAITING_FOR_OTHER_PLAYERS);
                            } else {
                                // An empty membership list returns before delegateOnComplete, so
                                // no pairing starts and the delegate is not completed here.
                                if (memberships == null || memberships.size() == 0) return;
                                garbevan.startInternetMatchPairing(RoomControllerImpl.this);
                            }

                            delegateOnComplete();
                        }
                        public void onFailure(GarbevanError error) {
                            PNLog.w("onFailure");
                            super.onFailure(error);
                        };
                        public void onException(Exception exn) {
                            PNLog.w("onException");
                            super.onException(exn);
                        }
                    });

                }
            }
        });
    }
    
    @Deprecated
    private InternetRoom decideRoomToJoin(List<InternetRoom> rooms) {
        PNLog.w("decideRoomToJoin");

        List<InternetRoom> roomsToJoin = new ArrayList<InternetRoom>();

        for (InternetRoom room : rooms) {
            boolean isAlreadyFailed = false;
            for (String failedRoomName : mFailedRoomNames) {
                if (failedRoomName.equals(room.getRoomName())) {
                    isAlreadyFailed = true;
                    break;
                }
            }

            if (!isAlreadyFailed) {
                roomsToJoin.add(room);
            }
        }
        
        Map<Integer, List<Room>> roomWithMemberNumbers = new HashMap<Integer, List<Room>>();
        for (Room room : roomsToJoin) {
            Integer maxMemberNum = room.getMaxMemberNum();
            if (roomWithMemberNumbers.get(maxMemberNum) == null) {
                roomWithMemberNumbers.put(maxMemberNum, new ArrayList<Room>());
            }
            roomWithMemberNumbers.get(maxMemberNum).add(room);
        }
        
        InternetRoom room = null;
        for (int i=2; i<5; ++i) {
            if (roomWithMemberNumbers.get(i) != null) {
                List<Room> tmprooms = roomWithMemberNumbers.get(i);
                // A new Random is created for each pick, and nextInt returns an index from 0 to
                // size minus 1.
                room = (InternetRoom) tmprooms.get(new Random().nextInt(tmprooms.size()));
                return room;
            }
        }
        
        return room;
    }

    @Deprecated
    private void createARoomByMyself(int lobbyId) {
        updateMessage(R.string.PN_MATCH_Creating_a_room);
        final GarbevanController garbevan = GarbevanController.getInstance();

        String roomName = String.format("%s's room", garbevan.getCurrentUser().getUsername());
        int maxNum = garbevan.getConfig().mMinNumberOfMatch;
        garbevan.internetMatchCreateRoom(roomName, lobbyId, maxNum, "all", true, new NullRoomManagerListener(request.defaultManagerListener) {
            public void onRoomCreateSuccess(InternetRoom room) {
                // Only mIsOwner is set here, and mIsJoined keeps the false value that
                // autoSelectRoomAndJoin gave it.
                mIsOwner = true;
                updateMessage(R.string.PN_UI_Rematch_Waiting_for_other_players);
                GarbevanController garbevan = GarbevanController.getInstance();
                garbevan.setInternetMatchPairingListener(RoomControllerImpl.this);
                garbevan.setRoomUpdateListener(RoomControllerImpl.this);
                garbevan.getInternetMatchManager().registerGameSessionListener(getClass().toString(), new RoomControllerGameSessionListener());
                garbevan.getInternetMatchManager().currentRoom = room;
                UDPConnectionService.getInstance().registerListener(garbevan.getInternetMatchManager().getClass().getName(), garbevan.getInternetMatchManager());
                garbevan.getInternetMatchManager().setRematchListener(garbevan);
                PNLog.w("createARoomByMyself onRoomCreated");

                delegateOnComplete();
            };
        });
    }
    
    /**
     * A null name gives a time-based name such as "140509 room" at 14:05:09. Names over 30
     * characters keep their first 30 and get "...", so a 35-character name becomes 30 characters
     * plus "...'s room", 40 in all.
     */
    private String createRoomName(String root) {
        String name;
        if (root == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String tmpName = sdf.format(new Date());
            name = new StringBuilder(tmpName).append(" room").toString();
        } else {
            String tmp = root;
            if (root.length() > 30) {
                tmp = new StringBuilder(root.substring(0, 30)).append("...").toString();
            }
            name = String.format("%s's room", tmp).toString();
        }
        return name;
    }

    /**
     * Names of 40 characters or fewer pass through. A longer name built from this user's display
     * name is rebuilt as up to 30 characters of it plus "...'s room". Any other long name keeps 37
     * characters plus "...", so a 45-character name becomes exactly 40.
     */
    private String extractRoomName(String root) {
        String result = root;
        if (root.length() > 40) {
            String displayName = GarbevanController.getInstance().getCurrentUser().getDisplayname();
            if (root.contains(new StringBuilder(String.valueOf(displayName)).append("'s room").toString())) {
                String tmpDisplayName = displayName;
                if (displayName.length() > 30) {
                    tmpDisplayName = displayName.substring(0, 30);
                }
                result = new StringBuilder(tmpDisplayName).append("...'s room").toString();
            } else {
                result = new StringBuilder(root.substring(0, 37)).append("...").toString();
            }
        }
        return result;
    }

    // =============== Callback Implementation ================

    @Override
    public void onTimeout() {
        // Only logged, and the pairing timeouts handled below drive the match-start failure path.
        PNLog.i(LogFilter.ROOM, "onTimeout");
    }

    @Override
    public void onStartPairing() {
        PNLog.i(LogFilter.ROOM, "onStartPairing");
        // Each pairing round starts counting finished pairings from zero.
        mEndPairngNum = 0;
    }

    @Override
    public void onResult(Pairing pairing, int rtt) {
        // NOP
    }

    /**
     * Reacts only to the exact message "Pairing failed.". Outside a quick match, a device that has
     * not joined gets a request error and its heartbeats stop. During a quick match it drops its
     * pairings and heartbeats and creates its own room. When already joined, both cases only log.
     */
    @Override
    public void onFailure(String message) {
        PNLog.w("PairingListener::onFailure. message is " + message);

        // The lock is released under a tag of its own here, whichever button lock was taken for
        // the attempt.
        Global.setButtonsLock(false, "PairingListener. onFailure");

        if (message.equals("Pairing failed.")) {
            if (!mNowTryingToQuickMatch) {
                if (!mIsJoined) {
                    PNLog.w("Try Join. But Pairing failed.");
                    GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
                    request.setAsError(message);
                    request.performCallback();
                } else {
                    PNLog.w("New Member Came to MyRoom. But Pairing failed.");
                }
            } else {
                if (!mIsJoined) {
                    PNLog.i(LogFilter.ROOM, "Tried joining room. But pairing failed. So create my Room.");
                    // Pairings and heartbeats of the abandoned room are dropped before the new
                    // room is created.
                    GarbevanController.getInstance().deleteInternetMatchAllPairing();
                    GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
                    createQuickMatchRoom();
                } else {
                    PNLog.w("New member came to myRoom. But pairing failed.");
                }
            }
        }
    }

    @Override
    public void onDone(Peer peer) {
        PNLog.i(LogFilter.ROOM, "call RoomController::onDone(). Pairling onDone");
        Room currentRoom = GarbevanController.getInstance().getCurrentRoom();
        mEndPairngNum++;
        if (!mIsJoined && mEndPairngNum == currentRoom.getRoomMembers().size()) {
            joinToSpecifyRoom(currentRoom);
        }
    }

    /**
     * Performs the server join after pairing. The request is answered with the room name, and
     * during a quick match the auto-start is scheduled for this room too.
     */
    private void joinToSpecifyRoom(Room room) {
        PNLog.i(LogFilter.ROOM, "start joinRoom");
        request.setPerformed(false);
        if (!mIsJoined) {
            RoomManager manager = GarbevanController.getInstance().getRoomManager();
            manager.join(room.getRoomId(), new NullRoomManagerListener(request.defaultManagerListener) {
                public void onRoomJoinSuccess(List<Membership> memberships) {
                    PNLog.i(LogFilter.ROOM, "joinRoom. onJoined");
                    mIsOwner = false;
                    // From here on, pairing failures are treated as newcomers failing to pair, not
                    // as this device failing to join.
                    mIsJoined = true;

                    GarbevanController garbevan = GarbevanController.getInstance();
                    garbevan.getInternetMatchManager().currentRoom.addMembershipFromList(memberships);

                    // The success response carries the current room's name under the key
                    // "room_name".
                    request.setAsOkWithObject(garbevan.getCurrentRoom().getRoomName(), "room_name");
                    request.performCallback();
                    Global.setButtonsLock(false, "joinRoom");

                    if (mNowTryingToQuickMatch) {
                        setupAutoStartingMechanismForQuickMatch(garbevan.getCurrentRoom().getRoomId());
                        onProgressMessageUpdate("Has been called room/join");
                    }

                    delegateOnComplete();
                };

                @Override
                public void onFailure(GarbevanError error) {
                    PNLog.w("joinRoom. onFailure. error is " + error.code);
                    // A failed join drops all pairings and heartbeats, so the paired peers are not
                    // kept. A quick match then creates its own room, and otherwise the error is
                    // reported.
                    GarbevanController.getInstance().deleteInternetMatchAllPairing();
                    GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
                    Global.setButtonsLock(false, "joinRoom");

                    if (mNowTryingToQuickMatch) {
                        createQuickMatchRoom();
                    } else {
                        super.onFailure(error);
                    }
                }

                @Override
                public void onException(Exception exn) {
                    PNLog.w("joinRoom. onException. exn is " + exn.getMessage());
                    GarbevanController.getInstance().deleteInternetMatchAllPairing();
                    GarbevanController.getInstance().getInternetMatchManager().stopAllHeartbeat();
                    Global.setButtonsLock(false, "joinRoom");
                    super.onException(exn);
                }
            });
        }
    }

    @Override
    public void onUpdateRoomMembers() {
        PNLog.i(LogFilter.ROOM, "Start");

        if (MatchController.getState() == MatchController.MatchState.Internet) {
            onUpdateRoomMembersNetwork();
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            onUpdateRoomMembersNearby();
        }

        onRoomsUpdate();
    }

    private void onUpdateRoomMembersNetwork() {
        List<? extends Peer> peers = GarbevanController.getInstance().getCurrentRoom().getRoomMembers();
        StringBuffer log = new StringBuffer();
        log.append("Size is " + peers.size() + ". ");
        for (Peer peer : peers) {
            log.append(peer.toString() + ", ");
        }
        PNLog.i(LogFilter.ROOM, log.toString());

        // When the member count reaches the room's maximum, for example 4 of 4, the page is told
        // the match will start soon.
        if (peers.size() == GarbevanController.getInstance().getCurrentRoom().getMaxMemberNum()) {
            updateMessage(R.string.PN_MATCH_Match_will_start_soon);
        }
    }

    protected void onUpdateRoomMembersNearby() {
        performUnsupportedNearby();
    }

    @Override
    public void onMatchStarted() {
        PNLog.i(LogFilter.ROOM, "Start");
        if (MatchController.getState() == MatchController.MatchState.Internet) {
            onMatchStartedNetwork();
        } else if (MatchController.getState() == MatchController.MatchState.Local) {
            onMatchStartedNearby();
        }
    }

    private void onMatchStartedNetwork() {
        // The game session starts before the page is told, so it is running when onMatchStart()
        // executes in the page.
        GarbevanController.getInstance().getInternetMatchManager().startGameSession();
        onMatchStartForInternetMatch();
    }

    protected void onMatchStartedNearby() {
        performUnsupportedNearby();
    }

    @Override
    public void onGameStart() {
        PNLog.i(LogFilter.ROOM, "Start");
        // The dashboard is closed once the game itself starts.
        request.requestController.dismissDashboard();
    }

    @Override
    public void onPairingProcessingTimeout() {
        PNLog.i(LogFilter.ROOM, "Failed Pairing.");
        // The pairing, synchronization and match-start timeouts all end up in onMatchStartFailed.
        onMatchStartFailed();
    }

    @Override
    public void onSynchronousProcessingTimeout() {
        PNLog.i(LogFilter.ROOM, "Failed Synchronous.");
        onMatchStartFailed();
    }

    @Override
    public void onMatchStartTimeout() {
        PNLog.i(LogFilter.ROOM, "Start");
        onMatchStartFailed();
    }

    /**
     * Asks the player on the game's activity; the answer comes back as onRematchOk or
     * onRematchCancel and goes to the other peers.
     */
    @Override
    public void onShowRematchDialog() {
        PNLog.i(LogFilter.ROOM, "Start");
        // The dialog is built and shown through the main looper, because Android views must be
        // created on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mRematchDialog = new RematchDialog(GarbevanController.getMainActivity());
                mRematchDialog.show();
                mRematchDialog.start();
            }
        });
    }

    @Override
    public void onRematchOk() {
        PNLog.i(LogFilter.ROOM, "Start");
        // Assumes onShowRematchDialog's posted task has already created the dialog. True tells the
        // peers the player accepts the rematch.
        mRematchDialog.dismiss();
        GarbevanController.getInstance().getGameSession().sendRematchRequest(true);
    }

    @Override
    public void onRematchCancel() {
        PNLog.i(LogFilter.ROOM, "Start");
        mRematchDialog.dismiss();
        // False sends a declined rematch request to the peers.
        GarbevanController.getInstance().getGameSession().sendRematchRequest(false);
    }
}
