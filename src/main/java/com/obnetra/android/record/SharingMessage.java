/*
 * Shows a sharing panel whose text, hint and button are filled from a SharingInfo for the chosen
 * network. showFor builds that SharingInfo and makes the panel visible. Tapping the panel hides
 * it; tapping its button hides it and then passes the current text and the SharingInfo to the
 * callback. Because hide reports onHide first, a callback sees onHide before onShare.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.record.sharing.SharingInfo;
import com.obnetra.android.record.sharing.SharingInfoFactory;

public class SharingMessage extends RelativeLayout {
	
	/**
	 * Null until showFor runs, so a button tap before that only hides the panel.
	 */
	private SharingInfo sharingInfo;
	public interface SharingMessageCallback {
		void onShare(String message, SharingInfo sharingInfo);
		void onHide();
	}

	private TextView mText;
	private Button mButton;
	private SharingMessageCallback mCallback;
	private Context mContext;

	public void setCallback(SharingMessageCallback callback) {
		mCallback  = callback;
	}
	
	public SharingMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public SharingMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SharingMessage(Context context) {
		super(context);
		init(context, null);
	}
	
	/**
	 * Inflates share_panel into this view, so that layout must contain the text and button ids
	 * used by the lookups below.
	 */
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		LayoutInflater inflater = 
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.share_panel, this);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		mText = (TextView)findViewById(R.id.text);
		mButton = (Button)findViewById(R.id.button);
		mButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hide();
				if(sharingInfo != null && mCallback != null)
					mCallback.onShare(mText.getText().toString(), sharingInfo);
			}
		});
	}

	public void hide() {
		setVisibility(GONE);
		if (mCallback != null) {
			mCallback.onHide();
		}
	}
	
	public void showFor(SharingInfoFactory.Network network) {
		sharingInfo = SharingInfoFactory.create(network);
		mText.setText(sharingInfo.getOptMessage(mContext));
		mText.setHint(sharingInfo.getTextHintResourceId());
		mButton.setCompoundDrawablesWithIntrinsicBounds(
				sharingInfo.getButtonDrawable(), 0, 0, 0);
		mButton.setText(sharingInfo.getButtonText());
		setVisibility(VISIBLE);
	}
}
