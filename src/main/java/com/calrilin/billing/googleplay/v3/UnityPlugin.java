/*
 * Bridges Unity script calls to BillingController and reports each result back to the Unity object
 * named by UNITY_BILLING_MANAGER. Each public static entry point moves to the UI thread of the
 * activity Unity currently holds, then calls BillingController with one shared BillingObserver.
 * The observer turns each callback into a JSON string and sends it to the matching On...Finished
 * method. A purchase instead starts BillingProxyActivity with the item type, product id and
 * payload as intent extras. If a reply's JSON can't be built, the fixed UNIVERSAL_FAIL_MESSAGE is
 * sent, so the Unity side still gets an answer.
 */
package com.calrilin.billing.googleplay.v3;

import android.content.Intent;
import android.util.Log;

import com.calrilin.unity3d.UnityInterfaceGooglePlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlugin {
   
	static final String TAG = "MFGooglePlayBillingV3";
	static final String UNITY_BILLING_MANAGER = "MFGooglePlayBillingManagerV3";
	static final String UNITY_METHOD_ON_SETUP_FINISHED = "OnSetupFinished";
	static final String UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED = "OnQueryProductsDetailsFinished";
	static final String UNITY_METHOD_ON_QUERY_PURCHASES_FINISHED = "OnQueryPurchasesFinished";
	static final String UNITY_METHOD_ON_PURCHASE_FINISHED = "OnPurchaseFinished";
	static final String UNITY_METHOD_ON_CONSUME_FINISHED = "OnConsumeFinished";
	
	/**
	 * Fixed reply used when the real JSON can't be built; note that its result is the string "6",
	 * not a number.
	 */
	static final String UNIVERSAL_FAIL_MESSAGE = "{\"result\":\"6\"}";
		
	/**
	 * One listener with no fields, shared by every request, so all calls report through the same
	 * callbacks.
	 */
	private static final BillingObserver mBillingObserver = new BillingObserver();
	
	/**
	 * Implements four listener interfaces; each callback sends one message to Unity and keeps no
	 * state between calls.
	 */
	private static class BillingObserver implements BillingController.OnSetupFinishedListener, BillingController.OnQueryProductsDetailsFinishedListener, BillingController.OnQueryPurchasesFinishedListener, BillingController.OnConsumeFinishedListener {

		@Override
		public void onSetupFinished(int result, boolean billingSupported) {
			try { 
				JSONObject jo = new JSONObject();
				jo.put("result", result);
				jo.put("billingSupported", billingSupported);
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_SETUP_FINISHED, jo.toString());
			} catch (JSONException e) {
				Log.e(TAG, "onSetupFinished -> FAILED", e);
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_SETUP_FINISHED, UNIVERSAL_FAIL_MESSAGE);
			}
		}

		@Override
		public void onQueryPurchasesFinished(int result, ArrayList<BillingController.Purchase> purchasesList) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("result", result);
				// A null list leaves out the data and signatures keys, so Unity gets only result;
				// an empty list gives two empty arrays, and otherwise entries match by index, e.g.
				// data[1] pairs with signatures[1].
				if (purchasesList != null) {
					JSONArray data = new JSONArray();
					JSONArray signatures = new JSONArray();
					for (BillingController.Purchase p : purchasesList) {
						data.put(p.data);
						signatures.put(p.signature);
					}
					jo.put("data", data);
					jo.put("signatures", signatures);
				}
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PURCHASES_FINISHED, jo.toString());
			} catch (JSONException e) {
				Log.e(TAG, "onQueryPurchasesFinished -> FAILED", e);
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PURCHASES_FINISHED, UNIVERSAL_FAIL_MESSAGE);
			}
		}

		@Override
		public void onConsumeFinished(int result, String purchaseData) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("result", result);
				// When purchaseData is absent the key is left out rather than written as null.
				if (purchaseData != null)
					jo.put("purchaseData", purchaseData);
				
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_CONSUME_FINISHED, jo.toString());
			} catch (JSONException e) {
				Log.e(TAG, "onConsumeFinished -> FAILED", e);
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_CONSUME_FINISHED, UNIVERSAL_FAIL_MESSAGE);
			}
		}

		@Override
		public void onQueryProductsDetailsFinished(int result, ArrayList<String> skuDetailsList) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("result", result);
				if (skuDetailsList != null) {
					JSONArray details = new JSONArray();
					for (String detailStr : skuDetailsList) {
						// Each entry must be a JSON object string; one malformed entry throws
						// JSONException, and the whole reply becomes UNIVERSAL_FAIL_MESSAGE.
						details.put(new JSONObject(detailStr));
					}
					jo.put("productsDetails", details);
				}
				
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED, jo.toString());
			} catch (JSONException e) {
				Log.e(TAG, "onQueryProductsDetailsFinished -> FAILED", e);
				UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_QUERY_PRODUCTS_DETAILS_FINISHED, UNIVERSAL_FAIL_MESSAGE);
			}
		}
	}
	
	public static void start() {
		// Starts the billing setup on the UI thread; Unity gets OnSetupFinished.
		UnityInterfaceGooglePlay.activity().runOnUiThread(new Runnable() {
			public void run() {
				BillingController.startSetup(UnityInterfaceGooglePlay.activity(), mBillingObserver);
			}
		});
	}
	
	public static void queryPurchases() {
		// The result arrives through onQueryPurchasesFinished.
		UnityInterfaceGooglePlay.activity().runOnUiThread(new Runnable() {
			public void run() {
				BillingController.queryPurchases(UnityInterfaceGooglePlay.activity(), 
						mBillingObserver);
			}
		});
	}
	
	public static void queryProductsDetails(final String itemType, final String[] productIds) {
		UnityInterfaceGooglePlay.activity().runOnUiThread(new Runnable() {
			public void run() {
				BillingController.queryProductsDetails(
						UnityInterfaceGooglePlay.activity(), 
						BillingController.ItemType.valueOf(itemType.toUpperCase(Locale.ENGLISH)), 
						new ArrayList<String>(Arrays.asList(productIds)), mBillingObserver);
			}
		});
	}
	
	public static void requestPurchase(final String itemType, final String productId, final String developerPayload) {
		UnityInterfaceGooglePlay.activity().runOnUiThread(new Runnable() {
			public void run() {
				// The request is passed to BillingProxyActivity as three string extras.
				Intent intent = new Intent(UnityInterfaceGooglePlay.activity(), BillingProxyActivity.class);
				intent.putExtra("com.calrilin.billing.googleplay.v3.extra.ITEM_TYPE", itemType);
				intent.putExtra("com.calrilin.billing.googleplay.v3.extra.PRODUCT_ID", productId);
				intent.putExtra("com.calrilin.billing.googleplay.v3.extra.DEVELOPER_PAYLOAD", developerPayload);
				try {
					UnityInterfaceGooglePlay.activity().startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "Start biling activity -> FAILED", e);
					try {
						JSONObject jo = new JSONObject();
						jo.put("result", BillingController.RESULT_ERROR);
						UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_PURCHASE_FINISHED, jo.toString());
					} catch (Exception e1) {
						UnityInterfaceGooglePlay.unitySendMessage(UNITY_BILLING_MANAGER, UNITY_METHOD_ON_PURCHASE_FINISHED, UNIVERSAL_FAIL_MESSAGE);
					}
				}
			}
		});
	}
	
	public static void consumePurchase(final String payload) {
		UnityInterfaceGooglePlay.activity().runOnUiThread(new Runnable() {
			public void run() {
				// The payload is passed through unchanged; the result comes back through
				// onConsumeFinished.
				BillingController.consumePurchase(payload, mBillingObserver);
			}
		});
	}
}
