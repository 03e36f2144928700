/*
 * Stand-in for Amazon's In-App Purchasing SDK v1 (com.amazon.inapp.purchasing):
 * the position in the purchase history to read updates from.
 */
package com.amazon.inapp.purchasing;

public final class Offset {
    /** The start of the purchase history. */
    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
