/*
 * Drives Facebook actions requested by the web dashboard: linking, switching or signing up by a
 * Facebook account, reading profiles, importing the friend graph and posting to a wall. Each
 * public action marks the request as waiting, then starts an asynchronous call whose listener sets
 * the request status and performs the callback. Nested listeners are built with the enclosing
 * listener, or the request's default listener, as their delegate. Authorization runs only while a
 * Garbevan session is active. link and signup first clear WebView cookies and the stored Facebook
 * keys before authorizing.
 */
package com.garbevan.ui.controller;

import android.webkit.CookieManager;

import com.garbevan.Game;
import com.garbevan.InternalSettings;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.Splash;
import com.garbevan.User;
import com.garbevan.api.manager.FacebookManager;
import com.garbevan.api.manager.FacebookManagerListener;
import com.garbevan.api.manager.NullFacebookManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.http.HTTPDownload;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController extends NativeController {

    /**
     * Without an active session the listener gets a login failure at once, synchronously, and no
     * authorization is attempted.
     */
    private void startAuthorize(FacebookManagerListener listener) {
        if (GarbevanCore.getInstance().hasActiveSession()) {
            // authorize receives the caller's listener directly, so its login success, failure and
            // cancel events reach it.
            FacebookManager.authorize(listener);
        } else {
            listener.onFacebookLoginFailure("Garbevan doesn't have active session.");
        }
    }

    /**
     * Clears all WebView cookies and passes null for all three Facebook key arguments, but only
     * while a session is active; otherwise it does nothing.
     */
    private void deleteSettings() {
        final GarbevanController controller = GarbevanController.getInstance();
        if (GarbevanCore.getInstance().hasActiveSession()) {
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.removeAllCookie();
            controller.getInternalSettings().setFacebookKeys(null, null, null);
        }
    }

    public void link() {
        PNLog.i(LogFilter.SOCIAL, "Start link with Facebook.");
        request.waitForServerResponse();
        deleteSettings();
        startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
            @Override
            public void onFacebookLoginSuccess() {
                // Passing this as the delegate lets the inner listener forward link results to the
                // outer listener, whose own handling of link success and failure is the inherited
                // one.
                GarbevanController.getInstance().linkFacebook(new NullFacebookManagerListener(this) {
                    @Override
                    public void onFacebookLinkSuccess(UserModel model) {
                        // A null model is logged as an empty string.
                        PNLog.i(LogFilter.SOCIAL, "onFacebookLinkSuccess. " + (model == null ? "" : model.toString()));
                        ((FacebookManagerListener) delegate).onFacebookLinkSuccess(model);
                    }

                    @Override
                    public void onFacebookLoginFailure(String description) {
                        PNLog.w("onFacebookLoginFailure. " + description);
                        ((FacebookManagerListener) delegate).onFacebookLoginFailure(description);
                    }
                });
            }

            @Override
            public void onFacebookLoginFailure(String description) {
                // An authorization failure ends the request with the description, performs the
                // callback and completes the delegate.
                request.setAsError(description);
                request.performCallback();
                delegateOnComplete();
            }

            @Override
            public void onFacebookLoginCancel() {
                // On cancel with a dashboard, the web view goes back instead of replying; an error
                // reply is sent only when there is no dashboard.
                if (request.dashboard != null) {
                    request.dashboard.goBack();
                } else {
                    request.setAsError("Dashboard is null.");
                    request.performCallback();
                    delegateOnComplete();
                }
            }
        });
    }

    @Deprecated
    public void unlink() {
        request.waitForServerResponse();
        GarbevanController controller = GarbevanController.getInstance();
        try {
            // Logs out of the Facebook SDK before unlinking. A URL or network error from the
            // logout is reported at once, and unlink results go to a listener that delegates to
            // the request's default listener.
            FacebookManager.logout(controller.getAppContext());
            controller.unlinkFacebook(new NullFacebookManagerListener(request.defaultManagerListener));
        } catch (MalformedURLException e) {
            // Null exception messages are replaced by fixed descriptions.
            request.setAsError(e.getMessage() == null ? "URL format is invalid." : e.getMessage());
            request.performCallback();
            e.printStackTrace();
        } catch (IOException e) {
            request.setAsError(e.getMessage() == null ? "Network problem occurs in Facebook SDK." : e.getMessage());
            request.performCallback();
            e.printStackTrace();
        }
    }

    public void switch_by_account() {
        request.waitForServerResponse();
        startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
            @Override
            public void onFacebookLoginSuccess() {
                final GarbevanController controller = GarbevanController.getInstance();
                // The access token is read from internal settings after authorization succeeds,
                // then used to switch user by the Facebook social service.
                String accessToken = controller.getInternalSettings().getFacebookKey();
                controller.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this) {
                    // Maintenance and session creation each end the request here; other session
                    // events are left to the delegate.
                    @Override
                    public void onServerMaintenance() {
                        request.setAsError("Server maintenance.");
                        request.performCallback();
                        delegateOnComplete();
                    }
                    @Override
                    public void onSessionCreated(String session, User user, Game game, List<Splash> splashes) {
                        request.setAsOk();
                        request.performCallback();
                        delegateOnComplete();
                    }
                });
            }

            @Override
            public void onFacebookLoginFailure(String description) {
                request.setAsError(description);
                request.performCallback();
                delegateOnComplete();
            }

            @Override
            public void onFacebookLoginCancel() {
                // Same cancel handling as link: go back when a dashboard exists.
                if (request.dashboard != null) {
                    request.dashboard.goBack();
                } else {
                    request.setAsError("Dashboard is null.");
                    request.performCallback();
                    delegateOnComplete();
                }
            }
        });
    }

    /**
     * Signs in by Facebook, or registers the current guest. After clearing settings and
     * authorizing, it tries to switch to the user tied to the Facebook token. A not_found failure
     * while the player is a guest instead links Facebook to the guest account, reads the "me"
     * profile and renames the user from it.
     */
    public void signup_with_facebook() {
        request.waitForServerResponse();
        deleteSettings();
        startAuthorize(new NullFacebookManagerListener(request.defaultManagerListener) {
            @Override
            public void onFacebookLoginSuccess() {
                final GarbevanController controller = GarbevanController.getInstance();
                final String accessToken = controller.getInternalSettings().getFacebookKey();
                controller.switchUserBySocial(SessionManager.SocialServiceType.SocialServiceFacebook, accessToken, null, new NullSessionManagerListener(this) {
                    @Override
                    public void onFailure(GarbevanError error) {
                        // Only a guest with no account found for the token is linked. Every other
                        // failure, including not_found for a registered user, goes to the
                        // inherited onFailure.
                        if (controller.isGuest() && "not_found".equals(error.code)) {
                            controller.linkFacebook(new NullFacebookManagerListener(delegate) {
                                @Override
                                public void onFacebookLinkSuccess(UserModel model) {
                                    // After linking, the "me" profile supplies the new user name.
                                    controller.getFacebookManager().requestWithOptions("me", accessToken, new HTTPDownload.DownloadJSONFromURLInBackgroundListener() {
                                        @Override
                                        public void onSuccess(String str) {
                                            try {
                                                JSONObject obj = new JSONObject(str);
                                                // username is preferred, then first_name. With
                                                // neither, or with a body that isn't valid JSON, the
                                                // name becomes "Player" plus the user id, for
                                                // example Player42 for id 42.
                                                if (obj.has("username")) {
                                                    updateUser(obj.getString("username"));
                                                } else if (obj.has("first_name")) {
                                                    updateUser(obj.getString("first_name"));
                                                } else {
                                                    updateUser();
                                                }
                                            } catch (JSONException e) {
                                                updateUser();
                                            }
                                            // Home is loaded and OK is sent right after updateUser
                                            // returns; results of the rename reach its own
                                            // listener.
                                            loadHomeScreen(request);
                                            request.setAsOk();
                                            request.performCallback();
                                            delegateOnComplete();
                                        }

                                        @Override
                                        public void onFailure(HttpFailureException e) {
                                            // A failed profile request still renames the user to
                                            // the id-based name and replies OK.
                                            updateUser();
                                            loadHomeScreen(request);
                                            request.setAsOk();
                                            request.performCallback();
                                            delegateOnComplete();
                                        }

                                        private void updateUser() {
                                            updateUser("Player" + controller.getCurrentUser().getUserId());
                                        }

                                        // Each call issues one rename; a retry from the failure
                                        // listener below is a fresh call with the id-based name.
                                        private void updateUser(final String userNameCandidate) {
                                            controller.updateUserName(userNameCandidate, new NullUserManagerListener(delegate) {
                                                @Override
                                                public void onFailure(GarbevanError error) {
                                                    // A taken name retries with the id-based name. If
                                                    // that name is also taken, the failure is
                                                    // reported.
                                                    if ("already_exists".equals(error.code)
                                                            && !userNameCandidate.equals("Player" + controller.getCurrentUser().getUserId())) {
                                                        updateUser();
                                                    } else {
                                                        // Errors other than already_exists also take this
                                                        // path.
                                                        super.onFailure(error);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            super.onFailure(error);
                        }
                    }
                    @Override
                    public void onSessionCreated(String session, User user, Game game, List<Splash> splashes) {
                        // A session created for the Facebook user needs no linking or rename and
                        // ends the request OK.
                        request.setAsOk();
                        request.performCallback();
                        delegateOnComplete();
                    }
                });
            }

            @Override
            public void onFacebookLoginFailure(String description) {
                request.setAsError(description);
                request.performCallback();
                delegateOnComplete();
            }

            @Override
            public void onFacebookLoginCancel() {
                // Unlike link and switch_by_account, cancelling signup ends the request with an
                // error rather than going back.
                request.setAsError("login has been canceled.");
                request.performCallback();
                delegateOnComplete();
            }
        });
    }

    public void profile() {
        request.waitForServerResponse();
        final GarbevanController controller = GarbevanController.getInstance();
        controller.sendRequestToFacebook("me", controller.getInternalSettings().getFacebookKey(), new Garbevan.RequestToFacebookListener() {
            @Override
            public void onSuccess(String profile) {
                // The Facebook key from internal settings fetches the "me" profile. A body that
                // fails to parse leaves the object null, and it is still sent with OK under
                // "profile".
                JSONObject profile_at_json = null;
                try {
                    profile_at_json = new JSONObject(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.setAsOkWithObject(profile_at_json, "profile");
                request.performCallback();
            }
            @Override
            public void onFailure(HttpFailureException e) {
                PNLog.e("Facebook profile onFailure. message is " + e.getMessage());
                // Failures reply with the exception message.
                request.setAsError(e.getMessage());
                request.performCallback();
            }
        });
    }

    public void friend_profile() {
        request.waitForServerResponse();
        final String user_id = (String) request.getParams().get("user_id");
        // A missing or empty user_id fails at once without contacting Facebook.
        if (user_id == null || user_id.length() == 0) {
            PNLog.e("User_id is NULL.");
            request.setAsError();
            request.performCallback();
            return;
        }
        final GarbevanController controller = GarbevanController.getInstance();
        final InternalSettings settings   = controller.getInternalSettings();
        controller.sendRequestToFacebook(user_id, settings.getFacebookKey(), new Garbevan.RequestToFacebookListener() {
            @Override
            public void onSuccess(String profile) {
                JSONObject profile_at_json = null;
                try {
                    profile_at_json = new JSONObject(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.setAsOkWithObject(profile_at_json, "profile");
                request.performCallback();
            }
            @Override
            public void onFailure(HttpFailureException e) {
                // Unlike profile, failures here reply with a bare error.
                request.setAsError();
                request.performCallback();
            }
        });
    }

    public void import_graph() {
        request.waitForServerResponse();
        // Import results go to a listener that delegates to the request's default listener; this
        // method sets no status itself.
        GarbevanController.getInstance().getFacebookManager().importGrap(new NullFacebookManagerListener(request.defaultManagerListener));
    }

    public void post_to_wall() {
        request.waitForServerResponse();
        Map<String, String> map = request.getParams();
        String message = map.get("message");
        String user_id = map.get("user_id");
        // An empty or missing user_id posts to the token owner's own wall via "me". message is
        // passed on as given, even when absent.
        if (user_id == null || user_id.length() == 0) {
            user_id = "me";
        }
        final GarbevanController controller   = GarbevanController.getInstance();
        final InternalSettings settings     = controller.getInternalSettings();
        // Wall posts use the Facebook key stored in internal settings.
        controller.postToFacebookWall(user_id, settings.getFacebookKey(), message, new Garbevan.PostToFacebookWallListener() {
            @Override
            public void onSuccess(String response) {
                // Success replies OK without passing the response body on.
                request.setAsOk();
                request.performCallback();
            }
            @Override
            public void onFailure(HttpFailureException e) {
                PNLog.e("post_to_wall. Failure.");
                request.setAsError();
                request.performCallback();
            }
        });
    }

    public void all_users() {
    }

    public void random_users() {
    }

    public void number_of_users() {
    }


    /**
     * Takes the request explicitly and does nothing when it or its dashboard is null.
     */
    private void loadHomeScreen(NativeRequest request) {
        if (request == null || request.dashboard == null) {
            return;
        }
        request.dashboard.loadHome();
    }

}
