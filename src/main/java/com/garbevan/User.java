/*
 * Holds one user's session and status data, built from a SessionModel, a UserModel, another User
 * or explicit values, and lets callers change it only locally. The constructors and
 * updateFieldsFromUserModel flatten the nested install data (game, grade, achievements, coin
 * ownership) into plain fields, and toJSONObject rebuilds a nested JSON shape from them with
 * "enrollment" objects and empty-string placeholders. Funnel step states are loaded from
 * Preferences into a lazily filled map on the first funnel call, and saveFunnelState writes the
 * whole map back each time. The icon type is tied to the Twitter and Facebook fields: resetting a
 * link falls back to DEFAULT only when that link's icon was in use.
 */
package com.garbevan;

import android.content.Context;

import com.garbevan.api.networklmpl.http.models.SessionModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.Aes256;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザのデータクラスです。<br />
 * セッション情報とユーザステータス情報を保持します。<br />
 * このクラスでは、APIから取得したユーザ情報の基本的な処理を行います。
 *
 * <p>
 * User クラスのインスタンスは内部で保持しているデータの変更が可能です。変更したデータはローカルにのみ保持され、<br />
 * Pankiaサーバには同期されませんのでご注意ください。<br />
 * {@link #updateFieldsFromUserModel(UserModel)} を使用すると、UserModel に含まれる情報を一括でローカルに反映させることができます。
 * </p>
 */
public class User implements JSONSerializable {

	/**
	 * Pankiaユーザが所持しているスクリーンネームアイコンの種類を定義します。
	 */
	public enum UserIconType {
		/**
		 * アイコンが設定されていない。
		 */
		DEFAULT		("default"),
		/**
		 * Pankiaのアイコンを使用する。
		 */
		GARBEVAN		("garbevan"),
		/**
		 * Twitterのアカウントアイコンを使用する。
		 */
		TWITTER		("twitter"),
		/**
		 * Facebookのアカウントアイコンを使用する。
		 */
		FACEBOOK	("facebook");

		/**
		 * Wire string for the constant; getIconUsed matches against it and toString returns it.
		 */
		private String name;
		private UserIconType(String name) {
			this.name = name;
		}

		/**
		 * 使用するアイコンの種類を文字列から取得します。
		 * @param name アイコンの文字列
		 * @return 使用アイコンの種類
		 */
		public static UserIconType getIconUsed(String name) {
			// Matching is exact and case-sensitive, and DEFAULT's own string is never compared
			// because DEFAULT is the fallback. For example "twitter" gives TWITTER, while
			// "Twitter" or null give DEFAULT. Because equals is called on the constant's string, a
			// null argument yields false rather than an exception.
			return GARBEVAN.name.equals(name) ? GARBEVAN :
				TWITTER.name.equals(name) ? TWITTER :
					FACEBOOK.name.equals(name) ? FACEBOOK :
						DEFAULT;
		}

		/**
		 * Returns the lowercase wire string rather than the constant name, so toJSONObject writes
		 * for example "facebook" under icon_used.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * ファネルステップの送信状態を定義します。
	 */
	public enum FunnelState {
		/**
		 * 送信済を表す
		 */
		SENT("SENT"),
		/**
		 * 無効を表す
		 */
		INVALID("INVALID"),
		/**
		 * 未送信を表す
		 */
		UNSENT("UNSENT");
		/**
		 * Text form of the state, exposed through getValue.
		 */
		private String value;
		private FunnelState (String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

	// **********************************************************************************
	//
	// Private Fields
	//
	// **********************************************************************************
	private int id;
	/**
	 * Public field that is also writable through setPublicSessionId.
	 */
	public String publicSessionId;
	private String userkey;
	/**
	 * Set by the session and explicit constructors, but toJSONObject always writes an empty string
	 * for session_created_at.
	 */
	public String mSessionCreatedAt;
	private String username;
	private String fullname;
	private int friends_count;
	/**
	 * When an install is read, -1 means it carried no coin ownership, and toJSONObject then leaves
	 * "coins" out. Without an install the value stays 0.
	 */
	private int coins;
	private String email;
	/**
	 * Zero means not linked, which is what isLinkTwitter tests.
	 */
	private int twitterId;
	private String twitterAccount;
	private String countryCode;
	private String iconUrl;
	/**
	 * Starts as DEFAULT and changes only through a model's icon_used, the explicit constructor,
	 * setIconType or the reset methods.
	 */
	private UserIconType iconType = UserIconType.DEFAULT;
	private boolean is_guest;
	private boolean is_secured;
	private String game_id;
	private String game_name;
	private String game_icon_url;
	private boolean grade_enabled;
	private int grade_id;
	private String grade_name;
	private int grade_point;
	private int grade_total;
	private int achievement_point;
	private int achievement_total;
	private String facebookId;
	private String facebookAccount;

	/**
	 * True once a single install has been read. It gates the "enrollment" block in toJSONObject.
	 */
	private boolean has_install;
	/**
	 * True once the model carried an installs list. It gates the "enrollments" array in
	 * toJSONObject.
	 */
	private boolean has_installs;

	private List<Install> installs;
	private int installs_count;

	private boolean is_following = false;
	private boolean is_followed = false;
	private boolean is_blocking = false;

	/**
	 * Funnel states keyed by step name. The map stays null until the first funnel call loads it
	 * from Preferences, and later calls reuse the same map.
	 */
	private HashMap<String, FunnelState> funnelSteps;

	// **********************************************************************************
	//
	// Constructors
	//
	// **********************************************************************************

	public User() {
		// A user built without data counts as a guest; every other field keeps its default value.
		is_guest = true;
	}

	public User(User another) {
		this.id = another.id;
		this.publicSessionId = another.publicSessionId;
		this.userkey = another.userkey;
		this.mSessionCreatedAt = another.mSessionCreatedAt;
		this.username = another.username;
		this.fullname = another.fullname;
		this.friends_count = another.friends_count;
		this.coins = another.coins;
		this.email = another.email;
		this.twitterId = another.twitterId;
		this.twitterAccount = another.twitterAccount;
		this.countryCode = another.countryCode;
		this.iconUrl = another.iconUrl;
		this.is_guest = another.is_guest;
		this.is_secured = another.is_secured;
		this.game_id = another.game_id;
		this.game_name = another.game_name;
		this.game_icon_url = another.game_icon_url;
		this.grade_enabled = another.grade_enabled;
		this.grade_id = another.grade_id;
		this.grade_name = another.grade_name;
		this.grade_point = another.grade_point;
		this.grade_total = another.grade_total;
		this.achievement_point = another.achievement_point;
		this.achievement_total = another.achievement_total;
		this.facebookId = another.facebookId;
		this.facebookAccount = another.facebookAccount;
		this.has_install = another.has_install;
		this.has_installs = another.has_installs;
		// The installs list is deep-copied through Install's copy constructor, so changing the
		// copy's entries leaves the source untouched. A null list stays null.
		if(another.installs != null) {
			this.installs = new ArrayList<Install>(another.installs.size());
			for(Install entity : another.installs) {
				this.installs.add(new Install(entity));
			}
		}
		this.installs_count = another.installs_count;
	}

	/**
	 * User fields are set first, then the session identifiers. The userkey is set only when the
	 * session carries an encrypted key; otherwise it stays null.
	 */
	public User(SessionModel session) {
		// ユーザ情報からメンバ変数を設定
		initializeFromUserModel(session.user);

		// セッション情報からメンバ変数を設定
		this.publicSessionId = session.public_id;
		this.mSessionCreatedAt = session.created_at;
		if(session.encryptedUserkey != null) {
			// Decryption passes the game secret from the controller's config to
			// Aes256.decryptString, so the controller must already hold a config at this point.
			Config config = GarbevanController.getInstance().getConfig();
			this.userkey = Aes256.decryptString(config.getGameSecret(), session.encryptedUserkey);
		}
	}

	public User(UserModel userModel) {
		initializeFromUserModel(userModel);
	}

	/**
	 * has_install is forced to true, so toJSONObject emits an "enrollment" block in which the
	 * unset game fields appear as empty strings or JSON null.
	 */
	public User(String userName, String fullName, String countryCode, UserIconType iconType, String iconUrl, String gradeName, int userId, boolean isGuest, int gradePoint, int achievementPoint, int achievementTotal, boolean isSecured, String session_created_at) {
		this.username = userName;
		this.fullname = fullName;
		this.countryCode = countryCode;
		this.iconType = iconType;
		this.iconUrl = iconUrl;
		this.grade_name = gradeName;
		this.id = userId;
		this.is_guest = isGuest;
		this.grade_point = gradePoint;
		this.achievement_point = achievementPoint;
		this.achievement_total = achievementTotal;
		this.is_secured = isSecured;
		this.has_install = true;
		this.mSessionCreatedAt = session_created_at;
	}

	// **********************************************************************************
	//
	// Initialization
	//
	// **********************************************************************************

	private void initializeFromUserModel(UserModel user) {
		// ユーザインスタンスのフィールドを設定する。
		this.id = user.id;
		// Unlike updateFieldsFromUserModel, these plain fields are copied without presence checks,
		// so a null in the model becomes null here.
		this.username = user.username;
		this.fullname = user.fullname;
		this.friends_count = user.friends_count;
		this.countryCode = user.country;
		this.iconUrl = user.icon_url;
		this.is_guest = user.is_guest;
		this.is_secured = user.is_secured;
		this.email = user.email;
		this.is_following = user.is_following;
		this.is_followed = user.is_followed;
		this.is_blocking = user.is_blocking;
		// Only the Twitter id is taken; twitterAccount stays null until setTwitterStatus is
		// called.
		if(user.twitter != null) {
		    this.twitterId = user.twitter.id;
        }
		if(user.facebookAccount != null) {
			this.facebookId = user.facebookAccount.id;
			// The account name is kept only when present, while the Facebook id is copied even if
			// it is null.
			if(user.facebookAccount.name != null) {
				this.facebookAccount = user.facebookAccount.name;
			}
		}
		if(user.install != null) {
			Install install = user.install;
			this.has_install = true;
			// ゲーム情報をinstanceにセット
			Game game = install.getGame();
			if(game != null) {
			    this.game_id = game.getGameId();
			    this.game_name = game.getGameTitle();
			    this.game_icon_url = game.getIconUrl();
		    }

			// 実績ステータスをinstanceにセット
			if(install.hasAchievementStatus()) {
				this.achievement_point = install.getAchievementPoint();
				this.achievement_total = install.getAchievementTotal();
			}

			// グレードステータスをinstanceにセット
			if(install.hasGradeStatus()){
				// grade_enabled only ever becomes true here. grade_point comes from the Grade
				// object, while grade_total comes from the install's own grade point.
				this.grade_enabled = true;
				// グレード情報をinstanceにセット
				Grade grade = install.getGrade();
				if(grade != null) {
					this.grade_id = grade.getId();
				    this.grade_name = grade.getName();
				    this.grade_point = grade.getPoint();
				}
			    this.grade_total = install.getGradePoint();
			}

			// -1 marks an install without coin ownership. If no install is present at all, coins
			// keeps its default 0, and toJSONObject then writes "0" instead of leaving the key
			// out.
			ItemOwnership coinOwnership = install.getCoinOwnership();
			if(coinOwnership != null) {
				this.coins = coinOwnership.getQuantity();
			} else {
				// 未設定
				this.coins = -1;
			}

		}
		// installs関連をinstanceにセット
		this.installs_count = user.installs_count;
		if(user.installs != null) {
			this.has_installs = true;
			// This copy is shallow: the new ArrayList holds the same Install objects as the
			// model's list.
			this.installs = new ArrayList<Install>(user.installs);
		}
		// The icon type changes only when the model reports icon_used; otherwise it stays DEFAULT.
		if(user.has_icon_used) {
			this.iconType = UserIconType.getIconUsed(user.icon_used);
		}
	}

	// **********************************************************************************
	//
	// Public Methods
	//
	// **********************************************************************************

	/**
	 * ユーザの登録状況を更新します。
	 * @param user
	 */
	public void updateSecureStatus(User user) {
		// Copies only the secured flag and the email; everything else on this instance is
		// unchanged.
		this.is_secured = user.is_secured;
		this.email = user.email;
	}

	/**
	 * Partial update in which zero or null means "absent". For example, a model with id 0 keeps
	 * the current id, and a friends_count of 0 cannot reset a nonzero count to zero.
	 */
	public void updateFieldsFromUserModel(UserModel userModel) {
		if(userModel.id != 0) this.id = userModel.id;
		if(userModel.username != null) this.username = userModel.username;
		if(userModel.fullname != null) this.fullname = userModel.fullname;
		if(userModel.country != null) this.countryCode = userModel.country;
		// Uses the presence flag instead of a null check, so a model that reports an icon_url of
		// null clears the local URL.
		if(userModel.has_icon_url) this.iconUrl = userModel.icon_url;
		if(userModel.friends_count != 0) this.friends_count = userModel.friends_count;
		if(userModel.install != null) {
			Install install = userModel.install;

			this.has_install = true;

			// Unlike the constructors, this can also switch grade_enabled back to false when the
			// install has no grade status. In that case the old grade values are kept.
			this.grade_enabled = install.hasGradeStatus();

			// ゲーム情報をinstanceにセット
			Game game = install.getGame();
			if(game != null) {
			    this.game_id = game.getGameId();
			    this.game_name = game.getGameTitle();
			    this.game_icon_url = game.getIconUrl();
		    }

			// グレードステータスをinstanceにセット
			if(this.grade_enabled) {
				// グレード情報をinstanceにセット
				Grade grade = install.getGrade();
				if(grade != null) {
					this.grade_name = grade.getName();
					this.grade_id = grade.getId();
					this.grade_point = grade.getPoint();
				}
			    this.grade_total = install.getGradePoint();
			}

			// 実績ステータスをinstanceにセット
			if(install.hasAchievementStatus()) {
				this.achievement_point = install.getAchievementPoint();
				this.achievement_total = install.getAchievementTotal();
			}

			ItemOwnership coinOwnership = install.getCoinOwnership();
			if(coinOwnership != null) {
				this.coins = coinOwnership.getQuantity();
			} else {
				// 未設定
				this.coins = -1;
			}


		}

		// The relationship flags are overwritten unconditionally with whatever the model holds.
		this.is_following = userModel.is_following;
		this.is_followed = userModel.is_followed;
		this.is_blocking = userModel.is_blocking;

		// These booleans change only when their presence flags are set, because false alone would
		// not tell "absent" from "false".
		if(userModel.has_is_guest) this.is_guest = userModel.is_guest;
		if(userModel.has_is_secured) this.is_secured = userModel.is_secured;
		if(userModel.twitter != null) {
		    this.twitterId = userModel.twitter.id;
		    // When Twitter data arrives, the account name is set to an empty string, not to a name
		    // from the model.
		    this.twitterAccount = "";
		}
		if(userModel.facebookAccount != null) {
			this.facebookId = userModel.facebookAccount.id;
			// Unlike the constructor path, the account name is copied even when it is null.
			this.facebookAccount = userModel.facebookAccount.name;
		}
		if(userModel.has_icon_used) {
			this.iconType = UserIconType.getIconUsed(userModel.icon_used);
		}
	}

	public JSONObject toJSONObject() {
		// Builds the JSON field by field. A JSONException is printed, and the partly filled object
		// built so far is still returned.
		JSONObject hash = new JSONObject();

		try {
			// Mixed types are intentional here: a positive id is written as a number, and 0 or
			// below as "".
			hash.put("id", id > 0 ? id : "");
			// session_id, session_created_at, status and is_secured_or_linked are always written
			// as empty strings.
			hash.put("session_id", "");
			hash.put("public_session_id", this.publicSessionId != null ? publicSessionId : "");
			hash.put("session_created_at", "");
			hash.put("game_id", this.game_id != null ? game_id : "");
			hash.put("username", this.username != null ? username : "");
			hash.put("fullname", this.fullname != null ? fullname : "");
			hash.put("friends_count", this.friends_count);
			hash.put("email", this.email == null ? "" : email);
			hash.put("status", "");
			hash.put("is_followed", this.is_followed);
			hash.put("is_following", this.is_following);
			hash.put("is_blocking", this.is_blocking);
			hash.put("grade_name", this.grade_name != null ? grade_name : "");
			hash.put("country_code", this.countryCode != null ? countryCode : "");
			hash.put("country", this.countryCode != null ? countryCode : "");
			// A missing icon URL becomes JSON null here, not "" as for most other strings.
			hash.put("icon_url", this.iconUrl != null ? iconUrl : JSONObject.NULL);
			hash.put("twitter_id", twitterId > 0 ? String.valueOf(twitterId) : "");

			// The nested twitter object is added only for a linked account (id > 0), alongside the
			// string twitter_id.
			if(twitterId > 0) {
				JSONObject twitterObj = new JSONObject();
				twitterObj.put("id", twitterId);
				hash.put("twitter", twitterObj);
			}

			// A facebook object is added only when a Facebook id is held.
			if(facebookId != null) {
				JSONObject facebookObj = new JSONObject();
				facebookObj.put("id", facebookId != null ? facebookId : "");
				hash.put("facebook", facebookObj);
			}

			hash.put("is_guest", is_guest);
			// Zero values are written differently by field: a grade_point of 0 gives "", an
			// achievement_point of 0 gives the string "0", and a value of 12 gives the number 12.
			hash.put("grade_point", grade_point > 0 ? grade_point : "");
			hash.put("achievement_point", achievement_point > 0 ? achievement_point : "0");
			hash.put("achievement_total", achievement_total > 0 ? achievement_total : "0");
			hash.put("is_secured", is_secured);
			hash.put("is_secured_or_linked", "");

			hash.put("grade_enabled", grade_enabled ? "true" : "false");
			hash.put("grade_id", grade_id > 0 ? String.valueOf(grade_id) : "");

			// coins is omitted when it is -1. Otherwise 0 becomes "0" and 5 stays the number 5.
			if(coins > -1) {
				hash.put("coins", coins > 0 ? coins : "0");
			}

			// Rebuilds the nested install structure from the flat fields. Inside it the numbers
			// are written raw, zeros included.
			if(has_install) {
				JSONObject enrollment = new JSONObject();
				JSONObject game = new JSONObject();
				game.put("id", this.game_id != null ? game_id : "");
				game.put("name", this.game_name != null ? game_name : "");
				game.put("icon_url", this.game_icon_url != null ? game_icon_url : JSONObject.NULL);
				enrollment.put("game", game);

				JSONObject achievement_status = new JSONObject();
				achievement_status.put("achievement_point", achievement_point);
				achievement_status.put("achievement_total", achievement_total);
				enrollment.put("achievement_status", achievement_status);

				JSONObject grade_status = new JSONObject();
				JSONObject grade = new JSONObject();
				grade.put("id", grade_id > 0 ? String.valueOf(grade_id) : "");
				grade.put("name", grade_name != null ? grade_name : "");
				grade.put("point", grade_point);
				grade_status.put("grade", grade);
				grade_status.put("grade_point", grade_total);
				enrollment.put("grade_status", grade_status);

				hash.put("enrollment", enrollment);
			}

			// has_installs is set only together with a non-null installs list, so the loop can
			// iterate it. Each entry is serialized by its own toJSONObject.
			if(has_installs) {
				hash.put("enrollments_count", installs_count);
				JSONArray enrollments = new JSONArray();
				for(Install entity : installs) {
					enrollments.put(entity.toJSONObject());
				}
				hash.put("enrollments", enrollments);
			}

			hash.put("display_name", this.getDisplayname() != null ? getDisplayname() : "");
			String iconType = this.getIconType().toString();
			// The lowercase icon wire string comes from UserIconType.toString.
			hash.put("icon_used", iconType != null ? iconType : "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return hash;
	}

	// **********************************************************************************
	//
	// Acccessors
	//
	// **********************************************************************************

	public int getUserId() { return id; }
	public String getStringUserId() { return String.valueOf(id); }
	public String getUserkey() { return userkey; }
	public String getSessionCreatedAt() { return mSessionCreatedAt; }
	public String getUsername() { return username; }
	public String getFullname() { return fullname; }
	public String getDisplayname() {
		// The username is the default. The full name replaces it only when PlatformConfig enables
		// full names and the full name is non-empty and not the literal text "null". For example,
		// a fullname of "null" yields the username.
		String display_name = this.username;
		PlatformConfig config = PlatformConfig.getInstance();
		if(config.isUseFullName()) {
			if(fullname != null && fullname.length() > 0 && !fullname.equals("") && !fullname.equals("null"))
				display_name = fullname;
		}
		return display_name;
	}
	public int getFriendsCount() { return friends_count; }
	public int getCoins() { return coins; }
	public int getTwitterId() { return twitterId; }
	public String getTwitterAccount() { return twitterAccount; }
	public String getFacebookId(){ return facebookId;}
	public String getFacebookAccoount(){ return facebookAccount;}
	public String getCountryCode() { return countryCode; }
	public String getIconUrl() { return iconUrl; }
	public boolean isGuest() { return is_guest; }
	public boolean isSecured() { return is_secured; }
	/**
	 * Any nonzero Twitter id counts as linked.
	 */
	public boolean isLinkTwitter() { return twitterId != 0; }
	public String getGameId() { return game_id; }
	public String getGameName() { return game_name; }
	public String getGameIconUrl() { return game_icon_url; }
	public boolean isGradeEnabled() { return grade_enabled; }
	public int getGradeId() { return grade_id; }
	public String getGradeName() { return grade_name; }
	public int getGradePoint() { return grade_point; }
	public int getGradeTotal() { return grade_total; }
	public int getAchievementPoint() { return achievement_point; }
	/**
	 * Linked whenever a Facebook id is held, even an empty string.
	 */
	public boolean isLinkFacebook() {return facebookId != null; }
	public int getAchievementTotal() { return achievement_total; }
	public UserIconType getIconType() { return iconType; }
	public int getEnrollmentsCount() { return installs_count; }
	public boolean isFollowing() { return is_following; }

	// **********************************************************************************
	//
	// Overridden Methods
	//
	// **********************************************************************************

	@Override
	public String toString() {
		// Short debug summary with id, names, public session id and icon URL.
		return String.format("ID:%d UName:%s FName:%s Session:%s Icon:%s ",
				id, username, fullname, publicSessionId, iconUrl).toString();
	}

	// **********************************************************************************
	//
	// Setters
	//
	// **********************************************************************************

	public void setmUserId(int userId) {
		this.id = userId;
	}

	public void setPublicSessionId(String sessionId) {
		this.publicSessionId = sessionId;
	}

	public void setUserkey(String userkey) {
		this.userkey = userkey;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public void setIsGuest(boolean isGuest) {
		this.is_guest = isGuest;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setmGradeId(int gradeId) {
		this.grade_id = gradeId;
	}

	public void setAchievementPoint(int achievementPoint) {
		this.achievement_point = achievementPoint;
	}

	public void setmGradeName(String gradeName) {
		this.grade_name = gradeName;
	}

	public void setmGradeTotal(int gradeTotal) {
		this.grade_total = gradeTotal;
	}

	public void setIconType(UserIconType iconType) {
		this.iconType = iconType;
	}

	public boolean hasSavedFunnelStep(Context context, String funnelName) {
		// Any stored state counts as saved, including INVALID and UNSENT.
		if(funnelSteps == null) {
			funnelSteps = getFunnelCache(context);
		}
		FunnelState step = funnelSteps.get(funnelName);
		return step != null;
	}

	public String getUnsentFunnelStep(Context context) {
		List<String> steps = getAllUnsentFunnelSteps(context);
		// A non-null list from getAllUnsentFunnelSteps always has at least one entry, so get(0) is
		// reached only when there is one. Which step counts as first follows HashMap iteration
		// order, not the order steps were saved.
		return steps == null ? null : steps.get(0);
	}

	public boolean hasUnsentFunnelSteps(Context context) {
		List<String> steps = getAllUnsentFunnelSteps(context);
		// Relies on getAllUnsentFunnelSteps returning null instead of an empty list.
		return steps != null;
	}

	public void setTwitterStatus(int twitterId, String twitterAccount, String iconUrl) {

		// The icon URL is replaced only when the Twitter icon is in use and a non-null URL is
		// given; the link fields are always set.
		this.twitterAccount = twitterAccount;
		this.twitterId = twitterId;

		if(this.iconType == UserIconType.TWITTER && iconUrl != null) {
			this.iconUrl = iconUrl;
		}
	}

	public void resetTwitterStatus() {
		this.twitterAccount = null;
		this.twitterId = 0;

		// The icon falls back to DEFAULT with no URL only if the Twitter icon was the one in use.
		if(this.iconType == UserIconType.TWITTER) {
			this.iconType = UserIconType.DEFAULT;
			this.iconUrl = null;
		}
	}

	public void setFacebookIconUrl(){
	    // Acts only while the Facebook icon is in use. It prefers the account name over the id for
	    // the Graph picture address, and leaves iconUrl unchanged when both are null or empty.
	    if(this.iconType == UserIconType.FACEBOOK) {
	        if (this.facebookAccount!=null && !(this.facebookAccount.equals(""))) {
	            this.iconUrl = "http://graph.facebook.com/" + this.facebookAccount + "/picture";
	        	PNLog.d(LogFilter.SOCIAL, "use name : " + this.iconUrl);
	        } else if (this.facebookId!=null && !(this.facebookId.equals(""))) {
	            this.iconUrl = "http://graph.facebook.com/" + this.facebookId + "/picture";
	        	PNLog.d(LogFilter.SOCIAL, "use id : " + this.iconUrl);
	        }
	    }
	}

	public void resetFacebookStatus() {
		this.facebookId = null;
		this.facebookAccount = null;

		// Same fallback as resetTwitterStatus: the icon is cleared only when the Facebook icon was
		// the one in use.
		if(this.iconType == UserIconType.FACEBOOK) {
			this.iconType = UserIconType.DEFAULT;
			this.iconUrl = null;
		}
	}

	// **********************************************************************************
	//
	// Preserve fields
	//
	// **********************************************************************************

	public void saveFunnelState(Context context, String key, FunnelState step) {
		// The stored states are loaded before the put so that existing entries survive. The whole
		// map, not just the new key, is then written back for this user.
		if(funnelSteps == null) {
			funnelSteps = getFunnelCache(context);
		}
		funnelSteps.put(key, step);
		Preferences.saveFunnelState(context, this, funnelSteps);
	}

	// **********************************************************************************
	//
	// Private Methods
	//
	// **********************************************************************************

	private HashMap<String, FunnelState> getFunnelCache(Context context) {
		// Passes this user to Preferences, which returns the stored map of step names to states.
		return Preferences.getFunnelState(context, this);
	}

	private List<String> getAllUnsentFunnelSteps(Context context) {
		if(funnelSteps == null) {
			funnelSteps = getFunnelCache(context);
		}
		Set<String> keys = funnelSteps.keySet();
		// Collects the names whose state is UNSENT; SENT and INVALID entries are skipped.
		List<String> steps = new ArrayList<String>(keys.size());
		if(keys.size() > 0) {
			for(String key : keys) {
				if(FunnelState.UNSENT == funnelSteps.get(key)) {
					steps.add(key);
				}
			}
		}
		// An empty result is turned into null. getUnsentFunnelStep and hasUnsentFunnelSteps test
		// for null, not for an empty list.
		if(steps.size() <= 0) {
			steps = null;
		}
		return steps;
	}

}
