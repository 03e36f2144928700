package com.garbevan;

import com.garbevan.api.manager.MasterManager;
import com.garbevan.api.networklmpl.http.models.ItemModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item master data, built from the server's ItemModel or from the offline plist through the
 * setters.
 */
public class Item implements JSONSerializable {

    private int mItemId;
    private String mName;
    private String mDescription;
    private String mVersion;
    private String mMinVersion;
    private String mMaxVersion;
    /**
     * A negative value means no limit; the plist may leave it out, so it starts at -1.
     */
    private long mMaxQuantity = -1;
    private String mCategoryId;
    private String mIconUrl;
    /**
     * There is no setter, so an Item built through the setters is never a coin; only the ItemModel
     * constructor sets it.
     */
    private boolean mIsCoin;

    /**
     * Starts with id 0 and max quantity -1 until the plist setters fill it.
     */
    public Item() {
    }

    public Item(ItemModel model) {
        this.mItemId = model.id;
        this.mName = model.name;
        this.mDescription = model.description;
        this.mVersion = model.version;
        this.mMinVersion = model.min_version;
        this.mMaxVersion = model.max_version;
        // The server's value replaces the -1 default.
        this.mMaxQuantity = model.max_quantity;
        this.mCategoryId = model.category_id;
        this.mIconUrl = model.icon_url;
        this.mIsCoin = model.is_coin;
    }

    /**
     * Looks the id up in the master data; null when no item has it.
     */
    public static Item itemWithId(int itemId) {
        // The master data is looked up by the decimal string form of the id.
        return MasterManager.getInstance().findItemById(String.valueOf(itemId));
    }

    public int getItemId() {
        return this.mItemId;
    }

    public String getStringItemId() {
        // This is the same string form that itemWithId passes to MasterManager.
        return String.valueOf(this.mItemId);
    }

    public long getMaxQuantity() {
        return this.mMaxQuantity;
    }

    /**
     * True for the item whose quantity is the user's coin balance (server flag "is_coin").
     */
    public boolean isCoin() {
        return this.mIsCoin;
    }

    public void setItemId(int itemId) {
        this.mItemId = itemId;
    }

    public void setMinVersion(String minVersion) {
        this.mMinVersion = minVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.mMaxVersion = maxVersion;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public void setMaxQuantity(long maxQuantity) {
        this.mMaxQuantity = maxQuantity;
    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public void setIconUrl(String iconUrl) {
        this.mIconUrl = iconUrl;
    }

    /**
     * Written with the keys ItemModel reads, so the object parses back into an equal Item.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject hash = new JSONObject();
        try {
            hash.put("id", this.mItemId);
            // A null string value leaves its key out, because JSONObject.put with null removes the
            // key.
            hash.put("name", this.mName);
            hash.put("description", this.mDescription);
            hash.put("version", this.mVersion);
            hash.put("min_version", this.mMinVersion);
            hash.put("max_version", this.mMaxVersion);
            // -1 (no limit) is written as is, so the limit survives a round trip.
            hash.put("max_quantity", this.mMaxQuantity);
            hash.put("category_id", this.mCategoryId);
            hash.put("icon_url", this.mIconUrl);
            hash.put("is_coin", this.mIsCoin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
