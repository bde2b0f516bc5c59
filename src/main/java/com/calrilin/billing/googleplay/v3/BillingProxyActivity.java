/*
 * Each instance handles one purchase. onCreate reads the item type, product id and payload from
 * extras under the EXTRA prefix and asks BillingController for a buy bundle. It then either
 * launches that bundle's BUY_INTENT for a result or reports straight away. Both paths end in
 * finishPurchase, which sends one JSON message to Unity and finishes the activity.
 */
package com.calrilin.billing.googleplay.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.calrilin.unity3d.UnityInterfaceGooglePlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one purchase, started by UnityPlugin.requestPurchase: shows the store's purchase screen
 * and sends its result to Unity as OnPurchaseFinished.
 */
public class BillingProxyActivity extends Activity {
	static final int REQUEST_PURCHASE = 1001;
	static final String EXTRA = "com.calrilin.billing.googleplay.v3.extra.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int result;
		try {
			Bundle buy = BillingController.getBuyIntent(intent.getStringExtra(EXTRA + "ITEM_TYPE"),
					intent.getStringExtra(EXTRA + "PRODUCT_ID"), intent.getStringExtra(EXTRA + "DEVELOPER_PAYLOAD"));
			result = buy.getInt("RESPONSE_CODE");
			if (result == 0) {
				PendingIntent screen = buy.getParcelable("BUY_INTENT");
				// Returning here keeps the activity open until onActivityResult. A code of 0
				// without a BUY_INTENT throws a NullPointerException, which the catch turns into
				// RESULT_ERROR.
				startIntentSenderForResult(screen.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			result = BillingController.RESULT_ERROR;
		}
		finishPurchase(result, null);
	}

	/**
	 * resultCode is not read, and data without a RESPONSE_CODE extra counts as 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No data means the purchase screen was left without an answer.
		finishPurchase(data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0), data);
	}

	/**
	 * putOpt skips null values, so without data the message is only {"result":1}, or whatever code
	 * was given. A paid answer gives {"result":0,"purchaseData":...,"signature":...}. If building
	 * the JSON fails, the fixed fail message goes instead, and finish() runs on both paths.
	 */
	private void finishPurchase(int result, Intent data) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("result", result);
			if (data != null) {
				jo.putOpt("purchaseData", data.getStringExtra("INAPP_PURCHASE_DATA"));
				jo.putOpt("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
			UnityInterfaceGooglePlay.unitySendMessage(UnityPlugin.UNITY_BILLING_MANAGER, UnityPlugin.UNITY_METHOD_ON_PURCHASE_FINISHED, jo.toString());
		} catch (JSONException e) {
			UnityInterfaceGooglePlay.unitySendMessage(UnityPlugin.UNITY_BILLING_MANAGER, UnityPlugin.UNITY_METHOD_ON_PURCHASE_FINISHED, UnityPlugin.UNIVERSAL_FAIL_MESSAGE);
		}
		finish();
	}
}
