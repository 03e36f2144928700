package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import org.json.JSONObject;

/**
 * How many of one item the user owns ("item_id", "quantity").
 */
public class ItemOwnership {

	private String mItemId;
	private int mQuantity;

	/**
	 * A null object (a non-object array element) gives a null item id and quantity 0.
	 */
	public ItemOwnership(JSONObject json) {
		if (json != null) {
			// A missing "item_id" gives null and a missing "quantity" gives 0.
			this.mItemId = JSONUtil.optString(json, "item_id", null);
			this.mQuantity = json.optInt("quantity", 0);
		}
	}

	public ItemOwnership(String itemId, long quantity) {
		this.mItemId = itemId;
		// Quantity is held as an int; the cast keeps only the low 32 bits of the long.
		this.mQuantity = (int) quantity;
	}

	public String getItemId() {
		return mItemId;
	}

	public int getQuantity() {
		return mQuantity;
	}

	@Override
	public String toString() {
		return "item_id:" + mItemId + " quantity:" + mQuantity;
	}
}
