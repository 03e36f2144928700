package com.garbevan.purchase;

/**
 * Response codes of the market billing service, in the order of their int values.
 */
public enum GooglePlayResponseCode {
    /**
     * The order is the wire value. Reordering or inserting constants breaks valueOf(int) and the
     * ordinal() comparisons.
     */
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /** The code for an int value; unknown values are RESULT_ERROR. */
    public static GooglePlayResponseCode valueOf(int index) {
        GooglePlayResponseCode[] values = values();
        if (index < 0 || index >= values.length) {
            // For example, 7 or -1 becomes RESULT_ERROR rather than an exception.
            return RESULT_ERROR;
        }
        return values[index];
    }
}
