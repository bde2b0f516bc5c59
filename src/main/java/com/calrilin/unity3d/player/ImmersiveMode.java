/*
 * Sets a fixed group of system UI flags on the activity's decor view. Once register has run, it
 * sets them again whenever a visibility change reports that the status bar is shown.
 */
package com.calrilin.unity3d.player;

import android.app.Activity;
import android.view.View;

/**
 * Keeps an activity in sticky immersive full screen.
 */
public class ImmersiveMode {
    /**
     * The LAYOUT flags lay content out as if the bars were already hidden, so it does not move
     * when they toggle; IMMERSIVE_STICKY lets bars swiped in hide again by themselves.
     */
    static final int FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** Enables immersive mode again whenever the system bars come back. */
    public static void register(final Activity activity) {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                // Only FULLSCREEN is tested, so enable's own change, which sets it, does not
                // trigger another call.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    enable(activity);
                }
            }
        });
    }

    public static void enable(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(FLAGS);
    }
}
