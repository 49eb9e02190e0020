package com.zenvaria.hotsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the manifest's launcher activity under Robolectric, the app's host here. It runs
 * the main looper past the splash and prints what the home screen shows, one line a row.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Thread.sleep(1100); // the countdown's first tick comes from a Timer thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("splash mask: " + (activity.findViewById(R.id.maskView).getVisibility() == View.GONE ? "gone" : "shown"));
        print((ViewGroup) activity.findViewById(R.id.newContainer));
        ViewGroup categories = activity.findViewById(R.id.categoryContainer);
        for (int i = 0; i < categories.getChildCount(); i++) {
            print((ViewGroup) categories.getChildAt(i));
        }
    }

    private static void print(ViewGroup row) {
        StringBuilder line = new StringBuilder();
        texts(row, line);
        System.out.println(line.toString().trim());
    }

    private static void texts(View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
