package com.quanevo.bfg.placeholder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryService;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryUI;

/**
 * The launcher activity. It checks the asset packs at start and hands their paths to the game.
 * The game engine is not part of this project: a plain TextView stands in for its screen and shows
 * the asset paths it was handed.
 */
public class GameActivity extends AppCompatActivity {

    public static SharedPreferences m_SharedPreferences;

    private static GameActivity s_GameActivity;

    private PlayAssetDeliveryService m_PlayAssetDeliveryService;
    private TextView m_GameView;

    public static GameActivity getGameActivity() { return s_GameActivity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        s_GameActivity = this;
        m_SharedPreferences = getPreferences(MODE_PRIVATE);

        m_GameView = new TextView(this);
        setContentView(m_GameView);

        m_PlayAssetDeliveryService = new PlayAssetDeliveryService(this);
        m_PlayAssetDeliveryService.updateAssetState();
    }

    public void showPlayAssetDeliveryUI() {
        startActivity(new Intent(this, PlayAssetDeliveryUI.class));
    }

    /**
     * Every asset pack is on the device: the game gets their asset paths, joined with ";".
     */
    public void onObbResourceReady() {
        m_GameView.setText(m_PlayAssetDeliveryService.getAssetsPathList());
    }

    public void setIsMoreGamesCacheReady(boolean isReady) {
        m_SharedPreferences.edit().putBoolean("IsMoreGamesCacheReady", isReady).apply();
    }

    public void deUnlockGame() {
        m_SharedPreferences.edit().putBoolean("IsGameUnlocked", false).apply();
    }
}
