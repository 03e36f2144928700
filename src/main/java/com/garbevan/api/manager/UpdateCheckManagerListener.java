package com.garbevan.api.manager;

/**
 * The update check has no result of its own; only the inherited callbacks apply.
 */
public interface UpdateCheckManagerListener extends ManagerListener {
}
