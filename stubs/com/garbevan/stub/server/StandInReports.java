/* Stand-in for the game's server (part of GameServerStandIn): what clients report (funnel steps
 * through /report/track_funnel, introspection reports), the devices they transfer to another user
 * (/device/transfer), and the game's versions (/game/versions,
 * and the oldest version a login is let in with), kept in memory. */
package com.garbevan.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInReports {

    /** The API paths answered here; they need a session. */
    static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/report/track_funnel",
            "/introspection/report", "/device/transfer", "/game/versions"));

    /** A funnel step is a word of letters, digits and underscores. */
    private static final String STEP = "[A-Za-z0-9_]+";

    /** User id to the funnel steps they passed, in order. */
    private final Map<Integer, List<String>> mFunnels = new LinkedHashMap<Integer, List<String>>();
    /** Each report as "user id:level:text", in order. */
    private final List<String> mReports = new ArrayList<String>();
    /** Each device transfer as "device id:user id", in order. */
    private final List<String> mTransfers = new ArrayList<String>();
    /** The game's versions, oldest first; logins with a version below the first are refused. */
    private final List<String> mVersions = new ArrayList<String>(Arrays.asList("1.0"));
    private String mMinimumVersion;

    /** The funnel steps that a user passed. */
    public synchronized List<String> funnel(int userId) {
        List<String> steps = mFunnels.get(userId);
        return steps == null ? new ArrayList<String>() : new ArrayList<String>(steps);
    }

    /** The introspection reports, each as "user id:level:text". */
    public synchronized List<String> reports() {
        return new ArrayList<String>(mReports);
    }

    /** The device transfers, each as "device id:user id". */
    public synchronized List<String> transfers() {
        return new ArrayList<String>(mTransfers);
    }

    /** Adds a released version of the game; it becomes the current one if it is the newest. */
    public synchronized void addVersion(String version) {
        mVersions.add(version);
    }

    /** Logins from a game older than this version are refused with the subcode "version". */
    public synchronized void setMinimumVersion(String version) {
        mMinimumVersion = version;
    }

    /** Null when a client of this version may log in, otherwise the error to answer. */
    synchronized String checkVersion(String version) throws JSONException {
        if (mMinimumVersion != null && compare(version, mMinimumVersion) < 0) {
            return GameServerStandIn.error("invalid_parameter", "version", "Version " + version + " is too old; update to "
                    + mMinimumVersion);
        }
        return null;
    }

    synchronized String answer(GameServerStandIn server, String path, int userId, Map<String, String> p)
            throws Exception {
        switch (path) {
        case "/report/track_funnel":
            String step = p.get("step");
            if (step == null || !step.matches(STEP)) {
                return GameServerStandIn.error("invalid_parameter", "step", "invalid parameter: step");
            }
            List<String> steps = mFunnels.get(userId);
            if (steps == null) {
                steps = new ArrayList<String>();
                mFunnels.put(userId, steps);
            }
            if (!steps.contains(step)) {
                steps.add(step);
            }
            return GameServerStandIn.ok();
        case "/introspection/report":
            mReports.add(userId + ":" + p.get("level") + ":" + p.get("text"));
            return GameServerStandIn.ok();
        case "/game/versions":
            JSONArray versions = new JSONArray();
            for (String version : mVersions) {
                versions.put(new JSONObject().put("name", version).put("value", version)
                        .put("is_current", version.equals(newest())));
            }
            return GameServerStandIn.ok("versions", versions);
        default: // "/device/transfer": the device logs in as this user from now on.
            if (!server.assignDevice(p.get("udid"), p.get("verifier"), userId)) {
                return GameServerStandIn.error("invalid_parameter", "verifier", "Bad udid or verifier");
            }
            mTransfers.add(p.get("udid") + ":" + userId);
            return GameServerStandIn.ok();
        }
    }

    private String newest() {
        String newest = null;
        for (String version : mVersions) {
            if (newest == null || compare(version, newest) > 0) {
                newest = version;
            }
        }
        return newest;
    }

    /** Compares dotted versions part by part, numbers by value. */
    private static int compare(String a, String b) {
        String[] as = a == null ? new String[0] : a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int order = Integer.compare(part(as, i), part(bs, i));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*$", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
