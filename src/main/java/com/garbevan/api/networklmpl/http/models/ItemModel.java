/*
 * Parses one item's master data from a server JSON object into public fields using lenient opt
 * reads, so absent or mistyped keys fall back to defaults instead of failing.
 */
package com.garbevan.api.networklmpl.http.models;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

public class ItemModel extends Model {
    public int id;
    public String name;
    public String description;
    public String version;
    public String min_version;
    public String max_version;
    public long max_quantity;
    /**
     * The category id is a string, matching ItemCategory's string id, while the item's own id is
     * an int.
     */
    public String category_id;
    public String icon_url;
    public boolean is_coin;

    /**
     * Never throws; missing keys give -1 for id and max_quantity (-1 = no limit), null for the
     * strings and false for is_coin.
     */
    public ItemModel(JSONObject json) {
        // The json argument itself must not be null; only its keys may be missing.
        this.id = json.optInt("id", -1);
        this.name = JSONUtil.optString(json, "name", null);
        this.description = JSONUtil.optString(json, "description", null);
        this.version = JSONUtil.optString(json, "version", null);
        this.min_version = JSONUtil.optString(json, "min_version", null);
        this.max_version = JSONUtil.optString(json, "max_version", null);
        this.max_quantity = json.optLong("max_quantity", -1);
        this.category_id = JSONUtil.optString(json, "category_id", null);
        this.icon_url = JSONUtil.optString(json, "icon_url", null);
        this.is_coin = json.optBoolean("is_coin", false);
    }
}
