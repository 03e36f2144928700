/*
 * Callback that receives item ownerships, keyed by string, when an ownership request succeeds.
 */
package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.HashMap;

public interface ItemOwnershipListener extends ManagerListener {
	public void onSuccess(HashMap<String, ItemOwnership> ownerships);
}
