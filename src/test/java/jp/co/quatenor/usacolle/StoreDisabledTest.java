package jp.co.quatenor.usacolle;

import static org.junit.Assert.assertNull;

import com.garbevan.Garbevan;
import com.garbevan.GarbevanServerRule;
import com.garbevan.ItemCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MainActivity's Config turns the store off: a purchase is not started and its listener hears
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDisabledTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void purchaseDoesNothingWithTheStoreOff() throws Exception {
        GarbevanServerRule.startGame(MainActivity.class);
        // Waiting for the one merchandise means the store data has loaded before the purchase of
        // "1".
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getMerchandises().size() == 1);

        // An array so the listener can write the result; null means neither callback ran.
        final String[] result = new String[1];
        Garbevan.purchase("1", new Garbevan.PurchaseListener() {
            public void onSuccess() {
                result[0] = "paid";
            }

            public void onFailure(String error) {
                result[0] = error;
            }
        });
        // A server round trip made after it has long come back.
        ItemCalls.serverQuantity(1);
        // Neither onSuccess nor onFailure was called, not even with an error.
        assertNull(result[0]);
    }
}
