package com.garbevan.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garbevan.ExampleGameActivity;
import com.garbevan.Garbevan;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanServerRule;
import com.garbevan.ItemOwnership;
import com.garbevan.R;
import com.garbevan.ui.NativeConnection;
import com.garbevan.ui.parts.DashboardView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The dashboard's item and purchase requests (garbevan:///controller/selector?guid=callback&...)
 * are answered to the page's callback, from the local history, the master data or the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemAndPurchaseControllersTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    private DashboardView mDashboard;

    @Test
    public void itemAndPurchaseRequestsAreAnswered() throws Exception {
        ExampleGameActivity game = GarbevanServerRule.startGame(ExampleGameActivity.class).get();
        // The master data must hold two items and one merchandise before the acquire and the
        // merchandise list can work.
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 2
                && Garbevan.getMerchandises().size() == 1);
        // A one-element array lets the anonymous listener set a flag that the waitFor lambda
        // reads.
        final boolean[] acquired = new boolean[1];
        // Item 1 with quantity 3: both ownership answers below report exactly this quantity.
        Garbevan.acquireItem(1, 3, new Garbevan.AcquireItemListener() {
            public void onMerged() {
            }

            public void onSuccess(List<ItemOwnership> itemOwnerships) {
                acquired[0] = true;
            }

            public void onFailure(GarbevanError error) {
            }
        });
        GarbevanServerRule.waitFor(() -> acquired[0]);
        mDashboard = new DashboardView(game);

        JSONObject own = request("item/ownerships", "own", "");
        assertEquals(3, own.getJSONArray("ownerships").getJSONObject(0).getInt("quantity"));
        JSONObject theirs = request("item/ownerships", "theirs", "&user=player1");
        assertEquals(3, theirs.getJSONArray("ownerships").getJSONObject(0).getInt("quantity"));
        JSONObject merchandises = request("purchase/merchandises", "merchandises", "");
        assertTrue(merchandises.toString().contains("Carrot pack"));
        // No market app serves billing here.
        JSONObject bought = request("purchase/requestPurchase", "buy", "&merchandise_id=1");
        assertEquals("Billing service is not supported.", bought.getString("error"));
        JSONObject history = request("purchase/history", "history", "");
        assertEquals(0, history.getJSONArray("purchases").length());
    }

    /** Sends a request as the page does and returns what its callback is given. */
    private JSONObject request(String path, String guid, String params) throws Exception {
        NativeConnection.nativeActionWithWebView("garbevan:///" + path + "?guid=" + guid + params, null, mDashboard);
        WebView webView = mDashboard.findViewById(R.id.WebView01);
        // Prefix of the callback URL for this guid; a callback for any other guid leaves the wait
        // running.
        String start = "javascript:GarbevanConnect._postMessage(\"" + guid + "\",$.parseJSON(\"";
        // String.valueOf turns a URL not yet loaded, which is null, into the text null, and that
        // never matches.
        GarbevanServerRule.waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(start));
        String url = shadowOf(webView).getLastLoadedUrl();
        // Cutting off the prefix and the last three characters (the closing quote and two
        // parentheses) leaves the escaped JSON. Undoing the escaped quotes and backslashes
        // restores it, so {\"q\":3} becomes {"q":3}.
        return new JSONObject(url.substring(start.length(), url.length() - 3).replace("\\\"", "\"").replace("\\\\", "\\"));
    }
}
