/*
 * Lets the user enter a phone number with the on-screen keypad or hardware keys, and shows either
 * a location or help text for it. setupViews builds the screen and keeps any typed text across
 * rebuilds. It also attaches the edit field's watcher, filter and touch handlers, and tags each
 * keypad button with its index for the shared click listener. doLookup calls classifyInput first,
 * because that call leaves the normalized number in phoneNumber and updates lastInput. It then
 * either queries the lookup content provider and formats the first row with buildLocationText, or
 * shows help text. dispatchKeyEvent clears the field on a held delete key, and translates
 * device-specific key codes when deviceKeyCodes is not empty.
 */
package com.talmelix.ecid.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;

public class D27_ReverseLookup extends Screen 
{
    /**
     * Text seen by the previous classifyInput call. Only its length is used, to decide whether a
     * lone '1' counts as a NANP prefix.
     */
    String lastInput;
    
    /**
     * Stays false until setupViews has run once. After that, setupViews saves the old edit field's
     * text before the content view replaces it.
     */
    protected boolean initialized = false;

    /**
     * Each button's position in this array becomes its tag. Index 11 (Num12) is the button that
     * gets the long-click handler instead of an enlarged label.
     */
    private static final int [] buttonIds = 
    {
        /* Phone pad */
        R.id.Num0,         R.id.Num1,      R.id.Num2,   R.id.Num3,
        R.id.Num4,         R.id.Num5,      R.id.Num6,   R.id.Num7,
        R.id.Num8,         R.id.Num9,      R.id.Num11,  R.id.Num12,
    };
    
    /**
     * Called from onCreate and again from onConfigurationChanged. Each call inflates a fresh
     * layout, so every listener and filter must be attached again here.
     */
    void setupViews(Configuration config)
    {
        Editable text = null;
        
        // On the first call there is no old field to read. On later calls the text is taken before
        // setContentView throws the old views away; without this, a rotation would lose the number
        // being typed.
        if (initialized) 
        {
            editText = (EditText) findViewById(R.id.edit);
            text = editText != null ? editText.getText() : null;
        }

        setContentView(R.layout.d27_reverse_lookup);
        
        editText = (EditText) findViewById(R.id.edit);
        editText.addTextChangedListener(new PhoneNumberTextWatcher(this));
        if (text != null) 
        {
            // The text is restored after the watcher is attached, so the watcher also sees the
            // restored text.
            editText.setText(text);
        }
        
        // setFilters replaces any filters the layout declared with this single PhoneInputFilter.
        PhoneInputFilter[] filters = new PhoneInputFilter[1];
        filters[0] = new PhoneInputFilter(this);
        editText.setFilters(filters);
        // The gesture detector is not attached to the view directly. It is handed to
        // LookupTouchListener together with this screen.
        GestureDetector gd = new GestureDetector(new EditTextGestureListener(this));
        editText.setOnTouchListener(new LookupTouchListener(this, gd));
        editText.setOnClickListener(new LookupNoOpClickListener(this));
        editText.setOnLongClickListener(new LookupLongClickListener(this));
        editText.requestFocus();

        // Help starts hidden, and doLookup decides when to show it.
        TextView v = (TextView) findViewById(R.id.help);
        v.setVisibility(View.GONE);
        
        for (int i = 0; i < buttonIds.length; i++) 
        {
            int id = buttonIds[i];
            Button btn = (Button) findViewById(id);
            if (btn != null) 
            {
                // The tag is the index into buttonIds, which is the same position as in keyCodes.
                // The shared buttonClickListener can use it to tell the keys apart.
                btn.setTag(new Integer(i));
                btn.setOnClickListener(buttonClickListener);
                if (id == R.id.Num12) 
                {
                    btn.setOnLongClickListener(buttonLongClickListener);
                } else 
                {
                    SpannableString spannableString = new SpannableString(btn.getText());
                    // Only the first character of the label is drawn at twice the size, so every
                    // label except Num12's must have at least one character or setSpan throws.
                    spannableString.setSpan(sizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    btn.setText(spannableString);
                }
            }
        }
        
        initialized = true;
    }

    /**
     * Normalized number written by classifyInput and sent by doLookup as the query's selection
     * string. It is only meaningful right after classifyInput returns a lookup state.
     */
    String phoneNumber;

    void doLookup(CharSequence text) 
    {
        TextView resultView = (TextView) findViewById(R.id.result);
        TextView helpView = (TextView) findViewById(R.id.help);
        
        // This must run before the query, because it sets phoneNumber and records the text in
        // lastInput.
        int check = classifyInput(text);
        
        switch(check)
        {
        // Hides only the result. Whatever help text is showing stays as it was.
        case 0: // PARTIAL
            resultView.setVisibility(View.GONE);
            break;
            
        case 1: // INTERNATIONAL
        case 4: // INTERMEDIATE
        case 6: // INTL_UNKNOWN
            try 
            {
                Uri uri = Uri.parse("content://com.talmelix.ecid/lookup");
                // The normalized number is passed as the selection with two fixed selection
                // arguments. If the provider returns no cursor, the NullPointerException from
                // moveToFirst is caught below and the views stay as they were.
                Cursor cursor = getContentResolver().query(uri, null, phoneNumber, new String[] { "NANP", "user" }, null);
                
                boolean located = false;
        
                // Only the first row is used. A row that yields null or empty text is treated the
                // same as no row.
                if (cursor.moveToFirst()) 
                {
                    String result = buildLocationText(cursor);
                    if (!TextUtils.isEmpty(result)) 
                    {
                        resultView.setText(result);
                        resultView.setVisibility(View.VISIBLE);
                        located = true;
                    }
                }
                cursor.close();
        
                // If nothing is found, state 1 shows the unknown-number text, state 6 shows
                // international help, and state 4 hides both views.
                if (located) 
                {
                    helpView.setVisibility(View.GONE);
                } 
                else if (check == 1) 
                {
                    resultView.setText(R.string.unknown_number);
                    resultView.setVisibility(View.VISIBLE);
                    helpView.setVisibility(View.GONE);
                } 
                else if (check == 6) 
                {
                    // skip to International help
                    resultView.setVisibility(View.GONE);
                    helpView.setText(getString(R.string.dlg27_international_help));
                    helpView.setVisibility(View.VISIBLE);
                } 
                else
                {
                    resultView.setVisibility(View.GONE);
                    helpView.setVisibility(View.GONE);
                }
            }
            catch (NullPointerException npe) 
            {
                // No cursor from the content provider
                Log.e("doLookup", "Could not get Cursor. CityId core may not be enabled.");
            }
            break;
            
        // These three states change the views without any query.
        case 2: // INTL_PREFIX
            // Show the international entry help
            resultView.setVisibility(View.GONE);
            helpView.setText(getString(R.string.dlg27_international_help));
            helpView.setVisibility(View.VISIBLE);
            break;
            
        case 3: // BLANK;
            helpView.setVisibility(View.GONE);
            resultView.setVisibility(View.GONE);
            break;
            
        case 5: // NANP PREFIX
            resultView.setVisibility(View.GONE);
            helpView.setText(getString(R.string.dlg27_nanp_help));
            helpView.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Look at a phone number to determine the state of the lookup.
     * Uses the phoneNumber field to return parsable (exception free) number to lookup.
     * States: 0 partial, 1 international (complete), 2 international prefix, 3 blank,
     * 4 intermediate, 5 NANP prefix, 6 international unknown.
     */
    int classifyInput(CharSequence phoneNumberText)
    {
        int result;
        
        // The label on the do-while(false) lets every branch break straight to the single return.
        int newLen = phoneNumberText.length();
        int oldLen = 0;
        
        // lastInput is replaced on every call, so oldLen always refers to the text passed in the
        // previous call.
        String oldText = lastInput;
        lastInput = phoneNumberText.toString();
        if (oldText != null)
            oldLen = oldText.length();
            
        handle_phone_number: do
        {
            int i;
            int j;
            
            // Copies only digits, plus a '+' that is the very first character, into the shared
            // buffer. For example "(555) 123-4567" gives "5551234567" with j=10, and " +44" loses
            // its '+' because it is not at index 0.
            for (i = 0, j = 0; i < newLen; ++i)
            {
                char digit = phoneNumberText.charAt(i);
                if ((Character.isDigit(digit))  ||
                    ((i == 0) && (digit == '+')))
                {
                    digits[j++] = digit;
                    // Stops at 20 characters, so longer input is truncated rather than overflowing
                    // the buffer.
                    if (j >= digits.length)
                        break;
                }
            }
            
            if (j <= 0)
            {   // Nothing entered
                result = 3; // BLANK
                break handle_phone_number;
            }
            else if (j <= 1)
            {   // Single character entered, wait for more
                // A lone '1' is a NANP prefix only when the previous text was absent or empty.
                // Deleting "12" back to "1" has oldLen 2 and gives PARTIAL.
                if (digits[0] == '1' && oldLen <= 0)
                    result = 5; // NANP_PREFIX
                else
                    result = 0; // PARTIAL
                break handle_phone_number;
            }
            
            phoneNumber = new String(digits, 0, j);

            // Strip the leading "1" or "+1" from NANP numbers.
            boolean isNanp = false;
            // A leading "1" or "+1" is stripped. "15551234" becomes "5551234", and "+1" alone
            // becomes "", which is PARTIAL below.
            if (phoneNumber.charAt(0) == '1')
            {   isNanp = true;
                phoneNumber = phoneNumber.substring(1);
            }
            else if (phoneNumber.startsWith("+1"))
            {   isNanp = true;
                phoneNumber = phoneNumber.substring(2);
            }
            
            int plen = phoneNumber.length();
            // Examples: "12" leaves "2", and "+1" leaves "". Both are PARTIAL.
            if (plen < 2)
            {   // not enough to do anything with - PARTIAL
                result = 0;
                break handle_phone_number;
            }
            else 
            {
                char d0 = phoneNumber.charAt(0);
                
                // Numbers beginning with '+'
                if (d0 == '+')
                {   
                    // A '+' that is not followed by 1. "+44" (plen 3) is INTERMEDIATE, and "+442"
                    // (plen 4) is INTERNATIONAL.
                    if (plen > 3)
                        result = 1; // INTERNATIONAL
                    else if (plen > 1)
                        result = 4; // INTERMEDIATE
                    else
                        result = 0; // PARTIAL
                    break handle_phone_number;
                }
                else if (!isNanp && phoneNumber.startsWith("011"))
                {   if (plen >= 6)
                    {   // Chose to go ahead and lookup
                        // Reached only for 011 numbers with no stripped leading 1, at six or more
                        // characters. When the fourth character is '1' and there are more than six
                        // characters, "011" and that '1' are dropped. For example "01115551234"
                        // becomes "5551234", which is padded to "5551234000".
                        if (phoneNumber.charAt(3) == '1' && plen > 6)
                        {
                            phoneNumber = phoneNumber.substring(4);
                            j = phoneNumber.length(); 
                            if (j < 6)
                            {
                                // With fewer than six digits left, only the first three are kept.
                                // For example "0111555" becomes "555", and then "5550000000".
                                phoneNumber = phoneNumber.substring(0, 3);
                                plen = 3;
                            }
                            else 
                                plen = j;
                            // "0000000000".substring(plen) supplies the 10-plen zeros that bring
                            // the number to ten digits.
                            if (plen < 10)
                                phoneNumber = phoneNumber + "0000000000".substring(plen);
                        }
                        // Every 011 input of six or more characters is INTERNATIONAL, rewritten or
                        // not (for example "011442" is sent as is). Shorter 011 input is mapped as
                        // follows: five characters give INTL_UNKNOWN; four give NANP_PREFIX if the
                        // fourth is '1', otherwise INTL_PREFIX; three give INTL_PREFIX.
                        result = 1; // INTERNATIONAL
                    }
                    else if (plen >= 5)
                    {   result = 6; // INTL_UNKNOWN
                    }
                    else if (plen >= 4)
                    {   if (phoneNumber.charAt(3) == '1')
                            result = 5; // NANP_PREFIX
                        else
                            result = 2; // INTL_PREFIX
                    }
                    else if (plen >= 3)
                    {   result = 2; // INTL_PREFIX
                    }
                    else
                    {   result = 4; // INTERMEDIATE
                    }
                }
                else if (plen >= 3)
                {   if (plen < 6)
                    {   phoneNumber = phoneNumber.substring(0, 3);
                        // Three to five digits are cut to their first three. For example "55512"
                        // becomes "555" with plen 3.
                        plen = phoneNumber.length();
                    }
                    // Six to nine digits are padded to ten, for example "5551234" becomes
                    // "5551234000". Ten or more (up to the 20-character buffer) are left
                    // unchanged.
                    if (plen < 10)
                        phoneNumber = phoneNumber + "0000000000".substring(plen);
                    // Three digits starting with '0' or '1' are INTL_PREFIX. This case arises, for
                    // example, from "1011", which is stripped to "011" and skips the 011 branch
                    // because isNanp is set. Any other input here is INTERNATIONAL, and exactly
                    // two digits fall through to PARTIAL.
                    if ((plen == 3) && (d0 <= '1'))
                        result = 2; // INTL_PREFIX
                    else 
                        result = 1; // INTERNATIONAL
                }
                else
                {   result = 0; // PARTIAL
                }
                break handle_phone_number;
            }
        } while (false); // Loop for convenience
        
        return (result);
    }
    
    /**
     * Reads columns 3 to 6 of the cursor's current row. When the CityId feature is active and
     * column 3 is non-empty, the result is "column3, column5". Otherwise it is column 4, or column
     * 6 when column 4 is null or empty. The result can be null, and doLookup treats that as not
     * found.
     */
    String buildLocationText(Cursor cur) 
    {
        String city = null;
        
        if (EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "CityId")) 
        {
            city = cur.getString(3);
        }

        String location;
        
        if (city != null && city.length() != 0) 
        {
            location = city + ", " + cur.getString(5);
        } else 
        {
            location = cur.getString(4);
            if (location == null || location.length() == 0) 
            {
                location = cur.getString(6);
            }
        }

        return location;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();
        final int repeat = event.getRepeatCount();

        // While the table is empty, the only special case is a held delete key. Everything else
        // goes through normal dispatch.
        if (deviceKeyCodes.length <= 0)
        {
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                // A repeat count of 3 or more means delete is being held. The field is emptied at
                // once and the event is consumed, so no more single deletes follow.
                if (repeat >= 3)
                {
                    EditText txt = (EditText) findViewById(R.id.edit);
                    txt.setText("");
                    return (true);
                }
            }
            
            return (super.dispatchKeyEvent(event));
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return (super.dispatchKeyEvent(event));
        }

        int nkey = -1;
        for (int i = 0; i < deviceKeyCodes.length; i++)
        {
            if (keyCode == deviceKeyCodes[i])
            {
               // The index maps to the standard code at the same position in keyCodes, so
               // deviceKeyCodes must list its keys in that order.
               switch (i)
                {
                case  0: // 0
                    nkey = KeyEvent.KEYCODE_0; break;
                case  1: // 1
                    nkey = KeyEvent.KEYCODE_1; break;
                case  2: // 2
                    nkey = KeyEvent.KEYCODE_2; break;
                case  3: // 3
                    nkey = KeyEvent.KEYCODE_3; break;
                case  4: // 4
                    nkey = KeyEvent.KEYCODE_4; break;
                case  5: // 5
                    nkey = KeyEvent.KEYCODE_5; break;
                case  6: // 6
                    nkey = KeyEvent.KEYCODE_6; break;
                case  7: // 7
                    nkey = KeyEvent.KEYCODE_7; break;
                case  8: // 8
                    nkey = KeyEvent.KEYCODE_8; break;
                case  9: // 9
                    nkey = KeyEvent.KEYCODE_9; break;
                case 10: // +
                    nkey = KeyEvent.KEYCODE_PLUS; break;
                case 11: // del
                    nkey = KeyEvent.KEYCODE_DEL; 
                    if (repeat >= 3)
                    {
                        EditText txt = (EditText) findViewById(R.id.edit);
                        txt.setText("");
                        return (true);
                    }
                    break;
                default: // unmatched
                    nkey = -1; break;
                } // switch (newKeyCode)
                // Stops at the first matching entry.
                break;
            }
        }
   
        // The check relies on every standard key code here being positive.
        if (nkey <= 0) 
            return (true);
        else if (nkey != keyCode)
        {
            // The rebuilt event carries only the action and the new code. The original repeat
            // count and meta state are not passed on.
            KeyEvent evt = new KeyEvent(event.getAction(), nkey);
            return (super.dispatchKeyEvent(evt));
        }
        return(super.dispatchKeyEvent(event));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    
        // Rebuilding here keeps the typed text through the initialized path in setupViews.
        setupViews(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // On this first call initialized is still false, so no text is restored.
        setupViews(getResources().getConfiguration());
        layoutResId = R.layout.d27_reverse_lookup;
    }
    
    /**
     * A single span instance is reused on the first character of every keypad label, and doubles
     * its size.
     */
    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(2f);

    /**
     * Handler for long press on the Num12 keypad button.
     */
    OnLongClickListener buttonLongClickListener = new ClearEditLongClickListener(this);

    /**
     * Handler for keypad button touch events.
     */
    OnClickListener buttonClickListener = new KeypadClickListener(this);

    /* keyCodes and buttonIds are parallel arrays. */
    static final int[] keyCodes =
    {
        KeyEvent.KEYCODE_0,
        KeyEvent.KEYCODE_1,
        KeyEvent.KEYCODE_2,
        KeyEvent.KEYCODE_3,
        
        KeyEvent.KEYCODE_4,
        KeyEvent.KEYCODE_5,
        KeyEvent.KEYCODE_6,
        KeyEvent.KEYCODE_7,
        
        KeyEvent.KEYCODE_8,
        KeyEvent.KEYCODE_9,
        KeyEvent.KEYCODE_PLUS,
        KeyEvent.KEYCODE_DEL,
    };

    /*
     * The device's own key codes for 0-9, plus and delete, in the order of keyCodes; empty when
     * the device sends the standard codes and no remapping is needed.
     */
    static final int[] deviceKeyCodes = EMPTY_INT_ARRAY;
    
    /**
     * Points at the field in the current layout, and is reassigned on every setupViews.
     */
    EditText editText;

    /**
     * Scratch buffer reused by every classifyInput call. Its length caps how many characters are
     * classified.
     */
    char [] digits = new char[20];
}
