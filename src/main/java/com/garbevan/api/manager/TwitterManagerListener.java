/*
 * Callbacks made as each Twitter step succeeds, alongside the inherited onComplete, onFailure and
 * onException of ManagerListener.
 */
package com.garbevan.api.manager;

import com.garbevan.api.networklmpl.http.models.UserModel;

import org.json.JSONObject;

/**
 * Callbacks for the Twitter link, say, import-graph, login and verify steps.
 */
public interface TwitterManagerListener extends ManagerListener {
    void onTwitterLinkSuccess(int code, String twitterAccount, String iconUrl,
            boolean isLinkTwitter, UserModel userModel);
    void onTwitterUnlinkSuccess(UserModel userModel);
    void onTwitterSaySuccess();
    void onTwitterImportGraphSuccess();
    void onTwitterLoginSuccess(String token, String secret);
    /**
     * Unlike onTwitterLinkSuccess, the verify result arrives as raw JSON instead of a UserModel.
     */
    void onTwitterVerifySuccess(int code, String twitterAccount, String iconUrl,
            boolean isLinkTwitter, JSONObject result);
}
