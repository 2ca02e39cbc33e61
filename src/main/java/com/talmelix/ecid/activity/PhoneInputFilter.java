/*
 * Input filter for the lookup field that drops every character other than ASCII digits, '+' and
 * '-' from inserted text.
 */
package com.talmelix.ecid.activity;

import android.text.InputFilter;
import android.text.Spanned;

class PhoneInputFilter implements InputFilter {

    final D27_ReverseLookup lookup;

    PhoneInputFilter(D27_ReverseLookup activity) {
        lookup = activity;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        StringBuilder sb = new StringBuilder();

        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            // keep only digits, '+' and '-'
            if((('0' <= ch) && (ch <= '9'))
                    || (ch == '+')  
                    || (ch == '-')) 
                sb.append(ch);
        }

        // The kept characters always replace the inserted range: pasting "(555) 12-34" inserts
        // "55512-34", and an insert of only letters inserts nothing.
        return sb;
    }

}
