/*
 * Wraps the server's user endpoints and resolves user icon URLs. Each request method gets the
 * shared HTTP service and session ID from GarbevanController, builds a list of name-value
 * parameters, starts the matching task with that list and returns the task; results reach the
 * UserManagerListener. The icon methods fill in a User's icon URL from several sources: the object
 * itself, the current user, a per-instance Twitter cache, a remote Twitter lookup or a Facebook
 * graph path. The list variant fans out to the single-user method and reports once every user has
 * called back. showLoginNotification posts a login notification with either a bundled icon or the
 * current user's downloaded icon.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.PlatformConfig;
import com.garbevan.R;
import com.garbevan.User;
import com.garbevan.User.UserIconType;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.tasks.UserBlockeesTask;
import com.garbevan.api.tasks.UserFindBySocialTask;
import com.garbevan.api.tasks.UserFollowTask;
import com.garbevan.api.tasks.UserFolloweesTask;
import com.garbevan.api.tasks.UserFollowersTask;
import com.garbevan.api.tasks.UserSearchTask;
import com.garbevan.api.tasks.UserSecureTask;
import com.garbevan.api.tasks.UserShowTask;
import com.garbevan.api.tasks.UserUnfollowTask;
import com.garbevan.api.tasks.UserUpdateTask;
import com.garbevan.api.util.SocialServiceConnector;
import com.garbevan.api.util.SocialServiceConnectorListener;
import com.garbevan.devel.PNLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public final class UserManager {

	/**
	 * Callback for getImageURLForUser; it receives the same User object that was passed in, with
	 * its icon URL filled in where one could be found.
	 */
	public interface getImageURLUserListener {
		public void onComplete(User user);
	}

	/**
	 * Callback for getImageURLForListUser; it receives the original list, which may be null or
	 * empty, after the entries have been processed.
	 */
	public interface getImageURLListUserListener {
		public void onComplete(List<User> users);
	}

	/**
	 * Maps a Twitter id to an icon URL. It is filled only when a remote Twitter lookup returns,
	 * and entries are never removed here, so a later request for the same id is answered without a
	 * network call.
	 */
	private HashMap<Integer, String> twitterIconCache = new HashMap<Integer, String>();

    /**
     * Fetches one user; a null user_id or include leaves that parameter out, so only session is
     * sent when both are null.
     */
    public final UserShowTask show(String user_id, String include, final UserManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserShowTask task = new UserShowTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        if (user_id != null) {
        	params.add(new BasicNameValuePair("user",user_id));
        }
        if (include != null) {
            params.add(new BasicNameValuePair("include",include));
        }
        task = (UserShowTask) task.execute(params);
        return task;
    }
    /**
     * Looks up users by their ids on the social network named by mode, sending all ids in one
     * comma-joined parameter.
     */
    public final UserFindBySocialTask findBySocial(String mode, List<String> id_array,final UserManagerListener listener) {

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("network",mode));
        StringBuilder sb = new StringBuilder();
        for (String id:id_array) {
            sb.append(id).append(',');
        }
        // The loop leaves a trailing comma that is cut off here: ["12","34"] builds "12,34," and
        // sends ids=12,34. An empty list leaves sb empty, so no ids parameter is sent.
        if (sb.length() > 1) {
            params.add(new BasicNameValuePair("ids",sb.substring(0,sb.length()-1)));
        }
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserFindBySocialTask task =
            (UserFindBySocialTask) new UserFindBySocialTask(httpService, listener)
                .execute(params);
        return task;
    }
    /**
     * Sends username, email, password and full name together with the session; values are put into
     * the pairs as given, with no checks here.
     */
    public final UserSecureTask secure(String uname, String email, String pwd, String fullname,
            final UserManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserSecureTask task = new UserSecureTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("username",uname));
        params.add(new BasicNameValuePair("email",email));
        params.add(new BasicNameValuePair("password",pwd));
        params.add(new BasicNameValuePair("fullname",fullname));
        task = (UserSecureTask) task.execute(params);
        return task;
    }

    /**
     * Requires an active session: without one it reports the not-logged-in error to the listener
     * (when one is given), starts nothing and returns null.
     */
    public final UserUpdateTask update(List<BasicNameValuePair> updated_params, final UserManagerListener listener) {
    	UserUpdateTask task = null;
    	if (!GarbevanCore.getInstance().hasActiveSession()) {
    		if (listener != null) {
        		listener.onFailure(GarbevanError.getNotLoggedInError());
			}
    	} else {
	        HTTPService httpService = GarbevanController.getInstance().getHttpService();
	        task = new UserUpdateTask(httpService, listener);
	        // The session pair is appended to the caller's own list, so that list is changed by
	        // this call.
	        updated_params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
	        task = (UserUpdateTask) task.execute(updated_params);
    	}
        return task;
    }
    /**
     * Needs an active session like update; otherwise it returns null after reporting the
     * not-logged-in error through listener.onFailure.
     */
    public final UserFollowTask follow(String user_id, final UserManagerListener listener) {
    	UserFollowTask task = null;

    	if (GarbevanCore.getInstance().hasActiveSession()) {
	        HTTPService httpService = GarbevanController.getInstance().getHttpService();
	        task = new UserFollowTask(httpService, listener);
	        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
	        params.add(new BasicNameValuePair("user", user_id));
	        task = (UserFollowTask) task.execute(params);
    	}
    	else {
    		listener.onFailure(GarbevanError.getNotLoggedInError());
    	}
        return task;
    }
    /**
     * Unlike follow, runs no session check and always starts the task.
     */
    public final UserUnfollowTask unfollow(String user_id, final UserManagerListener listener) {
		HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserUnfollowTask task = new UserUnfollowTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("user", user_id));
        task = (UserUnfollowTask) task.execute(params);
        return task;

    }
    /**
     * Pages through the followers of user_id; when user_id is null, no user parameter is sent.
     * offset and limit are always sent exactly as given.
     */
    public final UserFollowersTask followers(String user_id, int offset, int limit, final UserManagerListener listener) {
    	HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserFollowersTask task = new UserFollowersTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        if (user_id != null) {
            params.add(new BasicNameValuePair("user", user_id));
        }
        params.add(new BasicNameValuePair("offset",String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit",String.valueOf(limit)));
        task = (UserFollowersTask) task.execute(params);
        return task;
    }
    /**
     * Same parameters and rules as followers, for the users that user_id follows.
     */
    public final UserFolloweesTask following(String user_id, int offset, int limit, final UserManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserFolloweesTask task = new UserFolloweesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session",GarbevanController.getSessionID()));
        if (user_id != null) {
            params.add(new BasicNameValuePair("user", user_id));
        }
        params.add(new BasicNameValuePair("offset",String.valueOf(offset)));
        params.add(new BasicNameValuePair("limit",String.valueOf(limit)));
        task = (UserFolloweesTask) task.execute(params);
        return task;
    }
    /**
     * query is always included; country, gender and among are added only when non-null.
     */
    public final UserSearchTask search(String query, String country, String gender, int offset, int limit, String among, final UserManagerListener listener) {
        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserSearchTask task = new UserSearchTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
        params.add(new BasicNameValuePair("query", query));
        if (country != null) {
            params.add(new BasicNameValuePair("country", country));
        }
        if (gender != null) {
            params.add(new BasicNameValuePair("gender", gender));
        }
        if (among != null) {
        	params.add(new BasicNameValuePair("among", among));
        }
        // Paging is sent only as a pair. With offset 0 and limit 20 both go out; if either test
        // fails, for example limit 0, neither is sent.
        if (offset >= 0 && limit > 0) {
            params.add(new BasicNameValuePair("offset",String.valueOf(offset)));
            params.add(new BasicNameValuePair("limit",String.valueOf(limit)));
        }
        task = (UserSearchTask) task.execute(params);
        return task;
    }

    /**
     * Unlike search, offset and limit are checked separately, so offset 10 with limit -1 sends
     * only offset=10.
     */
    public final UserBlockeesTask blockees(int offset, int limit, final UserManagerListener listener) {

        HTTPService httpService = GarbevanController.getInstance().getHttpService();
        UserBlockeesTask task = new UserBlockeesTask(httpService, listener);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

//      :offset and :limit Optional
        if (offset >=0) {
            params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        }
        if (limit >= 0) {
            params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        }
        task = (UserBlockeesTask) task.execute(params);
        return task;

    }

    /**
     * Calls listener.onComplete with the same object after trying sources in order: an existing
     * URL, then the current user's data, then a lookup by icon type. On a Twitter cache miss the
     * callback comes when the remote lookup answers; every other path calls back before returning.
     */
    public void getImageURLForUser(final User user, final getImageURLUserListener listener) {
        if (user.getIconUrl() != null) {
        	// call callback when already user has IconURL
        	listener.onComplete(user);
        }
        else {
        	User currentUser = GarbevanController.getInstance().getCurrentUser();
            // When user is the current user, its icon data is copied only if the current user's
            // type is DEFAULT or it already has a URL. Otherwise the lookup below runs by icon
            // type.
            if (user.getUserId() == currentUser.getUserId()) {
				if (currentUser.getIconType() == UserIconType.DEFAULT || currentUser.getIconUrl() != null) {
	            	user.setIconType(currentUser.getIconType());
	            	user.setIconUrl(currentUser.getIconUrl());
                	listener.onComplete(user);
                    return;
				}
            }
            
            switch (user.getIconType()) {
            case TWITTER:
            	{
	                final int userId = user.getTwitterId();
	                // try to get image from cache
	                String twitterCachedURL = twitterIconCache.get(userId);
	                // A cached URL for this Twitter id is applied and reported at once, with no
	                // network call.
	                if (twitterCachedURL != null) {
	                	// hit cache
	                	user.setIconUrl(twitterCachedURL);
	                	listener.onComplete(user);
	                    return;
	                }
	                // missed cache
	                SocialServiceConnector ssc = new SocialServiceConnector();
	                HTTPService httpService = GarbevanController.getInstance().getHttpService();
	                // On a miss, the lookup runs through SocialServiceConnector and this method
	                // returns before the callback. The result is set on user, reported, then
	                // cached under the Twitter id.
	                ssc.getIconUrlFromTwitterId(httpService, String.valueOf(userId), new SocialServiceConnectorListener() {
	
	                	@Override
	                    public void onGetTwitterIconUrl(String iconUrl) {
	                		user.setIconUrl(iconUrl);
	                		listener.onComplete(user);
	                		// store this icon url to cache
	                        twitterIconCache.put(userId, iconUrl);
	                	}
	                });
            	}
                break;
            case FACEBOOK:
                if (user.getFacebookId() != null) {
                    // The graph picture path is built from the Facebook id alone, with no network
                    // call.
                    String facebookIconUrl = "http://graph.facebook.com/" + user.getFacebookId() + "/picture";
                	user.setIconUrl(facebookIconUrl);
                }
                else {
                    PNLog.w("icontype is Facebook. but don't find Facebook id.");
                }
                // Called whether or not an id was found, so the listener always hears back; the
                // URL stays null when the id is missing.
                listener.onComplete(user);
            	break;
            case DEFAULT:
            // DEFAULT and any other type leave the URL unset and report at once.
            default:
            	listener.onComplete(user);
            	break;
            }
        }
    }
    /**
     * A null or empty list is handed straight back. Otherwise one shared listener counts callbacks
     * and reports the whole list when the count reaches the list size. With 3 users, the third
     * onComplete makes completed 3 and fires listener.onComplete(users).
     */
    public void getImageURLForListUser(final List<User> users, final getImageURLListUserListener listener) {
        if (users == null) {
            listener.onComplete(users);
            return;
        }
        final int userNum = users.size();
        if (userNum == 0) {
            listener.onComplete(users);
            return;
        }
        // reports the whole list once every user has been resolved
        getImageURLUserListener l =
        	new getImageURLUserListener() {
        		// The counter lives in the anonymous listener, so every per-user call for this
        		// list increments the same value.
        		int completed = 0;
				@Override
				public void onComplete(User user) {
					if (userNum == ++completed) {
						listener.onComplete(users);
					}
				}
			};
        for (User u:users) {
            getImageURLForUser(u,l);
        }
    }

    // display Login Notification
    public void showLoginNotification() {
        // Nothing is shown when the controller instance is null.
        GarbevanController garbevan = GarbevanController.getInstance();
        if (garbevan != null) {
            User user = garbevan.getCurrentUser();
            NotificationManager nm = garbevan.getNotificationManager();
            Context context = garbevan.getAppContext();
            // if use Garbevan icon
            if (PlatformConfig.getInstance().isUseGarbevanIconOnNotification()) {
                // With the platform icon option on, the bundled drawable is used and nothing is
                // downloaded.
                int image_id = R.drawable.pn_notification_garbevan_icon;
                nm.show(context.getResources(),image_id, R.string.PN_LOGIN_Succeed,
                                R.string.PN_LOGIN_Welcome_user,
                                new Object[]{user.getDisplayname()});
            }
            // use User Icon
            else {
                Drawable dicon = null;
                int image_id = R.drawable.pn_default_user_icon;
                // download Image URL
                try {
                    if (user.getIconUrl() != null) {
                        URL image_url = new URL(user.getIconUrl());
                        if (user.getIconType() == UserIconType.FACEBOOK) {
                            InputStream is = image_url.openStream();
                            dicon = new BitmapDrawable(BitmapFactory.decodeStream(is));
                        }
                        else {
                            URLConnection con = image_url.openConnection();
                            dicon = Drawable.createFromStream(con.getInputStream(), "icon");
                        }
                    }
                }
                catch(Exception e) {
                    // Any failure, such as a malformed URL or a network error, is only printed,
                    // leaving dicon null.
                    e.printStackTrace();
                }
                // A null dicon, from a missing URL or a failed download, falls back to the default
                // user icon resource.
                if (dicon == null) {
                    nm.show(context.getResources(),image_id, R.string.PN_LOGIN_Succeed,
                            R.string.PN_LOGIN_Welcome_user,
                            new Object[]{user.getDisplayname()});
                }
                else {
                    nm.show(context.getResources(),dicon, R.string.PN_LOGIN_Succeed,
                            R.string.PN_LOGIN_Welcome_user,
                            new Object[]{user.getDisplayname()});
                }
            }
        }
    }

}
