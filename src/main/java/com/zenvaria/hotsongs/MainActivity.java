/*
 * Builds the home screen from the bundled all.json asset and sends taps on its tiles to the video
 * player. onCreate plays the logo animation, and 1000 ms after it ends a handler message fades the
 * splash mask out. loadItems reads and parses the asset and hands it to showItems, which fills a
 * row of new items led by a countdown tile, then one header and one horizontal row per category. A
 * launch counter in shared preferences decides when the rating prompt appears. The countdown's
 * Timer thread reaches the views only through handler message 5.
 */
package com.zenvaria.hotsongs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    LinearLayout newContainer;
    LinearLayout categoryContainer;
    RelativeLayout maskView;
    ImageView logoImageView;
    /**
     * Shared by all instances. Each message carries its target activity in obj, so the handler
     * needs no activity field of its own.
     */
    static Handler handler = new MyHandler();
    RelativeLayout alertView;
    Timer timer;

    /**
     * Time of the last back press that showed the toast. It is 0 until then, so the first press
     * always takes the toast branch.
     */
    private long firstTime = 0;

    /**
     * Dispatches on msg.what: 0 fades the splash mask and 5 refreshes the countdown text. Any
     * other code is ignored.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    MainActivity act = (MainActivity)msg.obj;
                    act.fadeOut();
                    break;
                case 5:
                    act = (MainActivity)msg.obj;
                    act.updateTime();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        newContainer = findViewById(R.id.newContainer);
        categoryContainer = findViewById(R.id.categoryContainer);

        maskView = findViewById(R.id.maskView);
        maskView.setVisibility(View.VISIBLE);
        logoImageView = findViewById(R.id.logoView);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The finished logo stays visible for 1000 ms before the mask fades; the activity
                // travels in msg.obj.
                handler.sendMessageDelayed(handler.obtainMessage(0, MainActivity.this), 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoImageView.startAnimation(animation);

        loadItems();

        initAdViews();

        final SharedPreferences preferences = getSharedPreferences("xxoo", MODE_PRIVATE);

        // The "start" key counts earlier launches. The first launch reads 0 and stores 1. The
        // second reads 1, schedules the prompt 3000 ms later and stores 2. Later launches read 2
        // or more and never match again.
        int launchCount = preferences.getInt("start", 0);
        if (launchCount == 1) {
            // ask for rating now
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    askForRating();
                }
            }, 3000);
        }
        preferences.edit().putInt("start", launchCount + 1).apply();

        alertView = findViewById(R.id.alertView);
        findViewById(R.id.skipbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOut(alertView);
                // Skipping resets the count to 1, so the next launch reads 1 and shows the prompt
                // again. The OK path leaves the count climbing, so the prompt does not return
                // after it.
                preferences.edit().putInt("start", 1).apply();
            }
        });
        findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOut(alertView);
                startMarket();
            }
        });
    }

    void askForRating() {
        fadeIn(alertView);
    }

    /**
     * Opens the store page for this app's own package id in a new task. If no installed app
     * handles market: links, startActivity throws ActivityNotFoundException.
     */
    public void startMarket() {
        Uri uri = Uri.parse(String.format("market://details?id=%s", this.getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Target of handler message 0; it hides the mask that covers the list during the splash.
     */
    void fadeOut() {
        fadeOut(maskView);
    }

    @Override
    protected void onDestroy() {
        // The countdown's Timer thread holds this activity, so it stops with the screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * A 101 x 180 dp tile whose text counts down. The 4-unit margins are raw pixels, not dp. The
     * Timer fires every 1000 ms after a 1000 ms delay on its own thread, so it only posts message
     * 5. onDestroy cancels it.
     */
    View createTimerButton() {
        View view = getLayoutInflater().inflate(R.layout.timer_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(this, 101), Utils.dip2px(this, 180));
        params.setMarginStart(4);
        params.setMarginEnd(4);
        view.setLayoutParams(params);
        TextView hintText = view.findViewById(R.id.timerHint);
        TextView timerText = view.findViewById(R.id.timerText);
        hintText.setTypeface(FontsUtils.getCMTTypeface(this));
        timerText.setTypeface(FontsUtils.getCMTTypeface(this));
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(5, MainActivity.this).sendToTarget();
            }
        }, 1000, 1000);
        return view;
    }

    /**
     * An item tile the size of the countdown tile, showing the item's name. A click opens the
     * player with "mp4" = file, name, author, song, the order VideoActivity splits.
     */
    RelativeLayout createButton(JSONObject item) throws JSONException {
        RelativeLayout view = new RelativeLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dip2px(this, 101), Utils.dip2px(this, 180));
        params.setMarginStart(4);
        params.setMarginEnd(4);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#3a3a5c"));

        TextView tv = new TextView(this);
        tv.setTypeface(FontsUtils.getCMTTypeface(this));
        tv.setTextColor(Color.WHITE);
        // getString throws JSONException when a key is missing. That aborts showItems and keeps
        // only the tiles added before it.
        tv.setText(item.getString("name"));
        view.addView(tv);

        // Values must not contain commas. The player splits this string on "," and reads the
        // fields by position, so an extra comma would shift author and song.
        final String info = item.getString("mp4") + "," + item.getString("name") + ","
                + item.getString("author") + "," + item.getString("song");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                intent.putExtra("mp4", info);
                // Request code 1 ties this launch to onActivityResult, which relaunches the player
                // with the same code.
                startActivityForResult(intent, 1);
            }
        });
        return view;
    }

    /** The player closes on pause with result 99 and its intent, which holds "position". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 99) {
            // The returned intent still holds "mp4" and now "position", so the player reopens and
            // seeks to where it paused. Any other result code leaves the list in front.
            startActivityForResult(data, 1);
        }
    }

    /**
     * Counts down to Saturday 23:59:59, the end of a Calendar week that runs Sunday (DAY_OF_WEEK
     * 1) to Saturday (7). Hours are (7 - day) * 24 plus the whole hours left today, and minutes
     * and seconds are what remains of the current hour. For Friday 10:30:15: h = 24 + 23 - 10 =
     * 37, m = 29, s = 44, total 134984 s, shown as "37:29:44".
     */
    void updateTime() {
        Calendar now = Calendar.getInstance();
        int d = now.get(Calendar.DAY_OF_WEEK);
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        int s = now.get(Calendar.SECOND);

        m = 59 - m;
        s = 59 - s;
        String text = "";
        h = 7 - d;
        h = h * 24;
        h = h + 23 - now.get(Calendar.HOUR_OF_DAY);
        int totalSeconds = h * 3600 + m * 60 + s;

        // The total is split back into hours, minutes and seconds. Hours are not folded into days,
        // so they reach 167 at Sunday 00:00:00.
        h = totalSeconds / 3600;
        int r = totalSeconds - h * 3600;
        m = r / 60;
        s = r - m * 60;

        text = h + ":";

        // Minutes and seconds are padded to two digits; hours are not.
        if (m < 10) {
            text += "0" + m + ":";
        } else {
            text = text + m + ":";
        }

        if (s < 10) {
            text += "0" + s;
        } else {
            text += s;
        }
        // The view is looked up by id on every tick, so the first timerText found in the
        // activity's view tree is the one updated.
        TextView timerText = findViewById(R.id.timerText);
        timerText.setText(text);
    }

    /**
     * Expects an object with a "new" array of items and a "category" array whose entries hold
     * "name" and "items". Every item needs mp4, name, author and song. Both containers are emptied
     * first, so a second call replaces the tiles instead of adding to them.
     */
    void showItems(JSONObject items) throws JSONException {
        newContainer.removeAllViews();
        categoryContainer.removeAllViews();

        JSONArray newItems = items.getJSONArray("new");
        JSONArray categoryItems = items.getJSONArray("category");

        // The countdown tile always leads the new row. Building it starts a fresh Timer and stores
        // it in the timer field.
        View timeButton = createTimerButton();
        newContainer.addView(timeButton);

        for (int i = 0; i < newItems.length(); i ++) {
            JSONObject jsonObj = newItems.getJSONObject(i);
            RelativeLayout view = createButton(jsonObj);
            newContainer.addView(view);
        }

        for (int i = 0; i < categoryItems.length(); i ++) {
            JSONObject categoryJson = categoryItems.getJSONObject(i);
            String categoryName = categoryJson.getString("name");

            JSONArray itemArray = categoryJson.getJSONArray("items");

            RelativeLayout categoryHeader = new RelativeLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(Utils.dip2px(this, 10), Utils.dip2px(this, 10), Utils.dip2px(this, 0), Utils.dip2px(this, 10));
            categoryHeader.setLayoutParams(layoutParams);

            TextView tv = new TextView(this);
            tv.setTypeface(FontsUtils.getCMTTypeface(this));
            tv.setTextSize(16);
            tv.setTextColor(Color.parseColor("#fc996f"));
            tv.setText(categoryName);
            // The generated id lets the count label use RelativeLayout.BELOW against the category
            // name.
            int generatedId = View.generateViewId();
            tv.setId(generatedId);
            categoryHeader.addView(tv);

            int len = itemArray.length();

            tv = new TextView(this);
            tv.setTypeface(FontsUtils.getCMTTypeface(this));
            // Shows how many items the category holds, e.g. "+12" for 12 items.
            tv.setText("+" + len);
            tv.setTextColor(Color.parseColor("#fc996f"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, generatedId);
            tv.setLayoutParams(params);
            categoryHeader.addView(tv);

            categoryContainer.addView(categoryHeader);

            // Each category gets its own scroll view around a LinearLayout, horizontal by default,
            // holding that category's tiles.
            HorizontalScrollView scrollView = new HorizontalScrollView(this);
            scrollView.setHorizontalScrollBarEnabled(false);

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            scrollView.setLayoutParams(relativeLayoutParams);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(layoutParams);
            scrollView.addView(linearLayout);

            for (int k = 0; k < itemArray.length(); k ++) {
                JSONObject jsonObj = itemArray.getJSONObject(k);
                RelativeLayout view = createButton(jsonObj);
                linearLayout.addView(view);
            }

            categoryContainer.addView(scrollView);
        }
    }

    /**
     * readLine drops the line breaks, which JSON does not need between tokens, so the joined text
     * still parses. Read and parse failures are only logged, and the containers stay as far as
     * showItems got.
     */
    void loadItems() {
        try {
            InputStream inputStream = Utils.getAssetsFile(this, "all.json");
            StringBuilder stringBuilder = new StringBuilder();
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            streamReader.close();
            inputStream.close();

            JSONObject items = new JSONObject(stringBuilder.toString());
            showItems(items);

        } catch (IOException e) {
            Log.e("xxoo", "Fails to open json file");
            e.printStackTrace();

        } catch (JSONException e) {
            Log.e("xxoo", "Fails to load json file");
            e.printStackTrace();
        }
    }

    /**
     * An open prompt is closed first, alertView before alertView2. Otherwise a second press within
     * 3000 ms of the toast finishes the activity: presses at t and t+2000 ms exit, while presses
     * at t and t+3500 ms show the toast twice.
     */
    @Override
    public void onBackPressed() {
        if (alertView.getVisibility() == View.VISIBLE) {
            fadeOut(alertView);
        } else if (alertView2.getVisibility() == View.VISIBLE) {
            fadeOut(alertView2);
        } else {
            if (System.currentTimeMillis() - firstTime < 3000) {
                finish();
            } else {
                firstTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.backagain, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
