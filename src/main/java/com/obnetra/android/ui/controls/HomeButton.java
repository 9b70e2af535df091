/*
 * Clickable, focusable compound control that inflates home_button and shows a title, an icon and a
 * message-count badge. The attribute constructor inflates before it reads the styled attributes,
 * so the title and icon views already exist when their text and drawable are set. The context-only
 * constructor skips attributes, so the title and icon keep what the layout gives them.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;

public class HomeButton extends RelativeLayout {
    private TextView title;
    private ImageView icon;
    private Button newVMailIndicator;

    public HomeButton(Context context) {
        super(context);

        inflate();
    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate();
        applyAttrs(attrs);

    }

    private void applyAttrs(AttributeSet attrs) {

        TypedArray a;

        // Reads with no default style, and the TypedArray is recycled as soon as both values are
        // taken, so it must not be touched after that.
        a = getContext().obtainStyledAttributes(attrs, R.styleable.HomeButton, 0, 0);
        title.setText(a.getString(R.styleable.HomeButton_title));

        icon.setImageDrawable(a.getDrawable(R.styleable.HomeButton_icon));
        a.recycle();

    }

    private void inflate() {
        LayoutInflater vi;

        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.home_button, this);

        title = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
        newVMailIndicator = (Button) findViewById(R.id.new_vmail_indicator);

        setClickable(true);
        setFocusable(true);
    }
    
    public void setNewMessagesCount(int count) {
    	// Zero and negative counts both hide the badge; a count of 3 shows it with the text "3".
    	if(count <= 0) {
    		newVMailIndicator.setVisibility(GONE);
    	} else {
    		newVMailIndicator.setVisibility(VISIBLE);
    		newVMailIndicator.setText(String.valueOf(count));
    	}
    }
}
