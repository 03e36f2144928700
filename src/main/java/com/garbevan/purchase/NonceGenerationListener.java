package com.garbevan.purchase;

/**
 * Receives the nonce the billing service sends with its next request.
 */
public interface NonceGenerationListener {
    /**
     * The pending request is sent only when this is called.
     */
    void onNonceGenerated(long nonce);
}
