/*
 * Fills itself from the homescreen_background layout and shows or hides a bottom image depending
 * on how its height is measured. Both constructors inflate the layout, look up the star and bottom
 * images, and start with the bottom image GONE. onMeasure makes the bottom image VISIBLE when the
 * height measure mode is not UNSPECIFIED, and GONE again when it goes back to UNSPECIFIED. Each
 * star blinks with its own freshly loaded animation and its own start delay.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnetra.android.R;

public class HomeBackground extends RelativeLayout {
    private ImageView bottomImage;
    private Animation facebook_animation;
    private Animation twitter_animation;
    private Animation youtube_animation;
    private Animation people_animation;

    private ImageView star1;
    private ImageView star2;
    private ImageView star3;

    public HomeBackground(Context context) {
        this(context, null);
    }

    public HomeBackground(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate();
    }

    private void initAnimation(Context context) {
        facebook_animation = AnimationUtils.loadAnimation(context, R.anim.home_facebook_anim);
        twitter_animation = AnimationUtils.loadAnimation(context, R.anim.home_twitter_anim);
        youtube_animation = AnimationUtils.loadAnimation(context, R.anim.home_youtube_anim);
        people_animation = AnimationUtils.loadAnimation(context, R.anim.home_people_anim);
    }

    private void inflate() {
        LayoutInflater vi;

        // Inflating into this layout has to happen before initImages, because findViewById only
        // finds the stars and the bottom image once they are children here.
        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.homescreen_background, this);

        initImages();
        setBottomElementsVisibility(View.GONE);

        setClickable(true);
    }

    private void initImages() {
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);

        bottomImage = (ImageView) findViewById(R.id.bottom_image);
    }

    private void startBgAnimation() {
        startSharingAnimation();
        startStarsAnimation();
    }

    private void startSharingAnimation() {
    }

    private void startStarsAnimation() {
        // Start offsets are in milliseconds, so the stars start blinking 1, 1.5 and 3.2 seconds
        // after this call.
        star1.startAnimation(getStarAnimation(1000));
        star2.startAnimation(getStarAnimation(1500));
        star3.startAnimation(getStarAnimation(3200));

    }

    /**
     * Loads a new Animation on each call, so every star keeps its own offset instead of sharing
     * one instance whose offset the last call would overwrite.
     */
    private Animation getStarAnimation(int offset) {
        Animation result;
        result = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        result.setStartOffset(offset);
        return result;
    }

    private void setBottomElementsVisibility(int visible) {
        bottomImage.setVisibility(visible);
    }

    /**
     * Starts at MeasureSpec.UNSPECIFIED, so the first UNSPECIFIED measure leaves the GONE state
     * set in inflate() untouched.
     */
    private int prevMode = MeasureSpec.UNSPECIFIED;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Visibility changes only when the mode differs from the previous measure: UNSPECIFIED
        // then EXACTLY shows the image, a later UNSPECIFIED hides it, and repeated measures in one
        // mode do nothing.
        if (prevMode != heightMode) {
            if (heightMode == MeasureSpec.UNSPECIFIED)
                setBottomElementsVisibility(View.GONE);
            else
                setBottomElementsVisibility(View.VISIBLE);
        }
        prevMode = heightMode;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
