// Stand-in for Google Play's billing service: a store that knows the products it is given.
// It answers unpaid (its purchase screen ends as cancelled by the user) unless paid is set.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
    public boolean paid;
    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

    public StandInStore(Context context) {
        this.context = context;
    }

    public void addProduct(String type, String id, String price, String title) throws JSONException {
        products.put(id, new JSONObject().put("productId", id).put("type", type).put("price", price).put("title", title));
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(id);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Ownership is recorded when the buy bundle is made, before any screen shows, unlike Google
     * Play, which records it only once the user completes the purchase.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        Intent screen = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
        if (paid) {
            try {
                JSONObject data = new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("developerPayload", developerPayload)
                        .put("purchaseToken", UUID.randomUUID().toString());
                owned.put(sku, data);
                screen.putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", signature(data));
            } catch (JSONException e) {
                return response(6);
            }
        }
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The continuation token is ignored and none is returned, so all purchases come in one page,
     * unlike Google Play, which can split them into pages.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (products.get(purchase.optString("productId")).optString("type").equals(type)) {
                data.add(purchase.toString());
                signatures.add(signature(purchase));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.optString("productId"));
                return 0;
            }
        }
        return 8;
    }

    /**
     * A hex hash of the JSON, not the RSA signature Google Play sends, so it fails verification
     * against a real public key.
     */
    private static String signature(JSONObject purchase) {
        return Integer.toHexString(purchase.toString().hashCode());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
