/*
 * Checks which of four fast-follow asset packs are missing through Play Asset Delivery, starts
 * fetching the missing ones and drives the download screen until they are present.
 * updateAssetState must be called first: it creates the AssetPackManager, registers the state
 * listener and builds the PADDownloadingTasks tracker that the listener and the progress methods
 * then share. Status updates flow from the listener into the tracker, from there into a percent
 * value on PlayAssetDeliveryUI, and finally into onAssetsReady, which notifies GameActivity and
 * closes the screen. Failure statuses end the process through a blocking error dialog.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.quanevo.bfg.placeholder.GameActivity;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayAssetDeliveryService {

    private static final String LOG_TAG = "PADService";

    private Activity m_Activity;
    private AssetPackManager m_AssetPackManager;
    /**
     * Pack names checked on each updateAssetState call, in the order the constructor adds them.
     */
    private List<String> m_AssetPackList;
    /**
     * Replaced on each updateAssetState call; the listener and updateDownloadingState read
     * whichever tracker is current.
     */
    private PADDownloadingTasks m_DownloadingTasks;

    private final String m_fastFollowAssetPack0 = "fast_follow_asset_pack0";
    private final String m_fastFollowAssetPack1 = "fast_follow_asset_pack1";
    private final String m_fastFollowAssetPack2 = "fast_follow_asset_pack2";
    private final String m_fastFollowAssetPack3 = "fast_follow_asset_pack3";
    /**
     * True while a cellular-data confirmation is open, so repeated WAITING_FOR_WIFI updates do not
     * stack a second prompt.
     */
    private boolean m_bWaitForWifiConfirmationShown = false;

    public PlayAssetDeliveryService(Activity activity) {
        m_Activity = activity;
        m_AssetPackList = new ArrayList<>();

        m_AssetPackList.add(m_fastFollowAssetPack0);
        m_AssetPackList.add(m_fastFollowAssetPack1);
        m_AssetPackList.add(m_fastFollowAssetPack2);
        m_AssetPackList.add(m_fastFollowAssetPack3);
    }

    public Activity getActivity() { return m_Activity; }

    public void updateAssetState() {
        // The null guard creates the manager and registers the listener only once, so calling this
        // again does not add a second listener that would handle every update twice.
        if(null == m_AssetPackManager){
            m_AssetPackManager = AssetPackManagerFactory.getInstance(m_Activity.getApplicationContext());
            m_AssetPackManager.registerListener(assetPackStateUpdateListener);
        }

        m_DownloadingTasks = new PADDownloadingTasks(this);

        for (String assetPackName : m_AssetPackList) {
            // A null location means the pack is not on the device yet, so only missing packs
            // become tasks.
            if(null == m_AssetPackManager.getPackLocation(assetPackName)) {
                m_DownloadingTasks.addTask(assetPackName);
            }
        }

        // With nothing missing the game proceeds at once and the download screen is never shown.
        if(m_DownloadingTasks.isAssetsReady())
            onAssetsReady();
        else {
            GameActivity activity = GameActivity.getGameActivity();
            activity.showPlayAssetDeliveryUI();

            m_DownloadingTasks.prepareToFetch();
        }
    }

    AssetPackManager getAssetPackManager() {
        return  m_AssetPackManager;
    }

    /**
     * Joins the assetsPath of every pack the manager reports with ';', for example two packs give
     * "pathA;pathB" and none give an empty string; order follows the map's iteration, and the
     * manager exists only after updateAssetState.
     */
    public String getAssetsPathList(){
        String assetsPathList = "";

        Map<String, AssetPackLocation> assetPackPaths = m_AssetPackManager.getPackLocations();
        for (Map.Entry<String,AssetPackLocation> entry : assetPackPaths.entrySet()) {
            AssetPackLocation assetPackLocation = entry.getValue();
            String assetsPath = assetPackLocation.assetsPath();
            if(assetsPathList.isEmpty())
                assetsPathList = assetsPath;
            else
                assetsPathList += ";" + assetsPath;
        }

        return assetsPathList;
    }

    /**
     * Its only button kills the process, so the game does not continue past a failed or missing
     * pack.
     */
    private void showAlertAndExit(String messageToUser) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        alertDialog.setTitle("Error");
        alertDialog.setMessage(messageToUser);
        alertDialog.setNeutralButton("close", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        alertDialog.show();
    }

    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(@NonNull AssetPackState assetPackState) {
            // PENDING and TRANSFERRING are only logged; DOWNLOADING and COMPLETED feed the tracker
            // and the progress bar; the remaining listed statuses end in the error dialog or the
            // cellular prompt.
            switch (assetPackState.status()) {
                case AssetPackStatus.PENDING:
                    Log.i(LOG_TAG, "Pending: " + assetPackState.name());
                    break;
                case AssetPackStatus.DOWNLOADING:
                    m_DownloadingTasks.updateTaskState(assetPackState);
                    updateDownloadingState();
                    break;
                case AssetPackStatus.TRANSFERRING:
                    Log.i(LOG_TAG, "TRANSFERRING: " + assetPackState.name());
                    break;
                case AssetPackStatus.COMPLETED:
                    Log.i(LOG_TAG, "COMPLETED: " + assetPackState.name());
                    m_DownloadingTasks.updateTaskState(assetPackState);
                    updateDownloadingState();
                    // Each pack reports completion on its own, so readiness is rechecked after
                    // every COMPLETED update.
                    if(m_DownloadingTasks.isAssetsReady())
                        onAssetsReady();
                    break;
                case AssetPackStatus.FAILED:
                    Log.i(LOG_TAG,"FAILED: " + assetPackState.name());
                    Log.e(LOG_TAG, String.valueOf(assetPackState.errorCode()));

                    showAlertAndExit("Download failed");
                    break;
                case AssetPackStatus.CANCELED:
                    Log.i(LOG_TAG,"CANCELED: " + assetPackState.name());
                    showAlertAndExit("Download canceled");
                    break;
                case AssetPackStatus.WAITING_FOR_WIFI:
                    Log.i(LOG_TAG,"WAITING_FOR_WIFI: " + assetPackState.name());
                    showWifiConfirmationDialog();
                    break;
                case AssetPackStatus.NOT_INSTALLED:
                    Log.i(LOG_TAG,"NOT_INSTALLED: " + assetPackState.name());
                    showAlertAndExit("The asset pack is not installed");
                    break;
                case AssetPackStatus.UNKNOWN:
                    Log.i(LOG_TAG,"UNKNOWN: " + assetPackState.name());
                    showAlertAndExit("Unknown error");
                    break;
            }
        }
    };

    private void showWifiConfirmationDialog() {
        if(!m_bWaitForWifiConfirmationShown) {
            // The flag is set right after the request and cleared in the success callback, so once
            // the user answers a later WAITING_FOR_WIFI can prompt again.
            m_AssetPackManager.showCellularDataConfirmation(m_Activity)
                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer resultCode) {
                            if (resultCode == Activity.RESULT_OK) {
                                Log.d(LOG_TAG, "Confirmation dialog has been accepted.");
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                Log.d(LOG_TAG, "Confirmation dialog has been denied by the user.");
                                Toast.makeText(m_Activity, "Please Connect to Wifi to begin app files to download", Toast.LENGTH_SHORT).show();
                            }
                            m_bWaitForWifiConfirmationShown = false;
                        }
                    });
            m_bWaitForWifiConfirmationShown = true;
        }
    }

    void updateDownloadingState(){
        long totalBytesToDownload = m_DownloadingTasks.getTotalBytesToDownload();
        long totalBytesDownloaded = m_DownloadingTasks.getTotalBytesDownloaded();
        // Example: 30,000,000 of 120,000,000 bytes gives 25.00, logged with two decimals; the int
        // cast below truncates, so 99.9 shows as 99.
        double percent = (100.0 * totalBytesDownloaded) / totalBytesToDownload;
        Log.i(LOG_TAG, "PercentDone: " + String.format("%.2f", percent));

        PlayAssetDeliveryUI.SetProgress((int)percent);
    }

    /**
     * Hide only sets a flag; the download screen closes on its next timer tick, after GameActivity
     * has been told the resources are ready.
     */
    void onAssetsReady(){
        PlayAssetDeliveryUI.SetMessage("Preparing assets");

        GameActivity activity = GameActivity.getGameActivity();
        activity.onObbResourceReady();

        PlayAssetDeliveryUI.Hide();
    }
}
