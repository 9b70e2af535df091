/*
 * A RelativeLayout that inflates welcome_top_button into itself and sets its label text from the
 * XML label attribute. Only the XML constructor reads attributes, so a button built in code keeps
 * whatever text the layout gives.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;

public class TopArrowButton extends RelativeLayout {
    private TextView label;

    public TopArrowButton(Context context) {
        super(context);
        inflate();
    }

    public TopArrowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
        // Must run after inflate, because it writes into the label view that inflate looks up.
        applyAttrs(attrs);
    }

    private void inflate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.welcome_top_button, this);
        label = (TextView) findViewById(R.id.label);
    }

    /**
     * A missing label attribute gives null, which leaves the label empty.
     */
    private void applyAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TopArrowButton, 0, 0);
        label.setText(a.getString(R.styleable.TopArrowButton_label));
    }

}
