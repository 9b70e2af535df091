/*
 * Drives a phone-number entry form made of a country spinner and a label that shows the calling
 * code of the chosen country. The constructor fills the spinner from PhoneInfo.getCountries(),
 * selects the entry that matches the device country, and shows that entry's code. After that, the
 * listener refreshes the label on each selection. If a stored phone number longer than five
 * characters exists, it goes into the number field and all three inputs are hidden.
 */
package com.obnetra.android.ui.controls;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

public class PhoneInputManager {
    private static final String TAG = "PhoneInputManager";

    private final Spinner mCountrySpinner;

    private final TextView mPhonePrefix;

    private final Activity mCtx;

    /**
     * Re-reads the selected item after every selection; clearing the selection leaves the label as
     * it was.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            updatePhonePrefix();
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    public PhoneInputManager(Activity ctx, Spinner countrySpinner,
            TextView phonePrefix, TextView phoneNumberField) {
        mCountrySpinner = countrySpinner;
        mPhonePrefix = phonePrefix;
        mCtx = ctx;

        // wire up the country spinner
        ArrayAdapter adapter = new ArrayAdapter<>(mCtx,
                android.R.layout.simple_spinner_item, PhoneInfo.getCountries());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new SpinnerListener());

        // Index of the device country, or 0, the first entry, when no item matches.
        final int pos = findCallingCode(adapter);
        countrySpinner.setSelection(pos);

        // UI is ready, display info
        if (countrySpinner.getSelectedItem() != null)
            updatePhonePrefix();

        // autoset and hide phone field and country spinner if a valid phone
        // number is already known
        final String phone = QikUtil.getPhoneNumber();
        // A 6-character number counts as known and hides the inputs; null, or 5 characters or
        // fewer, leaves them visible and editable.
        if ((phone != null) && (phone.length() > 5)) {
            phoneNumberField.setText(phone);
            phoneNumberField.setEnabled(false);

            // hide the UI for phone/prefix/spinner
            phoneNumberField.setVisibility(View.GONE);
            phonePrefix.setVisibility(View.GONE);
            countrySpinner.setVisibility(View.GONE);
        }
    }

    private void updatePhonePrefix() {
        final String country = (String) mCountrySpinner.getSelectedItem();
        // The code is the text between the last '(' and the last ')', so an item "Name (1234)"
        // yields "1234". Without a ')', lastIndexOf gives -1 and subSequence throws.
        final int lastIdx = country.lastIndexOf(')');
        final int startIdx = country.lastIndexOf('(');
        // Longer codes get smaller text: 5 or more characters use 14dip, exactly 4 use 16dip, and
        // 3 or fewer use 18dip.
        final CharSequence cd = country.subSequence(startIdx + 1, lastIdx);

        // Setting the text size based on length of the prefix
        if (cd.length() > 4)
            mPhonePrefix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        else if (cd.length() > 3)
            mPhonePrefix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        else
            mPhonePrefix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        mPhonePrefix.setText(cd);
    }

    private int findCallingCode(ArrayAdapter<Object> adapter) {
        // Items are matched by exact equality after trimming both sides, and the first match wins.
        final String countryName = PhoneInfo.getCountry(true).trim();
        final int cnt = adapter.getCount();
        for (int i = 0; i < cnt; i++) {
            final String s = adapter.getItem(i).toString().trim();
            if (s.equals(countryName)) {
                QLog.d(TAG, "findCallingCode():  match found@" + i + " " + s);
                return i;
            }
        }

        return 0;
    }

}
