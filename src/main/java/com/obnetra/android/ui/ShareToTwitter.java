/*
 * Dialog-style screen that lets the user edit a prepared Twitter message and hands it back to the
 * caller. The caller receives result code RESULT_CODE with the text in the TEXT extra. That text
 * is the edited one after the button is pressed, or, when QikUtil says no editing is needed, the
 * unedited message straight away.
 */
package com.obnetra.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnetra.android.R;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QikUtil;

public class ShareToTwitter extends QikActivity{
    
    private EditText mText;
    private Button mButton;
    public static final String TEXT = "text";
    public static final int RESULT_CODE = 77;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blurs the activity shown beneath this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.share_to_twitter);
        mText = (EditText) findViewById(R.id.twitter_text);
        mText.setText(QikUtil.getTwitterOptMessage());
        mButton = (Button) findViewById(R.id.twitter_text_button);
        mButton.setOnClickListener(listener);
        // The layout is still set up first, but the screen then finishes at once with the default
        // message, so the user never sees it to edit.
        if (!QikUtil.needToEditTwitterText()){
            Intent intent = new Intent();
            intent.putExtra(TEXT, QikUtil.getTwitterOptMessage());
            setResult(RESULT_CODE, intent);
            finish();
        }
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(TEXT, mText.getText().toString());
            setResult(RESULT_CODE, intent);
            finish();
        }
    };
}
