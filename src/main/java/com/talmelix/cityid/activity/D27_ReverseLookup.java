/*
 * Reverse lookup screen. As the user dials, the number is classified and, where worthwhile,
 * queried against the lookup content provider, with the matching row formatted into the result
 * view. applyLayout picks a portrait or landscape layout, rewires the edit box and dial buttons,
 * and runs again on configuration changes while keeping the typed text. classifyNumber must run
 * before the query because it leaves the normalised number in phoneNumber, which the query uses as
 * its selection. dispatchKeyEvent translates the device's channel key codes into standard key
 * codes.
 */
package com.talmelix.cityid.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talmelix.ecid.R;

public class D27_ReverseLookup extends CityIdActivity
{

    /**
     * Order matters here. A button's index in this array becomes its tag, and index 11 (Num12)
     * gets the long-click listener instead of an enlarged label.
     */
    private static final int numberButtonIds[] = {
        R.id.Num0, R.id.Num1, R.id.Num2, R.id.Num3, R.id.Num4, R.id.Num5, R.id.Num6, R.id.Num7, R.id.Num8, R.id.Num9, R.id.Num11, R.id.Num12
    };
    /**
     * Standard key codes for digits 0 to 9, plus and delete, in the same order as channelKeyCodes.
     * The switch in dispatchKeyEvent yields the same value for each index.
     */
    static final int ChannelToKeyCode[] = {
        7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
        81, 67
    };
    /**
     * The device's own dial pad key codes, index i standing for ChannelToKeyCode[i]. Empty when
     * the device sends standard key codes.
     */
    static int channelKeyCodes[] = EMPTY;
    EditText numberEdit;
    String phoneNumber;
    RelativeSizeSpan enlargeSpan;
    View.OnClickListener buttonClickListener;
    View.OnLongClickListener buttonLongClickListener;
    /**
     * Scratch space for the dialed characters. At most 20 are kept, and any beyond that are
     * dropped.
     */
    char digitBuffer[];

    public D27_ReverseLookup()
    {
        enlargeSpan = new RelativeSizeSpan(2.0F);
        buttonClickListener = new DialPadKeyListener(this);
        buttonLongClickListener = new ClearEntryLongClickListener(this);
        digitBuffer = new char[20];
    }

    /**
     * Reads the cursor's current row. When column 6 is non-zero, the result is column 2 joined to
     * column 4 by ", ", or column 3 if column 2 is null or empty; otherwise it is column 5.
     */
    String formatResult(Cursor cursor)
    {
        String s;
        if(cursor.getInt(6) != 0)
        {
            s = cursor.getString(2);
            if(s != null && s.length() != 0)
                s = (new StringBuilder(String.valueOf(s))).append(", ").append(cursor.getString(4)).toString();
            else
                s = cursor.getString(3);
        } else
        {
            s = cursor.getString(5);
        }
        return s;
    }

    void applyLayout(Configuration configuration)
    {
        // The old text is saved before setContentView replaces the views. It is then put into the
        // new edit box with the cursor at the end.
        Editable obj = null;
        numberEdit = (EditText)findViewById(R.id.edit);
        if(numberEdit != null)
            obj = numberEdit.getText();
        // Landscape chooses between two layouts depending on whether a hardware keyboard is
        // exposed (hardKeyboardHidden 1). Portrait always uses the default layout.
        if(configuration.orientation == 2)
        {
            if(configuration.hardKeyboardHidden != 1)
                setContentView(R.layout.d27_reverse_lookup_land_keyshidden);
            else
                setContentView(R.layout.d27_reverse_lookup_land_keysexposed);
        } else
        {
            setContentView(R.layout.d27_reverse_lookup);
        }
        // Help starts hidden; showLookupResult shows it only for classification 2.
        findViewById(R.id.help).setVisibility(8);
        numberEdit = (EditText)findViewById(R.id.edit);
        numberEdit.addTextChangedListener(new PhoneNumberInputWatcher(this));
        if(obj != null)
        {
            numberEdit.setText(obj);
            numberEdit.setSelection(numberEdit.getText().length());
        }
        numberEdit.setOnTouchListener(new EditFocusTouchListener(this));
        numberEdit.setOnClickListener(new NoOpClickListener(this));
        numberEdit.requestFocus();
        int i = 0;
        for(int j = numberButtonIds.length; i < j; i++)
        {
            int k = numberButtonIds[i];
            Button button = (Button)findViewById(k);
            if(button != null)
            {
                // The tag is the button's position in numberButtonIds, so the shared listeners can
                // tell the buttons apart.
                button.setTag(new Integer(i));
                button.setOnClickListener(buttonClickListener);
                if(k == R.id.Num12)
                {
                    button.setOnLongClickListener(buttonLongClickListener);
                } else
                {
                    SpannableString spannablestring = new SpannableString(button.getText());
                    // Doubles the size of the first character of every other button's label. Flag
                    // 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    spannablestring.setSpan(enlargeSpan, 0, 1, 33);
                    button.setText(spannablestring);
                }
            }
        }

    }

    void showLookupResult(CharSequence charsequence)
    {
        int i;
        TextView textview = (TextView)findViewById(R.id.result);
        TextView textview1 = (TextView)findViewById(R.id.help);
        // classifyNumber sets phoneNumber as a side effect, and the query below relies on it.
        i = classifyNumber(charsequence);
        switch(i)
        {
        // Classification 3 hides help and blanks the result. Classification 0 blanks the result
        // but leaves help as it was.
        case 3: // '\003'
            textview1.setVisibility(8);
            textview.setText("");
            textview.setVisibility(0);
            break;

        case 0: // '\0'
            textview.setText("");
            textview.setVisibility(0);
            break;

        case 2: // '\002'
            textview.setVisibility(8);
            textview1.setVisibility(0);
            break;

        case 1: // '\001'
        case 4: // '\004'
	        // If the query yields no cursor, the NullPointerException that follows is caught and
	        // logged, so the screen stays usable.
	        try {
	            Cursor cursor1 = getContentResolver().query(Uri.parse("content://com.talmelix.cityid/lookup"), null, phoneNumber, new String[] {
	                    "NANP", "user"
	            }, null);
	            // The first row is used. With no row, classification 1 reports an unknown number
	            // and classification 4 leaves the result blank.
	            if(cursor1.moveToFirst())
	            {
	                textview.setText(formatResult(cursor1));
	                textview.setVisibility(0);
	            } else
	            if(i == 1)
	            {
	                textview.setText(R.string.unknownNumber);
	                textview.setVisibility(0);
	            } else
	            {
	                textview.setText("");
	                textview.setVisibility(0);
	            }
	            cursor1.close();
	            textview1.setVisibility(8);
            } catch (NullPointerException npe) {
                Log.e("doLookup", "Could not get Cursor. CityId core may not be enabled.");
            }
            break;
        }
        
    }

    // Extracts the dialed digits into phoneNumber and returns 0 (nothing to show), 1 (look up),
    // 2 (show help), 3 (too short) or 4 (look up, blank when not found).
    int classifyNumber(CharSequence charsequence)
    {
        // k is the length kept before zero padding to ten digits. It stays 3 for short numbers.
        int k = 3;
        int l = 0;
        
        int i = charsequence.length();
        // Input shorter than two characters returns 3 without touching phoneNumber.
        if (i >= 2)
        {
	        int j = 0;
	        for (int m=0; m<i; m++)
	        {
	        	char c = charsequence.charAt(m);
	        	// Only digits are kept, plus a '+' in the first position. For example, "(206) 555"
	        	// becomes "206555".
	        	if (Character.isDigit(c) || (m == 0 && c == '+'))
	        	{
	        		digitBuffer[j++] = c;
	        		if (j >= digitBuffer.length)
	        			break;
	        	}
	        }
        
	        if(j > 0)
	        {
	            phoneNumber = new String(digitBuffer, 0, j);
	            boolean flag = false;
	            // A leading 1 or +1 is stripped and remembered, so "1011…" is not treated as an
	            // international prefix.
	            if(phoneNumber.charAt(0) == '1')
	            {
	                phoneNumber = phoneNumber.substring(1);
	                flag = true;
	            } else
	            if(phoneNumber.startsWith("+1"))
	            {
	                phoneNumber = phoneNumber.substring(2);
	                flag = true;
	            }
	            j = phoneNumber.length();
	            if(j >= 2)
	            {
	                char c1 = phoneNumber.charAt(0);
	                // After a '+', more than 3 characters gives 1, while 2 or 3 characters gives
	                // 4. For example, "+44" gives 4 and "+441" gives 1.
	                if(c1 == '+')
	                {
	                    if(j > 3)
	                        l = 1;
	                    else
	                    if(j > 1)
	                        l = 4;
	                } else
	                if(!flag && phoneNumber.startsWith("011"))
	                {
	                    // With a 011 prefix, more than 5 characters gives 1, 4 or 5 characters
	                    // gives 4, and exactly 3 gives 2 (help).
	                    if(j > 5)
	                        l = 1;
	                    else
	                    if(j > 3)
	                        l = 4;
	                    else
	                        l = 2;
	                } else
	                if(j >= 3)
	                {
	                    // Three to five digits are cut to the first three, while six or more keep
	                    // their length. Shorter numbers are then padded with zeros to ten, so
	                    // "206555" becomes "2065550000" and "1206" becomes "2060000000". Numbers
	                    // of ten or more digits are not padded.
	                    if(j < 6)
	                        phoneNumber = phoneNumber.substring(0, 3);
	                    else
	                        k = j;
	                    if(k < 10)
	                        phoneNumber = (new StringBuilder(String.valueOf(phoneNumber))).append("0000000000".substring(k)).toString();
	                    int i1;
	                    // A first digit of 2 or above gives 1 (look up); 0 or 1 gives 2 (help).
	                    if(c1 >= '2')
	                        i1 = 1;
	                    else
	                        i1 = 2;
	                    l = i1;
	                }
	            }
	        }
        } else
	    {
	        l = 3;
        }
        
        // The result stays 0 when no digits were found, or when fewer than two remain after
        // stripping; for example, "12" becomes "2".
        return l;
    }

    // Remaps the device's dial pad key codes to the standard digit, plus and delete key codes.
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
        // With no channel codes configured, every key passes through unchanged. The back key
        // always passes through.
        if(channelKeyCodes.length <= 0) {
            return super.dispatchKeyEvent(keyevent);
        }
        int i = keyevent.getKeyCode();
        if (i == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(keyevent);
        }
        int j = -1;
        // The index of the first matching channel code picks the replacement, which equals
        // ChannelToKeyCode at that index.
        for(int k = 0; k < channelKeyCodes.length; k++)
        {
            if(i != channelKeyCodes[k])
                continue;
            switch(k)
            {
                case 0: // '\0'
                    j = 7;
                    break;

                case 1: // '\001'
                    j = 8;
                    break;

                case 2: // '\002'
                    j = 9;
                    break;

                case 3: // '\003'
                    j = 10;
                    break;

                case 4: // '\004'
                    j = 11;
                    break;

                case 5: // '\005'
                    j = 12;
                    break;

                case 6: // '\006'
                    j = 13;
                    break;

                case 7: // '\007'
                    j = 14;
                    break;

                case 8: // '\b'
                    j = 15;
                    break;

                case 9: // '\t'
                    j = 16;
                    break;

                case 10: // '\n'
                    j = 81;
                    break;

                case 11: // '\013'
                    j = 67;
                    break;

                default:
                    j = -1;
                    break;
            }
            break;
        }

        // Keys that match no channel code are consumed here and never reach the views.
        if(j <= 0)
        {
            return true;
        } else
        {
            // The event is only rebuilt when the code changes, and the rebuilt event keeps just
            // the action and the new code.
            KeyEvent keyevent1 = j != i ? new KeyEvent(keyevent.getAction(), j) : keyevent;
            return super.dispatchKeyEvent(keyevent1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        Log.d("ReverseLookup", "newConfig received");
        // Rebuilds the views for the new orientation or keyboard state while keeping the typed
        // number.
        applyLayout(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        applyLayout(getResources().getConfiguration());
        // layoutId is set to the portrait layout even when applyLayout chose a landscape one.
        layoutId = R.layout.d27_reverse_lookup;
    }
}
