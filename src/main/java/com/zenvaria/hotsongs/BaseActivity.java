package com.zenvaria.hotsongs;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The home screen's base: fading views in and out, and the ad views. initAdViews is a stand-in
 * for the ad views, a service that is not rebuilt here.
 */
public class BaseActivity extends Activity {
    View alertView2;

    /** Stand-in: joins alertView2 to the layout's hidden view; no ads are loaded or shown. */
    void initAdViews() {
        alertView2 = findViewById(R.id.alertView2);
    }

    void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in));
    }

    /** A view animation does not change visibility, so the view is set GONE at the end. */
    void fadeOut(final View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
}
