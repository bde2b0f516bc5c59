/*
 * Extends Unity's native player activity to forward each lifecycle and system callback to a set of
 * registered ActivityProxy objects, each receiving this activity as its first argument.
 * registerAllActivityProxies runs in onCreate before the first forwarding loop, so proxies added
 * there see onCreate. A proxy added later by registerActivityProxy misses callbacks already
 * delivered. On KitKat and newer it also registers ImmersiveMode and enables it again on resume
 * and on regained focus.
 */
package com.calrilin.unity3d.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashSet;
import java.util.Set;

public class MFUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
    /**
     * A HashSet, so a proxy added twice is kept once, and proxies are called in no fixed order.
     */
    private Set<ActivityProxy> mActivityProxies = new HashSet<ActivityProxy>();

    private void registerAllActivityProxies() {
    }

    public void registerActivityProxy(ActivityProxy activityProxy) {
        // Null is ignored, so the forwarding loops never meet a null proxy.
        if (activityProxy != null) {
            mActivityProxies.add(activityProxy);
        }
    }
    
    // --------------------------------------------------------------------------
    // Event handlers
    // --------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super runs before the proxies here and in every handler but onSaveInstanceState, so
        // proxies act after the base class's own handling.
        super.onCreate(savedInstanceState);

        registerAllActivityProxies(); // Create proxies
        
        for (ActivityProxy activityProxy : mActivityProxies) {
            activityProxy.onCreate(this, savedInstanceState);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	ImmersiveMode.register(this);
        } 
    }

    @Override
    public void onStart() {
        super.onStart();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onStop(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onDestroy(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onRestart(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// Applied again on each resume, before the proxies are notified.
        	ImmersiveMode.enable(this);
        } 
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onResume(this);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Proxies hear of back only after the base class has handled it.
        super.onBackPressed();
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onBackPressed(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Here proxies run before super, so whatever they put into outState is already in the
        // bundle when the base class saves.
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onSaveInstanceState(this, outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityProxy activityProxy : mActivityProxies) {
        	// Every proxy sees every result, so each must check requestCode itself.
        	activityProxy.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // Keep getIntent() in sync with the latest intent
        for (ActivityProxy activityProxy : mActivityProxies) {
        	activityProxy.onNewIntent(this, intent);
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        
    	// Only regained focus on KitKat or newer enables the mode again; losing focus does nothing
    	// here.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
        	// Handler() binds to the calling thread's looper, the main thread here, and enable
        	// runs 100 ms later rather than at once.
        	new Handler().postDelayed(new Runnable() {
        		public void run() {
        			 ImmersiveMode.enable(MFUnityPlayerNativeActivity.this);
        		}
        	}, 100);
        } 
    }
}
