/*
 * Activity that does nothing on creation beyond the platform's default handling.
 */
package com.talmelix.ecidlibrarytmo;

import android.app.Activity;
import android.os.Bundle;

public class ECIDLibraryTMO extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }      
}
