package com.garbevan.api.networklmpl.nearby;

import java.util.List;

/**
 * Callbacks for a room search started by NearbyMatchFindRoomManager.
 */
public interface NearbyMatchFindRoomManagerListener {
    
    /**
     * Called when update the list of found room this device is receiving. 
     * @param rooms This list includes room name.
     */
    public void onUpdateFindRooms(List<String> rooms);
    
    /**
     * Called when end the searching room this device is receiving.
     */
    public void onEndFindRoom();
    
}
