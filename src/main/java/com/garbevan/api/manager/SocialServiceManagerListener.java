package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.http.models.UserModel;

/**
 * Callbacks for linking and unlinking a social service account and for fetching its tokens.
 */
public interface SocialServiceManagerListener extends ManagerListener {
    /**
     * Link and unlink pass a UserModel; tokens arrive separately through onTokensSuccess.
     */
    void onLinkSuccess(UserModel userModel);
    void onUnlinkSuccess(UserModel userModel);
    void onTokensSuccess(TokensModel tokensModel);
}
