package com.quanevo.bfg.placeholder.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;

import java.io.IOException;

/**
 * Caches a site under wwwDir in the background. Once it is cached, the More Games cache is marked
 * ready; a failure is only logged.
 */
public class WebDownloadTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "WebDownloadTask";

    private final String m_WwwDir;

    public WebDownloadTask(String wwwDir) {
        m_WwwDir = wwwDir;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            WebsiteDownloader.download(urls[0], m_WwwDir);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Caching " + urls[0] + " failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean cached) {
        if (cached)
            GameActivity.getGameActivity().setIsMoreGamesCacheReady(true);
    }
}
