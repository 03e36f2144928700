/*
 * Reads a leaderboard's settings from JSON into public fields, using 0, null or false when a key
 * is absent.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

public class LeaderboardModel {
    public int id;
    public String name;
    public String type;
    public String sort_by;
    public int score_base;
    public String min_version;
    public String max_version;
    /**
     * Filled from the parser key rather than a format key, and set to integer when that key is
     * missing.
     */
    public String format;
    public boolean by_progress;
    public boolean is_timed;

    public LeaderboardModel(JSONObject json) {
        // A missing or non-numeric id becomes 0, and score_base below falls back the same way.
        this.id = json.optInt("id", 0);
        this.name = json.optString("name", null);
        this.type = json.optString("type", null);
        this.sort_by = json.optString("sort_by", null);
        this.score_base = json.optInt("score_base", 0);
        this.min_version = json.optString("min_version", null);
        this.max_version = json.optString("max_version", null);
        this.format = json.optString("parser", "integer");
        this.by_progress = json.optBoolean("by_progress", false);
        this.is_timed = json.optBoolean("is_timed", false);
    }
}
