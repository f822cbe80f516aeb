/*
 * Receives JSON answers keyed by request id, plus purchase-update notices.
 */
package com.torsatro.gamehost;

public interface PlayBillingCallback {

    void onResult(String jsonId, String resultJson);

    void onUpdated();
}
