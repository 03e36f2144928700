package com.garbevan;

import com.garbevan.api.networklmpl.http.HttpFailureException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * エラー情報を集約したクラスです
 * 
 */
public class GarbevanError {

	/** エラータイプ：HTTPエラー */
	public static final int HTTP_ERROR_FAILD       = 0x1001;
	/** エラータイプ：HTTPタイムアウト */
	public static final int HTTP_ERROR_TIMEOUT     = 0x1002;
	/** エラータイプ：不正なURL */
	public static final int HTTP_ERROR_INVALID     = 0x1003;
	/** エラータイプ：切断エラー */
	public static final int HTTP_ERROR_DISCONNECTED= 0x1004;

	/** エラータイプ：TCP通信エラー */
	public static final int TCP_ERROR_FAILD        = 0x1010;
	/** エラータイプ：TCPでタイムアウト */
	public static final int TCP_ERROR_TIMEOUT      = 0x1011;
	/** エラータイプ：TCP切断エラー */
	public static final int TCP_ERROR_DISCONNECTED = 0x1012;
	/** エラータイプ：TCPでアクセプトエラー */
	public static final int TCP_ERROR_ACCEPT       = 0x1013;
	/** エラータイプ：TCPで拒否エラー */
	public static final int TCP_ERROR_REFUSED      = 0x1014;
	/** エラータイプ：TCPソケットが既に閉じている */
	public static final int TCP_ERROR_ALREADY_CLOSED = 0x1015;

	/** エラータイプ：UDP通信エラー */
	public static final int UDP_ERROR_FAILD          = 0x1031;
	/** エラータイプ：UDPソケットが既に閉じている */
	public static final int UDP_ERROR_ALREADY_CLOSED = 0x1032;
	/** エラータイプ：UDP不明エラー */
	public static final int UDP_ERROR_UNKNOWN        = 0x1033;
	/** エラータイプ：UDPが既に開かれている */
	public static final int UDP_ERROR_ALREADY_OPENED = 0x1034;

	/** エラータイプ：ピア接続拒否 */
	public static final int PEER_ERROR_REFUSED       = 0x1021;
	/** エラータイプ：ピア通信ソケットTIMEOUT */
	public static final int PEER_ERROR_TIMEOUT       = 0x1022;
	/** エラータイプ：ピア切断エラー */
	public static final int PEER_ERROR_DISCONNECTED  = 0x1023;

	/** エラータイプ：ゲストユーザー */
	public static final int API_ERROR_GUEST       = 0x0100;
	/** エラータイプ：オフラインエラー */
	public static final int API_ERROR_OFFLINE     = 0x0101;
	/** エラータイプ：無効なパラメータ */
	public static final int API_ERROR_INVALIDPARAM= 0x0102;

    /**
     * Error code for a session whose UDID is rejected; the 0x3000 range is used only by this
     * constant.
     */
    public static final int SESSION_ERROR_INVALID_UDID = 0x3001;

	/** エラータイプ：GameSession holepunched faild */
	public static final int GAMESESSION_ERROR_FAILD_HOLEPUNCHING   = 0x20001;
	/** エラータイプ：GameSession p2p connection faild */
	public static final int GAMESESSION_ERROR_FAILD_P2P_CONNECTION = 0x20002;

	/** エラータイプ：RoomSession invitation faild */
	public static final int ROOM_ERROR_FAILD_INVITATION   = 0x10001;
	/** エラータイプ：RoomSession room create faild */
	public static final int ROOM_ERROR_FAILD_CREATE       = 0x10002;
	/** エラータイプ：RoomSession join faild */
	public static final int ROOM_ERROR_FAILD_JOIN         = 0x10003;
	/** エラータイプ：RoomSession room deleted faild */
	public static final int ROOM_ERROR_FAILD_ALREADY_DELETED    = 0x10004;
	/** エラータイプ：RoomSession room already started faild */
	public static final int ROOM_ERROR_FAILD_ALREADY_STARTED    = 0x10005;
	/** エラータイプ：RoomSession sync faild */
	public static final int ROOM_ERROR_FAILD_SYNC               = 0x10007;
    /** member change faild */
    public static final int ROOM_ERROR_FAILED_MEMBER_CHANGE     = 0x10008;
    /**
     * Room failure returned when the player lacks the coins the room requires.
     */
    public static final int ROOM_ERROR_FAILED_NO_COINS          = 0x10009;

    /** join エラー */
    public static final int ROOM_ERROR_JOIN                     = 0x2001;

	/** エラータイプ：STUN NATチェック faild */
	public static final int STUN_NATCHECK_FAILD    = 0x2053;
	/** エラータイプ：STUN NATチェック timeout */
	public static final int STUN_NATCHECK_TIMEOUT  = 0x2054;
	/** エラータイプ：STUN punching faild */
	public static final int STUN_PUNCHING_FAILD    = 0x2051;
	/** エラータイプ：STUN punching timeout */
	public static final int STUN_PUNCHING_TIMEOUT  = 0x2052;
	/** エラータイプ：STUN punching RTT範囲外 */
	public static final int STUN_PUNCHING_RTT_OVER_RANGE = 0x2055;

	/** インスタンス：未サインインエラー */
	public static final GarbevanError notLoggedInError
		= new GarbevanError((URI) null, -1, "not_signed_in", "not_signed_in", "not_signed_in");

	/** インスタンス：セッション切れエラー */
	public static final GarbevanError sessionLostError
		= new GarbevanError((URI) null, -1, "not_signed_in", "not_signed_in", "not_signed_in");

	/** インスタンス：ゲストユーザーエラー */
	public static final GarbevanError guestUserError
		= new GarbevanError((URI) null, API_ERROR_GUEST, "guest_user_error", "guest_user_error", "Current account is guest account.");

	/** インスタンス：オフラインエラー */
	public static final GarbevanError offlineError
		= new GarbevanError((URI) null, API_ERROR_OFFLINE, "offline_error", "offline_error", "not connecting available network.");

	/** インスタンス：無効なパラメータエラー */
	public static final GarbevanError invalidParamError
	= new GarbevanError((URI) null, API_ERROR_INVALIDPARAM, "invalid_param", "invalid_param", "invalid_param");

	/** インスタンス：想定外のエラー */
	public static final GarbevanError exceptionError
		= new GarbevanError((URI) null, -1, "unknown", "unknown", "unknown");

	/** エラーの型 */
	public final int type;
	/** エラーコード */
	public final String code;
	/**
	 * Secondary code from the server. Registration messages use it to pick the validation text
	 * shown for invalid_parameter.
	 */
	public final String subcode;
	/** エラーメッセージ */
	public final String message;
	/** URL情報 */
	public final URI uri;

	/**
	 * Builds an error from a server JSON body. Missing "code", "subcode" or "detail" keys leave
	 * the fields null. Passing a null _json throws a NullPointerException.
	 */
	public GarbevanError(URI _uri, int _type, JSONObject _json) {
		this(_uri, _type, _json.optString("code", null), _json.optString("subcode", null), _json.optString("detail", null));
	}
	/**
	 * 初期化：指定項目からerrorを作成
	 * @param _uri
	 * @param _type
	 * @param _code
	 * @param _subCode
	 * @param _message
	 */
	public GarbevanError(URI _uri, int _type, String _code, String _subCode, String _message) {
		// All fields are final, so every constructor path must assign each of them exactly once.
		uri = _uri;
		type = _type;
		code = _code;
		subcode = _subCode;
		message = _message;
	}
	/**
	 * 初期化：Exceptionからerrorを作成
	 * @param _url
	 * @param _exception
	 */
	public GarbevanError(String _url, Exception _exception) {

		// A null or empty URL is not an error and leaves uri null. Only a string that fails URI
		// parsing produces HTTP_ERROR_INVALID.
		URI tempUri = null;
		if (_url != null && !_url.equals("") ) {
			try {
				tempUri = new URI(_url);
			} catch (URISyntaxException e) {
				// An unparsable URL replaces whatever the exception said; the early return skips
				// the exception mapping entirely.
				uri = null;
				type = HTTP_ERROR_INVALID;
				code = "invalid_format";
				subcode = "invalid_url";
				message = "Invalid url:" + _url;
				return;
			}
		}
		// uri is assigned after the try block because a final field cannot be set in both the try
		// and the catch.
		uri = tempUri;

		// HttpFailureException is checked before GarbevanException so HTTP failures are classified
		// by their cause rather than copied.
		if (_exception instanceof HttpFailureException) {
			HttpFailureException failure = (HttpFailureException)_exception;
			Throwable cause = failure.getCause();
			// No cause means the server answered with a non-success status. The status value goes
			// into the message, for example "Server response:500".
			if (cause == null) {
				type = HTTP_ERROR_FAILD;
				code = "invalid_parameter";
				subcode = "response_not_success";
				message = "Server response:" + failure.status;
			} else if (cause instanceof IOException) {
				type = HTTP_ERROR_DISCONNECTED;
				code = "connection_disconnected";
				subcode = "";
				message = "Connection disconnected:" + cause.getLocalizedMessage();
			} else {
				type = HTTP_ERROR_FAILD;
				code = "unknown";
				subcode = "";
				message = cause.getLocalizedMessage();
			}
		} else if (_exception instanceof GarbevanException) {
			// Copies the fields of the wrapped error so the new instance matches it except for
			// uri. A null error field would throw here.
			GarbevanError error = ((GarbevanException)_exception).error;
			type = error.type;
			code = error.code;
			subcode = error.subcode;
			message = error.message;
		} else {
			// Any other exception gets type 0, which matches none of the declared constants. A
			// null _exception would throw at getLocalizedMessage().
			type = 0;
			code = "unknown";
			subcode = "";
			message = _exception.getLocalizedMessage();
		}
	}
	/**
	 * 未サインインエラーインスタンスの取得
	 * @return GarbevanError
	 */
	public static GarbevanError getNotLoggedInError() {
		// Returns a shared instance. Identity comparisons against it can tell a caller's own
		// sign-in check from a server response with the same code.
		return notLoggedInError;
	}
	/**
	 * セッション切れエラーインスタンスの取得
	 * @return GarbevanError
	 */
	public static GarbevanError getSessionLostError() {
		// Carries the same type and codes as notLoggedInError, so callers can tell the two apart
		// only by instance identity.
		return sessionLostError;
	}
	/**
	 * 文字列表現を取得する
	 * @return String 文字列表現
	 */
	@Override
	public String toString() {
		// The uri prints as "null" for the shared instances and for errors without a URL.
		return String.format("[GarbevanError] type=%d code=%s subcode=%s message=%s (%s)", type, code, subcode, message, uri);
	}

	/**
	 * Maps a server error code to a string resource id for a dialog title. It returns -1 for
	 * unrecognized codes, so callers must check before using the result as a resource id. A null
	 * code gets the invalid-format title, as in getErrorMessage().
	 */
	public int getErrorTitle(){
		if ( code == null )
			return R.string.PN_UI_SERVERERROR_invalid_format_title;

		int result = -1;

		// The literal codes must match those sent by the server exactly; comparison is
		// case-sensitive.
		if ( code.equals("invalid_domain") ) {
			// 不正なドメイン指定
			result = R.string.PN_UI_SERVERERROR_invalid_domain_title;
		} else if ( code.equals("invalid_http_method") ) {
			// 不正なHTTPメッセージ指定
			result = R.string.PN_UI_SERVERERROR_invalid_http_method_title;
		} else if ( code.equals("invalid_api_method") ) {
			// 不正なAPIメッセージ指定
			result = R.string.PN_UI_SERVERERROR_invalid_api_method_title;
		} else if ( code.equals("invalid_format") )	{
			// 不正なフォーマット
			result = R.string.PN_UI_SERVERERROR_invalid_format_title;
		} else if ( code.equals("invalid_encoding") ) {
			// 不正なエンコーディング
			result = R.string.PN_UI_SERVERERROR_invalid_encoding_title;
		} else if ( code.equals("invalid_session") ) {
			// 不正なセッション
			result = R.string.PN_UI_SERVERERROR_invalid_session_title;
		} else if ( code.equals("invalid_user_credentials") ) {
			// ユーザ情報無効
			result = R.string.PN_UI_SERVERERROR_invalid_user_credentials_title;
		} else if ( code.equals("not_signed_in") ) {
			// サインインしていない
			result = R.string.PN_UI_SERVERERROR_not_signed_in_title;
		} else if ( code.equals("already_signed_in") ) {
			// すでにサインインしている
			result = R.string.PN_UI_SERVERERROR_already_signed_in_title;
		} else if ( code.equals("invalid_user") ) {
			// ユーザID無効
			result = R.string.PN_UI_SERVERERROR_invalid_user_title;
		} else if ( code.equals("already_exists") ) {
			// すでに存在する
			result = R.string.PN_UI_SERVERERROR_already_exists_title;
		} else if ( code.equals("not_confirmed") ) {
			// メールアドレスが確認されていない
			result = R.string.PN_UI_SERVERERROR_not_confirmed_title;
		} else if ( code.equals("not_linked") ) {
			// デバイスIDとアカウントが紐付いていない
			result = R.string.PN_UI_SERVERERROR_not_linked_title;
		} else if ( code.equals("not_allowed") ) {
			// 操作が許可されていない
			result = R.string.PN_UI_SERVERERROR_not_allowed_title;
		} else if ( code.equals("not_found") ) {
			// 存在しない
			result = R.string.PN_UI_SERVERERROR_not_found_title;
		} else if ( code.equals("not_member") ) {
			// メンバーでない
			result = R.string.PN_UI_SERVERERROR_not_member_title;
		} else if ( code.equals("text_too_long") ) {
			// 長すぎるテキスト
			result = R.string.PN_UI_SERVERERROR_text_too_long_title;
		} else if ( code.equals("text_empty") ) {
			// テキストが空
			result = R.string.PN_UI_SERVERERROR_text_empty_title;
		} else if ( code.equals("missing_parameter") ) {
			// パラメータが指定されていない
			result = R.string.PN_UI_SERVERERROR_missing_parameter_title;
		} else if ( code.equals("invalid_parameter") ) {
			// パラメータが不正
			result = R.string.PN_UI_SERVERERROR_invalid_parameter_title;
		}
		// -1 stays here for codes such as "unknown" or "connection_disconnected", which this chain
		// does not cover.
		return result;
	}

	/**
	 * Message counterpart of getErrorTitle() with the same code list. Both chains must be kept in
	 * step when codes are added.
	 */
	public int getErrorMessage(){
		// A null code, for example from JSON without a "code" key, is shown with the
		// invalid-format title resource rather than a message resource.
		if ( code == null )
			return R.string.PN_UI_SERVERERROR_invalid_format_title;

		// -1 is returned for unrecognized codes.
		int result = -1;
		if ( code.equals("invalid_domain") ) {
			// 不正なドメイン指定
			result = R.string.PN_UI_SERVERERROR_invalid_domain_message;
		} else if ( code.equals("invalid_http_method") )  {
			// 不正なHTTPメッセージ指定
			result = R.string.PN_UI_SERVERERROR_invalid_http_method_message;
		} else if ( code.equals("invalid_api_method") ) {
			// 不正なAPIメッセージ指定
			result = R.string.PN_UI_SERVERERROR_invalid_api_method_message;
		} else if ( code.equals("invalid_format") ) {
			// 不正なフォーマット
			result = R.string.PN_UI_SERVERERROR_invalid_format_message;
		} else if ( code.equals("invalid_encoding") ) {
			// 不正なエンコーディング
			result = R.string.PN_UI_SERVERERROR_invalid_encoding_message;
		} else if ( code.equals("invalid_session") ) {
			// 不正なセッション
			result = R.string.PN_UI_SERVERERROR_invalid_session_message;
		} else if ( code.equals("invalid_user_credentials") ) {
			// ユーザ情報無効
			result = R.string.PN_UI_SERVERERROR_invalid_user_credentials_message;
		} else if ( code.equals("not_signed_in") ) {
			// サインインしていない
			result = R.string.PN_UI_SERVERERROR_not_signed_in_message;
		} else if ( code.equals("already_signed_in") ) {
			// すでにサインインしている
			result = R.string.PN_UI_SERVERERROR_already_signed_in_message;
		} else if ( code.equals("invalid_user") ) {
			// ユーザID無効
			result = R.string.PN_UI_SERVERERROR_invalid_user_message;
		} else if ( code.equals("already_exists") ) {
			// すでに存在する
			result = R.string.PN_UI_SERVERERROR_already_exists_message;
		} else if ( code.equals("not_confirmed") ) {
			// メールアドレスが確認されていない
			result = R.string.PN_UI_SERVERERROR_not_confirmed_message;
		} else if ( code.equals("not_linked") ) {
			// デバイスIDとアカウントが紐付いていない
			result = R.string.PN_UI_SERVERERROR_not_linked_message;
		} else if ( code.equals("not_allowed") ) {
			// 操作が許可されていない
			result = R.string.PN_UI_SERVERERROR_not_allowed_message;
		} else if ( code.equals("not_found") ){
			// 存在しない
			result = R.string.PN_UI_SERVERERROR_not_found_message;
		} else if ( code.equals("not_member") ) {
			// メンバーでない
			result = R.string.PN_UI_SERVERERROR_not_member_message;
		} else if ( code.equals("text_too_long") ) {
			// テキストが長すぎる
			result = R.string.PN_UI_SERVERERROR_text_too_long_message;
		} else if ( code.equals("text_empty") ) {
			// テキストが空
			result = R.string.PN_UI_SERVERERROR_text_empty_message;
		} else if ( code.equals("missing_parameter") ) {
			// パラメータが指定されていない
			result = R.string.PN_UI_SERVERERROR_missing_parameter_message;
		} else if (code.equals("invalid_parameter")) {
			// パラメータが不正
			result = R.string.PN_UI_SERVERERROR_invalid_parameter_message;
		}

		return result;
	}
	
	/**
	 * Picks the text shown when account registration or an account switch fails. It falls back to
	 * PN_Unknown_error instead of -1, so the result is always usable.
	 */
	public int getErrorMessageForRegistration() {
		int resourceId = R.string.PN_Unknown_error;
		// Order matters. The invalid_parameter branches with a specific subcode must come before
		// the bare invalid_parameter branch, or they would never match. subcode is compared from
		// the literal side so a null subcode is tolerated; a null code returns the fallback.
		if (code == null)
			return resourceId;
		if (code.equals("already_exists")){
			// 入力値が既に存在する
			resourceId = R.string.PN_UI_SERVERERROR_already_exists_message;
			
		} else if (code.equals("invalid_parameter") && "too_long".equals(subcode)) {
			// 入力値が長すぎる
			resourceId = R.string.PN_UI_Validation_check_handle_maxLength;
			
		} else if (code.equals("invalid_parameter") && "illegal_chars".equals(subcode)) {
			// パラメータが不正
			resourceId = R.string.PN_UI_Validation_check_illegal_characters;

		} else if (code.equals("invalid_parameter") && "illegal_email".equals(subcode)) {
			// パラメータが不正
			resourceId = R.string.PN_UI_Validation_check_secure_email;

		} else if ( code.equals("missing_parameter") ) {
			// パラメータが指定されていない
			resourceId = R.string.PN_UI_Validation_check_Empty;

		} else if (code.equals("invalid_credentials")) {
			// ユーザ情報無効
			resourceId = R.string.PN_UI_Switch_account_invalid_credentials;
			
		} else if ( code.equals("invalid_parameter") ) {
			// パラメータが不正
			resourceId = R.string.PN_UI_Validation_check_illegal_characters;
			
		}
		// "invalid_credentials" here differs from "invalid_user_credentials" in the other lookups;
		// each chain matches only its own literal.
		return resourceId;
	}
	
	
}
