package com.garbevan;

import java.util.List;

/**
 * What the item calls answer: a listener that keeps its callbacks, and the server's quantity.
 */
public class ItemCalls implements Garbevan.AcquireItemListener, Garbevan.ConsumeItemListener {

    /**
     * A count rather than a flag, so a test can tell one merge from several.
     */
    int mMerged;
    List<ItemOwnership> mOwnerships;
    GarbevanError mError;

    @Override
    public void onMerged() {
        mMerged++;
    }

    @Override
    public void onSuccess(List<ItemOwnership> itemOwnerships) {
        // onSuccess is the only callback that sets the list, so a null list means no success has
        // arrived yet.
        mOwnerships = itemOwnerships;
    }

    @Override
    public void onFailure(GarbevanError error) {
        mError = error;
    }

    /** The server's quantity of the item's first ownership answered, once the listener has it. */
    int answeredQuantity() throws Exception {
        // Waits for onSuccess only. A failure leaves the list null, so the wait does not end on
        // it. An empty list would make get(0) throw.
        GarbevanServerRule.waitFor(() -> mOwnerships != null);
        return mOwnerships.get(0).getQuantity();
    }

    /** The quantity the server holds, through getQuantityOfItemDirectly. */
    public static int serverQuantity(int itemId) throws Exception {
        // A one-element array, because the anonymous listener can only capture final locals but
        // still has to hand the ownership back.
        final ItemOwnership[] owned = new ItemOwnership[1];
        Garbevan.getQuantityOfItemDirectly(itemId, new Garbevan.GetQuantityOfItemListener() {
            public void onSuccess(ItemOwnership ownership) {
                owned[0] = ownership;
            }

            // A failure sets nothing, so the wait below never sees a value.
            public void onFailure(GarbevanError error) {
            }
        });
        GarbevanServerRule.waitFor(() -> owned[0] != null);
        return owned[0].getQuantity();
    }
}
