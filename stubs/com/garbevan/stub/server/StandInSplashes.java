/* Stand-in for the game's server (part of GameServerStandIn): the splashes (announcements) that a
 * new session lists, their images, and what clients report about them (/splash/ping with the
 * "targets" event, /splash/ack), kept in memory. */
package com.garbevan.stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class StandInSplashes {

    /** The API paths answered here; they need a session. */
    static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/splash/ping", "/splash/ack"));

    /** Path of the splash images, beside the API root: IMAGES + splash id + ".png". */
    static final String IMAGES = "/splash_images/";

    private final List<JSONObject> mSplashes = new ArrayList<JSONObject>();
    /** Each ping as "splash id:targets", in order. */
    private final List<String> mPings = new ArrayList<String>();
    /** The users who acknowledged the splashes, once per acknowledgement. */
    private final List<Integer> mAcks = new ArrayList<Integer>();
    private int mLastId;

    /**
     * Adds a splash of the game, listed to every new session from now on.
     *
     * @param baseUrl   the server's base URL, for the image's address
     * @param startAt   start time (epoch millis)
     * @param endAt     end time (epoch millis)
     * @param submarine announced as a notification at its start rather than shown in the game
     * @return the splash as the server lists it
     */
    public synchronized JSONObject add(String baseUrl, String text, long startAt, long endAt, int displayLimit,
            boolean submarine, String linkUrl) throws JSONException {
        int id = ++mLastId;
        JSONObject splash = new JSONObject();
        splash.put("id", id);
        splash.put("game_id", 1);
        splash.put("start_at", isoTime(startAt));
        splash.put("end_at", isoTime(endAt));
        splash.put("image_url", baseUrl.substring(0, baseUrl.lastIndexOf('/')) + IMAGES + id + ".png");
        splash.put("link_url", linkUrl);
        splash.put("text", text);
        splash.put("is_debug", false);
        splash.put("is_submarine", submarine);
        splash.put("display_limit", displayLimit);
        mSplashes.add(splash);
        return splash;
    }

    /** The pings received, each as "splash id:targets". */
    public synchronized List<String> pings() {
        return new ArrayList<String>(mPings);
    }

    /** The users who acknowledged the splashes, once per acknowledgement. */
    public synchronized List<Integer> acks() {
        return new ArrayList<Integer>(mAcks);
    }

    /** The game's splashes with their times, as a new session lists them; clients show them by those times. */
    synchronized JSONArray current() {
        return new JSONArray(mSplashes);
    }

    synchronized String answer(String path, int userId, Map<String, String> p) throws JSONException {
        if (path.equals("/splash/ack")) {
            // The client has received the splashes.
            mAcks.add(userId);
            return GameServerStandIn.ok();
        }
        // "/splash/ping"
        String id = p.get("id");
        if (find(id) == null) {
            return GameServerStandIn.error("not_found", "splash_notfound", "Unknown splash: " + id);
        }
        mPings.add(id + ":" + p.get("targets"));
        return GameServerStandIn.ok();
    }

    /** Sends a splash's image: a plain picture, 200 x 120 pixels, in the splash's own shade. */
    void sendImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        name = name.substring(name.lastIndexOf('/') + 1).replace(".png", "");
        JSONObject splash;
        synchronized (this) {
            splash = find(name);
        }
        if (splash == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        int color = 0x336699 + splash.optInt("id") * 0x101010;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JSONObject find(String id) {
        for (JSONObject splash : mSplashes) {
            if (String.valueOf(splash.optInt("id")).equals(id)) {
                return splash;
            }
        }
        return null;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String isoTime(long millis) {
        return format().format(new Date(millis));
    }
}
