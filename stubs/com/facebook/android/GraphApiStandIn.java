/* Stand-in for Facebook's Graph API over HTTP (graph.facebook.com): a plain HTTP server on this
 * machine's loopback (127.0.0.1, a free port). Each request's access_token must be one that the
 * Facebook SDK stand-in handed out and still holds live (Facebook.getUserIdForToken); "me" in a
 * path is that token's user. POST keeps the form as a new post at its path (e.g. /{uid}/feed) and
 * answers its id; GET of "me" gives the user, GET of any other path {"data": [the posts kept
 * there]}. An unknown token gets Facebook's OAuth error with status 400. */
package com.facebook.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphApiStandIn {

    private final HttpServer mServer;
    /** Posts by graph path, with "me" put as the user id, oldest first. */
    private final Map<String, JSONArray> mPosts = new HashMap<String, JSONArray>();
    private int mPostCount;

    private GraphApiStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> serve(exchange));
        mServer.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static GraphApiStandIn start() throws IOException {
        return new GraphApiStandIn();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "http://127.0.0.1:port/": graph.facebook.com's place, as InternalSettings.mFacebookGraphBase takes it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        int status = 200;
        String body;
        try {
            // Only an access_token in the query or form is read here. The Graph service also takes
            // it from an Authorization header.
            String userId = Facebook.getUserIdForToken(params.get("access_token"));
            if (userId == null) {
                status = 400;
                body = new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
                        .put("code", 190).put("message", "Invalid OAuth access token.")).toString();
            } else {
                body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1)
                        .replaceFirst("^me(?=/|$)", userId), params, userId);
            }
        } catch (JSONException e) {
            status = 500;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String method, String path, Map<String, String> params, String userId) throws JSONException {
        if ("POST".equals(method)) {
            JSONObject post = new JSONObject().put("id", userId + "_" + (++mPostCount));
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getKey().equals("access_token")) {
                    post.put(param.getKey(), param.getValue());
                }
            }
            if (!mPosts.containsKey(path)) {
                mPosts.put(path, new JSONArray());
            }
            mPosts.get(path).put(post);
            return new JSONObject().put("id", post.getString("id")).toString();
        }
        // Any method but POST, DELETE included, is answered like GET here. The Graph service
        // deletes on DELETE.
        if (path.equals(userId)) {
            return new JSONObject().put("id", userId).toString();
        }
        JSONArray posts = mPosts.get(path);
        return new JSONObject().put("data", posts != null ? posts : new JSONArray()).toString();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
