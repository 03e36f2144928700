/* Stand-in for Twitter's API (api.twitter.com and the old twitter.com/users/show): a plain HTTP
 * server on this machine's loopback (127.0.0.1, a free port) that checks OAuth 1.0a HMAC-SHA1
 * signatures and answers the OAuth request-token, authorize and access-token steps (and xAuth),
 * verify credentials, status update (with media), create friendship, followers ids, friends ids
 * and users/show, under both the /1/ and /1.1/ prefixes. It keeps what it is sent: the statuses
 * posted and the friendships created. Apps and users exist only once a caller adds them. */
package com.garbevan.stub.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiStandIn {

    /** A status as it was posted. */
    public static class Status {
        public final long id;
        public final long userId;
        public final String text;
        /** The attached image, or null. */
        public final byte[] media;
        final Date createdAt = new Date();

        Status(long id, long userId, String text, byte[] media) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.media = media;
        }
    }

    private static class User {
        final long id;
        final String screenName;
        final String password;
        /** Ids of the users this user follows. */
        final Set<Long> friends = new LinkedHashSet<Long>();

        User(long id, String screenName, String password) {
            this.id = id;
            this.screenName = screenName;
            this.password = password;
        }
    }

    private static class Token {
        final String consumerKey;
        final String secret;
        /** Request tokens: the callback, and the user and verifier once authorized. */
        String callback;
        User user;
        String verifier;

        Token(String consumerKey, String secret) {
            this.consumerKey = consumerKey;
            this.secret = secret;
        }
    }

    private static class ApiException extends Exception {
        final int status;
        final int code;

        ApiException(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final int MAX_STATUS_LENGTH = 140;
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mApps = new HashMap<String, String>();
    private final Map<Long, User> mUsers = new HashMap<Long, User>();
    private final Map<String, Token> mRequestTokens = new HashMap<String, Token>();
    /** Every request token issued, kept after it is cancelled or exchanged. */
    private final Map<String, Token> mIssuedRequestTokens = new HashMap<String, Token>();
    private final Map<String, Token> mAccessTokens = new HashMap<String, Token>();
    private long mNextUserId = 1001;
    private long mNextStatusId = 5001;

    /** Statuses posted, oldest first. */
    public final List<Status> statuses = Collections.synchronizedList(new ArrayList<Status>());
    /** Friendships created through the API, oldest first, as { follower id, followed id }. */
    public final List<long[]> friendshipsCreated = Collections.synchronizedList(new ArrayList<long[]>());

    private TwitterApiStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts a stand-in on a free loopback port. */
    public static TwitterApiStandIn start() throws IOException {
        return new TwitterApiStandIn();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "http://127.0.0.1:port": api.twitter.com's place (REST under /1/ or /1.1/, OAuth under /oauth/). */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Registers an app; only registered consumers can sign requests. */
    public synchronized void addApp(String consumerKey, String consumerSecret) {
        mApps.put(consumerKey, consumerSecret);
    }

    /** Adds an account that can sign in on the authorize page or by xAuth; returns its id. */
    public synchronized long addUser(String screenName, String password) {
        User user = new User(mNextUserId++, screenName, password);
        mUsers.put(user.id, user);
        return user.id;
    }

    /** Makes one account follow another, as if it had done so on Twitter. */
    public synchronized void addFollow(long followerId, long userId) {
        mUsers.get(followerId).friends.add(userId);
    }

    // -------------------------------------
    // HTTP
    // -------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<String, String>();
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            }
            Map<String, String> params = new HashMap<String, String>(query);
            params.putAll(form);
            synchronized (this) {
                if (path.equals("/oauth/authorize")) {
                    serveAuthorize(exchange, method, params);
                    return;
                }
                Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
                if (path.startsWith("/1.1/")) {
                    path = path.substring(4);
                } else if (path.startsWith("/1/")) {
                    path = path.substring(2);
                }
                // Under the /1.1/ prefix this path is also answered with no signature at all,
                // while Twitter's 1.1 API requires authentication on every call.
                if (path.startsWith("/users/show/") && path.endsWith(".json")) {
                    // twitter.com/users/show/<id>.json needs no signature
                    User user = findUser(path.substring(12, path.length() - 5));
                    if (user == null) {
                        throw new ApiException(404, 34, "Sorry, that page does not exist");
                    }
                    send(exchange, 200, "application/json", userJson(user).toString());
                    return;
                }
                String signedUrl = mBaseUrl + exchange.getRequestURI().getPath();
                if (path.equals("/oauth/request_token") && method.equals("POST")) {
                    // A caller that tried before may name its earlier request token and sign with
                    // that token's secret; it gets a new one all the same.
                    checkSignature(method, signedUrl, query, form, oauth, oauth.containsKey("oauth_token") ? mIssuedRequestTokens : null);
                    Token token = new Token(oauth.get("oauth_consumer_key"), newKey());
                    token.callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : params.get("oauth_callback");
                    String key = newKey();
                    mRequestTokens.put(key, token);
                    mIssuedRequestTokens.put(key, token);
                    send(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + token.secret
                            + "&oauth_callback_confirmed=true");
                } else if (path.equals("/oauth/access_token") && method.equals("POST")) {
                    Token granted;
                    if ("client_auth".equals(form.get("x_auth_mode"))) {
                        // xAuth: the app sends the account's name and password itself
                        checkSignature(method, signedUrl, query, form, oauth, null);
                        User user = findUser(form.get("x_auth_username"));
                        if (user == null || !user.password.equals(form.get("x_auth_password"))) {
                            throw new ApiException(401, 32, "Invalid user name or password");
                        }
                        granted = new Token(oauth.get("oauth_consumer_key"), null);
                        granted.user = user;
                    } else {
                        Token request = checkSignature(method, signedUrl, query, form, oauth, mRequestTokens);
                        String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
                        if (request.verifier == null || !request.verifier.equals(verifier)) {
                            throw new ApiException(401, 89, "Invalid or expired token");
                        }
                        mRequestTokens.remove(oauth.get("oauth_token"));
                        granted = request;
                    }
                    Token access = new Token(granted.consumerKey, newKey());
                    access.user = granted.user;
                    String key = granted.user.id + "-" + newKey();
                    mAccessTokens.put(key, access);
                    send(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=" + access.secret
                            + "&user_id=" + access.user.id + "&screen_name=" + access.user.screenName);
                } else {
                    User me = checkSignature(method, signedUrl, query, form, oauth, mAccessTokens).user;
                    // Calls are never limited here. Twitter counts calls per window and answers
                    // with error code 88 once a limit is used up.
                    send(exchange, 200, "application/json", api(method, path, params, parts, me));
                }
            }
        } catch (ApiException e) {
            JSONObject error = new JSONObject();
            try {
                error.put("errors", new JSONArray().put(new JSONObject().put("message", e.getMessage()).put("code", e.code)));
            } catch (JSONException ignored) {
            }
            send(exchange, e.status, "application/json", error.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The authorize page: a sign-in form; its answer sends the browser to the app's callback. */
    private void serveAuthorize(HttpExchange exchange, String method, Map<String, String> params) throws IOException {
        String key = params.get("oauth_token");
        Token request = key == null ? null : mRequestTokens.get(key);
        if (request == null) {
            send(exchange, 403, "text/html", "<html><body>This page is no longer valid.</body></html>");
            return;
        }
        String error = "";
        if (method.equals("POST")) {
            String location = null;
            if (params.containsKey("cancel")) {
                location = request.callback + "?denied=" + key;
                mRequestTokens.remove(key);
            } else {
                User user = findUser(params.get("session[username_or_email]"));
                if (user != null && user.password.equals(params.get("session[password]"))) {
                    request.user = user;
                    request.verifier = newKey();
                    location = request.callback + "?oauth_token=" + key + "&oauth_verifier=" + request.verifier;
                } else {
                    error = "<p class=\"error\">Invalid user name or password.</p>";
                }
            }
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
                send(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">Return to the app</a></body></html>");
                return;
            }
        }
        send(exchange, 200, "text/html", "<html><body><h1>Authorize " + request.consumerKey + " to use your account?</h1>"
                + error
                + "<form action=\"/oauth/authorize\" method=\"post\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + key + "\">"
                + "<input name=\"session[username_or_email]\"><input type=\"password\" name=\"session[password]\">"
                + "<input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
                + "</form></body></html>");
    }

    /** The REST calls, for the signed-in user me; answers a JSON body. */
    private String api(String method, String path, Map<String, String> params, Map<String, byte[]> parts, User me)
            throws ApiException, JSONException {
        if (path.equals("/account/verify_credentials.json") && method.equals("GET")) {
            return userJson(me).toString();
        }
        if ((path.equals("/statuses/update.json") || path.equals("/statuses/update_with_media.json")) && method.equals("POST")) {
            String text = params.get("status");
            byte[] media = parts.get("media[]");
            if (parts.containsKey("status")) {
                text = new String(parts.get("status"), StandardCharsets.UTF_8);
            }
            if (text == null || text.length() == 0) {
                throw new ApiException(403, 170, "Missing required parameter: status");
            }
            if (text.codePointCount(0, text.length()) > MAX_STATUS_LENGTH) {
                throw new ApiException(403, 186, "Status is over 140 characters");
            }
            if (path.equals("/statuses/update_with_media.json") && media == null) {
                throw new ApiException(403, 195, "Missing or invalid url parameter: media[]");
            }
            // The same text can be posted again and again here. Twitter refuses a repeat of the
            // user's recent status with error code 187.
            Status status = new Status(mNextStatusId++, me.id, text, media);
            statuses.add(status);
            JSONObject json = new JSONObject();
            json.put("id", status.id);
            json.put("id_str", String.valueOf(status.id));
            json.put("text", text);
            json.put("created_at", twitterDate(status.createdAt));
            json.put("user", "true".equals(params.get("trim_user"))
                    ? new JSONObject().put("id", me.id).put("id_str", String.valueOf(me.id)) : userJson(me));
            return json.toString();
        }
        if (path.equals("/friendships/create.json") && method.equals("POST")) {
            User target = params.containsKey("user_id") ? findUser(params.get("user_id")) : findUser(params.get("screen_name"));
            if (target == null) {
                throw new ApiException(404, 34, "Sorry, that page does not exist");
            }
            me.friends.add(target.id);
            friendshipsCreated.add(new long[] { me.id, target.id });
            return userJson(target).put("following", true).toString();
        }
        if (path.equals("/followers/ids.json") && method.equals("GET")) {
            User user = params.containsKey("user_id") ? findUser(params.get("user_id")) : me;
            List<Long> ids = new ArrayList<Long>();
            for (User other : mUsers.values()) {
                if (other.friends.contains(user.id)) {
                    ids.add(other.id);
                }
            }
            return idsJson(ids, params.containsKey("cursor"));
        }
        if (path.equals("/friends/ids.json") && method.equals("GET")) {
            User user = params.containsKey("user_id") ? findUser(params.get("user_id")) : me;
            if (user == null) {
                user = params.containsKey("screen_name") ? findUser(params.get("screen_name")) : me;
            }
            if (user == null) {
                throw new ApiException(404, 34, "Sorry, that page does not exist");
            }
            return idsJson(new ArrayList<Long>(user.friends), params.containsKey("cursor"));
        }
        throw new ApiException(404, 34, "Sorry, that page does not exist");
    }

    /** Without a cursor the old API answered a bare array; with one, a page object (all on one page). */
    private static String idsJson(List<Long> ids, boolean cursored) throws JSONException {
        JSONArray array = new JSONArray();
        for (long id : ids) {
            array.put(id);
        }
        if (!cursored) {
            return array.toString();
        }
        JSONObject page = new JSONObject();
        page.put("ids", array);
        page.put("next_cursor", 0).put("next_cursor_str", "0");
        page.put("previous_cursor", 0).put("previous_cursor_str", "0");
        return page.toString();
    }

    private JSONObject userJson(User user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.id);
        json.put("id_str", String.valueOf(user.id));
        // The name field is given the screen name, since no display name is kept. On Twitter the
        // two are separate fields, and its user objects also carry more fields, such as
        // followers_count.
        json.put("name", user.screenName);
        json.put("screen_name", user.screenName);
        json.put("profile_image_url", mBaseUrl + "/profile_images/" + user.id + "/normal.png");
        json.put("friends_count", user.friends.size());
        return json;
    }

    /** By id or by screen name. */
    private User findUser(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        for (User user : mUsers.values()) {
            if (String.valueOf(user.id).equals(idOrName) || user.screenName.equalsIgnoreCase(idOrName)) {
                return user;
            }
        }
        return null;
    }

    // -------------------------------------
    // OAuth 1.0a
    // -------------------------------------

    /**
     * Checks the HMAC-SHA1 signature over the request (RFC 5849 3.4.1). tokens is where the
     * oauth_token must be found (null: consumer only); returns that token.
     */
    private Token checkSignature(String method, String url, Map<String, String> query, Map<String, String> form,
            Map<String, String> oauth, Map<String, Token> tokens) throws ApiException {
        String consumerSecret = mApps.get(oauth.get("oauth_consumer_key"));
        if (consumerSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            throw new ApiException(401, 32, "Could not authenticate you");
        }
        Token token = null;
        if (tokens != null) {
            token = tokens.get(oauth.get("oauth_token"));
            if (token == null || !token.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
                throw new ApiException(401, 89, "Invalid or expired token");
            }
        }
        // The oauth_timestamp and oauth_nonce values are signed but never checked, so a stale or
        // replayed request still passes. Twitter refuses a request whose timestamp is too far from
        // its own clock.
        TreeMap<String, List<String>> sorted = new TreeMap<String, List<String>>();
        List<Map<String, String>> sources = new ArrayList<Map<String, String>>();
        sources.add(query);
        sources.add(form);
        sources.add(oauth);
        for (Map<String, String> source : sources) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (entry.getKey().equals("oauth_signature") || entry.getKey().equals("realm")) {
                    continue;
                }
                String name = encode(entry.getKey());
                if (!sorted.containsKey(name)) {
                    sorted.put(name, new ArrayList<String>());
                }
                sorted.get(name).add(encode(entry.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : sorted.entrySet()) {
            Collections.sort(entry.getValue());
            for (String value : entry.getValue()) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            }
        }
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(oauth.get("oauth_signature"))) {
                throw new ApiException(401, 32, "Could not authenticate you");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new ApiException(500, 131, e.toString());
        }
        return token;
    }

    private static Map<String, String> parseAuthorization(String header) {
        Map<String, String> oauth = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = AUTH_PARAM.matcher(header);
            while (matcher.find()) {
                oauth.put(decode(matcher.group(1)), decode(matcher.group(2)));
            }
        }
        return oauth;
    }

    /** RFC 3986 percent-encoding, as OAuth signs. */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    params.put(decode(pair), "");
                } else {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return params;
    }

    /** multipart/form-data parts by name. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String twitterDate(Date date) {
        // The Z offset comes from this machine's time zone. Twitter always gives created_at in
        // UTC, as +0000.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        return format.format(date);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
