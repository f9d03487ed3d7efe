/*
 * Tests the More Games screen, its site cache and its buttons, each run after a GameActivity is
 * started so that its static preferences and activity reference are set. The cache-ready flag
 * lives in those preferences, and the promo page's copy lives under cacheDir/www at host plus
 * path. The screen is expected to stay open only when both are there; otherwise it closes, starts
 * re-caching and refreshes remote config. Caching is observed through log lines and the flag, and
 * await idles the main looper until a condition holds.
 */
package com.quanevo.bfg.placeholder.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.cc5.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {

    /**
     * The assertions expect caching from this link to fail, so a logged failure is the sign that a
     * re-cache was started.
     */
    private static final String PROMO_LINK = "https://games.example/promo-android-freemium/index.html";

    private GameActivity game;
    private File www;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        www = new File(game.getCacheDir(), "www");
    }

    private static boolean isCacheReady() {
        // Reads the flag through GameActivity's static preferences, which the game started in
        // startGame has set up.
        return GameActivity.m_SharedPreferences.getBoolean("IsMoreGamesCacheReady", false);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls 50 ms apart, about 20 s; each poll idles the main looper so that work
        // posted back from background threads, such as onPostExecute, runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** The site is re-cached from the promo link and remote config is refreshed. */
    private static void assertRecachedAndConfigRefreshed() throws InterruptedException {
        // Caching and the config fetch both finish asynchronously, so this waits for whichever
        // logs last.
        await(() -> !ShadowLog.getLogsForTag("WebDownloadTask").isEmpty()
                && !ShadowLog.getLogsForTag("FirebaseRemoteCfg").isEmpty());
        assertEquals("Caching " + PROMO_LINK + " failed", ShadowLog.getLogsForTag("WebDownloadTask").get(0).msg);
    }

    private MoreGames startCachedMoreGames() throws Exception {
        // The copy sits at www plus the promo link's host and path, where the lookup for a URL's
        // local copy expects it.
        File copy = new File(www, "games.example/promo-android-freemium/index.html");
        copy.getParentFile().mkdirs();
        Files.writeString(copy.toPath(), "<html>More games</html>");
        // The screen needs both the flag and the copy; flagSetButCopyMissing shows that the flag
        // alone closes it.
        game.setIsMoreGamesCacheReady(true);
        return Robolectric.buildActivity(MoreGames.class).setup().get();
    }

    @Test
    public void cacheNotReady_startsCachingRefreshesConfigAndCloses() throws Exception {
        MoreGames moreGames = Robolectric.buildActivity(MoreGames.class).setup().get();

        assertTrue(moreGames.isFinishing());
        assertRecachedAndConfigRefreshed();
        // The flag stays false because caching of the promo link failed and only a successful
        // cache sets it.
        assertFalse(isCacheReady());
    }

    @Test
    public void flagSetButCopyMissing_closes() {
        game.setIsMoreGamesCacheReady(true);
        assertTrue(Robolectric.buildActivity(MoreGames.class).setup().get().isFinishing());
    }

    @Test
    public void downloadTask_savesPageAndItsRelativeFiles_thenSetsFlag() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the site
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Files come from the test classpath under /site; a missing file gives a 404.
            InputStream body = getClass().getResourceAsStream("/site" + exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.readAllBytes();
            // A length of -1 sends no body, which covers the 404 and empty files.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String site = "http://localhost:" + server.getAddress().getPort();
        try {
            // The URL's host is localhost, so the copy lands under www/localhost at the request
            // path.
            new WebDownloadTask(www.getPath()).execute(site + "/promo/index.html");
            await(MoreGamesTest::isCacheReady);
        } finally {
            // Stopped in finally so that the server does not outlive a failed await.
            server.stop(0);
        }
        assertTrue(new File(www, "localhost/promo/index.html").isFile());
        // Expects index.html to name img/logo.png by a relative link, which, resolved against
        // /promo/index.html, is fetched and saved beside the page.
        assertTrue(new File(www, "localhost/promo/img/logo.png").isFile());
    }

    @Test
    public void cacheReady_showsLocalCopyAndRoutesLinks() throws Exception {
        MoreGames moreGames = startCachedMoreGames();
        WebView webView = moreGames.findViewById(R.id.web_more);

        assertFalse(moreGames.isFinishing());
        assertEquals("Hidden - Discord", ((TextView) moreGames.findViewById(R.id.Title)).getText().toString());
        // The screen loads the file: URI of the local copy, not the remote link.
        assertEquals(Uri.fromFile(new File(www, "games.example/promo-android-freemium/index.html")).toString(),
                shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web and tel links are expected to be overridden and opened as ACTION_VIEW with the same
        // URL.
        String[] opened = {"https://discord.example/invite", "tel:5551234"};
        for (String url : opened) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent intent = shadowOf(moreGames).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        String app = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fapps.example%2Fscan;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(app)));
        // While nothing handles the parsed intent, the screen opens the decoded fallback URL.
        assertEquals("https://apps.example/scan", shadowOf(moreGames).getNextStartedActivity().getDataString());

        Intent scan = Intent.parseUri(app, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.scanner.example";
        scanner.activityInfo.name = "Scan";
        // Registers an activity for the parsed intent with the browsable category; after that the
        // screen starts the intent itself.
        shadowOf(moreGames.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(app)));
        assertEquals("zxing://scan/", shadowOf(moreGames).getNextStartedActivity().getDataString());
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so it suits only code that calls
        // getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void toGame_recachesRefreshesConfigAndCloses() throws Exception {
        MoreGames moreGames = startCachedMoreGames();
        moreGames.findViewById(R.id.to_game).performClick();

        assertTrue(moreGames.isFinishing());
        assertRecachedAndConfigRefreshed();
    }

    @Test
    public void debugButtons_hiddenWithHandlers() throws Exception {
        MoreGames moreGames = startCachedMoreGames();
        View clearCache = moreGames.findViewById(R.id.debugClearCache);
        View deUnlock = moreGames.findViewById(R.id.DeUnlockGame);
        View zendesk = moreGames.findViewById(R.id.zendesk);
        for (View button : new View[]{clearCache, deUnlock, zendesk}) {
            // Each button is GONE yet has a listener; performClick runs the listener regardless of
            // visibility.
            assertEquals(View.GONE, button.getVisibility());
            assertTrue(button.hasOnClickListeners());
        }

        // The later read defaults to true, so a false result shows that the click wrote the value.
        GameActivity.m_SharedPreferences.edit().putBoolean("IsGameUnlocked", true).apply();
        deUnlock.performClick();
        assertFalse(GameActivity.m_SharedPreferences.getBoolean("IsGameUnlocked", true));

        zendesk.performClick();
        // The start is recorded on game, not on moreGames, because ZendeskManager opens the screen
        // from GameActivity.getGameActivity().
        assertEquals("zendesk.support.RequestActivity", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteCache_deletesAll_deleteDirStopsAtUndeletableChild() throws Exception {
        File page = new File(game.getCacheDir(), "www/site/index.html");
        page.getParentFile().mkdirs();
        page.createNewFile();
        MoreGames.deleteCache(game);
        // The page's grandparent is www itself, so the whole cache folder must be gone.
        assertFalse(page.getParentFile().getParentFile().exists());

        File dir = Files.createTempDirectory("dir").toFile();
        File dangling = new File(dir, "link");
        // A symbolic link whose target does not exist.
        Files.createSymbolicLink(dangling.toPath(), new File(dir, "gone").toPath());
        // deleteDir is expected to return false and to leave the link in place.
        assertFalse(MoreGames.deleteDir(dir));
        assertTrue(Files.isSymbolicLink(dangling.toPath()));
    }
}
