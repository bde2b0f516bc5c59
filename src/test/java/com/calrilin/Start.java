/*
 * Test harness in which Robolectric plays the device. bindStore makes a StandInStore the service
 * behind the billing bind intent, so BillingController talks to it directly. run builds the game
 * activity with a logging proxy, then reads the calls file line by line and sends each line by its
 * first word to the store or to UnityPlugin. After every line it idles the main looper, so queued
 * work finishes before the next call.
 */
package com.calrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.calrilin.billing.googleplay.v3.BillingProxyActivity;
import com.calrilin.billing.googleplay.v3.UnityPlugin;
import com.calrilin.unity3d.player.ActivityProxy;
import com.calrilin.unity3d.player.MFUnityPlayerNativeActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: Robolectric plays Android, and Unity makes the calls in the file named by -Dcalls. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A plug-in's proxy: logs each callback's name. */
    public static ActivityProxy proxy(Consumer<String> log) {
        // Methods declared by Object are sent to ActivityProxy.class rather than logged, so only
        // lifecycle callbacks reach log; all of those return void, hence null.
        return (ActivityProxy) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] {ActivityProxy.class}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(ActivityProxy.class, a);
            }
            log.accept(m.getName());
            return null;
        });
    }

    /** The device binds the stand-in store for the billing service. */
    public static StandInStore bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        StandInStore store = new StandInStore(app);
        // The intent matches the one startSetup builds, action plus package. StandInStore's
        // queryLocalInterface returns the store itself, so asInterface hands the controller this
        // very object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInStore"), store);
        return store;
    }

    /** Android runs the purchase that the game starts, and the store's screen answers. */
    public static void purchase(Activity game, String type, String id, String payload) {
        // The started BillingProxyActivity is taken from the game's started activities and built
        // by hand, since Robolectric only records it. setup runs its onCreate, which sends the buy
        // intent. When that screen intent is found, it is handed back as the result data, carrying
        // RESPONSE_CODE and any purchase extras; when none was started, the proxy has already
        // reported.
        UnityPlugin.requestPurchase(type, id, payload);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(game).getNextStartedActivity();
        Activity proxy = Robolectric.buildActivity(BillingProxyActivity.class, request).setup().get();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (screen != null) {
            shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, screen);
        }
    }

    @Test
    public void run() throws Exception {
        StandInStore store = bindStore();
        ActivityController<MFUnityPlayerNativeActivity> game = Robolectric.buildActivity(MFUnityPlayerNativeActivity.class);
        // Registered before setup so the proxy also sees onCreate.
        game.get().registerActivityProxy(proxy(name -> System.out.println("ActivityProxy." + name)));
        game.setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] w = line.trim().split(" ");
            switch (w[0]) {
                // Product lines split into at most four words, so a title keeps its spaces: "inapp
                // gold $1 Big Gold" gives title "Big Gold".
                case "inapp", "subs" -> {
                    String[] product = line.trim().split(" ", 4);
                    store.addProduct(product[0], product[1], product[2], product[3]);
                }
                case "start" -> UnityPlugin.start();
                // The second word is the item type and every word after it is a product id.
                case "queryProductsDetails" -> UnityPlugin.queryProductsDetails(w[1], Arrays.copyOfRange(w, 2, w.length));
                case "queryPurchases" -> UnityPlugin.queryPurchases();
                case "requestPurchase" -> purchase(game.get(), w[1], w[2], w[3]);
                // Splitting into two keeps the purchase JSON whole even when it holds spaces. A
                // first word not listed here does nothing.
                case "consumePurchase" -> UnityPlugin.consumePurchase(line.trim().split(" ", 2)[1]);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tearing the activity down lets the proxy log onPause, onStop and onDestroy.
        game.pause().stop().destroy();
    }
}
