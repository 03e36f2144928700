/*
 * Reads a category's id, name and version-range strings from JSON; a missing id becomes the text
 * -1, and missing version bounds stay null.
 */
package com.garbevan.api.networklmpl.http.models;

import org.json.JSONObject;

public class ItemCategoryModel extends Model {
    public String id;
    public String name;
    public String min_version;
    public String max_version;

    public ItemCategoryModel(JSONObject json) {
        this.id = json.optString("id", "-1");
        this.name = json.optString("name", "");
        this.min_version = json.optString("min_version", null);
        this.max_version = json.optString("max_version", null);
    }
}
