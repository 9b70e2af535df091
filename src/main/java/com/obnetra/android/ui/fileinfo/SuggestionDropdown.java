/*
 * Wires an activity's title text field, the spinner button beside it and a presets dialog into one
 * title editor. The constructor looks up the views by id and installs the listeners. Focus changes
 * on either view swap the icon drawn at the right end of the text field. The button opens a
 * dialog, and the chosen entry replaces the text. Callers read, set or drop the title through the
 * public methods, which rely on the view fields filled in the constructor.
 */
package com.obnetra.android.ui.fileinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnetra.android.R;
import com.obnetra.android.utilities.VirtualKeyboardAutocloseListener;

/**
 * Encapsulates all the logic surrounding the title suggestion dropdown
 */
public class SuggestionDropdown implements View.OnTouchListener {
    /**
     * Upper bound on title length, enforced while typing by the length filter set in initText.
     */
    private static final int MAX_TEXT_LENGTH = 160;

    private final Activity activity;
    private final int presetsDialogId;

    private AutoCompleteTextView textView;
    private LinearLayout focusLayout;
    private ImageButton spinnerButton;

    /**
     * The spinner button and the text field must be looked up first, because the touch and focus
     * listeners installed after them use both fields. presetTitles feeds only the autocomplete
     * dropdown; the dialog reads its own list from resources.
     */
    public SuggestionDropdown(final Activity activity, 
                              int titleTextId, 
                              int spinnerButtonId, 
                              String[] presetTitles, 
                              int dialogId) {
        
        this.activity = activity;
        this.presetsDialogId = dialogId;
        initSpinnerButton(spinnerButtonId);
        initText(titleTextId, presetTitles);
        initTouchListener(activity);
        initFocusChangeListener();
    }

    /**
     * A touch listener is attached only when a hardware keyboard is exposed at construction time;
     * enableTouchListener and disableTouchListener switch it later.
     */
    private void initTouchListener(final Activity activity) {
        if (isHardwareKeyboardOpen(activity.getResources().getConfiguration())) {
            enableTouchListener();
        }
    }

    private void initText(int titleTextId, String[] titles) {
        textView = (AutoCompleteTextView) activity.findViewById(titleTextId);
        // focus_layout is the view that takes focus when unsetTitleFocus moves it away from the
        // title.
        focusLayout = (LinearLayout) activity.findViewById(R.id.focus_layout);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getApplicationContext(), 
                android.R.layout.simple_dropdown_item_1line, titles);
        textView.setAdapter(adapter);
        // A threshold of 1 shows matching suggestions as soon as one character is typed.
        textView.setThreshold(1);
        
        VirtualKeyboardAutocloseListener.setupListener(activity.getApplicationContext(), textView);
        
        textView.setHint(R.string.fileinfo_title_hint);
        
        // setFilters replaces any filters the view already had, so the length limit is the only
        // one left.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_TEXT_LENGTH);
        textView.setFilters(FilterArray);
        
    }

    private void initSpinnerButton(int spinnerId) {
        spinnerButton = (ImageButton) activity.findViewById(spinnerId);
        spinnerButton.setOnClickListener(onClickListener);
    }

    /**
     * The button does not build the dialog itself; it asks the activity to show the dialog with
     * the id given to the constructor.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            activity.showDialog(presetsDialogId);
        }
    };

    private void initFocusChangeListener() {
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                int icon;
                // The plain edit icon appears only when neither the text field nor the button
                // holds focus. Otherwise the whole text is selected, so typing overwrites it.
                if (!hasFocus && !spinnerButton.hasFocus()) {
                    icon = R.drawable.fileinfo_edit_icon;
                } else {
                    textView.selectAll();
                    icon = R.drawable.fileinfo_textbox_more_icon;
                }
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                                                 activity.getResources().getDrawable(icon),
                                                                 null);
            }
        });

        spinnerButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                int icon;
                // Focus on the button gives the selected variant. When it loses focus to the text
                // field, the dropdown icon stays; when focus goes elsewhere, the edit icon
                // returns.
                if (hasFocus) {
                    icon = R.drawable.fileinfo_textbox_more_icon_selected;
                } else if (textView.hasFocus()) {
                    icon = R.drawable.fileinfo_textbox_more_icon;
                } else {
                    icon = R.drawable.fileinfo_edit_icon;
                }
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                                                 activity.getResources().getDrawable(icon),
                                                                 null);
            }
        });
    }

    private static boolean isHardwareKeyboardOpen(final Configuration config) {
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Builds a list dialog from the video_title_presets resource array, and dialogListener handles
     * the tap.
     */
    public Dialog createTitlePresetsDialog() {
        final String[] titlePreset = activity.getResources().getStringArray(R.array.video_title_presets);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_presets_dialog);
        builder.setItems(titlePreset, dialogListener);

        return builder.create();
    }

    final private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int which) {
            // The array is read again on each tap and indexed by the tapped position, so it must
            // match the one the dialog was built from. The cursor is then placed after the last
            // character.
            final String suggestion = (activity.getResources().
                    getStringArray(R.array.video_title_presets))[which];
            textView.setText(suggestion);
            textView.setSelection(suggestion.length());
        }
    };

    /**
     * @return True if the specified title is different from the current title.
     */
    public boolean hasChanged(String title) {
        // Compares the exact text, so a null title always counts as changed.
        return !getText().equals(title);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(CharSequence title) {
        textView.setText(title);
    }

    public void unsetTitleFocus() {
        if (textView.hasFocus()) {
            // Moving focus to focus_layout fires the text field's focus listener, which restores
            // the edit icon; the soft keyboard is then hidden. Nothing happens if the field is not
            // focused.
            focusLayout.requestFocus();
            textView.setSelection(0);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        textView.requestFocusFromTouch();
        // Returning true consumes the touch, so the field's own touch handling does not run after
        // focus is requested.
        return true;
    }

    /**
     * Focuses the title textview when it is touched
     */
    public final void enableTouchListener() {
        textView.setOnTouchListener(this);
    }

    /**
     * Disables the touch listener
     */
    public void disableTouchListener() {
        textView.setOnTouchListener(null);
    }
}
