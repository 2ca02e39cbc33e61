/*
 * Watches the lookup field's text, trimming over-long input and reshaping one eight-character
 * dashed form before handing the text to Android's PhoneNumberFormattingTextWatcher, then starts a
 * lookup with the result. The formatting flag is set while the delegate runs, so the
 * afterTextChanged calls its own edits cause skip trimming and lookup.
 */
package com.talmelix.ecid.activity;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;

class PhoneNumberTextWatcher implements TextWatcher {

    final D27_ReverseLookup lookup;

    TextWatcher delegate;

    boolean formatting;

    PhoneNumberTextWatcher(D27_ReverseLookup activity) {
        lookup = activity;
        delegate = new PhoneNumberFormattingTextWatcher();
        formatting = false;
    }

    public void afterTextChanged(Editable s) {
        if (!formatting) {
            final String input = s.toString();
            final int length = input.length();
            int maxDigit = 0;
            int numDigits = 0;

            // remember the position of the last digit that still fits
            for (int i = 0; i < length; i++) {
                char c = input.charAt(i);
                boolean valid = Character.isDigit(c) || (i == 0 && c == '+');
                // Counts digits plus a leading '+'; since ++numDigits < 20 holds only for counts 1
                // to 19, maxDigit ends at the index of the 19th counted character.
                if (valid && ++numDigits < 20) {
                    maxDigit = i;
                }
            }

            // too many digits: keep the leading ones plus the last typed character
            if (numDigits > 20) {
                int len = maxDigit + 1;
                String prefix = input.subSequence(0, len).toString();
                String suffix = input.subSequence(length - 1, length)
                        .toString();
                s.replace(0, length, prefix + suffix);
            }

            // Exactly eight characters with a dash at index 3 and none at index 7, such as
            // "555-1234", become "555-123-4"; the field is then set to that text with the cursor
            // at its end, index 9.
            if ((length == 8) && (input.charAt(3) == '-')
                    && (input.charAt(7) != '-')) {
                StringBuffer sb = new StringBuffer(input.substring(0, 7));
                sb.append('-').append(input.charAt(7));
                s.replace(0, length, sb);
                lookup.editText.setText(sb);
                lookup.editText.setSelection(9);
            }

            // The flag is raised only around the delegate call, so the delegate's own changes are
            // not trimmed or looked up again.
            formatting = true;
            delegate.afterTextChanged(s);
            formatting = false;

            // always invoke the lookup process
            lookup.doLookup(s);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Before and on-change events pass straight to the delegate so it sees every edit before
        // formatting in afterTextChanged.
        delegate.beforeTextChanged(s, start, count, after);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        delegate.onTextChanged(s, start, before, count);
    }

}
