/*
 * Collects dialog settings in fields through chainable setters and builds nothing until getDialog
 * is called. getDialog inflates the qik_custom_dialog layout into a Dialog with the
 * QikCustomDialog style and copies each stored value onto the matching view. A resource id of 0
 * means unset: zero button text hides that button, and a zero title, message or check box text
 * leaves those views as the layout has them. The static edit helpers look up the same view ids on
 * a dialog that already exists, so they work only on dialogs whose content came from that layout.
 */
package com.obnetra.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

/**
 * Builds a dialog in the Qik style with buttons, title, title image
 * and body, configured via setters.
 */
public class QikCustomDialogBuilder implements QikDialogBuilder {
	private int layoutId;
	private int checkBoxText;
	private View.OnClickListener checkBoxClickListener;
	
	/**
	 * Title, button, message and check box values are string resource ids, and 0 is the unset
	 * value that getDialog tests for.
	 */
	private int title;
	private int positiveButtonText;
	private int message;
	private DialogInterface.OnClickListener positiveButtonClickListener;
	private int negativeButtonText;
	private DialogInterface.OnClickListener negativeButtonClickListener;
	private boolean cancelable;
	private View contentView;
	private Drawable titleImage;

	private final Context context;
	
	{
		// Runs before any constructor body, so every builder starts cancelable and holds the
		// application context that setTitleImage(int) loads drawables from.
		context = QikApp.context();
		cancelable = true;
	}

	@Override
	public QikDialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	@Override
	public void setTitle(int titleId, int titleImageId) {
		// The title is set first because setTitle(int) clears titleImage; in the other order the
		// image just loaded would be dropped.
		setTitle(titleId);
		setTitleImage(titleImageId);
	}

	@Override
	public QikDialogBuilder setTitleImage(Drawable titleImage) {
		this.titleImage = titleImage;
		return this;
	}
	
	@Override
	public QikDialogBuilder setTitleImage(int titleImageId) {
		this.titleImage = context.getResources().getDrawable(titleImageId);
		return this;
	}

	@Override
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public QikDialogBuilder setTitle(int title) {
		this.title = title;
		// Any earlier title image is discarded, so an image meant to stay must be set after the
		// title.
		this.titleImage = null;
		return this;
	}

	@Override
	public QikDialogBuilder setCheckBox(int text, View.OnClickListener onClickListener) {
		this.checkBoxText = text;
		this.checkBoxClickListener = onClickListener;
		return this;
	}

	@Override
	public QikDialogBuilder setMessage(int messageId) {
		message = messageId;
		return this;
	}
	
	@Override
	public QikDialogBuilder setContentView(View view) {
		contentView = view;
		return this;
	}
	
	@Override
	public QikDialogBuilder setPositiveButton(int buttonText, DialogInterface.OnClickListener clickListener) {
		this.positiveButtonText = buttonText;
		this.positiveButtonClickListener = clickListener;
		return this;
	}
	
	@Override
	public QikDialogBuilder setNegativeButton(int buttonText, DialogInterface.OnClickListener clickListener) {
		this.negativeButtonText = buttonText;
		this.negativeButtonClickListener = clickListener;
		return this;
	}
	
	public static void editTitle(Dialog dialog, int id) {
		getTitleView(dialog).setText(id);
	}
	public static void editTitle(Dialog dialog, CharSequence text) {
		getTitleView(dialog).setText(text);
	}
	/**
	 * Also makes the title visible, because getDialog shows it only when a nonzero title id was
	 * set; without this, a title edited on a dialog built without one would stay hidden.
	 */
	private static TextView getTitleView(Dialog dialog) {
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		return title;
	}
	public static void editTitleImage(Dialog dialog, int id) {
		editTitleImage(dialog, dialog.getContext().getResources().getDrawable(id));
	}
	public static void editTitleImage(Dialog dialog, Drawable drawable) {
		ImageView titleImage = ((ImageView) dialog.findViewById(R.id.title_image));
		titleImage.setImageDrawable(drawable);
	}
	public static void editMessage(Dialog dialog, String message) {
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		messageView.setText(message);
	}
	public static void editMessage(Dialog dialog, int id) {
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		messageView.setText(id);
	}
	/**
	 * Nonzero text sets the label and, if a listener is given, routes clicks to it with the dialog
	 * and buttonType, as for an AlertDialog button. The wrapper does not dismiss the dialog, so
	 * the listener must. Zero text hides the button with GONE so it takes no room.
	 */
	private static void editButton(
			final Dialog dialog,
			int buttonText,
			final DialogInterface.OnClickListener clickListener,
			int buttonId,
			final int buttonType) {
		
		TextView button = (TextView) dialog.findViewById(buttonId);
		if (buttonText != 0) {
			button.setText(buttonText);
			if (clickListener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickListener.onClick(dialog, buttonType);
					}
				});
			}
		} else {
			button.setVisibility(View.GONE);
		}
	}
	public static void editPositiveButton(Dialog dialog, int text, DialogInterface.OnClickListener clickListener) {
		editButton(dialog, text, clickListener, R.id.positiveButton, DialogInterface.BUTTON_POSITIVE);
	}
	public static void editNegativeButton(Dialog dialog, int text, DialogInterface.OnClickListener clickListener) {
		editButton(dialog, text, clickListener, R.id.negativeButton, DialogInterface.BUTTON_NEGATIVE);
	}
	/**
	 * Replaces whatever inner_view holds with innerView, then asks dialog_root to lay out again so
	 * the dialog can resize to the new content.
	 */
	public static void editInnerView(Dialog dialog, View innerView) {
		ViewGroup container = (ViewGroup) dialog.findViewById(R.id.inner_view);
		container.removeAllViews();
		container.addView(innerView);
		
		View parent = dialog.findViewById(R.id.dialog_root);
		parent.requestLayout();
	}
	
	@Override
	public Dialog getDialog(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(activity, R.style.QikCustomDialog);
		
		// Every dialog uses this layout, and the view ids read below and in the edit helpers all
		// come from it.
		layoutId = R.layout.qik_custom_dialog;
		final View qikDialogView = inflater.inflate(layoutId, null);
		// The view must be attached here because editPositiveButton and editNegativeButton find
		// the buttons through dialog.findViewById, which only sees content already added to the
		// dialog.
		dialog.addContentView(qikDialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		editPositiveButton(dialog, positiveButtonText, positiveButtonClickListener);
		editNegativeButton(dialog, negativeButtonText, negativeButtonClickListener);
		
		if (titleImage != null) {
			ImageView titleImageView = ((ImageView) qikDialogView.findViewById(R.id.title_image));
			titleImageView.setImageDrawable(titleImage);

		}

		if (title != 0) {
			TextView titleText = (TextView) qikDialogView.findViewById(R.id.title);
			titleText.setText(title);
			titleText.setVisibility(View.VISIBLE);
		}

		
		// The listener is wrapped so that it reads the builder's field at click time, which means
		// the dialog keeps a reference to this builder.
		if (checkBoxText != 0) {
			qikDialogView.findViewById(R.id.dont_show).setVisibility(View.VISIBLE);
			((CheckBox) qikDialogView.findViewById(R.id.dont_show)).setText(checkBoxText);
			if (checkBoxClickListener != null)
				((CheckBox) qikDialogView.findViewById(R.id.dont_show)).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						QikCustomDialogBuilder.this.checkBoxClickListener.onClick(v);
					}
				});
		}
		
		// A message takes precedence: after both setMessage(R.string.x) and setContentView(v),
		// only the message is shown and v is never added. Otherwise the children of content are
		// replaced by the custom view.
		if (message != 0) {
			TextView messageText = (TextView) qikDialogView.findViewById(R.id.message);
			messageText.setText(message);

		} else if (contentView != null) {
			((LinearLayout) qikDialogView.findViewById(R.id.content)).removeAllViews();
			((LinearLayout) qikDialogView.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		dialog.setContentView(qikDialogView);
		
		// Cancelable is applied after the content is in place and is true unless
		// setCancelable(false) was called.
		dialog.setCancelable(cancelable);
		return dialog;
	}


}
