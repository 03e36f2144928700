/*
 * Holds one item category's id, name and version bounds, filled either from the server's
 * ItemCategoryModel or field by field through the setters, and written back out as JSON with the
 * same snake_case keys.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.models.ItemCategoryModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item category master data; the id is kept as a string.
 */
public class ItemCategory implements JSONSerializable {

    private String mId;
    private String mName;
    private String mMinVersion;
    private String mMaxVersion;

    public ItemCategory() {
    }

    public ItemCategory(ItemCategoryModel model) {
        this.mId = model.id;
        this.mName = model.name;
        this.mMinVersion = model.min_version;
        this.mMaxVersion = model.max_version;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject hash = new JSONObject();
        try {
            // Null fields, such as the version bounds after the no-argument constructor, leave
            // their key out, since JSONObject.put with a null value removes the key.
            hash.put("id", this.mId);
            hash.put("name", this.mName);
            hash.put("min_version", this.mMinVersion);
            hash.put("max_version", this.mMaxVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
