package com.garbevan.api.manager;

import com.garbevan.ItemOwnership;

import java.util.List;

/**
 * Receives the item ownerships resulting from an acquire request.
 */
public interface ItemAcquireItemsListener extends ManagerListener {
    
    void onSuccess(List<ItemOwnership> ownerships);

}
