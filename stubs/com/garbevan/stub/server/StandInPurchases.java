/* Stand-in for the game's server (part of GameServerStandIn): its purchase paths. A purchase grants
 * its merchandise (the merchandise whose id is the product id): "multiple" of the merchandise's
 * item, up to the item's max_quantity.
 * - Google Play: /purchase/start gives a nonce for a market notification; /purchase/register takes
 *   the market's signed purchase data, checks the signature with the market's public key and that
 *   each new notification was started with the data's nonce, then grants each new order once; a
 *   restored order (no notification id) grants nothing, and an order granted to the player gives
 *   back the player's quantity of its item;
 *   /purchase/unfinished_orders lists the player's started notifications not registered yet.
 * - Amazon: /purchase/madadekitenaiyo (the path RegisterProductTask sends) takes a receipt's sku and
 *   purchase token, which must be a receipt Amazon issued for that sku and not registered yet.
 * - /purchase/history: the player's registered purchases.
 * Without the market's key, or with no receipts issued, nothing can be registered. */
package com.garbevan.stub.server;

import static com.garbevan.stub.server.GameServerStandIn.ok;
import static com.garbevan.stub.server.GameServerStandIn.error;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInPurchases {

    private final StandInGame mGame;
    private final SecureRandom mRandom = new SecureRandom();
    private PublicKey mMarketKey;
    /** Started notification id to { player id, nonce }. */
    private final Map<String, long[]> mStarted = new HashMap<String, long[]>();
    private final Set<String> mRegistered = new HashSet<String>();
    /** Purchase token of a receipt Amazon issued to its sku. */
    private final Map<String, String> mAmazonReceipts = new HashMap<String, String>();
    private final Map<Integer, JSONArray> mHistory = new HashMap<Integer, JSONArray>();

    StandInPurchases(StandInGame game) {
        mGame = game;
    }

    /** The market's public key, as the game's developer gives it to the server. */
    public synchronized void setMarketPublicKey(PublicKey key) {
        mMarketKey = key;
    }

    /** A receipt Amazon issued for the sku (its purchase token), as Amazon's receipt service knows it. */
    public synchronized String issueAmazonReceipt(String sku) {
        String token = "amzn-" + Long.toHexString(mRandom.nextLong());
        mAmazonReceipts.put(token, sku);
        return token;
    }

    /** The answer for a /purchase/... path of a player (id, owned items), or null for an unknown path. */
    synchronized String answer(String path, int playerId, Map<String, Long> items, Map<String, String> p)
            throws JSONException {
        switch (path) {
        case "/purchase/start":
            return start(playerId, p.get("notification"));
        case "/purchase/unfinished_orders":
            JSONArray orders = new JSONArray();
            for (Map.Entry<String, long[]> started : mStarted.entrySet()) {
                if (started.getValue()[0] == playerId && !mRegistered.contains(started.getKey())) {
                    orders.put(new JSONObject().put("notification", started.getKey()).put("nonce", started.getValue()[1]));
                }
            }
            return ok("orders", orders);
        case "/purchase/register":
            return register(playerId, items, p.get("signed_data"), p.get("signature"));
        case "/purchase/madadekitenaiyo":
            return registerAmazon(playerId, items, p.get("sku"), p.get("purchase_token"));
        case "/purchase/history":
            JSONArray history = mHistory.get(playerId);
            return ok("purchases", history == null ? new JSONArray() : history);
        }
        return null;
    }

    private String start(int playerId, String notification) throws JSONException {
        if (notification == null || notification.isEmpty()) {
            return error("missing_parameter", "notification", "Missing notification");
        }
        if (mRegistered.contains(notification)) {
            return error("already_finished", "notification", "Notification already registered");
        }
        if (mStarted.containsKey(notification)) {
            return error("already_exists", "notification", "Notification already started");
        }
        long nonce = mRandom.nextLong() & Long.MAX_VALUE;
        mStarted.put(notification, new long[] { playerId, nonce });
        return ok("nonce", nonce);
    }

    private String register(int playerId, Map<String, Long> items, String signedData, String signature)
            throws JSONException {
        if (signedData == null || signature == null || !verify(signedData, signature)) {
            return error("invalid_parameter", "signature", "The purchase data is not signed by the market");
        }
        JSONObject data = new JSONObject(signedData);
        long nonce = data.getLong("nonce");
        JSONArray orders = data.getJSONArray("orders");
        JSONArray notifications = new JSONArray();
        JSONArray ignored = new JSONArray();
        List<JSONObject> granted = new ArrayList<JSONObject>();
        Map<String, Long> changed = new LinkedHashMap<String, Long>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (!order.has("notificationId")) {
                restore(playerId, items, order.optString("orderId"), changed);
                continue;
            }
            String notification = order.optString("notificationId");
            if (mRegistered.contains(notification)) {
                ignored.put(notification);
                continue;
            }
            long[] started = mStarted.get(notification);
            if (started == null || started[0] != playerId || started[1] != nonce) {
                return error("invalid_parameter", "nonce", "Notification not started with this nonce: " + notification);
            }
            if (mGame.find("merchandises", order.optString("productId")) == null) {
                return error("invalid_parameter", "merchandise_notfound", "Unknown product: " + order.optString("productId"));
            }
            notifications.put(notification);
            if (order.optInt("purchaseState", -1) == 0) {
                granted.add(order);
            }
        }
        for (int i = 0; i < notifications.length(); i++) {
            mRegistered.add(notifications.getString(i));
        }
        for (JSONObject order : granted) {
            grant(playerId, items, order.optString("productId"), order.optString("orderId"), changed);
        }
        return ok("notifications", notifications, "ignored_notifications", ignored, "ownerships", ownerships(changed));
    }

    private String registerAmazon(int playerId, Map<String, Long> items, String sku, String token) throws JSONException {
        if (sku == null || token == null || !sku.equals(mAmazonReceipts.get(token)) || mRegistered.contains(token)) {
            return error("invalid_parameter", "purchase_token", "Not a receipt Amazon issued for " + sku);
        }
        if (mGame.find("merchandises", sku) == null) {
            return error("invalid_parameter", "merchandise_notfound", "Unknown product: " + sku);
        }
        mRegistered.add(token);
        Map<String, Long> changed = new LinkedHashMap<String, Long>();
        grant(playerId, items, sku, token, changed);
        return ok("ownerships", ownerships(changed));
    }

    private boolean verify(String signedData, String signature) {
        if (mMarketKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(mMarketKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Adds the merchandise's items to the player's, up to the item's max_quantity (negative = no limit). */
    private void grant(int playerId, Map<String, Long> items, String productId, String orderId, Map<String, Long> changed)
            throws JSONException {
        JSONObject merchandise = mGame.find("merchandises", productId);
        JSONObject item = mGame.find("items", merchandise.optString("item_id"));
        if (item != null) {
            String itemId = item.optString("id");
            long owned = items.containsKey(itemId) ? items.get(itemId) : 0;
            long max = item.optLong("max_quantity", -1);
            long quantity = owned + Math.max(0, merchandise.optLong("multiple", 1));
            items.put(itemId, max < 0 ? quantity : Math.min(max, quantity));
            changed.put(itemId, items.get(itemId));
        }
        JSONArray history = mHistory.get(playerId);
        if (history == null) {
            history = new JSONArray();
            mHistory.put(playerId, history);
        }
        history.put(new JSONObject().put("order_id", orderId).put("merchandise", merchandise)
                .put("purchased_at", System.currentTimeMillis() / 1000));
    }

    /** Puts the player's quantity of the item of an order granted to the player in changed. */
    private void restore(int playerId, Map<String, Long> items, String orderId, Map<String, Long> changed)
            throws JSONException {
        JSONArray history = mHistory.get(playerId);
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject purchase = history.getJSONObject(i);
            String itemId = purchase.getJSONObject("merchandise").optString("item_id");
            if (purchase.optString("order_id").equals(orderId) && mGame.find("items", itemId) != null) {
                changed.put(itemId, items.containsKey(itemId) ? items.get(itemId) : 0);
            }
        }
    }

    private static JSONArray ownerships(Map<String, Long> changed) throws JSONException {
        JSONArray ownerships = new JSONArray();
        for (Map.Entry<String, Long> entry : changed.entrySet()) {
            ownerships.put(new JSONObject().put("item_id", entry.getKey()).put("quantity", entry.getValue()));
        }
        return ownerships;
    }
}
