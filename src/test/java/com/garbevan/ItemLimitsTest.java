/*
 * Runs one Robolectric test against the rule's stub server with a three-item master list,
 * comparing what each local acquire or consume returns at once with what ItemCalls later hears.
 * The steps share state: the 99 carrots capped first are the ones consumed down to 0, which is
 * what makes the direct consume fail, so reordering them changes every expected number.
 */
package com.garbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An acquire stops at the item's max quantity (none when it has no limit), a consume at what is
 * owned; consuming more than the server holds directly is refused, and coins are not items here.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemLimitsTest {

    @Rule
    public GarbevanServerRule server = new GarbevanServerRule();

    @Test
    public void maxQuantityAndOverConsumptionAreRefused() throws Exception {
        // Set before startGame so the items loaded at start include all three, which the wait
        // below counts on.
        server.server.getGame().set("items", "[{\"id\":1,\"name\":\"Carrot\",\"max_quantity\":99,\"category_id\":\"1\"},"
                + "{\"id\":2,\"name\":\"Coin\",\"max_quantity\":-1,\"category_id\":\"1\",\"is_coin\":true},"
                + "{\"id\":3,\"name\":\"Seed\",\"category_id\":\"1\"}]");
        GarbevanServerRule.startGame(ExampleGameActivity.class);
        GarbevanServerRule.waitFor(() -> Garbevan.isLoggedIn() && Garbevan.getItems().size() == 3);

        ItemCalls carrots = new ItemCalls();
        // 120 are asked for but the result is capped at max_quantity 99, and the server's answer
        // agrees.
        assertEquals(99, Garbevan.acquireItem(1, 120, carrots));
        assertEquals(99, carrots.answeredQuantity());
        ItemCalls oneMore = new ItemCalls();
        // Already at 99, one more leaves 99; the listener's onMerged count reaches 1 and no
        // ownerships arrive.
        assertEquals(99, Garbevan.acquireItem(1, 1, oneMore));
        GarbevanServerRule.waitFor(() -> oneMore.mMerged == 1);
        assertNull(oneMore.mOwnerships);

        ItemCalls seeds = new ItemCalls();
        // Item 3 has no max_quantity, so all 120 are kept.
        assertEquals(120, Garbevan.acquireItem(3, 120, seeds));
        assertEquals(120, seeds.answeredQuantity());

        ItemCalls eaten = new ItemCalls();
        // 150 asked of 99 owned stops at 0, not -51.
        assertEquals(0, Garbevan.consumeItem(1, 150, eaten));
        assertEquals(0, eaten.answeredQuantity());
        ItemCalls refused = new ItemCalls();
        Garbevan.consumeItemDirectly(1, 1, refused);
        GarbevanServerRule.waitFor(() -> refused.mError != null);
        assertEquals("not_enough_quantity", refused.mError.subcode);

        ItemCalls coins = new ItemCalls();
        // No wait precedes assertSame, so the coin's refusal reaches the listener before
        // acquireItem returns -1.
        assertEquals(-1, Garbevan.acquireItem(2, 1, coins));
        assertSame(GarbevanError.invalidParamError, coins.mError);
    }
}
