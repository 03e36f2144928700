/*
 * Describes a purchasable product tied to an item, filled from a MerchandiseModel or through
 * setters, and serialized with toJSONObject. isBuyable asks GarbevanController for the item's
 * limit and ItemHistory for the amount already held, to decide whether one more purchase fits.
 */
package com.garbevan;

import com.garbevan.api.db.ItemHistory;
import com.garbevan.api.networklmpl.http.models.MerchandiseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Merchandise implements JSONSerializable {

    private String mProductIdentifier;
    private String mName;
    private String mDescription;
    private String mItemId;
    /**
     * Number of units of the item that one purchase adds; isBuyable adds it to the current
     * quantity when checking the limit.
     */
    private long mMultiple;
    private String mMinVersion;
    private String mMaxVersion;

    public Merchandise() {
    }

    public Merchandise(MerchandiseModel model) {
        this.mProductIdentifier = model.id;
        this.mName = model.name;
        this.mDescription = model.description;
        this.mItemId = model.item_id;
        this.mMultiple = model.multiple;
        this.mMinVersion = model.min_version;
        this.mMaxVersion = model.max_version;
    }

    /**
     * A negative maximum quantity on the item means no limit. Otherwise the purchase is allowed
     * only when the current quantity plus mMultiple stays at or below the maximum. With a maximum
     * of 10 and 8 held, a multiple of 2 gives 10 and passes, while 3 gives 11 and fails.
     */
    public boolean isBuyable() {
        GarbevanController controller = GarbevanController.getInstance();
        // mItemId must be set before this is called, since it is the key for both the item lookup
        // and the quantity lookup.
        Item item = controller.getItem(mItemId);
        if (item.getMaxQuantity() < 0) {
            // No limit
            return true;
        }
        long currentQuantity = ItemHistory.getInstance().currentQuantityForItemId(mItemId);
        return currentQuantity + this.mMultiple <= item.getMaxQuantity();
    }

    public String getProductIdentifier() {
        return this.mProductIdentifier;
    }

    public String getName() {
        return this.mName;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public String getItemId() {
        return this.mItemId;
    }

    public long getMultiple() {
        return this.mMultiple;
    }

    public String getMinVersion() {
        return this.mMinVersion;
    }

    public String getMaxVersion() {
        return this.mMaxVersion;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.mProductIdentifier = productIdentifier;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }

    public void setMultiple(long multiple) {
        this.mMultiple = multiple;
    }

	@Override
	public JSONObject toJSONObject() {
		JSONObject hash = new JSONObject();

		try {
			// The description is not written, so it is lost in JSON output. Null fields are
			// dropped by org.json, and a JSONException is only printed while the partly filled
			// object is still returned.
			hash.put("id", this.mProductIdentifier);
			hash.put("item_id", this.mItemId);
			hash.put("max_version", this.mMaxVersion);
			hash.put("min_version", this.mMinVersion);
			hash.put("multiple", this.mMultiple);
			hash.put("name", this.mName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hash;
	}
}
