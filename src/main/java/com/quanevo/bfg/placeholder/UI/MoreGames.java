/*
 * Shows a promotional web page before the game, served from a local copy when one has been cached,
 * and otherwise refreshes that cache and closes straight away. onCreate builds the remote link,
 * then either shows the local page through initContent or calls cacheAllAndProceedToGame; the same
 * call runs when the player taps the to_game control. Links tapped in the page are routed out of
 * the WebView to the browser, dialer, messaging or mail apps, or a resolved intent. Any exception
 * during setup logs and finishes the activity.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.UI.RemoteConfig.FirebaseRemoteCfg;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.bfg.placeholder.utils.WebsiteDownloader;
import com.quanevo.cc5.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class MoreGames extends AppCompatActivity {

    String _localWwwDir;

    /**
     * While the field is null, returns a www folder inside the app cache directory, built afresh
     * on each call.
     */
    String getLocalWwwDir() {
        if (_localWwwDir == null)
            return new File(getBaseContext().getCacheDir(), "www").toString();
        return _localWwwDir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try {
            Map<String, String> types = new HashMap<String, String>() {{
                put("AMAZON_FREE2PLAY", getResources().getString(R.string.AMAZON_FREE2PLAY));
                put("GOOGLE_FREE2PLAY", getResources().getString(R.string.GOOGLE_FREE2PLAY));
                put("AMAZON_FREEMIUM", getResources().getString(R.string.AMAZON_FREEMIUM));
                put("GOOGLE_FREEMIUM", getResources().getString(R.string.GOOGLE_FREEMIUM));
            }};

            // The lookup key is fixed, so this always picks the GOOGLE_FREEMIUM string resource.
            String url = types.get("GOOGLE_FREEMIUM");

            if(url == null)
                throw new Exception("No BuildConfig.CONFIGURATION_GAME in [app]build.gradle!");

            url = getFinalLink(url);

            // The local copy is used only when the preference flag says caching finished and the
            // URL maps to a cached page.
            boolean isCacheReady = GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false);
            String wwwDir = getLocalWwwDir();

            if (isCacheReady) {
                String localUrl = WebsiteDownloader.remoteUrlToLocalUri(url, wwwDir);
                // null when the page is not available in the local cache
                if (localUrl != null) {
                    initContent(localUrl, url, wwwDir);
                    return;
                }
            }

            // Without a usable cache the page is not shown at all: caching starts and the activity
            // finishes.
            cacheAllAndProceedToGame(url, wwwDir);
            return;
        } catch (Exception e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));

            finish();
        }
    }

    /**
     * url is the page to display, finalLink the remote page to cache again when the player moves
     * on, and wwwDir the folder it is cached into.
     */
    protected void initContent(String url, String finalLink, String wwwDir) {

        this.setContentView(R.layout.activity_more_games);
        WebView webView = this.findViewById(R.id.web_more);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return MoreGames.this.shouldOverrideUrlLoading(view, url);
                }
            });

            WebSettings webSettings = webView.getSettings();
            // JavaScript, mixed content and file and content access are enabled for the displayed
            // page; LOAD_CACHE_ELSE_NETWORK uses any cached resource, even a stale one, before
            // going to the network.
            webSettings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            webView.setVerticalScrollBarEnabled(false);

            // http(s) links are opened outside of this WebView
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Every http or https link opens in an external app through ACTION_VIEW and
                    // returns true so the WebView does not load it; other schemes go to the shared
                    // handler.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }
                    return MoreGames.this.shouldOverrideUrlLoading(view, url);
                }
            });

            webView.loadUrl(url);
        }

        TextView title = this.findViewById(R.id.Title);
        if (title != null) {
            title.setText("Hidden - Discord");
        }

        LinearLayout toGame = this.findViewById(R.id.to_game);
        if (toGame != null) {
            toGame.setOnClickListener(view -> {
                // Re-caches the remote page and closes this screen.
                cacheAllAndProceedToGame(finalLink, wwwDir);
            });
        }

        Button debugClearCache = this.findViewById(R.id.debugClearCache);
        if (debugClearCache != null) {
            // These three buttons stay wired up but hidden, so they cannot be tapped unless made
            // visible.
            debugClearCache.setVisibility(View.GONE);
            debugClearCache.setOnClickListener(view -> {
                GameActivity gameActivity = GameActivity.getGameActivity();
                // Clearing the preference flag before deleting the cache makes the next launch
                // download the page again instead of looking for a local copy; the process then
                // exits.
                gameActivity.setIsMoreGamesCacheReady(false);
                deleteCache(gameActivity);
                System.exit(0);
            });
        }
        Button btnDeUnlock = this.findViewById(R.id.DeUnlockGame);
        if (btnDeUnlock != null) {
            btnDeUnlock.setVisibility(View.GONE);
            btnDeUnlock.setOnClickListener(view -> {
                GameActivity gameActivity = GameActivity.getGameActivity();
                gameActivity.deUnlockGame();
            });
        }

        Button zendeskButton = this.findViewById(R.id.zendesk);
        if (zendeskButton != null) {
            zendeskButton.setVisibility(View.GONE);
            zendeskButton.setOnClickListener(view -> {
                ZendeskManager.getInstance();
                ZendeskManager.show("{}", "");
            });
        }
    }

    /**
     * Hands the remote page to the downloader, asks FirebaseRemoteCfg to fetch and activate, then
     * finishes this activity.
     */
    private void cacheAllAndProceedToGame(String url, String wwwDir) {
        performCachingLoad(url, wwwDir);
        FirebaseRemoteCfg.fetchAndActivate();
        this.finish();
    }

    private static void performCachingLoad(String finalLink, String wwwDir) {
        WebDownloadTask task = new WebDownloadTask(wwwDir);
        task.execute(finalLink);
    }

    private static String getFinalLink(String url) {
        if (url == null || url.isEmpty()) {
            return "https://games.example/promo-android-free/index.html";
        }

        if (!url.endsWith("index.html")) {
            try {
                url += "/index.html";
                URI uri = new URI(url);
                url = uri.normalize().toString();
            } catch (URISyntaxException e) {
                return "https://games.example/promo-android-free/index.html";
            }
        }

        // Force the https scheme and remove the www prefix.
        return url.replaceFirst("^http:", "https:").replaceFirst("//www\\.", "//");
    }

    /**
     * Returns true when the link was handled outside the WebView and false to let the WebView load
     * it.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http")) {
            // Play Store links stop the load and open externally; other http links stay in the
            // WebView.
            if (url.startsWith("https://play.google.com")) {
                view.stopLoading();
                startBrowser(url);
                return true;
            }

            return false;
        } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
                || url.startsWith("mailto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.startsWith("intent:")) {
            view.stopLoading();

            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // BROWSABLE plus a cleared component and selector limit the parsed intent to
                // activities that accept links from a browser, rather than a component the page
                // names.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    // With no matching activity the browser_fallback_url extra is opened if the
                    // page supplied one; otherwise nothing happens.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        startBrowser(fallbackUrl);
                    }
                }
            } catch (URISyntaxException ignored) {
            }

            // intent: links are always consumed, malformed ones included, so the WebView never
            // tries to load them.
            return true;
        }

        return false;
    }

    private void startBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Applies the same restriction as for intent: links, so only browsable activities can
        // receive the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        startActivity(intent);
    }

    /**
     * Deletes the whole cache directory, the www copy included; failures are only printed.
     */
    public static void deleteCache(Context context) {
        try {
            deleteDir(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first entry that cannot be removed, returning false
     * with the rest left in place; a null or nonexistent path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
