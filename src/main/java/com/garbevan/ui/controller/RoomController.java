package com.garbevan.ui.controller;

import com.garbevan.GarbevanController;
import com.garbevan.ui.NativeRequest;

/**
 * Controller for the "room" requests of the dashboard. Each request is handled by a controller
 * from the factory matching the configuration: the nearby-capable one when nearby match is
 * enabled, the internet-only one otherwise.
 */
public class RoomController extends NativeController {

    /**
     * Creates the controller that handles a room request.
     */
    public interface RoomControllerFactory {
        /**
         * Called once for each request.
         */
        RoomControllerImpl create();
    }

    public RoomController() {
        super();
    }

    @Override
    public void performRequest(NativeRequest aRequest) {
        GarbevanController controller = GarbevanController.getInstance();
        // Before GarbevanController exists, requests fall back to the internet-only factory.
        RoomControllerFactory factory = (controller != null && controller.getConfig().isNearbyMatchEnabled())
                ? RoomControllerWithNearbyImpl.getFactory()
                : RoomControllerImpl.getFactory();
        factory.create().performRequest(aRequest);
    }
}
