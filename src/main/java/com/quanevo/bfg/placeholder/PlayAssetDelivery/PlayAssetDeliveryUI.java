/*
 * Full-screen activity showing asset download progress: a clipped bar image, a percent label, a
 * status message with animated dots and rotating tips. Its state lives in static fields so
 * PlayAssetDeliveryService can push progress, message and a close request through the static
 * methods without holding the instance. A timer ticking every 500 ms on the UI thread redraws the
 * message and dots and finishes the activity once Hide has been called.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.tomer.fadingtextview.FadingTextView;

import java.util.Timer;
import java.util.TimerTask;

public class PlayAssetDeliveryUI extends AppCompatActivity {

    private static final String MESSAGE = "Downloading assets";
    private static final int DOTS_TIMER_DELAY = 500, TIP_CHANGE_PERIOD = 8000;

    /**
     * Static so the static setters can reach them; they hold views only after onCreate has run.
     */
    private static TextView TipsView, MessageView, DotsView, etPercentView;
    private static ClipDrawable mImageDrawable;
    private static final int MAX_LEVEL = 100 * 100; // full progress
    /**
     * ClipDrawable levels run from 0 to 10000, so 100 levels per percent maps 100% to a full bar;
     * 40% gives level 4000.
     */
    private static final int LEVEL_DIFF = 100; // drawable level per percent
    private static View theLayout;
    private static String message;
    private static int progress;
    private static boolean activity_final;
    private static StringBuilder dots;
    private static FadingTextView fadingTextView;

    private static final String TAG = "PlayAssetDeliveryUI";

    private Timer timer;
    private int index_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theLayout = View.inflate(GameActivity.getGameActivity(), R.layout.play_assets_delivery, null);

        theLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(theLayout);

        message = MESSAGE;
        progress = 0;
        // Three spaces; UpdateMessage turns one into a dot per tick.
        dots = new StringBuilder("   ");
        activity_final = false;

        etPercentView = findViewById(R.id.etPercent);
        MessageView = findViewById(R.id.statusMessage);
        DotsView = findViewById(R.id.dots);
        fadingTextView = findViewById(R.id.fading_text_view);

        mImageDrawable =  (ClipDrawable) ((ImageView) findViewById(R.id.line)).getDrawable();
        mImageDrawable.setLevel(0);

        timer = new Timer();
        // First tick after 100 ms, then every 500 ms; the work is posted to the UI thread because
        // views may only be changed there.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateMessage();

                        // Finishing is polled here, so Hide takes effect within one tick.
                        if(activity_final)
                            finish();
                    }
                });
            }

        }, 100L, DOTS_TIMER_DELAY);

        index_tip = 0;
        UpdateTip();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so they no longer touch the views of a destroyed activity.
        timer.cancel();
        super.onDestroy();
    }

    public static void SetMessage(String msg) {
        message = msg;
    }
    public static void SetProgress(int pa_progress) {
        progress = pa_progress;
        mImageDrawable.setLevel(progress * LEVEL_DIFF);
        UpdateProgress();
    }

    public static void Hide() {
        activity_final = true;
    }

    private void UpdateMessage() {
        // Cycles three spaces to one dot, two dots, three dots and back to three spaces, one step
        // per tick, a full cycle every two seconds.
        int pos = dots.indexOf(" ");
        if(pos != -1)
            dots.setCharAt(pos, '.');
        else
            dots.replace(0, dots.length(), "   ");

        DotsView.setText(dots.toString());
        MessageView.setText(message);
    }

    private static void UpdateProgress() {
        etPercentView.setText(progress + "%");
    }

    private void UpdateTip(){
        String [] downloadingAssetsTipArray = getResources().getStringArray(R.array.downloading_assets_tips);
        String [] tips_overriding = getResources().getStringArray(R.array.downloading_assets_tips_FREEMIUM);
        // The FREEMIUM tips come first, followed by the general tips, and the fading view cycles
        // through them.
        String [] tips = ArrayUtils.concat(tips_overriding, downloadingAssetsTipArray);

        fadingTextView.setTexts(tips);
    }
}
