package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android would and prints the visible texts of the
 * screens whenever they change. It does the host's part alone: it launches the manifest's launcher
 * activity, creates each activity that the app starts and runs the main looper until the app
 * settles (nothing new for 2 s, or 30 s in all). Not part of the test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Activity> activities = new ArrayList<>(List.of(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))));
        String shown = "";
        for (int quiet = 0, time = 0; quiet < 20 && time < 300; time++) {
            for (int i = 0; i < activities.size(); i++) {
                Intent intent = shadowOf(activities.get(i)).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null)
                    activities.add(start(intent));
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StringBuilder screens = new StringBuilder();
            for (Activity activity : activities) {
                if (!activity.isFinishing())
                    screens.append(activity.getClass().getSimpleName()).append(texts(activity.getWindow().getDecorView())).append('\n');
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing())
                    screens.append("Dialog").append(texts(dialog.getWindow().getDecorView())).append('\n');
            }
            quiet = screens.toString().equals(shown) ? quiet + 1 : 0;
            if (quiet == 0)
                System.out.println(shown = screens.toString());
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.append(" | ").append(((TextView) view).getText());
        return texts.toString();
    }
}
