// Stand-in for Play Core's asset delivery, which no registry serves. See AssetPackManager.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String m_AssetsPath;

    AssetPackLocation(String assetsPath) {
        m_AssetsPath = assetsPath;
    }

    public String assetsPath() { return m_AssetsPath; }
}
