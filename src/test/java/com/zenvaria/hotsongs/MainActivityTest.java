/*
 * Checks the home screen under Robolectric: the splash mask's timing, the rows built from the JSON
 * data, the weekly countdown, the rating prompt counted in the "xxoo" preferences, the back-press
 * rules and the round trip through a video tile. Each test launches a fresh MainActivity, then
 * moves the paused main looper forward with idle so that delayed posts and view animations run in
 * simulated time. Real waits with Thread.sleep appear only where the app works off a Timer thread
 * or the wall clock, which simulated looper time does not advance. Preferences written by one
 * launch are read by the next within the same test.
 */
package com.zenvaria.hotsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start, resume and visible, so the returned activity has built its rows
     * and begun its animations.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Moves the main looper's clock ahead by ms and runs everything due by then; idle(0) runs only
     * what is already due, such as messages posted from other threads.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The preferences file where the app keeps its "start" count; reading it through the
     * application lets one test see what earlier launches wrote.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xxoo", Context.MODE_PRIVATE);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void splashMaskFadesOneSecondAfterTheLogoAnimation() {
        MainActivity activity = launch(); // runs the logo's 1 s "in" animation
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        // The two waits bracket the one-second mark: the mask is still shown at 900 ms and gone by
        // 1100 ms.
        idle(900);
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
        idle(200);
        assertEquals(View.GONE, activity.maskView.getVisibility());
    }

    @Test
    public void rowsComeFromAllJson() {
        MainActivity activity = launch();
        // Child 0 of newContainer is the countdown tile, the one holding timerText, so the "new"
        // videos start at index 1 and three children mean two videos.
        assertEquals(3, activity.newContainer.getChildCount());
        assertTrue(activity.newContainer.getChildAt(0).findViewById(R.id.timerText) != null);
        assertEquals("Blue Skies", text(((ViewGroup) activity.newContainer.getChildAt(1)).getChildAt(0)));

        // Each category adds a header and then a horizontal row, so four children are two
        // categories: "Pop" at 0 with its row at 1, "Dance" at 2; Pop's header reads "+2" and its
        // row holds two tiles.
        ViewGroup categories = activity.categoryContainer;
        assertEquals(4, categories.getChildCount());
        ViewGroup header = (ViewGroup) categories.getChildAt(0);
        assertEquals("Pop", text(header.getChildAt(0)));
        assertEquals("+2", text(header.getChildAt(1)));
        HorizontalScrollView row = (HorizontalScrollView) categories.getChildAt(1);
        ViewGroup tiles = (ViewGroup) row.getChildAt(0);
        assertEquals(2, tiles.getChildCount());
        assertEquals("Red Roses", text(((ViewGroup) tiles.getChildAt(1)).getChildAt(0)));
        assertEquals("Dance", text(((ViewGroup) categories.getChildAt(2)).getChildAt(0)));
    }

    @Test
    public void brokenJsonIsAnErrorThatLeavesNoItemRows() throws JSONException {
        MainActivity activity = launch();
        try {
            // A category with no items makes showItems throw; the earlier rows are gone afterwards
            // and nothing from the broken object is added.
            activity.showItems(new JSONObject("{\"new\": [], \"category\": [{\"name\": \"Pop\"}]}"));
            fail("a category without items is an error");
        } catch (JSONException expected) {
        }
        assertEquals(1, activity.newContainer.getChildCount()); // the countdown tile alone
        assertEquals(0, activity.categoryContainer.getChildCount());
    }

    /** Seconds to 23:59:59 of day 7, as hours, then two-digit minutes and seconds. */
    private static String countdown(Calendar now) {
        // DAY_OF_WEEK runs from 1 to 7 and hours are not wrapped at 24. For day 7 at 23:58:30 this
        // gives 60 + 59 - 30 = 89 s, shown as "0:01:29"; for day 6 at 12:00:00 it gives 86400 +
        // 39600 + 3540 + 59 = 129599 s, shown as "35:59:59".
        int left = (7 - now.get(Calendar.DAY_OF_WEEK)) * 86400 + (23 - now.get(Calendar.HOUR_OF_DAY)) * 3600
                + (59 - now.get(Calendar.MINUTE)) * 60 + 59 - now.get(Calendar.SECOND);
        return String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
    }

    @Test
    public void countdownTicksToTheEndOfTheWeekUntilTheScreenCloses() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView timer = activity.findViewById(R.id.timerText);
        Thread.sleep(1100); // the Timer thread's first tick
        // Either reading is accepted, because the second can change between the tick that set the
        // text and the check.
        Calendar before = Calendar.getInstance();
        idle(0);
        String shown = timer.getText().toString();
        assertTrue(shown, shown.equals(countdown(before)) || shown.equals(countdown(Calendar.getInstance())));

        // One more Timer period after destroy, no message with what 5 for this activity is left on
        // the static handler, so the countdown has stopped posting.
        controller.pause().stop().destroy();
        idle(0);
        Thread.sleep(1100);
        assertFalse(MainActivity.handler.hasMessages(5, activity));
    }

    @Test
    public void ratingPromptShowsFromTheSecondLaunchUntilOk() {
        launch();
        idle(3000);
        assertEquals(1, prefs().getInt("start", 0));

        // The second launch hides the prompt at first and shows it once 3 s have passed.
        MainActivity second = launch();
        assertEquals(View.GONE, second.alertView.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, second.alertView.getVisibility());
        // Skip fades the prompt out but leaves the count at 1, so the prompt appears again on the
        // third launch.
        second.findViewById(R.id.skipbtn).performClick();
        idle(1000);
        assertEquals(View.GONE, second.alertView.getVisibility());
        assertEquals(1, prefs().getInt("start", 0));

        MainActivity third = launch();
        idle(3000);
        assertEquals(View.VISIBLE, third.alertView.getVisibility());
        // OK fades the prompt out and starts an ACTION_VIEW market intent for this package; the
        // fourth launch then keeps the prompt hidden.
        third.findViewById(R.id.okbtn).performClick();
        idle(1000);
        assertEquals(View.GONE, third.alertView.getVisibility());
        Intent market = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zenvaria.hotsongs", market.getDataString());

        MainActivity fourth = launch();
        idle(3000);
        assertEquals(View.GONE, fourth.alertView.getVisibility());
    }

    @Test
    public void backClosesAnAlertThenNeedsTwoPressesWithinThreeSeconds() throws InterruptedException {
        MainActivity activity = launch();
        idle(3000);
        // With an alert open, back only fades that alert out and shows no toast; alertView2 is
        // handled the same way below.
        activity.alertView.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.GONE, activity.alertView.getVisibility());
        assertNull(ShadowToast.getLatestToast());

        activity.alertView2.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.GONE, activity.alertView2.getVisibility());

        // With nothing open, the first press shows a toast and does not finish; after 3.1 s of
        // real time that press has expired, so the next press counts as a new first press and only
        // the one after it finishes.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(3100); // the app times presses with System.currentTimeMillis
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tileOpensTheVideoAndAResult99OpensItAgain() {
        MainActivity activity = launch();
        // Child 1 of categoryContainer is Pop's scroll row, whose only child is the tile strip;
        // tile 1 is "Red Roses", and its "mp4" extra is the file name followed by its text fields,
        // joined by commas.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.categoryContainer.getChildAt(1)).getChildAt(0);
        row.getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("red.mp4,Red Roses,ana,Red Roses", open.getStringExtra("mp4"));

        // A canceled result starts nothing; result code 99 reopens VideoActivity and passes on the
        // returned position.
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent paused = new Intent(open).putExtra("position", 1500);
        shadowOf(activity).receiveResult(open, 99, paused);
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1500, again.getIntExtra("position", 0));
    }
}
