/*
 * Wraps PhoneNumberFormattingTextWatcher, forwarding each callback to it, and after every change
 * trims the text and asks D27_ReverseLookup to show a result.
 */
package com.talmelix.cityid.activity;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;

/** Limits and formats the entered phone number, then updates the lookup. */
class PhoneNumberInputWatcher implements TextWatcher {
	final D27_ReverseLookup lookup;
	TextWatcher formatter;
	boolean formatting;

	PhoneNumberInputWatcher(D27_ReverseLookup lookup) {
		this.lookup = lookup;
		formatter = new PhoneNumberFormattingTextWatcher();
		formatting = false;
	}

	public void afterTextChanged(Editable s) {
		// formatting is true while the formatter edits s; those edits fire afterTextChanged again,
		// and the flag keeps them from trimming or starting another lookup.
		if (!formatting) {
			int len = s.toString().length();
			// Text is capped at 20 characters before formatting, so 25 characters lose the last 5.
			if (len > 20)
				s.delete(20, len);

			formatting = true;
			formatter.afterTextChanged(s);
			formatting = false;
			lookup.showLookupResult(s);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		formatter.beforeTextChanged(s, start, count, after);
	}


	public void onTextChanged(CharSequence s, int start, int before, int count) {
		formatter.onTextChanged(s, start, before, count);
	}
}
