// Stand-in for Play Core's asset delivery, which no registry serves.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Works on local folders: the "store" is a folder whose subfolders are packs, stubs/asset-packs
 * unless the system property assetpacks.store names another. fetch copies each pack into the
 * app's files folder one file a step, telling the listeners on the main thread. With the system
 * property assetpacks.cellular=true it acts as on mobile data: packs wait for Wi-Fi until the
 * cellular data confirmation is accepted.
 */
public class AssetPackManager {

    private static final long STEP_MS = 100;
    private static final int PACK_UNAVAILABLE = -2;

    private final File m_Store = new File(System.getProperty("assetpacks.store", "stubs/asset-packs"));
    private final File m_Device, m_Downloads;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> m_Listeners = new ArrayList<>();
    private boolean m_OnCellular = Boolean.getBoolean("assetpacks.cellular");
    private List<String> m_WaitingForWifi;

    /**
     * Play Core hands out its manager through AssetPackManagerFactory; this stub is constructed
     * directly from a Context.
     */
    AssetPackManager(Context context) {
        m_Device = new File(context.getFilesDir(), "assetpacks");
        m_Downloads = new File(context.getFilesDir(), "assetpacks-downloading");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        m_Listeners.add(listener);
    }

    /** Null until the pack is on the device. */
    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(m_Device, packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getPath()) : null;
    }

    public Map<String, AssetPackLocation> getPackLocations() {
        Map<String, AssetPackLocation> locations = new TreeMap<>();
        String[] packNames = m_Device.list();
        for (int i = 0; packNames != null && i < packNames.length; i++)
            locations.put(packNames[i], getPackLocation(packNames[i]));
        return locations;
    }

    /**
     * Returns nothing here, whereas Play Core's fetch returns a Task of the packs' states;
     * progress reaches callers only through the registered listeners.
     */
    public void fetch(List<String> packNames) {
        List<Runnable> steps = new ArrayList<>();
        List<Runnable> copySteps = new ArrayList<>();
        if (m_OnCellular)
            m_WaitingForWifi = packNames;
        for (String name : packNames) {
            if (m_OnCellular) {
                steps.add(() -> notify(name, AssetPackStatus.WAITING_FOR_WIFI, 0, 0, 0));
                continue;
            }
            File[] files = new File(m_Store, name).listFiles();
            if (files == null) {
                steps.add(() -> notify(name, AssetPackStatus.FAILED, PACK_UNAVAILABLE, 0, 0));
                continue;
            }
            long total = Arrays.stream(files).mapToLong(File::length).sum();
            File part = new File(m_Downloads, name);
            long[] downloaded = {0};
            steps.add(() -> {
                part.mkdirs();
                notify(name, AssetPackStatus.DOWNLOADING, 0, 0, total);
            });
            for (File file : files) {
                copySteps.add(() -> {
                    try {
                        Files.copy(file.toPath(), new File(part, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    downloaded[0] += file.length();
                    notify(name, AssetPackStatus.DOWNLOADING, 0, downloaded[0], total);
                });
            }
            copySteps.add(() -> {
                m_Device.mkdirs();
                part.renameTo(new File(m_Device, name));
                notify(name, AssetPackStatus.COMPLETED, 0, total, total);
            });
        }
        steps.addAll(copySteps);
        for (int i = 0; i < steps.size(); i++)
            m_Handler.postDelayed(steps.get(i), (i + 1) * STEP_MS);
    }

    /** A dialog: OK gives RESULT_OK and goes on with the packs that wait; cancel gives RESULT_CANCELED. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        // An ordinary AlertDialog in the given activity, where Play Core shows its own
        // confirmation screen.
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the app's files over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    m_OnCellular = false;
                    task.setResult(Activity.RESULT_OK);
                    fetch(m_WaitingForWifi);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.setResult(Activity.RESULT_CANCELED))
                .show();
        return task;
    }

    private void notify(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
        AssetPackState state = new AssetPackState(name, status, errorCode, bytesDownloaded, totalBytesToDownload);
        for (AssetPackStateUpdateListener listener : m_Listeners)
            listener.onStateUpdate(state);
    }
}
