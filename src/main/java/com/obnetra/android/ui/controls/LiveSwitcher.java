/*
 * Clickable, focusable control that shows a live on/off state through the text and colour of a
 * button from the live_button layout. Each constructor runs initLayout first, because setLiveOn
 * writes to that button.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnetra.android.R;

public class LiveSwitcher extends LinearLayout {

    private static final int ON_TEXT_COLOR = 0xFF69C9FF;
    private static final int OFF_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Starts off, but the button's text and colour come from the layout until setLiveOn is first
     * called.
     */
    private boolean isLiveOn = false;

    private Button mLiveOnBtn;

    public LiveSwitcher(Context context) {
        super(context);
        initLayout();
    }

    public LiveSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public boolean isLiveOn() {
        return isLiveOn;
    }

    public void setLiveOn(boolean liveOn) {

        // State, label and colour are set together, so isLiveOn always matches what the button
        // shows.
        isLiveOn = liveOn;
        int id = isLiveOn ? R.string.recording_live_on : R.string.recording_live_off;
        mLiveOnBtn.setText(id);

        int color = isLiveOn() ? ON_TEXT_COLOR : OFF_TEXT_COLOR;
        mLiveOnBtn.setTextColor(color);

    }

    private void initLayout() {
        LayoutInflater li = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.live_button, this);

        setClickable(true);
        setFocusable(true);

        mLiveOnBtn = (Button) findViewById(R.id.live_text);
    }

}
