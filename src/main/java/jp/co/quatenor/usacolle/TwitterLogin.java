package jp.co.quatenor.usacolle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorization page given in the "auth_url" extra. When the page sends the
 * browser to TwitterMediator.DUMMY_CALLBACK_URL, the activity finishes with RESULT_OK and the
 * "oauth_verifier" taken from that URL. Back, or a callback without a verifier (the user denied
 * access), finishes with RESULT_CANCELED.
 */
public class TwitterLogin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so Back or any other finish without a verifier reports cancellation.
        setResult(RESULT_CANCELED);

        WebView webView = new WebView(this);
        // The authorization page needs JavaScript for its sign-in form.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onCallback(view, url);
            }

            // Redirects that answer a POST (the sign-in form) do not pass shouldOverrideUrlLoading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // When onCallback handled the URL, the superclass hook is skipped.
                if (!onCallback(view, url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("auth_url"));
    }

    /**
     * Finishes with the verifier when url is the callback URL, and returns whether it was.
     */
    private boolean onCallback(WebView view, String url) {
        if (url == null || !url.startsWith(TwitterMediator.DUMMY_CALLBACK_URL)) {
            return false;
        }
        // Keeps the WebView from requesting the dummy callback URL itself.
        view.stopLoading();
        // The same callback can arrive through both hooks; only the first sets the result and
        // finishes.
        if (!isFinishing()) {
            String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
            // Without a verifier the RESULT_CANCELED set in onCreate stands.
            if (verifier != null) {
                Intent data = new Intent();
                data.putExtra("oauth_verifier", verifier);
                setResult(RESULT_OK, data);
            }
            finish();
        }
        return true;
    }
}
