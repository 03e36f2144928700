/*
 * Builds form parameter lists for the session endpoints and starts one network task per call, each
 * given the controller's shared HTTP service and the caller's listener. Every public method
 * follows the same path: fetch the HTTP service from the controller singleton, create the task,
 * assemble name-value pairs (often through a private params helper), execute, and return the task.
 * generateUserKey and createBySocial can return null instead, as noted below. Device login,
 * user-key login and user-key generation derive encrypted or hashed values from the game secret in
 * the config.
 */
package com.garbevan.api.manager;

import com.garbevan.Config;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.SessionCreateByPasswordTask;
import com.garbevan.api.tasks.SessionCreateBySocialTask;
import com.garbevan.api.tasks.SessionCreateByTwitterTask;
import com.garbevan.api.tasks.SessionCreateByUserkeyTask;
import com.garbevan.api.tasks.SessionCreateTask;
import com.garbevan.api.tasks.SessionDeleteTask;
import com.garbevan.api.tasks.SessionGenerateUserKeyTask;
import com.garbevan.api.tasks.SessionTouchTask;
import com.garbevan.api.tasks.SessionVerifyTask;
import com.garbevan.api.util.Aes256;
import com.garbevan.util.MiscUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

public final class SessionManager {

	/**
	 * Call this method to get session id by device.
	 */
	public final SessionCreateTask create(Config config, String imei,
			HashMap<String, String> option, SessionManagerListener listener) {

		// Device login never sends the IMEI in plain form: paramsForAuthByDevice encrypts it into
		// udid and hashes it with the secret into verifier, then appends the option map's entries
		// after the fixed fields.
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionCreateTask task = new SessionCreateTask(hs, listener);
		List<BasicNameValuePair> pairs = paramsForAuthByDevice(config, imei,
				option);
		task.execute(pairs);
		return task;

	}

	/**
	 * The caller's user key is encrypted with the game secret here, so
	 * paramsForSessionCreateByUserkey receives and sends only the encrypted form.
	 */
	public final SessionCreateByUserkeyTask createByUserkey(Config config,
			String userkey, SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();

		// Encrypt given userkey
		String encryptedUserkey = Aes256.getString(config.getGameSecret(),
				userkey);

		// Create task
		SessionCreateByUserkeyTask task = new SessionCreateByUserkeyTask(hs,
				listener);

		// Create request params
		List<BasicNameValuePair> pairs = this.paramsForSessionCreateByUserkey(
				config, encryptedUserkey);

		// Execute task
		task.execute(pairs);

		return task;
	}

	/**
	 * Touch, delete and verify each send a single session field; only the task type differs.
	 */
	public final SessionTouchTask touch(String session,
			SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionTouchTask task = new SessionTouchTask(hs, listener);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("session", session));
		task.execute(pairs);
		return task;
	}


	/**
	 * Name and password are sent as given under the user and password fields.
	 */
	public final SessionCreateByPasswordTask createByPassword(String name,
			String password, Config config, SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionCreateByPasswordTask task = new SessionCreateByPasswordTask(hs,
				listener);
		List<BasicNameValuePair> pairs = paramsForAuthByPassword(name, password, config);
		task.execute(pairs);
		return task;
	}

	/**
	 * The Twitter user id and auth token reuse the password-login field names user and password.
	 */
	public final SessionCreateByTwitterTask createByTwitter(String userId,
			String authToken, Config config, SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionCreateByTwitterTask task = new SessionCreateByTwitterTask(hs,
				listener);
		List<BasicNameValuePair> pairs = paramsForAuthByTwitter(userId, authToken, config);
		task.execute(pairs);
		return task;

	}

	/**
	 * Sends a digest from MiscUtil.getSHA1WithSecret over the decimal text of time and the game
	 * secret, together with that same text; for time 1500 both the hashed input and the time field
	 * are "1500". If hashing throws any of the three caught exceptions, the stack trace is
	 * printed, execute is never reached and null is returned, so callers must check for null.
	 */
	public final SessionGenerateUserKeyTask generateUserKey(Config config, long time, SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		try {
			SessionGenerateUserKeyTask task = new SessionGenerateUserKeyTask(
					hs, listener);
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("verifier", MiscUtil
					.getSHA1WithSecret(String.valueOf(time), config.getGameSecret())));
			pairs.add(new BasicNameValuePair("time", String.valueOf(time)));
			pairs.add(new BasicNameValuePair("game_key", config.getGameKey()));
			task.execute(pairs);
			return task;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}


	public final SessionDeleteTask delete(String session,
			SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionDeleteTask task = new SessionDeleteTask(hs, listener);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("session", session));
		return (SessionDeleteTask) task.execute(pairs);
	}

	public final SessionVerifyTask verify(String session,
			SessionManagerListener listener) {
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionVerifyTask task = new SessionVerifyTask(hs, listener);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("session", session));
		return (SessionVerifyTask) task.execute(pairs);
	}

	/* Private Methods */

	private final List<BasicNameValuePair> paramsForAuthByDevice(Config config,
			String imei, HashMap<String, String> option) {

		// Fields go out in list order, with option entries last. Because a list is used, an option
		// key equal to a fixed field such as lang adds a second pair of that name rather than
		// replacing the first.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("game_key", config.getGameKey()));

		// udid is the IMEI encrypted with the game secret and prefixed with "!"; for IMEI "123" it
		// is "!" followed by Aes256.getString(secret, "123").
		String udid = String.format("!%s",
				Aes256.getString(config.getGameSecret(), imei));
		params.add(new BasicNameValuePair("udid", udid));

		// The secret and IMEI are joined with no separator: secret "s" and IMEI "123" are hashed
		// as getSHA("s123").
		String verifier = config.getGameSecret();
		verifier = verifier + imei;
		params.add(new BasicNameValuePair("verifier", MiscUtil.getSHA(verifier)));

		params.add(new BasicNameValuePair("version", config.mGameVersion));

		params.add(new BasicNameValuePair("lang", this.getLanguage()));

		// The currency is sent empty if the default locale has no country, or its country has no currency.
		String currency = "";
		try {
			Currency localCurrency = Currency.getInstance(Locale.getDefault());
			if (localCurrency != null) {
				currency = localCurrency.toString();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("currency", currency));

		params.add(new BasicNameValuePair("ui_version",
				InternalSettings.mUiResourceVersion));

		params.add(new BasicNameValuePair("os", "ANDROID"));

		params.add(new BasicNameValuePair("os_version", config.getOSVersion()));

		params.add(new BasicNameValuePair("hardware", config.getBuildModel()));

		// Unlike the password and Twitter helpers, nickname is added here without a null check.
		params.add(new BasicNameValuePair("nickname", config
				.getBuildModelAndID()));

		// api_version is the literal 4 in the device, user-key, password, Twitter and social
		// requests.
		params.add(new BasicNameValuePair("api_version", String
				.valueOf(4)));

		// A null option map adds nothing. HashMap iteration order is unspecified, so option pairs
		// can come in any order.
		if (option != null) {
			Set<String> keys = option.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String param = (String) option.get(key);
				params.add(new BasicNameValuePair(key, param));
			}
		}

		return params;

	}

	/**
	 * userkey arrives already encrypted by createByUserkey. lang is read straight from the default
	 * locale, which gives the same value as getLanguage.
	 */
	private final List<BasicNameValuePair> paramsForSessionCreateByUserkey(
			Config config, String userkey) {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("game_key", config.getGameKey()));
		pairs.add(new BasicNameValuePair("lang", Locale.getDefault()
				.getLanguage()));
		pairs.add(new BasicNameValuePair("userkey", userkey));
		pairs.add(new BasicNameValuePair("api_version", String
				.valueOf(4)));
		pairs.add(new BasicNameValuePair("ui_version", String
				.valueOf(InternalSettings.mUiResourceVersion)));
		pairs.add(new BasicNameValuePair("version", config.mGameVersion));
		return pairs;
	}

	/**
	 * Password login sends the same fields in the same order as paramsForAuthByTwitter. nickname
	 * is left out when getBuildModelAndID returns null.
	 */
	private List<BasicNameValuePair> paramsForAuthByPassword(String name,
			String password, Config config) {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("game_key", config.getGameKey()));

		params.add(new BasicNameValuePair("user", name));

		params.add(new BasicNameValuePair("password", password));

		params.add(new BasicNameValuePair("lang", this.getLanguage()));

		params.add(new BasicNameValuePair("version", config.mGameVersion));

		params.add(new BasicNameValuePair("api_version", String
				.valueOf(4)));

		params.add(new BasicNameValuePair("os", "ANDROID"));

		params.add(new BasicNameValuePair("os_version", config.getOSVersion()));

		params.add(new BasicNameValuePair("hardware", config.getBuildModel()));

		if (config.getBuildModelAndID() != null) {
			params.add(new BasicNameValuePair("nickname", config
					.getBuildModelAndID()));
		}

		return params;
	}

	private List<BasicNameValuePair> paramsForAuthByTwitter(String userId,
			String authToken, Config config) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("game_key", config.getGameKey()));

		params.add(new BasicNameValuePair("user", userId));

		params.add(new BasicNameValuePair("password", authToken));

		params.add(new BasicNameValuePair("lang", this.getLanguage()));

		params.add(new BasicNameValuePair("version", config.mGameVersion));

		params.add(new BasicNameValuePair("api_version", String
				.valueOf(4)));

		params.add(new BasicNameValuePair("os", "ANDROID"));

		params.add(new BasicNameValuePair("os_version", config.getOSVersion()));

		params.add(new BasicNameValuePair("hardware", config.getBuildModel()));

		if (config.getBuildModelAndID() != null) {
			params.add(new BasicNameValuePair("nickname", config
					.getBuildModelAndID()));
		}

		return params;
	}


	/**
	 * Social networks accepted by createBySocial, each mapped there to a lowercase network name.
	 */
	public static enum SocialServiceType {
		SocialServiceFacebook,
		SocialServiceTwitter,
		SocialServiceMixi
	}

	/**
	 * Get session id by social network
	 */
	public final SessionCreateBySocialTask createBySocial(
			SocialServiceType socialNetworkType, String token, String secret,
			Config config, SessionManagerListener listener) {
		// Each enum constant maps to a lowercase network string. The request is built and executed
		// only when a name was chosen; otherwise no request is sent and null is returned. Unlike
		// the other logins, this request carries no version, language or device fields.
		HTTPService hs = GarbevanController.getInstance().getHttpService();
		SessionCreateBySocialTask task = new SessionCreateBySocialTask(hs,
				listener);

		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

		String network = null;
		switch (socialNetworkType) {
		case SocialServiceFacebook:
			network = "facebook";
			break;
		case SocialServiceTwitter:
			network = "twitter";
			break;
		case SocialServiceMixi:
			network = "mixi";
			break;
		default:
			break;
		}

		if (network != null) {
			pairs.add(new BasicNameValuePair("game_key", config.getGameKey()));
			pairs.add(new BasicNameValuePair("network", network));
			pairs.add(new BasicNameValuePair("token", token));
			pairs.add(new BasicNameValuePair("secret", secret));
			pairs.add(new BasicNameValuePair("api_version", String
					.valueOf(4)));
			task.execute(pairs);

		} else {
			task = null;
		}
		return task;
	}

	/**
	 * Lowercase language code of the default locale, such as "en". It is read on each call, so a
	 * locale change affects the next request built.
	 */
	private String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

}
