package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.List;

/**
 * Receives the item ownerships resulting from a consume request.
 */
public interface ItemConsumeItemsListener extends ManagerListener {
    
    void onSuccess(List<ItemOwnership> ownerships);

}
