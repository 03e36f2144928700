/*
 * Requests an OAuth access token from the Twitter API base plus "/oauth/access_token". The request
 * is signed by an OAuthHttpService built from the consumer key and secret, and the form-encoded
 * reply is parsed into a TwitterAccessToken.
 */
package com.garbevan.api.tasks;

import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.OAuthHttpService;

public abstract class TwitterAccessTokenTask extends AbstractHttpTask<Void, TwitterAccessTokenTask.TwitterAccessToken> {

    private static final String TWITTER_ACCESS_TOKEN_PATH = "/oauth/access_token";
    
    /**
     * Plain holder filled by doInBackground; any key missing from the reply leaves its field null,
     * or 0 for expires.
     */
    public static class TwitterAccessToken {
        public String oAuthToken;
        public String oAuthTokenSecret;
        public String userId;
        public String screenName;
        public long   expires;
    }

    public TwitterAccessTokenTask(String consumerKey, String consumerSecret) {
        super(new OAuthHttpService(consumerKey, consumerSecret), InternalSettings.mTwitterApiBase + TWITTER_ACCESS_TOKEN_PATH , true);
    }

    /**
     * Splits the body on "&" and each pair on "=", copying the five known keys and ignoring
     * others; e.g. "oauth_token=a&user_id=7&x_auth_expires=0" gives oAuthToken "a", userId "7",
     * expires 0.
     */
    @Override
    protected TwitterAccessToken doInBackground(String e) {
        TwitterAccessToken token = null;
        // A null body returns null rather than an empty token.
        if (e == null) {
            return null;
        }
        token = new TwitterAccessToken();
        String[] result = e.split("&");
        for (String res : result) {
            String[] r = res.split("=");
            if (r[0].equals("oauth_token")) {
                token.oAuthToken = r[1];
            } else if (r[0].equals("oauth_token_secret")) {
                token.oAuthTokenSecret = r[1];
            } else if (r[0].equals("user_id")) {
                token.userId = r[1];
            } else if (r[0].equals("screenName")) {
                token.screenName = r[1];
            } else if (r[0].equals("x_auth_expires")) {
                // Long.parseLong throws NumberFormatException on a non-numeric value.
                token.expires = Long.parseLong(r[1]);
            }
        }
        return token;
    }

}
