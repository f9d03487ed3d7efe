/*
 * Fetches and activates remote config in the background and only logs whether that worked, under
 * the FirebaseRemoteCfg tag.
 */
package com.quanevo.bfg.placeholder.UI.RemoteConfig;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseRemoteCfg {

    private static final String TAG = "FirebaseRemoteCfg";

    public static void fetchAndActivate() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(task -> Log.i(TAG, "Remote config fetched, successful: " + task.isSuccessful()));
    }
}
