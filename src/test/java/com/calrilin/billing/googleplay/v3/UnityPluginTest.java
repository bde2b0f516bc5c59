/*
 * Drives UnityPlugin against a StandInStore that sells one product, "gold". Standard output is
 * swapped for a buffer, so each message the UnityPlayer stub prints can be read back. receive
 * clears the buffer, runs one call, idles the main looper and parses the message JSON. Each test
 * calls start first, since nothing else reaches the store before the service is bound.
 */
package com.calrilin.billing.googleplay.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.calrilin.Start;
import com.calrilin.unity3d.player.MFUnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private StandInStore store;
    private Activity game;

    @Before
    public void launch() throws Exception {
        store = Start.bindStore();
        store.addProduct("inapp", "gold", "$1", "Gold");
        // The game is launched before output is captured, so messages printed during launch still
        // go to the real standard output.
        game = Robolectric.setupActivity(MFUnityPlayerNativeActivity.class);
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    /** The message that Unity receives for a call. */
    private JSONObject receive(Runnable call) throws Exception {
        unity.reset();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Splitting at the first space drops the "object.method" prefix the UnityPlayer stub
        // prints before the message.
        return new JSONObject(unity.toString().split(" ", 2)[1]);
    }

    @Test
    public void setupAndDetails() throws Exception {
        // The JSON is compared as exact text, so keys must arrive in this order.
        assertEquals("{\"result\":0,\"billingSupported\":true}", receive(UnityPlugin::start).toString());
        assertEquals("{\"result\":0,\"productsDetails\":[{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$1\",\"title\":\"Gold\"}]}",
                receive(() -> UnityPlugin.queryProductsDetails("INAPP", new String[] {"silver", "gold"})).toString());
    }

    @Test
    public void setupWithoutService() throws Exception {
        // With the action unbindable, bindService returns false and startSetup reports code 3
        // without waiting for a connection.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertEquals("{\"result\":3,\"billingSupported\":false}", receive(UnityPlugin::start).toString());
    }

    @Test
    public void unpaid() throws Exception {
        receive(UnityPlugin::start);
        // store.paid is false, so the screen answers 1 and the message holds only "result";
        // nothing is then owned, and consuming an unknown token gives the store's 8.
        assertEquals("{\"result\":1}", receive(() -> Start.purchase(game, "inapp", "gold", "p")).toString());
        assertEquals("{\"result\":0,\"data\":[],\"signatures\":[]}", receive(UnityPlugin::queryPurchases).toString());
        assertEquals(8, receive(() -> UnityPlugin.consumePurchase("{\"purchaseToken\":\"t\"}")).getInt("result"));
    }

    @Test
    public void paid() throws Exception {
        receive(UnityPlugin::start);
        // Set before the purchase, because the store records ownership while building the buy
        // bundle.
        store.paid = true;
        JSONObject bought = receive(() -> Start.purchase(game, "inapp", "gold", "p"));
        String data = bought.getString("purchaseData");
        assertEquals("gold", new JSONObject(data).getString("productId"));
        JSONObject owned = receive(UnityPlugin::queryPurchases);
        assertEquals(data, owned.getJSONArray("data").getString(0));
        assertEquals(bought.getString("signature"), owned.getJSONArray("signatures").getString(0));
        assertEquals(0, receive(() -> UnityPlugin.consumePurchase(data)).getInt("result"));
        // After consuming, the data array is empty; isNull is true for an index past the end, so
        // index 0 passes.
        assertTrue(receive(UnityPlugin::queryPurchases).getJSONArray("data").isNull(0));
    }
}
