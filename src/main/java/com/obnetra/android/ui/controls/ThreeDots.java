/*
 * Shows three dots that fade in over and over, each out of step with the others. Both constructors
 * inflate three_dots into this layout and build one animation per dot, which showAnimatedThreeDots
 * then starts and dismissAnimatedThreeDots clears.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetra.android.R;

public class ThreeDots extends LinearLayout {

    private TextView point1;
    private TextView point2;
    private TextView point3;
    Context context;
    private Animation a1, a2, a3;

    public ThreeDots(Context context) {
        super(context);
        this.context = context;
        initLayout();

    }

    public ThreeDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.three_dots, this);
        point1 = (TextView) findViewById(R.id.point_1);
        point2 = (TextView) findViewById(R.id.point_2);
        point3 = (TextView) findViewById(R.id.point_3);

        // Each dot gets its own repeating fade-in: dot 1 runs 1000 ms after a 100 ms offset, dot 2
        // 800 ms after 300 ms, dot 3 600 ms after 500 ms. The dots therefore start in order but
        // drift apart as they repeat.
        a1 = getAnimation(1000, 100);
        a2 = getAnimation(800, 300);
        a3 = getAnimation(600, 500);
    }

    public void showAnimatedThreeDots() {
        point1.startAnimation(a1);
        point2.startAnimation(a2);
        point3.startAnimation(a3);
    }

    public void dismissAnimatedThreeDots() {
        point1.clearAnimation();
        point2.clearAnimation();
        point3.clearAnimation();
    }

    private Animation getAnimation(long duration, long startOffset) {
        // loadAnimation inflates a new instance on every call, so the duration and offset set here
        // affect only one dot.
        Animation a = AnimationUtils.loadAnimation(context, R.anim.fadein);
        a.reset();
        a.setDuration(duration);
        a.setStartOffset(startOffset);
        a.setRepeatCount(Animation.INFINITE);
        return a;
    }

}
