/* Stand-in for the game's server (part of GameServerStandIn): its side of the dashboard. It serves
 * its own copy of the web UI theme under /ui, with the manifest that the SDK checks for updates
 * (manifests/theme1.manifest, one "path?md5" line per file, made from the files as they are at each
 * request), and answers the privacy policy agreement paths /agreement/show and /agreement/create. */
package com.garbevan.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

public class DashboardStandIn {

    /** The API paths answered here. */
    static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/agreement/show", "/agreement/create"));

    private static final String THEME_ROOT = "/ui";
    private static final String THEME_NAME = "theme1";
    private static final String MANIFEST_PATH = "manifests/" + THEME_NAME + ".manifest";

    private HttpServer mServer;
    private File mThemeDirectory;
    /** User id to the time (UTC) the user agreed to the privacy policy. */
    private final Map<Integer, String> mAgreements = new HashMap<Integer, String>();

    /** Copies the theme (the project's "theme" folder) and serves the copy on the server. */
    synchronized void start(HttpServer server) throws IOException {
        mServer = server;
        mThemeDirectory = Files.createTempDirectory("stand-in-theme").toFile();
        mThemeDirectory.deleteOnExit();
        final Path source = new File("theme").toPath();
        if (Files.isDirectory(source)) {
            try (Stream<Path> paths = Files.walk(source)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path copy = mThemeDirectory.toPath().resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // removed when the JVM ends, files before their folders
                    copy.toFile().deleteOnExit();
                }
            }
        }
        server.createContext(THEME_ROOT, this::serveTheme);
    }

    /** The server's copy of the theme; a test may change its files. */
    public synchronized File getThemeDirectory() {
        return mThemeDirectory;
    }

    /** The game's "manifest_url": the theme name is the manifest's file name. */
    synchronized String getManifestUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + THEME_ROOT + "/" + MANIFEST_PATH;
    }

    /**
     * @param userId the user of the request's session, or null without a (known) session
     */
    synchronized String answer(String path, Integer userId) throws JSONException {
        JSONObject agreement = new JSONObject();
        if (path.equals("/agreement/create")) {
            if (userId == null) {
                return error("invalid_session", "session_notfound", "Unknown session");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            mAgreements.put(userId, format.format(new Date()));
        }
        // "/agreement/show": the user's agreement, empty when the user has not agreed
        if (userId != null && mAgreements.containsKey(userId)) {
            agreement.put("created_at", mAgreements.get(userId));
        }
        return new JSONObject().put("status", "ok").put("agreement", agreement).toString();
    }

    private void serveTheme(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(THEME_ROOT.length());
        path = path.startsWith("/") ? path.substring(1) : path;
        int status = 200;
        byte[] body;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            File file = new File(mThemeDirectory, path);
            if (path.equals(MANIFEST_PATH)) {
                body = manifest().getBytes(StandardCharsets.UTF_8);
            } else if (!path.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = path.endsWith(".html") ? "text/html; charset=utf-8"
                        : path.endsWith(".js") ? "application/javascript; charset=utf-8"
                        : path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                status = 404;
                body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Every file of the theme but the manifests, as "path?md5" lines, sorted by path. */
    private String manifest() throws IOException {
        List<String> lines = new ArrayList<String>();
        Path root = mThemeDirectory.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isRegularFile(path) && !name.startsWith("manifests/")) {
                    lines.add(name + "?" + md5Hex(Files.readAllBytes(path)));
                }
            }
        }
        Collections.sort(lines);
        StringBuilder manifest = new StringBuilder();
        for (String line : lines) {
            manifest.append(line).append('\n');
        }
        return manifest.toString();
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String code, String subcode, String detail) throws JSONException {
        return new JSONObject().put("status", "error").put("code", code).put("subcode", subcode)
                .put("detail", detail).toString();
    }
}
