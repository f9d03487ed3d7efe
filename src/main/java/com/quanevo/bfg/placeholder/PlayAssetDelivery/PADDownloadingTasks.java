/*
 * Keeps, in the order they were added, the packs to download and the latest state reported for
 * each. isAssetsReady is true only when every pack has a COMPLETED state, and the byte totals add
 * up only the packs that have reported a state. prepareToFetch asks the service's manager for all
 * the packs at once.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;

/**
 * The packs that one updateAssetState call found missing, each with its latest state (null until
 * the first update).
 */
class PADDownloadingTasks {

    private final PlayAssetDeliveryService m_Service;
    /**
     * A LinkedHashMap, so prepareToFetch asks for the packs in the order addTask was called.
     */
    private final Map<String, AssetPackState> m_Tasks = new LinkedHashMap<>();

    PADDownloadingTasks(PlayAssetDeliveryService service) {
        m_Service = service;
    }

    /**
     * Adding a pack a second time keeps one entry and resets its state to null.
     */
    void addTask(String assetPackName) {
        m_Tasks.put(assetPackName, null);
    }

    boolean isAssetsReady() {
        for (AssetPackState state : m_Tasks.values()) {
            // A pack with no state yet counts as not ready; with no tasks at all the loop never
            // runs and the result is true.
            if (state == null || state.status() != AssetPackStatus.COMPLETED)
                return false;
        }
        return true;
    }

    void prepareToFetch() {
        m_Service.getAssetPackManager().fetch(new ArrayList<>(m_Tasks.keySet()));
    }

    /** States of packs that are not tasks here are ignored. */
    void updateTaskState(AssetPackState assetPackState) {
        m_Tasks.replace(assetPackState.name(), assetPackState);
    }

    long getTotalBytesToDownload() {
        return sum(AssetPackState::totalBytesToDownload);
    }

    long getTotalBytesDownloaded() {
        return sum(AssetPackState::bytesDownloaded);
    }

    private long sum(ToLongFunction<AssetPackState> bytes) {
        // Null states are skipped, so before any update both totals are 0; for example, pack A at
        // 40 of 100 bytes with pack B still null gives 40 of 100.
        return m_Tasks.values().stream().filter(Objects::nonNull).mapToLong(bytes).sum();
    }
}
