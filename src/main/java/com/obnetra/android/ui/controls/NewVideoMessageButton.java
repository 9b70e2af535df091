/*
 * Button that opens either the compose screen or the premium screen, choosing between them with
 * QikUtil.isComposingVideoMailAllowed(). The click handler checks that flag at the moment of the
 * click. updateButton checks it only when it is called, so the label and icons show the flag as it
 * was at the last updateButton call.
 */
package com.obnetra.android.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obnetra.android.Compose;
import com.obnetra.android.R;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.utilities.QikUtil;

public class NewVideoMessageButton extends Button {

    public NewVideoMessageButton(Context context) {
        super(context);

        initButton();
        updateButton();
    }

    public NewVideoMessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initButton();
        updateButton();
    }

    private void initButton() {
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openCompose();
            }
        });
    }

    private void openCompose() {
        Intent intent;

        // The target is started through a cast of getContext() to Activity with request code 0, so
        // the button must sit in an Activity context.
        intent = new Intent();

        // Only the premium path adds an entry_point extra.
        if (!QikUtil.isComposingVideoMailAllowed()) {
            intent.setClass(getContext(), PremiumScreen.class);
            intent.putExtra("entry_point", "vm.compose");
        } else {
            intent.setClass(getContext(), Compose.class);
        }

        ((Activity) getContext()).startActivityForResult(intent, 0);
    }

    public void updateButton() {
        if (QikUtil.isComposingVideoMailAllowed()) {
            setText(R.string.compose_new_video_message);
            setTypeface(null, Typeface.BOLD);
            setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.whiteplus), null, null, null);
        } else {
            // Premium state puts the plus icon on the left and a down arrow on the right. The
            // typeface is not changed here, so bold set by the other branch stays.
            setText(R.string.compose_premium_text);
            setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.whiteplus), null, getResources().getDrawable(R.drawable.arrow_down),
                    null);
        }
    }
}
