/*
 * Contract for chainable dialog builders: each setter stores one setting and returns the builder
 * so calls can follow one another, and getDialog(Activity) turns the stored settings into a
 * Dialog. setLayoutId and the two-argument setTitle return void, so they can only end a chain or
 * stand alone.
 */
package com.obnetra.android.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface QikDialogBuilder {

	public abstract QikDialogBuilder setCancelable(boolean cancelable);

	public abstract Dialog getDialog(Activity activity);

	public abstract QikDialogBuilder setPositiveButton(
			int positiveButtonText,
			DialogInterface.OnClickListener positiveButtonClickListener);

	public abstract QikDialogBuilder setNegativeButton(
			int negativeButtonText,
			DialogInterface.OnClickListener negativeButtonClickListener);

	public abstract QikDialogBuilder setContentView(View view);

	public abstract QikDialogBuilder setMessage(int messageId);

	public abstract QikDialogBuilder setCheckBox(
			int checkBoxText,
			View.OnClickListener checkBoxClickListener);

	public abstract QikDialogBuilder setTitle(int title);

	public abstract void setLayoutId(int layoutId);

	public abstract QikDialogBuilder setTitleImage(int titleImage);
	public abstract QikDialogBuilder setTitleImage(Drawable titleImage);

	public abstract void setTitle(int titleId, int titleImageId);

}
