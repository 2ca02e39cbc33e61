/*
 * Extends Build with static fields of the same names, filled by reflection so callers can read
 * them on platform levels where the Build fields do not exist. Until initalize runs, the fields
 * hold placeholders such as "not-initialized" and -1. Each Init method first looks up the platform
 * field; if that throws, it records a fallback value. It then writes either the platform value or
 * the fallback into this class's field through reflection. configureItemID loads an optional
 * platform class by name and copies three strings from its configuration bundle.
 */
package com.talmelix.ecid;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TalmelixBuild extends Build implements Constants {
    /**
     * These values equal Build.VERSION_CODES for API levels 1 through 7.
     */
    public static final int BASE            = 1;
    public static final int BASE_1_1        = 2;
    public static final int CUPCAKE         = 3;
    public static final int DONUT           = 4;
    public static final int ECLAIR          = 5;
    public static final int ECLAIR_0_1      = 6;
    public static final int ECLAIR_MR1      = 7;        

    private static final String platformName = "com.talmelix.platform.TalmelixConfig";
    private static String TAG = "TalmelixBuild";
    /**
     * These static fields hide Build's fields of the same names, so references through
     * TalmelixBuild read these copies.
     */
    public static String MANUFACTURER = "not-initialized";
    public static String CPU_ABI = "not-initialized";
    public static int SDK = -1;
    public static String CODENAME = "not-initialized";
    
    /**
     * MAN and MOD stay "noPlatformJar" and CAR stays empty unless configureItemID reads the
     * platform bundle.
     */
    public static String MAN = "noPlatformJar";
    public static String CAR = "";
    public static String MOD = "noPlatformJar";

	private static final void InitCPU_ABI() {
		Field privateCPU_ABI = null;
		boolean Is_API4 = false; 
		try {
			// getDeclaredField throws NoSuchFieldException when the field is absent, which selects
			// the fallback branch below.
			privateCPU_ABI = Build.class.getDeclaredField("CPU_ABI");
		} catch (Exception exception) {
			Is_API4 = true;
		}
		
		try {
			Field publicCPU_ABI = TalmelixBuild.class.getDeclaredField("CPU_ABI");
			publicCPU_ABI.setAccessible(true);

			if (!Is_API4) {
				// For a static field, Field.get ignores its object argument, so passing CPU_ABI
				// here only reads Build's value.
				publicCPU_ABI.set(null, (String) privateCPU_ABI.get(CPU_ABI));    //move the private to the public
			} else {
				publicCPU_ABI.set(null, "CPU_ABI Unavailable");
			}		
			
		} catch (Exception exception) {
			Log.d(TAG, "InitCPU_ABI " + exception);
    	}
	}

	private static final void InitCodename() {
		Field privateCODENAME = null;
		boolean Is_API4 = false; 
		try {
			privateCODENAME = Build.VERSION.class.getDeclaredField("CODENAME");
		} catch (Exception exception) {
			Is_API4 = true;
		}
		
		try {
			Field publicCODENAME = TalmelixBuild.class.getDeclaredField("CODENAME");
			publicCODENAME.setAccessible(true);

			if (!Is_API4) {
				// String concatenation turns a null codename into the text "null" instead of
				// storing null.
				publicCODENAME.set(null, "" + privateCODENAME.get(CODENAME));    //move the private to the public
			} else {
				publicCODENAME.set(null, "No Codename");
			}		
			
		} catch (Exception exception) {
			Log.d(TAG, "InitCodename " + exception);
    	}
	}

	private static final void InitManufacturer() {
		Field privateMANUFACTURER = null;
		boolean Is_API4 = false; 
		try {
		privateMANUFACTURER = Build.class.getDeclaredField("MANUFACTURER");
		} catch (Exception exception) {
			Is_API4 = true;
		}
		
		try {
			Field publicMANUFACTURER = TalmelixBuild.class.getDeclaredField("MANUFACTURER");
			publicMANUFACTURER.setAccessible(true);

			if (!Is_API4) {
		    	publicMANUFACTURER.set(null, (String) privateMANUFACTURER.get(MANUFACTURER));    //move the private to the public
			} else {
		    	publicMANUFACTURER.set(null, "API3_MANUFACTURER");    
			}
		} catch (Exception exception) {
			Log.d(TAG, "InitManufacturer " + exception);
    	}
	}

	private static final void InitSDK() {
		Field privateSDK_INT = null;
		boolean Is_API3 = false; 
		try {
	    	privateSDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
		} catch (Exception exception) {
			Is_API3 = true;
		}

		try {
	    	Field publicSDK = TalmelixBuild.class.getDeclaredField("SDK");
	    	publicSDK.setAccessible(true);
			if (!Is_API3) {
		    	// The value goes through a string and back, so SDK_INT 7 becomes "7" and then 7; a
		    	// failure is logged and SDK keeps -1.
		    	publicSDK.set(null, Integer.valueOf("" + privateSDK_INT.get("SDK_INT")).intValue());    //move the private to the public

			} else {
		    	// The fallback parses the older string field Build.VERSION.SDK.
		    	publicSDK.set(null, Integer.valueOf(Build.VERSION.SDK).intValue());
			}
		} catch (Exception exception) {
	    	Log.d(TAG, "InitSDK " + exception);
    	}
	}

	/**
	 * Needs a public no-argument constructor and a getConfigurationBundle method on the named
	 * class; a missing class, a failed call or a null bundle all end in the catch.
	 */
	private static final void configureItemID() {
    	try {
    		
    		Class<?> klass = Class.forName(platformName);
	        Bundle bundle = null;
	        Method m = klass.getMethod("getConfigurationBundle");
	        Object obj = klass.newInstance();
	        bundle = (Bundle)m.invoke(obj);
	        
    		MAN = bundle.getString("man");
    		CAR = bundle.getString("car");
    		MOD = bundle.getString("model");
	        
		} catch (Exception exception) {
			Log.d(TAG, "configureItemID " + exception);		
			// On any exception, CAR becomes "ERROR" while MAN and MOD keep whatever value they had
			// before the failure.
			CAR = "ERROR";
	    }
	}

	/**
	 * Each step catches its own exceptions, so one failing lookup does not stop the rest from
	 * running.
	 */
	public static final void initalize() {
    	InitManufacturer();
    	InitCPU_ABI(); 			
    	InitSDK();
    	InitCodename();
    	configureItemID();
    }
}
