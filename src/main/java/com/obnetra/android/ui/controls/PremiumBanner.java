/*
 * Header that inflates premium_banner and switches between a fixed welcome text and a tappable
 * premium-setup prompt with an arrow. It starts clickable, with the layout's own text. Each state
 * method sets the text, the arrow's visibility and clickability together, so tappability follows
 * the state shown.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;

/**
 * This is a control for "clickable" version of the header. It can be in two
 * states: welcome or premium setup.
 */
public class PremiumBanner extends RelativeLayout {

    private TextView title;
    private ImageView arrow;

    public PremiumBanner(Context context) {
        super(context);

        inflate();
    }

    public PremiumBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate();
    }

    private void inflate() {
        LayoutInflater vi;

        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.premium_banner, this);

        title = (TextView) findViewById(R.id.premium_banner_title);
        arrow = (ImageView) findViewById(R.id.arrow);

        // setMinimumHeight takes pixels, so this floor of 31 does not scale with screen density.
        arrow.setMinimumHeight(31);

        setClickable(true);
        setFocusable(true);
    }

    /**
     * Sets text in the center with no arrow.
     */
    public void setWelcomeText(String text) {
        title.setText(text);
        arrow.setVisibility(View.GONE);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Brings back the arrow and the click and focus state that setWelcomeText turns off.
     */
    public void setPremiumText() {
        title.setText(getResources().getString(R.string.homescreen_premium_setup));
        arrow.setVisibility(View.VISIBLE);
        setClickable(true);
        setFocusable(true);
    }
}
