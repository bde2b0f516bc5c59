/*
 * Checks how the game activity behaves beyond Unity itself. A proxy must see each lifecycle
 * callback exactly once, in order. The manifest must declare the C2D_MESSAGE permission at
 * signature level. The decor view must keep ImmersiveMode.FLAGS, restored both at once on a
 * visibility change and 100 ms after a focus gain.
 */
package com.calrilin.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.calrilin.Start;
import com.calrilin.deadtrigger.Manifest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MFUnityPlayerNativeActivityTest {
    @Test
    public void proxyReceivesTheLifecycleOnce() {
        ActivityController<MFUnityPlayerNativeActivity> game = Robolectric.buildActivity(MFUnityPlayerNativeActivity.class);
        List<String> log = new ArrayList<String>();
        Bundle saved = new Bundle();
        // The onSaveInstanceState entry also records whether the bundle was still empty when the
        // proxy ran; the expected list needs true.
        ActivityProxy proxy = Start.proxy(name -> log.add(name.equals("onSaveInstanceState") ? name + saved.isEmpty() : name));
        // A null registration and a second registration of the same proxy must add nothing, as
        // each name appears once below.
        game.get().registerActivityProxy(null);
        game.get().registerActivityProxy(proxy);
        game.get().registerActivityProxy(proxy);
        // Two full cycles run; the second onStart must come after onRestart and before
        // onRestoreInstanceState.
        game.setup().pause().saveInstanceState(saved).stop().restart().restoreInstanceState(saved).resume()
                .newIntent(new Intent()).configurationChange(new Configuration()).pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onSaveInstanceStatetrue", "onStop",
                "onRestart", "onStart", "onRestoreInstanceState", "onResume", "onNewIntent", "onConfigurationChanged",
                "onPause", "onStop", "onDestroy"), log);
    }

    @Test
    public void manifestDeclaresThePermission() throws Exception {
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).protectionLevel);
    }

    @Test
    public void systemBarsStayHidden() {
        MFUnityPlayerNativeActivity game = Robolectric.setupActivity(MFUnityPlayerNativeActivity.class);
        View decor = game.getWindow().getDecorView();
        assertEquals(ImmersiveMode.FLAGS, decor.getSystemUiVisibility());
        // Clearing the flags and dispatching a change to 0 copies what the system does when bars
        // return; the listener must restore the flags before the call returns.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(ImmersiveMode.FLAGS, decor.getSystemUiVisibility());
        // Lets any delayed work from earlier steps run out, so the next waits measure only the
        // focus change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        decor.setSystemUiVisibility(0);
        // Focus must bring the flags back after exactly 100 ms: still 0 at 99 ms, restored 1 ms
        // later.
        game.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ImmersiveMode.FLAGS, decor.getSystemUiVisibility());
    }
}
