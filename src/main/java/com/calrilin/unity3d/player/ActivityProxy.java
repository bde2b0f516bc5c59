/*
 * Mirrors the activity's lifecycle and event callbacks, one method each, taking the activity first
 * and then that callback's own arguments, so a plug-in can follow the activity without subclassing
 * it.
 */
package com.calrilin.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A plug-in's share of the game activity's lifecycle, handed in through
 * MFUnityPlayerNativeActivity.registerActivityProxy.
 */
public interface ActivityProxy {
    void onCreate(Activity activity, Bundle savedInstanceState);
    void onStart(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);
    void onRestart(Activity activity);
    void onPause(Activity activity);
    void onResume(Activity activity);
    void onBackPressed(Activity activity);
    /**
     * outState is the bundle being written for later restoring; savedInstanceState in
     * onRestoreInstanceState is what comes back.
     */
    void onSaveInstanceState(Activity activity, Bundle outState);
    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
    void onConfigurationChanged(Activity activity, Configuration newConfig);
    /**
     * requestCode is passed through so a proxy can pick out answers to the requests it started.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onNewIntent(Activity activity, Intent intent);
}
