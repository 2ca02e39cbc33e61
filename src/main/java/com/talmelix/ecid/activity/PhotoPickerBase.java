/*
 * Base activity that asks a content picker for an image, passing extras that request a square
 * 192x192 crop returned inline. On success it writes the returned bitmap to picturemetemp.png
 * through EcidUtils and navigates to the confirm step. On cancel it navigates to the cancel step.
 * Results for other request codes go to the superclass.
 */
package com.talmelix.ecid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.util.Log;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PictureAction;
import com.talmelix.ecid.PictureController;

import java.io.FileOutputStream;

public class PhotoPickerBase extends AppActivity implements Constants
{
    protected Bitmap photo = null;
    
    protected void pickPhoto()
    {
        // The crop and size extras take effect only in pickers that read them.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra("crop", "true");
        photoPickerIntent.putExtra("aspectX", 1);
        photoPickerIntent.putExtra("aspectY", 1);
        photoPickerIntent.putExtra("outputX", 192);
        photoPickerIntent.putExtra("outputY", 192);
        try
        {
            photoPickerIntent.putExtra("return-data", true);
            // Request code 100 routes the answer to the first case in onActivityResult. When no
            // activity can handle the intent, a dialog is shown instead.
            startActivityForResult(photoPickerIntent, 100);
        } 
        catch (ActivityNotFoundException anfe)
        {
            // No activity is available to pick an image.
            new AlertDialog.Builder(this).setTitle("No Photo Picker").setMessage("No Photo Content Picker available.").setPositiveButton(android.R.string.ok, null).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case 100:
            switch (resultCode)
            {
            case Activity.RESULT_OK:
                // An OK result with no extras, or with no bitmap under "data", neither saves nor
                // navigates.
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    // The bitmap stays in the photo field for subclasses, whether or not the save
                    // below works.
                    photo = (Bitmap) bundle.getParcelable("data");
                    if (photo != null)
                    {
                        try
                        {
                            FileOutputStream fos = EcidUtils.openFileOutput("picturemetemp.png");
                            if (fos != null)
                            {
                                photo.compress(CompressFormat.JPEG, 100, fos);
                                fos.close();
                            }
                            else
                            {
                                // A null stream is logged, and navigation still goes ahead.
                                Log.d("PictureMeBase", "can't open file: "+"picturemetemp.png");
                            }
                        } 
                        catch (Exception ioe)
                        {
                            Log.e("PictureMeBase", "Failed to save temp picture ("+ioe.toString()+")");
                        }
                        
                        // Confirm is reached even when saving failed, because every failure above
                        // is only logged.
                        PictureController.navigate(this, PictureAction.PICKPHOTOCONFIRM);
                    }
                }
                break;
                
            // Result codes other than OK and cancelled are ignored.
            case Activity.RESULT_CANCELED:
                PictureController.navigate(this, PictureAction.PICKPHOTOCANCEL);
                break;
            }
            break;
            
        default:
            // Other request codes go to AppActivity, so subclasses can still use its results.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
    }
}
