// Stand-in for Play Core's asset delivery, which no registry serves. See AssetPackManager.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
