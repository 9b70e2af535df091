/*
 * Asks the user for a phone number, built from a country-driven prefix and typed digits. OK sends
 * the combined number to be added as unverified and shows a toast. Both OK and Later store
 * phone-approved state 3 and the current run count, return RESULT_CANCELED and close. OK stays
 * enabled only while the typed digits pass the length and validity checks.
 */
package com.obnetra.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ui.controls.PhoneInputManager;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

public class VerificationActivity extends QikActivity {

	private Spinner countrySpinner;
	private EditText phoneNumber;
	private TextView phonePrefix;
	private Button okButton;
	private Button laterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_dialog);
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phonePrefix = (TextView) findViewById(R.id.phone_prefix);
		new PhoneInputManager(this, countrySpinner, phonePrefix, phoneNumber);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setText(R.string.verification_dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number sent is the prefix text followed directly by the typed text, with no
				// separator added.
				new QikUtil.UnverifiedPhoneNumberAdder()
						.checkedExecute(new String[] { phonePrefix.getText().toString()
								+ phoneNumber.getText().toString() });
				Toast.makeText(VerificationActivity.this, R.string.verification_sent, 2000).show();
				QikPreferences.setPhoneApproved(3);
				QikPreferences.setVerificationRunCount(QikPreferences.getRunCount());				
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

		});
		laterButton = (Button) findViewById(R.id.later);
		laterButton.setText(R.string.verification_dialog_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does the same bookkeeping as OK but sends nothing.
				QikPreferences.setPhoneApproved(3);
				QikPreferences.setVerificationRunCount(QikPreferences.getRunCount());				
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

		});
		phoneNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables OK only for 8 to 16 characters inclusive that also pass
				// isValidPhoneNumber; the length counts only the typed field, not the prefix.
				if (phoneNumber.getText().length() < 8 || phoneNumber.getText().length() > 16
						|| !QikUtil.isValidPhoneNumber(phoneNumber.getText().toString())) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The watcher fires only on edits, so an empty field on first display would leave OK
		// enabled without this check; a non-empty field keeps whatever state the watcher set.
		if (TextUtils.isEmpty(phoneNumber.getText().toString())) {
			okButton.setEnabled(false);
		}
	}

}
