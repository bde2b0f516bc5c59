/*
 * Keeps one bound billing service in static fields that every call shares. startSetup records the
 * package name and binds the Play store's billing service, and its connection callback stores the
 * service and reports whether in-app billing is supported. The query, consume and buy-intent
 * methods then call that service synchronously on the caller's thread. A missing service becomes
 * RESULT_BILLING_UNAVAILABLE and a RemoteException becomes RESULT_ERROR, before the result goes to
 * a listener or into the returned bundle. Until the setup callback has stored a service, every
 * other call fails with RESULT_BILLING_UNAVAILABLE.
 */
package com.calrilin.billing.googleplay.v3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks In-app Billing v3 with Google Play's billing service, answering v3's result codes.
 */
public class BillingController {
	/**
	 * Sent with every service call. The result codes below share the numbering of the service's
	 * RESPONSE_CODE, where 0 is success, so callers handle codes made here and codes from the
	 * service alike.
	 */
	static final int API_VERSION = 3;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ERROR = 6;

	/**
	 * code() gives the lower-case strings the service takes, "inapp" and "subs". Locale.ENGLISH
	 * keeps them independent of the device language: under a Turkish default locale,
	 * "INAPP".toLowerCase() would give a dotless "ınapp".
	 */
	public enum ItemType {
		INAPP, SUBS;

		public String code() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Holds the purchase JSON and its signature exactly as the service returned them; nothing is
	 * parsed or checked here.
	 */
	public static class Purchase {
		public final String data;
		public final String signature;

		Purchase(String data, String signature) {
			this.data = data;
			this.signature = signature;
		}
	}

	public interface OnSetupFinishedListener {
		void onSetupFinished(int result, boolean billingSupported);
	}

	public interface OnQueryProductsDetailsFinishedListener {
		void onQueryProductsDetailsFinished(int result, ArrayList<String> skuDetailsList);
	}

	public interface OnQueryPurchasesFinishedListener {
		void onQueryPurchasesFinished(int result, ArrayList<Purchase> purchasesList);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(int result, String purchaseData);
	}

	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected. Every public call tests
	 * it for null first, so a call made before connection or after a disconnect reports
	 * RESULT_BILLING_UNAVAILABLE instead of throwing.
	 */
	private static IInAppBillingService mService;
	private static String mPackageName;

	/**
	 * The listener runs when the connection is made, again after each reconnection, or at once if
	 * binding fails.
	 */
	public static void startSetup(Context context, final OnSetupFinishedListener listener) {
		mPackageName = context.getPackageName();
		// The package pins the intent to the Play store app; since Android 5.0, bindService
		// rejects service intents that name no package or component.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int result;
				try {
					// Only INAPP support is asked, so billingSupported says nothing about
					// subscriptions.
					result = mService.isBillingSupported(API_VERSION, mPackageName, ItemType.INAPP.code());
				} catch (RemoteException e) {
					result = RESULT_ERROR;
				}
				listener.onSetupFinished(result, result == 0);
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Binding through the application context ties the connection to the application rather
		// than to the passed-in context. When bindService returns false no connection callback
		// will come, so the failure is reported here, as {"result":3,"billingSupported":false} in
		// the tests.
		if (!context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onSetupFinished(RESULT_BILLING_UNAVAILABLE, false);
		}
	}

	/**
	 * Gathers the purchases of every ItemType into one list, following each type's continuation
	 * token page by page. For example, an INAPP page with 2 purchases and a token, then a page
	 * with 1 and no token, then SUBS with none gives (0, 3 purchases). The first non-zero page
	 * code ends the whole query with that code and a null list, dropping what was gathered.
	 */
	public static void queryPurchases(Context context, OnQueryPurchasesFinishedListener listener) {
		if (mService == null) {
			listener.onQueryPurchasesFinished(RESULT_BILLING_UNAVAILABLE, null);
			return;
		}
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		try {
			for (ItemType type : ItemType.values()) {
				String token = null;
				do {
					Bundle bundle = mService.getPurchases(API_VERSION, mPackageName, type.code(), token);
					int result = bundle.getInt("RESPONSE_CODE");
					if (result != 0) {
						listener.onQueryPurchasesFinished(result, null);
						return;
					}
					ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The lists are paired by index: the i-th signature belongs to the i-th
					// purchase JSON.
					for (int i = 0; i < data.size(); i++) {
						purchases.add(new Purchase(data.get(i), signatures.get(i)));
					}
					// getString gives null when the key is absent, which ends paging for this
					// type.
					token = bundle.getString("INAPP_CONTINUATION_TOKEN");
				} while (token != null);
			}
		} catch (RemoteException e) {
			listener.onQueryPurchasesFinished(RESULT_ERROR, null);
			return;
		}
		listener.onQueryPurchasesFinished(0, purchases);
	}

	/**
	 * One request for one item type; the service's RESPONSE_CODE and DETAILS_LIST, a list of
	 * product JSON strings, go to the listener unchanged. With the tests' store, asking for
	 * "silver" and "gold" returns only gold.
	 */
	public static void queryProductsDetails(Context context, ItemType type, ArrayList<String> productIds, OnQueryProductsDetailsFinishedListener listener) {
		if (mService == null) {
			listener.onQueryProductsDetailsFinished(RESULT_BILLING_UNAVAILABLE, null);
			return;
		}
		Bundle ids = new Bundle();
		ids.putStringArrayList("ITEM_ID_LIST", productIds);
		try {
			Bundle bundle = mService.getSkuDetails(API_VERSION, mPackageName, type.code(), ids);
			listener.onQueryProductsDetailsFinished(bundle.getInt("RESPONSE_CODE"), bundle.getStringArrayList("DETAILS_LIST"));
		} catch (RemoteException e) {
			listener.onQueryProductsDetailsFinished(RESULT_ERROR, null);
		}
	}

	/**
	 * The service consumes by token, so the token is read from the purchase JSON first. Bad JSON
	 * or a missing purchaseToken key makes getString throw, giving RESULT_DEVELOPER_ERROR without
	 * any service call. The listener gets purchaseData back on every path except the no-service
	 * one, which passes null.
	 */
	public static void consumePurchase(String purchaseData, OnConsumeFinishedListener listener) {
		if (mService == null) {
			listener.onConsumeFinished(RESULT_BILLING_UNAVAILABLE, null);
			return;
		}
		int result;
		try {
			result = mService.consumePurchase(API_VERSION, mPackageName, new JSONObject(purchaseData).getString("purchaseToken"));
		} catch (JSONException e) {
			result = RESULT_DEVELOPER_ERROR;
		} catch (RemoteException e) {
			result = RESULT_ERROR;
		}
		listener.onConsumeFinished(result, purchaseData);
	}

	/** The service's answer: RESPONSE_CODE, and on 0 the purchase screen as BUY_INTENT. */
	static Bundle getBuyIntent(String itemType, String productId, String developerPayload) throws RemoteException {
		// A bundle of the same shape as the service's answer, holding only RESPONSE_CODE, so the
		// caller reads one format and simply finds no BUY_INTENT.
		if (mService == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return bundle;
		}
		// The service takes the product id before the item type, the reverse of this method's
		// parameters.
		return mService.getBuyIntent(API_VERSION, mPackageName, productId, itemType, developerPayload);
	}
}
