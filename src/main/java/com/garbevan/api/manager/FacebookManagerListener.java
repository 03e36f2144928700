package com.garbevan.api.manager;

import com.garbevan.GarbevanError;
import com.garbevan.api.networklmpl.http.models.UserModel;

/**
 * Callbacks for the Facebook link, import, verify and login steps. onFacebookFailure is separate
 * from the inherited onFailure.
 */
public interface FacebookManagerListener extends ManagerListener {
    void onFacebookLinkSuccess(UserModel userModel);
    void onFacebookUnlinkSuccess(UserModel userModel);
    void onFacebookImportSuccess();
    void onFacebookVerifySuccess(String facebookId, String facebookAccount,
            String facebookToken, boolean isLinkFacebook);
    void onFacebookPostCommentSuccess();
    /**
     * Separate from the inherited onFailure, so handling one does not cover the other.
     */
    void onFacebookFailure(GarbevanError error);
    void onFacebookComplete();
    void onFacebookLoginSuccess();
    /**
     * Login has its own failure and cancel callbacks, with a reason string instead of a
     * GarbevanError.
     */
    void onFacebookLoginFailure(String reason);
    void onFacebookLoginCancel();
}
