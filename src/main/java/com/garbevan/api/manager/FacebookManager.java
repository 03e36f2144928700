/*
 * Connects the current player's account to Facebook. authorize runs the Facebook SDK login dialog
 * and stores the returned access token in InternalSettings. link then sends that stored token to
 * the server through a FacebookLinkTask and refreshes the locally saved user. unlink, importGrap
 * and verify start further server tasks, while postToWall and requestWithOptions call the Graph
 * API directly with a token the caller supplies. All instances share one lazily created Facebook
 * object, and onFacebookAuthorize must be given the activity result so the SDK can finish a login
 * that authorize started.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.User;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HTTPUpload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.tasks.FacebookImportTask;
import com.garbevan.api.tasks.FacebookLinkTask;
import com.garbevan.api.tasks.FacebookUnlinkTask;
import com.garbevan.api.tasks.SocialTokensTask;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class FacebookManager {

    /**
     * Shared by every FacebookManager instance and created on first use by getFacebook, so the SDK
     * login state that authorize starts is the same one that onFacebookAuthorize and logout later
     * see.
     */
    private static Facebook mFacebook = null;

    /**
     * Holds one element whose text lists the permissions separated by commas; authorize passes
     * this array to the SDK unchanged.
     */
    public static final String[] FB_PERMISSION = new String[] {
        "user_about_me, user_birthday, read_friendlists, offline_access, read_stream, publish_stream"
    };

    /**
     * Synchronized so that concurrent first callers build only one Facebook object from the
     * configured app ID; every later call returns that same object.
     */
    private static synchronized Facebook getFacebook() {
        if (mFacebook == null) {
            mFacebook = new Facebook(InternalSettings.mFacebookAppID);
        }
        return mFacebook;
    }

    /**
     * Forwards an activity result to the SDK so a dialog started by authorize can complete; the
     * result is dropped when there is no controller or no active session.
     */
    public void onFacebookAuthorize(int requestCode, int resultCode, Intent data) {
        if (GarbevanController.getInstance() == null || GarbevanCore.getInstance().hasActiveSession() == false) {
            return;
        }
        if (getFacebook() != null) {
            getFacebook().authorizeCallback(requestCode, resultCode, data);
        }
    }

    public static final void authorize(final FacebookManagerListener listener) {
        // Each of the four SDK outcomes calls one specific listener method and then onComplete, so
        // a caller can treat onComplete as the single end signal of a login attempt.
        getFacebook().authorize(GarbevanController.getMainActivity(), FB_PERMISSION, new Facebook.DialogListener() {

            public void onComplete(Bundle values) {
                // Saves the token and its expiry text exactly as the bundle returned them,
                // together with the app ID; link later reads this key and refuses to run while it
                // is null or empty.
                GarbevanController.getInstance().getInternalSettings().setFacebookKeys(
                        InternalSettings.mFacebookAppID,
                        values.getString("access_token"),
                        values.getString("expires_in"));
                listener.onFacebookLoginSuccess();
                listener.onComplete();
            }

            public void onError(DialogError e) {
                PNLog.w("onError has been called by Facebook SDK. error is " + ((e == null) ? "NULL" : e.getMessage()));
                listener.onFacebookLoginFailure("onError has been called by Facebook SDK.");
                listener.onComplete();
            }

            public void onFacebookError(FacebookError e) {
                PNLog.w("onFacebookError has been called by Facebook SDK. error is " + ((e == null) ? "NULL" : e.getMessage()));
                listener.onFacebookLoginFailure("onFacebookError has been called by Facebook SDK.");
                listener.onComplete();
            }

            public void onCancel() {
                PNLog.d(LogFilter.SOCIAL, "onCancel has been called by Facebook SDK.");
                listener.onFacebookLoginCancel();
                listener.onComplete();
            }

         });
    }

    /**
     * Only delegates to the shared SDK object and leaves the keys saved by authorize in place;
     * unlink is what resets them.
     */
    public static final void logout(Context context) throws MalformedURLException, IOException {
        getFacebook().logout(context);
    }

    /**
     * Returns null without any callback when listener is null. It also returns null, after
     * reporting a failure and onComplete, when no Facebook key is stored or no session is active,
     * checked in that order. Otherwise it returns the started task.
     */
    public final FacebookLinkTask link(final FacebookManagerListener listener) {
        if (listener != null) {
            final GarbevanController pnController = GarbevanController.getInstance();
            final InternalSettings settings = pnController.getInternalSettings();
            if (settings.getFacebookKey() == null || settings.getFacebookKey().length() == 0) {
                String msg = "GarbevanController hadn't authorized the Facebook.";
                // Error code 0, with the same text in every message field, marks the case where
                // authorize has not stored a key.
                listener.onFailure(new GarbevanError(null, 0, msg, msg, msg));
                listener.onComplete();
                return null;
            }
            if (GarbevanCore.getInstance().hasActiveSession() == false) {
                listener.onFailure(GarbevanError.getNotLoggedInError());
                listener.onComplete();
                return null;
            }

            final HTTPService httpService = pnController.getHttpService();
            // The wrapper forwards the other callbacks to listener; only the success path is
            // overridden, so the local user is updated before the caller hears of it.
            FacebookLinkTask task = new FacebookLinkTask(httpService, new NullFacebookManagerListener(listener) {
                public void onFacebookLinkSuccess(UserModel userModel) {
                    User user = pnController.getCurrentUser();
                    // Applies the server's user fields first, then switches the icon to the
                    // Facebook one and saves both the icon and the user data, so the linked state
                    // survives a restart.
                    user.updateFieldsFromUserModel(userModel);

                    // initialize icon.
                    user.setFacebookIconUrl();
                    pnController.saveCurrentUserIcon();
                    Preferences.saveCurrentUserData(pnController.getAppContext(), user);

                    ((FacebookManagerListener) delegate).onFacebookLinkSuccess(userModel);
                    delegateOnComplete();
                }
            });
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            params.add(new BasicNameValuePair("network", "facebook"));
            // Sends the token that authorize saved, which is why the empty-key check above must
            // pass first.
            params.add(new BasicNameValuePair("token", pnController.getInternalSettings().getFacebookKey()));
            return (FacebookLinkTask) task.execute(params);
        }
        return null;
    }

    /**
     * Unlike link, accepts a null listener: the failure and success notifications are skipped, but
     * the task still runs.
     */
    public final FacebookUnlinkTask unlink(final FacebookManagerListener listener) {
        if (GarbevanCore.getInstance().hasActiveSession() == false) {
            if (listener != null) {
                listener.onFailure(GarbevanError.getNotLoggedInError());
                listener.onComplete();
            }
            return null;
        }
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        FacebookUnlinkTask task = new FacebookUnlinkTask(httpService, new NullFacebookManagerListener(listener) {
            public void onFacebookUnlinkSuccess(UserModel userModel) {
                GarbevanController garbevan = GarbevanController.getInstance();

                // reset facebook key
                garbevan.getInternalSettings().setFacebookKeys(null, null, null);

                // reset facebook status
                User user = garbevan.getCurrentUser();
                user.resetFacebookStatus();

                garbevan.saveCurrentUserIcon();
                Preferences.saveCurrentUserData(garbevan.getAppContext(), user);

                if (listener != null) {
                    listener.onFacebookUnlinkSuccess(userModel);
                }
                delegateOnComplete();
            }
        });
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("network", "facebook"));
        return (FacebookUnlinkTask) task.execute(params);
    }

    /**
     * Sends only the session, and the listener goes to the task unwrapped, so no local user data
     * is changed here.
     */
    public final FacebookImportTask importGrap(FacebookManagerListener listener) {
        final HTTPService httpService = GarbevanController.getInstance().getHttpService();
        FacebookImportTask task = new FacebookImportTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        return (FacebookImportTask) task.execute(params);
    }

    /**
     * Fetches all social tokens with the game secret and picks the one stored under facebook. A
     * missing entry reports not_linked with code -1, and onComplete follows in both cases.
     */
    public final SocialTokensTask verify(SocialServiceManager socials, final FacebookManagerListener facebookManagerlistener) {
        GarbevanController garbevan = GarbevanController.getInstance();
        return socials.tokens(garbevan.getConfig().getGameSecret(), new NullSocialServiceManagerListener(facebookManagerlistener) {
            public void onTokensSuccess(TokensModel tokensModel) {
                TokensModel.Token token = tokensModel.tokens.get("facebook");
                if (token != null) {
                    verifyToken(token, (FacebookManagerListener)delegate);
                } else {
                    ((FacebookManagerListener)delegate).onFailure(
                            new GarbevanError(null, -1, "not_linked", "not_linked", "Not linked with Facebook"));
                }
                delegateOnComplete();
            }
        });
    }

    /**
     * Reports success synchronously from the token's ID and access token, with an empty string and
     * true as the other two arguments. It makes no network call and throws
     * IllegalArgumentException if either argument is null.
     */
    public void verifyToken(TokensModel.Token token, FacebookManagerListener facebookManagerListener) throws IllegalArgumentException {
        if (token == null || facebookManagerListener == null) {
            throw new IllegalArgumentException();
        }
        facebookManagerListener.onFacebookVerifySuccess(token.getId(), "", token.getAccessToken(), true);
    }

    /**
     * Posts message to the feed of uid through the Graph API: uid 12345 gives the graph base
     * followed by 12345/feed. Without an active session the listener gets a failure wrapping not
     * logged in, and nothing is sent.
     */
    public final void postToWall(String uid, String message, String facebook_access_token, final HTTPUpload.UploadFileToURLListener listener) {
        if (GarbevanCore.getInstance().hasActiveSession() == false) {
            listener.onFailure(new HttpFailureException(new Exception("not logged in.")));
            return;
        }

        String urlString = InternalSettings.mFacebookGraphBase + uid + "/feed";
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("access_token", facebook_access_token));
        params.add(new BasicNameValuePair("message", message));

        HTTPUpload upload = new HTTPUpload();
        upload.uploadFileToURL(urlString, params, listener);
    }

    /**
     * options is appended to the Graph API base exactly as given, so it must be a path relative to
     * that base; the token is the only parameter, and the JSON is fetched in the background.
     */
    public final void requestWithOptions(String options, String facebook_access_token, final HTTPDownload.DownloadJSONFromURLInBackgroundListener listener) {
        if (GarbevanCore.getInstance().hasActiveSession() == false) {
            listener.onFailure(new HttpFailureException(new Exception("not logged in.")));
            return;
        }

        String urlString = InternalSettings.mFacebookGraphBase + options;
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("access_token", facebook_access_token));

        HTTPDownload.downloadJSONFromURLInBackground(urlString, params, listener);
    }

}
