/*
 * Answers the dashboard's user requests. Each public method reads string parameters from the
 * inherited request and calls GarbevanController or its UserManager; some then turn the result
 * into a JSON string for the page. The list and single-user handlers chain two asynchronous steps:
 * the server fetch, then an image-URL lookup. That lookup's onComplete builds the JSON, sets
 * request.response, calls request.performCallback() and then delegateOnComplete(). The block,
 * find, follow, friends, secure, unblock, unfollow and push handlers only pass a fixed server path
 * to the inherited asyncRequest. Listeners built on request.defaultManagerListener override just
 * their success callback; every other callback keeps the behaviour of the NullUserManagerListener
 * or NullSessionManagerListener wrapped around it.
 */
package com.garbevan.ui.controller;

import com.garbevan.Install;
import com.garbevan.GarbevanController;
import com.garbevan.User;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.networklmpl.http.models.UserModel;
import com.garbevan.api.util.SocialServiceConnectorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges dashboard user requests to GarbevanController. Each handler calls
 * request.waitForServerResponse() first, then later fills request.response and calls
 * performCallback() from the listener.
 */
public class UserController extends NativeController {
    
    /**
     * Fetches with a null user and a null include argument. On success it answers with the locally
     * held current user, not the fetched object, as {"status":"ok","current_user":{...}}. If
     * either put throws JSONException, the trace is printed and response, performCallback and
     * delegateOnComplete are all skipped.
     */
    public void update_current_user() {
        request.waitForServerResponse();
        GarbevanController.getInstance().getUser(null, null, new NullUserManagerListener( request.defaultManagerListener ) {

            public void onUserShowSuccess(User user, List<Install> installs) {
                // Runs before serializing, so the current_user JSON already carries the secure
                // status just copied from the fetched user.
                GarbevanController.getInstance().getCurrentUser().updateSecureStatus(user);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "ok");
                    jsonObject.put("current_user", GarbevanController.getInstance().getCurrentUser().toJSONObject());
                    request.response = jsonObject.toString();

                    request.performCallback();
                    delegateOnComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Credentials come from the account and password parameters. Nothing in this method writes
     * request.response or calls performCallback, so completion is left to the
     * NullSessionManagerListener built from request.defaultManagerListener.
     */
    public void switch_by_password() {
        request.waitForServerResponse();
        Map<String, String>params = request.getParams();
        String garbevanId = params.get("account");
        String password = params.get("password");
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.switchUserByGarbevan(garbevanId, password, new NullSessionManagerListener(request.defaultManagerListener));
    }

    /**
     * Offset and limit stay -1 when the parameter is absent; for example offset=20 with no limit
     * passes (20, -1). A present but non-numeric value makes Integer.valueOf throw
     * NumberFormatException after waitForServerResponse has already been called.
     */
    public void blockees() {
        request.waitForServerResponse();
        int offset = -1;
        int limit = -1;
        Map<String, String> params = request.getParams();
        if (params.get("offset") != null) {
            offset = Integer.valueOf(params.get("offset"));
        }
        if (params.get("limit") != null) {
            limit = Integer.valueOf(params.get("limit"));
        }
        
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getUserBlockees(offset, limit, new NullUserManagerListener( request.defaultManagerListener ) {

            @Override
            public void onUserBlockeesSuccess(final List<User> blockees) {
                GarbevanController garbevan = GarbevanController.getInstance();
                // The JSON is built only inside this lookup's onComplete, so the page receives
                // nothing until image URLs have been requested for every blockee.
                garbevan.getUserManager().getImageURLForListUser(blockees, new UserManager.getImageURLListUserListener()
                        {
                            @Override
                            public void onComplete(List<User> user) {
                                
                                JSONObject jObject = new JSONObject();
                                JSONArray jArray = new JSONArray();

                                // Serializes the captured blockees list rather than the onComplete
                                // argument; an empty list yields "blockees":[].
                                for (User u : blockees) {
                                    jArray.put(u.toJSONObject());
                                }

                                // Unlike update_current_user, a JSONException here is only
                                // printed. The response is still set to whatever was put, and the
                                // callback still fires.
                                try {
                                    jObject.put("blockees", jArray);
                                    jObject.put("status", "ok");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                request.response = jObject.toString();
                                request.performCallback();
                                delegateOnComplete();
                            }

                        });
            }

        });
    }
    
    /**
     * Hands the server path to the inherited asyncRequest; this class sets up no listener or JSON
     * for it.
     */
    public void block() {
        asyncRequest("/user/block");
    }
    
    /**
     * Uses the /user/search path through asyncRequest. search() below instead calls
     * GarbevanController.userSearch with parsed filters and builds its own JSON.
     */
    public void find() {
        asyncRequest("/user/search");
    }
    
    public void follow() {
        asyncRequest("/user/follow");
    }
    
    /**
     * Every filter is optional: string filters stay null, and offset and limit stay -1 when
     * missing. For example, query=abc&limit=10 calls userSearch("abc", null, null, null, -1, 10,
     * null, ...). The reply is {"users":[...],"status":"ok"}.
     */
    public void search() {
        request.waitForServerResponse();
        String query = null;
        String country = null;
        String age = null;
        String gender = null;
        int offset = -1;
        int limit = -1;
        String among = null;

        Map<String, String>params = request.getParams();
        if (params.get("query") != null) {
            query = params.get("query");
        }
        if (params.get("country") != null) {
            country = params.get("country");
        }
        if (params.get("age") != null) {
            age = params.get("age");
        }
        if (params.get("gender") != null) {
            gender = params.get("gender");
        }
        // A non-numeric offset or limit throws NumberFormatException from Integer.valueOf before
        // the search starts.
        if (params.get("offset") != null) {
            offset = Integer.valueOf(params.get("offset"));
        }
        if (params.get("limit") != null) {
            limit = Integer.valueOf(params.get("limit"));
        }
        if (params.get("among") != null) {
            among = params.get("among");
        }

        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.userSearch(query, country, age, gender, offset, limit, among, new NullUserManagerListener( request.defaultManagerListener ) {

            @Override
            public void onUserSearchSuccess(final List<User> friends) {

                GarbevanController garbevan = GarbevanController.getInstance();
                garbevan.getUserManager().getImageURLForListUser(friends, new UserManager.getImageURLListUserListener()
                        {
                            @Override
                            public void onComplete(List<User> users) {                                            
                                      
                                JSONObject jObject = new JSONObject();      
                                JSONArray jArray = new JSONArray();
                                
                                // Serializes friends, the list from the search callback, not the
                                // users argument of onComplete.
                                for (User u : friends) {
                                    jArray.put(u.toJSONObject());
                                }
                                
                                try {
                                    jObject.put("users", jArray);
                                    jObject.put("status", "ok");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                request.response = jObject.toString();         
                                request.performCallback();
                                delegateOnComplete();
                                
                            }

                        });
            }

        });
    }
    
    /**
     * Unlike blockees and search, a missing offset defaults to 0 rather than -1. The reply is
     * {"followees":[...]} with no status key.
     */
    public void followees() {
        request.waitForServerResponse();
        Map<String, String>params = request.getParams();
        String user = params.get("user");
        int offset = 0;
        if (params.get("offset") != null) {
            offset = Integer.parseInt(params.get("offset"));
        }
        // limit is mandatory: when the parameter is absent, Integer.parseInt(null) throws
        // NumberFormatException.
        int limit = Integer.parseInt(params.get("limit"));
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getUserFollowing(user, offset, limit, new NullUserManagerListener( request.defaultManagerListener ) {

            @Override
            public void onUserFolloweesSuccess(final List<User> followees) {
                GarbevanController garbevan = GarbevanController.getInstance();
                garbevan.getUserManager().getImageURLForListUser(followees, new UserManager.getImageURLListUserListener()
                        {
                            @Override
                            public void onComplete(List<User> user) {
                                
                                JSONObject jObject = new JSONObject();
                                JSONArray jArray = new JSONArray();
                                for (User u : followees) {
                                    jArray.put(u.toJSONObject());
                                }
                                try {
                                    jObject.put("followees", jArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                request.response = jObject.toString();
                                request.performCallback();
                                delegateOnComplete();
                            }

                        });
                
                
            }

        });
    }
    
    /**
     * Mirrors followees, calling getUserFollowers and using the key followers. Offset defaults to
     * 0, limit must be present, and the reply has no status key.
     */
    public void followers() {
        request.waitForServerResponse();
        Map<String, String>params = request.getParams();
        String user = params.get("user");
        int offset = 0;
        if (params.get("offset") != null) {
            offset = Integer.parseInt(params.get("offset"));
        }        
        int limit = Integer.parseInt(params.get("limit"));
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getUserFollowers(user, offset, limit, new NullUserManagerListener( request.defaultManagerListener ) {

            @Override
            public void onUserFollowersSuccess(final List<User> followers) {
                GarbevanController garbevan = GarbevanController.getInstance();
                garbevan.getUserManager().getImageURLForListUser(followers, new UserManager.getImageURLListUserListener()
                        {
                            @Override
                            public void onComplete(List<User> user) {                                            
                                      
                                JSONObject jObject = new JSONObject();      
                                JSONArray jArray = new JSONArray();
                                
                                for (User u : followers) {
                                    jArray.put(u.toJSONObject());
                                }

                                try {
                                    jObject.put("followers", jArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                request.response = jObject.toString();
                                request.performCallback();
                                delegateOnComplete();
                            }

                        });
            }

        });
    }
    
    /**
     * friends, secure, unblock, unfollow and push follow the same pattern as block: a fixed path
     * handed to asyncRequest.
     */
    public void friends() {
        asyncRequest("/user/friends");
    }
    
    public void secure() {
        asyncRequest("/user/secure");
    }
    
    /**
     * user and include are passed through as given, or null when absent. After the image lookup
     * the reply is {"user":{...}}, built from the User handed to onComplete, which shadows the
     * outer parameter; there is no status key.
     */
    public void show() {
        request.waitForServerResponse();
        Map<String, String>params = request.getParams();
        String user = params.get("user");
        String include = params.get("include");
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getUser(user, include, new NullUserManagerListener( request.defaultManagerListener ) {

            @Override
            public void onUserShowSuccess(final User user, List<Install> installs) {
                GarbevanController garbevan = GarbevanController.getInstance();
                garbevan.getUserManager().getImageURLForUser(user, new UserManager.getImageURLUserListener()
                        {

                            @Override
                            public void onComplete(User user) {
            
                                JSONObject jObject = new JSONObject();
            
                                try {
                                    jObject.put("user", user.toJSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                request.response = jObject.toString();
                                request.performCallback();
                                delegateOnComplete();
                            }

                        });
                
            }

        });
    }
    
    public void unblock() {
        asyncRequest("/user/unblock");
    }
    
    public void unfollow() {
        asyncRequest("/user/unfollow");
    }
    
    /**
     * Every request parameter is copied unchanged into a name/value list for updateUser, so the
     * page decides which fields are sent.
     */
    public void update() {
        request.waitForServerResponse();
        GarbevanController garbevan = GarbevanController.getInstance();
        // When getInstance() returns null the request is answered as an error at once. That branch
        // calls performCallback but not delegateOnComplete.
        if (garbevan != null) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            Map<String, String> oldParams = request.getParams();
            // Raw Map.Entry with casts; the values are already String because getParams returns
            // Map<String, String>.
            for (@SuppressWarnings("rawtypes")
			Map.Entry e : oldParams.entrySet()) {
                params.add(new BasicNameValuePair((String)e.getKey() , (String)e.getValue()));
            }
            garbevan.updateUser(params, new NullUserManagerListener( request.defaultManagerListener ) {
    
                // The reply's user object is built from the returned UserModel. Numbers are turned
                // into strings, so a user id of 42 is sent as "42", and the icon type goes through
                // toString().
                public void onUserUpdateSuccess(UserModel user) {
                    User modifiedUser = new User(user);
                    JSONObject result = new JSONObject();
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("id", String.valueOf( modifiedUser.getUserId() ));
                        jObject.put("username", modifiedUser.getUsername());
                        jObject.put("country", modifiedUser.getCountryCode());
                        jObject.put("icon_used", modifiedUser.getIconType().toString());
                        jObject.put("icon_url", modifiedUser.getIconUrl());
                        jObject.put("friends_count", String.valueOf( modifiedUser.getFriendsCount() ));
                        jObject.put("enrollments_count", String.valueOf( modifiedUser.getEnrollmentsCount() ));
                        result.put("status", "ok");
                        result.put("user", jObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
    
                    // Passes the whole {status, user} object to setAsOkWithObject under the name
                    // result, instead of writing request.response directly as the list handlers
                    // do.
                    request.setAsOkWithObject( result, "result" );
                    request.performCallback();
                    delegateOnComplete();
                }
    
            });
        } else {
            request.setAsError();
            request.performCallback();
        }
    }
    
    /**
     * Looks up an icon URL for the user_id parameter through the social service connector, using
     * the controller's HTTP service. The listener is a plain SocialServiceConnectorListener, not
     * one wrapped around request.defaultManagerListener. Its callback calls performCallback
     * without delegateOnComplete.
     */
    public void twitterIconUrl() {
        request.waitForServerResponse();
        Map<String, String> params = request.getParams();
        GarbevanController garbevan = GarbevanController.getInstance();
        garbevan.getSocialServiceConnector().getIconUrlFromTwitterId(garbevan.getHttpService(), params.get( "user_id" ), new SocialServiceConnectorListener() {

            @Override
            public void onGetTwitterIconUrl(String url) {
                request.setAsOkWithObject( url, "url" );
                request.performCallback();
            }
            
        });
    }
    
    public void push() {
        asyncRequest("/user/push");               
    }
    
}
