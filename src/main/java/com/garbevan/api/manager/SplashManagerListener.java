package com.garbevan.api.manager;

/**
 * Events of a shown splash dialog. Not a ManagerListener: there is no request to complete.
 */
public interface SplashManagerListener {
    /**
     * SplashActivity closes itself on either touch and ignores onShowDialog.
     */
    void onTouchSplash();
    void onTouchDismissSplash();
    void onShowDialog();
}
