/*
 * Main landing menu. Its buttons send activity events through the shared handset state and
 * navigate to the result, and a static clicked flag lets only the first click through until the
 * views are rebuilt. setupViews runs in both onCreate and onResume: it rebuilds the layout, resets
 * the flag and shows the updates button only in certain states. onCreate also opens ScreenReview
 * when the handset's reprocessFlag is set. Key presses are also fed into a sliding five-character buffer
 * that opens ScreenReview when a hidden sequence is typed.
 */
package com.talmelix.cityid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.talmelix.cityid.TalmelixBuild;
import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class D20_Landing extends CityIdActivity implements android.view.View.OnClickListener
{

    /**
     * The flag is static, so every instance shares it. It is set after the first click and cleared
     * only in onCreate and setupViews.
     */
    private static boolean clicked = false;
    protected TextKeyListener keyListener;
    protected SpannableStringBuilder keyBuffer;

    public D20_Landing()
    {
        keyListener = TextKeyListener.getInstance();
        // Five spaces give the window its fixed width. Each typed character is appended as the
        // sixth, and the oldest is then dropped.
        keyBuffer = new SpannableStringBuilder("     ");
    }

    private void setupViews()
    {
        clicked = false;
        setContentView(R.layout.d20_landing);
        layoutId = R.layout.d20_landing;
        findViewById(R.id.btnReverseLookup).setOnClickListener(this);
        findViewById(R.id.btnSubscriptionStatus).setOnClickListener(this);
        findViewById(R.id.btnAbout).setOnClickListener(this);
        HandsetState handsetstate = CityIdApplication.getHandsetStatus();
        // The updates button is visible and clickable only in states 4, 3, 10 and 9. In any other
        // state it is set to GONE and gets no listener.
        if(handsetstate.state == 4 || handsetstate.state == 3 || handsetstate.state == 10 || handsetstate.state == 9)
        {
            findViewById(R.id.btnUpdates).setVisibility(0);
            findViewById(R.id.btnUpdates).setOnClickListener(this);
        } else
        {
            findViewById(R.id.btnUpdates).setVisibility(8);
        }
    }

    private void checkReviewMode()
    {
        if(CityIdApplication.getHandsetStatus().reprocessFlag)
            openScreenReview();
    }

    // Keeps the last typed keys and opens the screen review when they spell the hidden code.
    public boolean handleSecretKey(int i, KeyEvent keyevent)
    {
        boolean flag = false;
        try
        {
            // The cursor goes at the end (offset 5) so the key listener appends there. A key that
            // inserts one character then brings the length to 6.
            while(keyBuffer.length() < 5)
                keyBuffer.insert(0, " ");
            if(keyBuffer.length() > 5)
                keyBuffer.delete(0, keyBuffer.length() - 5);
            Selection.setSelection(keyBuffer, 5);
            if(keyListener.onKeyDown(null, keyBuffer, i, keyevent) && keyBuffer.length() == 6)
            {
                if("^%scr!".contentEquals(keyBuffer))
                {
                    openScreenReview();
                    flag = true;
                }
                // The oldest character is dropped to return the buffer to five, whether or not the
                // sequence matched.
                keyBuffer.delete(0, 1);
            }
        }
        catch(Throwable throwable)
        {
            // Any failure is logged and swallowed, and false is returned so the key is handled as
            // usual.
            Log.d("D20Landing", throwable.toString());
        }
        return flag;
    }

    protected void openScreenReview()
    {
        Intent intent = new Intent(this, ScreenReview.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Repeat taps are ignored, so one screen cannot start two navigations before setupViews
        // clears the flag.
        if(!clicked)
        {
            HandsetState handsetstate = CityIdApplication.getHandsetStatus();
            CityIdResponse cityidresponse = null;
            switch(view.getId())
            {
            case R.id.btnReverseLookup:
                cityidresponse = handsetstate.sendActivityEvent(23, this);
                break;
            case R.id.btnSubscriptionStatus:
                cityidresponse = handsetstate.sendActivityEvent(19, this);
                break;
            case R.id.btnAbout:
                cityidresponse = handsetstate.sendActivityEvent(39, this);
                break;
            case R.id.btnUpdates:
                // Updates goes straight to D67_DBConfirmCheckUpdates without sending an event.
                cityidresponse = new CityIdResponse(D67_DBConfirmCheckUpdates.class);
                break;
            default:
                break;
            }
            navigate(cityidresponse);
            clicked = true;
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        clicked = false;
        super.onCreate(bundle);
        setupViews();
        checkReviewMode();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        // The secret-key check sees every key first. A key that completes the sequence is
        // consumed; all others go on to the back-key handling or the superclass.
        if(!handleSecretKey(i, keyevent))
            if(TalmelixBuild.SDK < 5 && i == 4 && keyevent.getRepeatCount() == 0)
                onBackPressed();
            else
                flag = super.onKeyDown(i, keyevent);
        return flag;
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        // Key releases are forwarded too, so the listener's modifier-key state stays in step with
        // the presses.
        keyListener.onKeyUp(null, keyBuffer, i, keyevent);
        return super.onKeyUp(i, keyevent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setupViews();
    }
}
