/*
 * Adds to ManagerListener one success callback carrying ItemOwnership values keyed by string.
 */
package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.HashMap;

public interface RegisterProductListener extends ManagerListener {
	void onSuccess(HashMap<String, ItemOwnership> ownerships);
}
