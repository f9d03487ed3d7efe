/*
 * Tests the asset pack check that GameActivity runs at start, along with the download screen,
 * against the stub manager, which copies packs from stubs/asset-packs into filesDir/assetpacks in
 * steps posted 100 ms apart on the main looper. startGame marks packs as on the device by creating
 * their folders before the activity starts. step advances the looper clock by one stub step, while
 * tick waits in real time for the screen's own timer thread. Each test chooses which packs are
 * missing, then checks the game text, the screen's views or the dialogs shown.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayAssetDeliveryTest {

    /**
     * Pack names are this prefix plus 0 to 3; the tests treat those four as the full set, as the
     * all-on-device test expects four paths.
     */
    private static final String PACK = "fast_follow_asset_pack";

    @After
    public void clearProperties() {
        // The stub reads these properties when it is constructed, and they are global to the JVM,
        // so clearing them keeps one test's store or cellular setting out of later tests.
        System.clearProperty("assetpacks.store");
        System.clearProperty("assetpacks.cellular");
    }

    private static File onDevice(int pack) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "assetpacks/" + PACK + pack);
    }

    private static GameActivity startGame(int... packsOnDevice) {
        for (int pack : packsOnDevice)
            onDevice(pack).mkdirs();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static String gameText(GameActivity game) {
        // The content view's first child is the TextView that GameActivity sets, so this is the
        // joined asset paths, or empty until the game is told.
        return ((TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private static ActivityController<PlayAssetDeliveryUI> downloadScreen(GameActivity game) {
        // getNextStartedActivity removes the intent it returns, so each started download screen
        // can be taken only once.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PlayAssetDeliveryUI.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayAssetDeliveryUI.class, intent).setup();
    }

    private static String text(PlayAssetDeliveryUI screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void step() {
        // Moves the paused looper clock 100 ms, so each call runs one more of the stub's steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the download screen's timer, a real thread, to tick. */
    private static void tick() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void packsOnDevice_gameGetsTheirPathsWithoutDownloadScreen() {
        GameActivity game = startGame(0, 1, 2, 3);

        assertSame(game, GameActivity.getGameActivity());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(onDevice(0) + ";" + onDevice(1) + ";" + onDevice(2) + ";" + onDevice(3), gameText(game));
    }

    @Test
    public void packsMissing_onlyThoseAreFetched_progressSumsAllTasks_gameToldAfterLast() throws Exception {
        GameActivity game = startGame(0, 1);
        ActivityController<PlayAssetDeliveryUI> controller = downloadScreen(game);
        PlayAssetDeliveryUI screen = controller.get();
        long size2 = new File("stubs/asset-packs/" + PACK + "2/level2.txt").length();
        long size3 = new File("stubs/asset-packs/" + PACK + "3/level3.txt").length();

        List<String> percents = new ArrayList<>();
        // With packs 2 and 3 missing, the stub posts six steps: start 2, start 3, copy level2.txt,
        // complete 2, copy level3.txt, complete 3. Percent counts bytes only, so it reads 100%
        // after step five, before pack 3 is COMPLETED; that is why the game text is required to be
        // empty only below 100%.
        for (int i = 0; i < 6; i++) {
            step();
            String percent = text(screen, R.id.etPercent);
            if (percents.isEmpty() || !percent.equals(percents.get(percents.size() - 1)))
                percents.add(percent);
            if (!percent.equals("100%"))
                assertEquals("", gameText(game));
        }

        // The expected list assumes one file per pack; with, say, 30 and 70 bytes, the middle
        // value would be (int)(100.0 * 30 / 100) = 30%.
        assertEquals(List.of("0%", (int) (100.0 * size2 / (size2 + size3)) + "%", "100%"), percents);
        // 10000 is the top of a Drawable's level range, so the progress line is full.
        assertEquals(10000, ((ImageView) screen.findViewById(R.id.line)).getDrawable().getLevel());
        // Pack 0 was created empty before start and is not fetched again, so it stays empty.
        assertEquals(0, onDevice(0).list().length);
        // The stub renames the downloading folder into assetpacks, so the copied file appears in
        // the pack's device folder.
        assertTrue(new File(onDevice(2), "level2.txt").isFile());
        assertEquals(onDevice(0) + ";" + onDevice(1) + ";" + onDevice(2) + ";" + onDevice(3), gameText(game));
        // The screen's timer runs apart from the looper clock, so a real second must pass before
        // it shows the preparing message and closes the screen.
        tick();
        assertEquals("Preparing assets", text(screen, R.id.statusMessage));
        assertTrue(screen.isFinishing());
        controller.destroy();
        tick();
        Thread.sleep(1000);
        // Nothing is due on the main looper after destroy, a tick and one more second, so the
        // timer must stop posting once the screen is gone.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void downloadScreen_showsMessageCyclingDotsAndTipsInTurn() throws Exception {
        PlayAssetDeliveryUI screen = downloadScreen(startGame()).get();
        Set<String> dots = new HashSet<>();
        // Thirty samples 100 ms apart in real time; the dots move with the timer thread, so all
        // four dot states should be seen within about 3 s.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dots.add(text(screen, R.id.dots));
        }
        assertTrue(dots.containsAll(Set.of("   ", ".  ", ".. ", "...")));
        // idle() does not move the looper clock, so the stub's steps are still queued and the
        // status stays on the downloading message.
        assertEquals("Downloading assets", text(screen, R.id.statusMessage));

        String[] freemium = screen.getResources().getStringArray(R.array.downloading_assets_tips_FREEMIUM);
        String[] general = screen.getResources().getStringArray(R.array.downloading_assets_tips);
        // Expected order: every FREEMIUM tip, then every general tip, then back to the first
        // FREEMIUM tip, with each one shown for 8 s of looper time.
        List<String> tips = new ArrayList<>(List.of(freemium));
        tips.addAll(List.of(general));
        tips.add(freemium[0]);
        for (String tip : tips) {
            assertEquals(tip, text(screen, R.id.fading_text_view));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        }
    }

    @Test
    public void downloadErrors_showErrorDialogWithStateMessageAndCloseButton() throws Exception {
        // An empty temporary store has no pack folders, so listFiles gives null for pack 3 and the
        // stub reports FAILED.
        System.setProperty("assetpacks.store", Files.createTempDirectory("empty-store").toString());
        GameActivity game = startGame(0, 1, 2);
        step();
        assertErrorDialog("Download failed");

        // A second service on the same game again finds pack 3 missing, so states for pack 3 are
        // taken as its task's; its own fetch steps stay queued because the clock is not moved.
        PlayAssetDeliveryService service = new PlayAssetDeliveryService(game);
        service.updateAssetState();
        int[] states = {AssetPackStatus.CANCELED, AssetPackStatus.NOT_INSTALLED, AssetPackStatus.UNKNOWN};
        String[] messages = {"Download canceled", "The asset pack is not installed", "Unknown error"};
        for (int i = 0; i < states.length; i++) {
            service.assetPackStateUpdateListener.onStateUpdate(new AssetPackState(PACK + 3, states[i], 0, 0, 0));
            assertErrorDialog(messages[i]);
        }
    }

    private static void assertErrorDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals("close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Dismissing lets the next call's isShowing check prove that a new dialog appeared, since
        // the latest dialog would otherwise be this one.
        dialog.dismiss();
    }

    @Test
    public void waitingForWifi_asksOnceUntilAnswered_denialShowsToast() {
        // On cellular the stub posts WAITING_FOR_WIFI for packs 2 and 3 at 100 and 200 ms; two
        // steps deliver both, and a single dialog shows that the second state did not ask again.
        System.setProperty("assetpacks.cellular", "true");
        downloadScreen(startGame(0, 1));
        step();
        step();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel sets RESULT_CANCELED on the confirmation task; idling lets that result reach the
        // screen, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Connect to Wifi to begin app files to download", ShadowToast.getTextOfLatestToast());
    }
}
