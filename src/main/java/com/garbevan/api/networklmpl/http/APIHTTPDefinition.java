/*
 * Gathers, as public string constants, the server request paths grouped by resource (user, social,
 * session, game, room and others), plus grade comparison keywords and subscription topic prefixes.
 * Each request path holds only the part after the host: it starts with a slash and carries no
 * scheme, host or query, so callers must join it onto a base address. The class has no state and
 * no methods, and its members are read directly by name.
 */
package com.garbevan.api.networklmpl.http;

/**
 * HTTP request path definitions
 */
public class APIHTTPDefinition {

	// user
	public static final String HTTP_REQUEST_COMMAND_USER_SEARCH = "/user/search";
	/**
	 * Every path in this group is /user/ followed by one lower-case action segment; actions of
	 * more than one word join them with underscores, as find_by_social does below.
	 */
	public static final String HTTP_REQUEST_COMMAND_USER_UPDATE = "/user/update";
	public static final String HTTP_REQUEST_COMMAND_USER_SHOW = "/user/show";
	public static final String HTTP_REQUEST_COMMAND_USER_FRIENDS = "/user/friends";
	public static final String HTTP_REQUEST_COMMAND_USER_BLOCKEES = "/user/blockees";
	public static final String HTTP_REQUEST_COMMAND_USER_BLOCK = "/user/block";
	public static final String HTTP_REQUEST_COMMAND_USER_UNBLOCK = "/user/unblock";
	public static final String HTTP_REQUEST_COMMAND_USER_FOLLOW = "/user/follow";
	public static final String HTTP_REQUEST_COMMAND_USER_UNFOLLOW = "/user/unfollow";
	public static final String HTTP_REQUEST_COMMAND_USER_FOLLOWERS = "/user/followers";
	public static final String HTTP_REQUEST_COMMAND_USER_FOLLOWEES = "/user/followees";
	public static final String HTTP_REQUEST_COMMAND_USER_SECURE = "/user/secure";
	public static final String HTTP_REQUEST_COMMAND_USER_FIND_BY_SOCIAL = "/user/find_by_social";
	public static final String HTTP_REQUEST_COMMAND_USER_PUSH = "/user/push";

	// social
	public static final String HTTP_REQUEST_COMMAND_SOCIAL_VERIFY = "/social/verify";
	/**
	 * These generic social paths are separate strings from the provider-specific ones in the
	 * facebook and twitter groups further down, so they name different routes.
	 */
	public static final String HTTP_REQUEST_COMMAND_SOCIAL_LINK = "/social/link";
	public static final String HTTP_REQUEST_COMMAND_SOCIAL_UNLINK = "/social/unlink";
	public static final String HTTP_REQUEST_COMMAND_SOCIAL_TOKENS = "/social/tokens";

	// session
	public static final String HTTP_REQUEST_COMMAND_SESSION_VERIFY = "/session/verify";
	public static final String HTTP_REQUEST_COMMAND_SESSION_CREATE = "/session/create";
	/**
	 * The name shortens the action to PASS, but the path spells out create_by_password.
	 */
	public static final String HTTP_REQUEST_COMMAND_SESSION_CREATE_BY_PASS = "/session/create_by_password";
	public static final String HTTP_REQUEST_COMMAND_SESSION_CREATE_BY_SOCIAL = "/session/create_by_social";
	/**
	 * Besides the plain create path there are four create_by_ variants, each its own route;
	 * changing one constant leaves the others untouched.
	 */
	public static final String HTTP_REQUEST_COMMAND_SESSION_CREATE_BY_TWITTER = "/session/create_by_twitter";
	public static final String HTTP_REQUEST_COMMAND_SESSION_CREATE_BY_USERKEY = "/session/create_by_userkey";
	/**
	 * generate_userkey and create_by_userkey differ only in the action segment, so a typo here
	 * would silently point at the other route.
	 */
	public static final String HTTP_REQUEST_COMMAND_SESSION_GENERATE_USERKEY = "/session/generate_userkey";
	public static final String HTTP_REQUEST_COMMAND_SESSION_TOUCH = "/session/touch";
	/**
	 * The session group runs through verify, several create forms, touch and delete; nothing in
	 * this class enforces any order of calls between them.
	 */
	public static final String HTTP_REQUEST_COMMAND_SESSION_DELETE = "/session/delete";

	// game
	public static final String HTTP_REQUEST_COMMAND_GAME_SHOW = "/game/show";
	public static final String HTTP_REQUEST_COMMAND_GAME_FIND_RANDOM = "/game/find_random";
	/**
	 * versions (plural) and revision (singular) are separate game paths; use the constant rather
	 * than retyping the string.
	 */
	public static final String HTTP_REQUEST_COMMAND_GAME_VERSIONS = "/game/versions";
	public static final String HTTP_REQUEST_COMMAND_GAME_LEADERBOARDS = "/game/leaderboards";
	public static final String HTTP_REQUEST_COMMAND_GAME_ACHIEVEMENTS = "/game/achievements";
	public static final String HTTP_REQUEST_COMMAND_GAME_CATEGORIES = "/game/categories";
	public static final String HTTP_REQUEST_COMMAND_GAME_MERCHANDISES = "/game/merchandises";
	public static final String HTTP_REQUEST_COMMAND_GAME_ITEMS = "/game/items";
	public static final String HTTP_REQUEST_COMMAND_GAME_REVISION = "/game/revision";
	/**
	 * The name runs GRADESTATUS together, while the path writes grade_status with an underscore.
	 */
	public static final String HTTP_REQUEST_COMMAND_GAME_GRADESTATUS = "/game/grade_status";
	public static final String HTTP_REQUEST_COMMAND_GAME_GRADES = "/game/grades";

	// leaderboard
	public static final String HTTP_REQUEST_COMMAND_LEADERBOARD_POST = "/leaderboard/post";
	public static final String HTTP_REQUEST_COMMAND_LEADERBOARD_RANKS = "/leaderboard/ranks";
	public static final String HTTP_REQUEST_COMMAND_LEADERBOARD_SCORES = "/leaderboard/scores";
	public static final String HTTP_REQUEST_COMMAND_LEADERBOARD_LATESTS = "/leaderboard/latests";
	/**
	 * increment is a separate path from post, though both sit under /leaderboard/.
	 */
	public static final String HTTP_REQUEST_COMMAND_LEADERBOARD_INCREMENT = "/leaderboard/increment";

	// achievement
	public static final String HTTP_REQUEST_COMMAND_ACHIEVEMENT_UNLOCKED = "/achievement/unlocked";
	/**
	 * unlocked, unlock and unlocks differ only in their endings, so each must be chosen by
	 * constant, not typed by hand.
	 */
	public static final String HTTP_REQUEST_COMMAND_ACHIEVEMENT_UNLOCK = "/achievement/unlock";
	public static final String HTTP_REQUEST_COMMAND_ACHIEVEMENT_UNLOCKS = "/achievement/unlocks";

	// item
	public static final String HTTP_REQUEST_COMMAND_ITEM_OWNERSHIPS = "/item/ownerships";
	/**
	 * The path segment for this constant is acquire.
	 */
	public static final String HTTP_REQUEST_COMMAND_ITEM_ACQIRE = "/item/acquire";
	public static final String HTTP_REQUEST_COMMAND_ITEM_CONSUME = "/item/consume";

	// match
	public static final String HTTP_REQUEST_COMMAND_MATCH_START = "/match/start";
	public static final String HTTP_REQUEST_COMMAND_MATCH_FINISH = "/match/finish";
	public static final String HTTP_REQUEST_COMMAND_MATCH_FIND = "/match/find";

	// subscription
	public static final String HTTP_REQUEST_COMMAND_SUBSCRIPTION_SHOW = "/subscription/show";
	public static final String HTTP_REQUEST_COMMAND_SUBSCRIPTION_ADD = "/subscription/add";
	public static final String HTTP_REQUEST_COMMAND_SUBSCRIPTION_REMOVE = "/subscription/remove";
	public static final String HTTP_REQUEST_COMMAND_SUBSCRIPTION_SET = "/subscription/set";

	// facebook
	public static final String HTTP_REQUEST_COMMAND_FACEBOOK_VERIFY = "/facebook/verify";
	public static final String HTTP_REQUEST_COMMAND_FACEBOOK_FRIENDS = "/facebook/friends";
	public static final String HTTP_REQUEST_COMMAND_FACEBOOK_LINK = "/facebook/link";
	public static final String HTTP_REQUEST_COMMAND_FACEBOOK_UNLINK = "/facebook/unlink";
	/**
	 * The name ends at IMPORT, but the path's action is import_graph, the same action segment the
	 * twitter group uses.
	 */
	public static final String HTTP_REQUEST_COMMAND_FACEBOOK_IMPORT = "/facebook/import_graph";

	// twitter
	public static final String HTTP_REQUEST_COMMAND_TWITTER_VERIFY = "/twitter/verify";
	public static final String HTTP_REQUEST_COMMAND_TWITTER_LINK = "/twitter/link";
	public static final String HTTP_REQUEST_COMMAND_TWITTER_UNLINK = "/twitter/unlink";
	public static final String HTTP_REQUEST_COMMAND_TWITTER_SAY = "/twitter/say";
	/**
	 * The twitter group mirrors facebook's verify, link, unlink and import_graph and adds say,
	 * which the room group also has under /room/.
	 */
	public static final String HTTP_REQUEST_COMMAND_TWITTER_IMPORT_GRAPH = "/twitter/import_graph";

	// agreement
	public static final String HTTP_REQUSET_COMMAND_AGREEMENT_CREATE = "/agreement/create";
	public static final String HTTP_REQUEST_COMMAND_AGREEMENT_SHOW = "/agreement/show";

	// device
	public static final String HTTP_REQUEST_COMMAND_DEVICE_REGISTER = "/device/register";
	/**
	 * register_push_token lives under /device/, apart from the user group's /user/push path.
	 */
	public static final String HTTP_REQUEST_COMMAND_DEVICE_REGISTER_PUSH_TOKEN = "/device/register_push_token";
	public static final String HTTP_REQUEST_COMMAND_DEVICE_TRANSFER = "/device/transfer";

	// splash
	public static final String HTTP_REQUEST_COMMAND_SPLASH_PING = "/splash/ping";
	public static final String HTTP_REQUEST_COMMAND_SPLASH_ACK = "/splash/ack";

	// room
	public static final String HTTP_REQUEST_COMMAND_ROOM_CREATE = "/room/create";
	public static final String HTTP_REQUEST_COMMAND_ROOM_DELETE = "/room/delete";
	/**
	 * This constant and ROOM_FIND below hold the same string, /room/find, so either one sends the
	 * same request.
	 */
	public static final String HTTP_REQUEST_COMMAND_ROOM_FIND_RANDOM = "/room/find";
	public static final String HTTP_REQUEST_COMMAND_ROOM_FIND = "/room/find";
	public static final String HTTP_REQUEST_COMMAND_ROOM_JOIN = "/room/join";
	public static final String HTTP_REQUEST_COMMAND_ROOM_LEAVE = "/room/leave";
	public static final String HTTP_REQUEST_COMMAND_ROOM_UNLOCK = "/room/unlock";
	public static final String HTTP_REQUEST_COMMAND_ROOM_LOCK= "/room/lock";
	public static final String HTTP_REQUEST_COMMAND_ROOM_MEMBERSHIPS = "/room/memberships";
	public static final String HTTP_REQUEST_COMMAND_ROOM_REMOVE = "/room/remove";
	public static final String HTTP_REQUEST_COMMAND_ROOM_SAY = "/room/say";
	public static final String HTTP_REQUEST_COMMAND_ROOM_SHOW = "/room/show";
	
	// lobby
	public static final String HTTP_REQUEST_COMMAND_GAME_LOBBIES = "/game/lobbies";

	// invitation
	public static final String HTTP_REQUEST_COMMAND_INVITATION_POST = "/invitation/post";
	public static final String HTTP_REQUEST_COMMAND_INVITATION_SHOW = "/invitation/show";
	public static final String HTTP_REQUEST_COMMAND_INVITATION_ROOMS = "/invitation/rooms";
	public static final String HTTP_REQUEST_COMMAND_INVITATION_DELETE = "/invitation/delete";

	// PurchaseTx
	public static final String HTTP_REQUEST_COMMAND_PURCHASE_HISTORY = "/purchase/history";

	// Report
	public static final String HTTP_REQUEST_COMMAND_REPORT_TRACK_FUNNEL = "/report/track_funnel";

	// Introspection
	public static final String HTTP_REQUEST_COMMAND_INTROSPECTION_REPORT = "/introspection/report";
	
	// Comparative Grade
	public static final String GRADE_LESSER = "lte";
	/**
	 * These hold bare keywords with no slash, unlike every constant above; lte, gte and eq are the
	 * common abbreviations for less-or-equal, greater-or-equal and equal, matching the LESSER,
	 * GRATER and SAME names.
	 */
	public static final String GRADE_GRATER = "gte";
	public static final String GRADE_SAME = "eq";
	public static final String GRADE_ALL = "all";

	/**
	 * Topic prefixes both start and end with a slash, unlike the request paths, so text appended
	 * to one follows the trailing slash with no separator needed; /room/ and /user/ share their
	 * first segment with the request groups but are distinct strings.
	 */
	public static final String HTTP_SUBSCRIPTION_TOPIC_COMMAND_FRIENDSHIP = "/friendship/";
	public static final String HTTP_SUBSCRIPTION_TOPIC_COMMAND_MEMBERSHIP = "/membership/";
	public static final String HTTP_SUBSCRIPTION_TOPIC_COMMAND_ROOM = "/room/";
	public static final String HTTP_SUBSCRIPTION_TOPIC_COMMAND_USER = "/user/";
	
}
