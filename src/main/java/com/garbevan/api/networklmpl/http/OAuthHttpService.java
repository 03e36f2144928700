/*
 * Extends HTTPService by adding an OAuth 1.0 HMAC-SHA1 Authorization header to every GET and POST.
 * The header is built from the consumer key and secret plus an optional token. The signature base
 * holds the oauth parameters together with the request parameters, but the header carries only the
 * oauth parameters and the signature. Because the base two-argument getRequestWithUrl calls the
 * three-argument overload, calls through it are signed as well.
 */
package com.garbevan.api.networklmpl.http;

import com.garbevan.api.util.OAuthUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;

public class OAuthHttpService extends HTTPService {

    private final String mConsumerKey;
    private final String mConsumerSecret;
    /**
     * May be null; setToken can replace the token and its secret after construction.
     */
    private String mToken;
    private String mTokenSecret;

    public OAuthHttpService(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public OAuthHttpService(String consumerKey, String consumerSecret) {
        this(consumerKey, consumerSecret, null, null);
    }

    public void setToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    private List<BasicNameValuePair> getOAuthParameters(List<BasicNameValuePair> params, boolean post, String url) {
        List<BasicNameValuePair> signBaseParams = new ArrayList<BasicNameValuePair>();
        signBaseParams.add(new BasicNameValuePair("oauth_consumer_key", mConsumerKey));
        // With no token, oauth_token is omitted from both the header and the signature base.
        if(mToken != null)
            signBaseParams.add(new BasicNameValuePair("oauth_token", mToken));
        signBaseParams.add(new BasicNameValuePair("oauth_nonce", OAuthUtil.getNonce()));
        signBaseParams.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
        // Timestamp in whole seconds, e.g. 1700000000123 ms gives "1700000000".
        signBaseParams.add(new BasicNameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        signBaseParams.add(new BasicNameValuePair("oauth_version", "1.0"));
        // A copy, so request params enter only the signature base, while signBaseParams keeps just
        // the oauth entries for the header.
        List<BasicNameValuePair> signBase = new ArrayList<BasicNameValuePair>(signBaseParams);
        if(params != null) {
            signBase.addAll(params);
        }
        signBaseParams.add(new BasicNameValuePair("oauth_signature", OAuthUtil.sign(post, url, signBase, mConsumerSecret, mTokenSecret)));
        return signBaseParams;
    }

    private HeaderGroup addOAuthHeader(HeaderGroup headers, List<BasicNameValuePair> params, boolean post, String url) {
        if (headers == null) {
            headers = new HeaderGroup();
        }
        // A caller's non-null HeaderGroup is modified in place; reusing the same group adds
        // another Authorization header on each call.
        headers.addHeader(new BasicHeader("Authorization", OAuthUtil.createOAuthHeaderParameter(getOAuthParameters(params, post, url)))) ;
        return headers;
    }


    public String postRequestWithUrl(String url, List<BasicNameValuePair> params, HeaderGroup headers) throws HttpFailureException {
        // Signs as a POST; params are used both for the signature and for the form body.
        return super.postRequestWithUrl(url, params, addOAuthHeader(headers, params, true, url));
    }

    public String getRequestWithUrl(String url, List<BasicNameValuePair> params, HeaderGroup headers) throws HttpFailureException {
        return super.getRequestWithUrl(url, params, addOAuthHeader(headers, params, false, url));
    }
}
