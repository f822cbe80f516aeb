/*
 * Wraps the Play Billing client for a host that calls static methods from any thread and receives
 * JSON answers through a callback, keyed by the request id it supplied. Every public entry and
 * every client callback is reposted to the main looper, so all static state (client, callback,
 * waiting queue, live purchase fields) is touched on one thread. init must run first: without a
 * client, owned and prices answer {"ok":false} and buy answers status "unavailable". Requests pass
 * through ready, which connects once and queues continuations, then through details or
 * queryPurchasesAsync before answering. Only one buy flow is live at a time; its id, product and
 * account are held until endPurchase clears them on an error path, on a flow result in
 * onPurchasesUpdated, or through abandon.
 */
package com.torsatro.gamehost;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native host bridge for Play Billing.
 *
 * Everything here runs on the main thread; the caller sees only results keyed
 * by the request id it passed in, delivered through {@link PlayBillingCallback}.
 */
public final class PlayBillingBridge {

    /**
     * Continuation told whether the client is usable; false when there is no client or setup
     * failed.
     */
    private interface Ready {
        void run(boolean connected);
    }

    /**
     * Receives the queried product details, null when the query failed, or an empty list when no
     * ids were asked for.
     */
    private interface Details {
        void run(List<ProductDetails> products);
    }

    private static final String TAG = "PlayBilling";

    /**
     * Target of every post in this class, which is what lets the static fields go without locks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static BillingClient client;
    private static PlayBillingCallback callback;

    /** Whether a connection setup has succeeded. */
    private static boolean connectedOnce;

    /**
     * Continuations parked while a startConnection is in flight; the first entry triggers the
     * connection and later ones only wait for its result.
     */
    private static final List<Ready> waiting = new ArrayList<>();

    // One purchase at a time. Everything is read and written on the main
    // thread, so no synchronisation is needed.
    private static String buyingJsonId; // The request id of the live flow, if any.
    private static String buyingSku; // The product of the live flow, if any.
    private static String buyingAccount; // The obfuscated account of the live flow.

    private PlayBillingBridge() {
    }

    /**
     * Binds the callback and creates the process-wide client on first use.
     */
    public static void init(final Context context, PlayBillingCallback cb) {
        // The client is built from the application context, not from the context passed in.
        final Context app = context.getApplicationContext();
        MAIN.post(() -> {
            // The callback is rebound on every call, but the client is created only once; later
            // init calls only swap the callback.
            callback = cb;
            if (client != null) {
                return;
            }
            // Every purchase update from the client, including ones not started by buy, is routed
            // to onPurchasesUpdated.
            client = BillingClient.newBuilder(app)
                .setListener(PlayBillingBridge::onPurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        });
    }

    /** Returns unacknowledged purchases for reconciliation, with tokens. */
    public static void owned(final String jsonId) {
        MAIN.post(() -> ready(isReady -> {
            if (!isReady) {
                answer(jsonId, failure());
                return;
            }
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
            // The result arrives off the main thread and is reposted before any shared state is
            // read.
            client.queryPurchasesAsync(params, (result, purchases) ->
                MAIN.post(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        answer(jsonId, failure());
                        return;
                    }
                    try {
                        JSONArray found = new JSONArray();
                        for (Purchase p : purchases) {
                            // Only purchases that are PURCHASED and not yet acknowledged are
                            // reported; pending and already acknowledged purchases are skipped,
                            // giving {"ok":true,"purchases":[{"token":...,"products":[...]}]}.
                            if (!p.isAcknowledged()
                                && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                found.put(new JSONObject()
                                    .put("token", p.getPurchaseToken())
                                    .put("products", new JSONArray(p.getProducts())));
                            }
                        }
                        answer(jsonId, new JSONObject().put("ok", true).put("purchases", found));
                    } catch (JSONException e) {
                        answer(jsonId, failure());
                    }
                }));
        }));
    }

    /** Returns the formatted price per requested IAP product. */
    public static void prices(final String jsonId, final String[] products) {
        // The array is copied into a list on the caller's thread; an empty array yields
        // {"ok":true,"prices":{}} without any query.
        final List<String> ids = new ArrayList<>();
        Collections.addAll(ids, products);
        MAIN.post(() -> ready(isReady -> {
            if (!isReady) {
                answer(jsonId, failure());
                return;
            }
            details(ids, list -> {
                if (list == null) {
                    answer(jsonId, failure());
                    return;
                }
                try {
                    JSONObject out = new JSONObject();
                    // Products with no plain offer are left out, as are requested ids Play does
                    // not return, so the caller sees only prices it can use.
                    for (ProductDetails p : list) {
                        ProductDetails.OneTimePurchaseOfferDetails offer = offer(p);
                        if (offer != null) {
                            out.put(p.getProductId(), offer.getFormattedPrice());
                        }
                    }
                    answer(jsonId, new JSONObject().put("ok", true).put("prices", out));
                } catch (JSONException e) {
                    answer(jsonId, failure());
                }
            });
        }));
    }

    /**
     * Starts a purchase flow for one product, tagged with the obfuscated account
     * and profile ids. The flow is launched only if the live formatted price
     * still equals {@code expectedPrice}. Every call answers exactly once, with
     * the terminal outcome.
     */
    public static void buy(final String jsonId, final Activity activity,
                           final String productId, final String accountId,
                           final String profileId, final String expectedPrice) {
        MAIN.post(() -> {
            // A missing client takes precedence: with no client the answer is "unavailable" even
            // if a flow were live; a busy answer leaves the live flow's fields untouched.
            if (client == null || buyingJsonId != null) {
                answer(jsonId, status(client == null ? "unavailable" : "busy", null));
                return;
            }
            // The slot is claimed before connecting, so a second buy posted while the first is
            // still connecting or querying is answered "busy".
            buyingJsonId = jsonId;
            buyingSku = productId;
            buyingAccount = accountId;
            ready(isReady -> {
                if (!isReady) {
                    endPurchase("unavailable", null);
                    return;
                }
                details(Collections.singletonList(productId), products -> {
                    // Exactly one product must come back; a null list, an empty list or extra
                    // entries all end the flow as unavailable.
                    ProductDetails product = products != null && products.size() == 1
                        ? products.get(0) : null;
                    ProductDetails.OneTimePurchaseOfferDetails offer =
                        product != null ? offer(product) : null;
                    // The comparison is exact on the formatted string, so a price shown to the
                    // user as "$0.99" that Play now formats as "US$0.99" ends the flow as
                    // unavailable.
                    if (offer == null || !offer.getFormattedPrice().equals(expectedPrice)) {
                        endPurchase("unavailable", null);
                        return;
                    }
                    BillingFlowParams.ProductDetailsParams.Builder builder =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(product);
                    // The offer token is set only when the offer carries one.
                    if (offer.getOfferToken() != null) {
                        builder.setOfferToken(offer.getOfferToken());
                    }
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .setProductDetailsParamsList(Collections.singletonList(builder.build()))
                        .build();
                    // The returned code only says whether the flow could start; OK leaves the live
                    // flow open.
                    BillingResult result = client.launchBillingFlow(activity, params);
                    int code = result.getResponseCode();
                    // On success the terminal result arrives in onPurchasesUpdated.
                    if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        endPurchase("owned", null);
                    } else if (code != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "launchBillingFlow: " + code + " " + result.getDebugMessage());
                        endPurchase("unavailable", null);
                    }
                });
            });
        });
    }

    /** Gives up on the live flow, answering it as pending. */
    public static void abandon() {
        // Frees the slot at once; a later onPurchasesUpdated for the abandoned flow finds no live
        // product, answers nothing, and a completed purchase in it is announced through onUpdated
        // instead.
        MAIN.post(() -> endPurchase("pending", null));
    }

    /** Ensures the client is connected, then continues. */
    private static void ready(Ready next) {
        // No client means no connection attempt; the continuation runs synchronously with false.
        if (client == null) {
            next.run(false);
            return;
        }
        // Once a setup has succeeded, connectedOnce stays true because startConnection is never
        // called again, and later drops are left to automatic reconnection.
        if (client.isReady() || connectedOnce) {
            next.run(true);
            return;
        }
        // Three calls during setup, for example: the first is queued and starts the connection,
        // the second and third see a size above one and return, and all three run when setup
        // finishes.
        waiting.add(next);
        if (waiting.size() > 1) {
            return; // A connection is already in flight.
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                MAIN.post(() -> {
                    // A failed setup leaves connectedOnce false, so the next ready call starts a
                    // fresh connection attempt.
                    connectedOnce =
                        result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!connectedOnce) {
                        Log.w(TAG, "Billing setup: " + result.getResponseCode()
                            + " " + result.getDebugMessage());
                    }
                    // Copying and clearing before running lets a continuation that calls ready
                    // again queue itself and start a new connection instead of being dropped or
                    // modifying the list being iterated.
                    List<Ready> pending = new ArrayList<>(waiting);
                    waiting.clear();
                    for (Ready entry : pending) {
                        entry.run(connectedOnce);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnection is left to enableAutoServiceReconnection().
            }
        });
    }

    /**
     * Picks the first one-time offer without rental, pre-order or offer id; null when the list is
     * missing or none qualifies.
     */
    private static ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails p) {
        List<ProductDetails.OneTimePurchaseOfferDetails> all =
            p.getOneTimePurchaseOfferDetailsList();
        if (all == null) {
            return null;
        }
        // The plain offer: no rental, no pre-order, no offer id.
        for (ProductDetails.OneTimePurchaseOfferDetails o : all) {
            if (o.getRentalDetails() == null && o.getPreorderDetails() == null
                && o.getOfferId() == null) {
                return o;
            }
        }
        return null;
    }

    /** Fetches IAP product details; delivers null on failure. */
    private static void details(List<String> ids, Details next) {
        // An empty id list is answered directly without a query.
        if (ids.isEmpty()) {
            next.run(Collections.emptyList());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        // Any non-OK response code is delivered as null, on the main thread.
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (result, found) -> MAIN.post(() -> next.run(
                result.getResponseCode() == BillingClient.BillingResponseCode.OK
                    ? found.getProductDetailsList() : null)));
    }

    /**
     * Runs for every update the client reports, whether or not a buy flow is live.
     */
    private static void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        MAIN.post(() -> {
            // The purchase of the live flow: its product, bought for its account.
            Purchase match = null;
            // With no live flow buyingSku is null and nothing can match, so only the update notice
            // below can result.
            if (purchases != null && buyingSku != null) {
                for (Purchase p : purchases) {
                    if (p.getProducts().contains(buyingSku) && p.getAccountIdentifiers() != null
                        && buyingAccount.equals(p.getAccountIdentifiers().getObfuscatedAccountId())) {
                        match = p;
                        break;
                    }
                }
            }
            int code = result.getResponseCode();
            // Error codes are checked before the match state; an OK update that has purchases but
            // none matching the live flow leaves that flow open, and with no live flow every
            // endPurchase call answers nothing.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                endPurchase("cancelled", null);
            } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                endPurchase("owned", null);
            } else if (code != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "onPurchasesUpdated: " + code + " " + result.getDebugMessage());
                endPurchase("unavailable", null);
            } else if (match != null && match.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                endPurchase("pending", null);
            } else if (match != null && match.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                endPurchase("purchased", match.getPurchaseToken());
            } else if (purchases == null || purchases.isEmpty()) {
                endPurchase("unavailable", null);
            }
            // A null list has nothing left to announce.
            if (purchases == null) {
                return;
            }
            // Any other completed purchase is announced as an update.
            for (Purchase p : purchases) {
                // Any completed purchase other than the matched one triggers a single onUpdated,
                // however many there are.
                if (p != match && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    notifyUpdated();
                    break;
                }
            }
        });
    }

    /** Clears the live flow and answers it, if there was one. */
    private static void endPurchase(String status, String token) {
        // The fields are cleared before answering, so the slot is already free when the callback
        // runs; with no live flow this only clears and answers nothing.
        String jsonId = buyingJsonId;
        buyingJsonId = null;
        buyingSku = null;
        buyingAccount = null;
        if (jsonId != null) {
            answer(jsonId, status(status, token));
        }
    }

    /**
     * Builds the buy-style answer {"status":...}, adding "token" only when one is given, as for
     * "purchased".
     */
    private static JSONObject status(String status, String token) {
        JSONObject out = new JSONObject();
        try {
            out.put("status", status);
            if (token != null) {
                out.put("token", token);
            }
        } catch (JSONException e) {
            // Cannot happen for non-null keys.
        }
        return out;
    }

    /**
     * Builds the query-style answer {"ok":false} used by owned and prices.
     */
    private static JSONObject failure() {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
        } catch (JSONException e) {
            // Cannot happen for a non-null key.
        }
        return out;
    }

    /**
     * Results are dropped when no callback is bound; a RuntimeException from the callback is
     * logged so it does not escape the main-thread handler.
     */
    private static void answer(String jsonId, JSONObject result) {
        PlayBillingCallback cb = callback;
        if (cb == null) {
            return;
        }
        try {
            cb.onResult(jsonId, result.toString());
        } catch (RuntimeException e) {
            Log.w(TAG, "onResult: " + e);
        }
    }

    /**
     * Same delivery rules as answer, for the update notice.
     */
    private static void notifyUpdated() {
        PlayBillingCallback cb = callback;
        if (cb == null) {
            return;
        }
        try {
            cb.onUpdated();
        } catch (RuntimeException e) {
            Log.w(TAG, "onUpdated: " + e);
        }
    }
}
