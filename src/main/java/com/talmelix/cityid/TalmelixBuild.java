/*
 * Fills static copies of a few android.os.Build fields, and loads carrier configuration from an
 * optional platform class, so the rest of the app can read these values on any platform level.
 * initalize first copies MANUFACTURER, CPU_ABI, SDK and CODENAME through reflection, using a
 * fallback value when the platform's Build class lacks the field. It then runs configureItemID,
 * which loads com.talmelix.platform.TalmelixConfig by name and copies man, car, model and
 * hsparamtype from its configuration Bundle. Until initalize runs, the fields keep placeholders
 * such as "not-initialized", -1 and an empty CAR. A failed copy is printed and leaves its field at
 * the placeholder, except that a failed configuration load sets CAR to "ERROR".
 */
package com.talmelix.cityid;

import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TalmelixBuild extends android.os.Build {

	// Modified build versions 
	
	public static final int BASE = 1;
	public static final int BASE_1_1 = 2;
	public static final int CUPCAKE = 3;
	public static final int DONUT = 4;
	public static final int ECLAIR = 5;
	public static final int ECLAIR_0_1 = 6;
	public static final int ECLAIR_MR1 = 7;

	private final static String platformName = "com.talmelix.platform.TalmelixConfig";
	
	// Clones of Build fields we're interested in
    public static String MANUFACTURER = "not-initialized";
    /**
     * These names match Build's own fields, so within this class the unqualified names refer to
     * these clones and hide the inherited Build fields.
     */
    public static String CPU_ABI = "not-initialized";
    public static int SDK = -1;
    public static String CODENAME = "not-initialized";

	// Talmelix Platform Specific static members.
    public static String HSPARAMTYPE = "1";
    
    // ---- Configuration Data From jar
    
    public static String MAN = "noPlatformJar";
    /**
     * Stays empty until configureItemID runs; AdminMessageService compares it with "att", ignoring
     * case.
     */
    public static String CAR = "";
    public static String MOD = "noPlatformJar";
    /**
     * HSPARAMTYPE above is never written by the shown code; only this field is set from the
     * configuration.
     */
    public static String HS_PARAM_TYPE = "1";

    // A helper method to set Build values
    private static final void InitCPU_ABI() {
        
		// initialize Build and TalmelixBuilds values
		boolean buildhasField = true;
		
		Field buildField = null;
		
		// Attempt to detect existence of CPU_ABI field
		// in Build class
		try {
			// getDeclaredField throws NoSuchFieldException on platforms whose Build lacks the
			// field, and that exception sends the code to the fallback branch.
			buildField = Build.class.getDeclaredField("CPU_ABI");
		} catch (Exception e) {
			buildhasField = false;
		}
		
		// Now set TalmelixBuild static values
		Field talmelixBuildField;
		try {
			
			 talmelixBuildField = TalmelixBuild.class.getDeclaredField("CPU_ABI");
			 talmelixBuildField.setAccessible(true);
		
			 // if the Build class has CPU_ABI
			 // set "clone" field value
			 if (buildhasField) {
				 // Field.get ignores its argument for a static field, so the platform value is
				 // read whatever the clone currently holds.
				 talmelixBuildField.set(null,(java.lang.String) buildField.get(CPU_ABI));
			 }else
				 talmelixBuildField.set(null, "CPU_ABI Unavailable");
		 } catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	// A helper method to set Build version values
    private static final void InitCodename() {
        
		// initialize Build and TalmelixBuilds values
		boolean buildhasField = true;
		
		Field buildField = null;
		
		// Attempt to detect existence of CODENAME field
		// in Build.VERSION class
		try {
			buildField = VERSION.class.getDeclaredField("CODENAME");
		} catch (Exception e) {
			buildhasField = false;
		}
		
		// Now set TalmelixBuild static values
		Field talmelixBuildField;
		try {
			
			 talmelixBuildField = TalmelixBuild.class.getDeclaredField("CODENAME");
			 talmelixBuildField.setAccessible(true);
		
			 // if the Build.VERSION class has CODENAME
			 // set "clone" field value
			 if (buildhasField) {
				 // Concatenating with "" turns a null CODENAME into the text "null".
				 talmelixBuildField.set(null,"" + buildField.get(CODENAME));
			 }else
				 talmelixBuildField.set(null, "No Codename");
		 } catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// A helper method to set Build values
    private static final void InitManufacturer() {
        
		// initialize Build and TalmelixBuilds values
		boolean buildhasField = true;
		
		Field buildField = null;
		
		// Attempt to detect existence of MANUFACTURER field
		// in Build class
		try {
			buildField = Build.class.getDeclaredField("MANUFACTURER");
		} catch (Exception e) {
			buildhasField = false;
		}
		
		// Now set TalmelixBuild static values
		Field talmelixBuildField;
		try {
			
			 talmelixBuildField = TalmelixBuild.class.getDeclaredField("MANUFACTURER");
			 talmelixBuildField.setAccessible(true);
		
			 // if the Build class has MANUFACTURER
			 // set "clone" field value
			 if (buildhasField) {
				 talmelixBuildField.set(null,(java.lang.String) buildField.get(MANUFACTURER));
			 }else
				 talmelixBuildField.set(null, "API3_MANUFACTURER");
		 } catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// A helper method to set version values
    private static final void InitSDK() {
        
		// initialize Build and TalmelixBuilds values
		boolean buildhasField = true;

		Field buildField = null;
		
		// Attempt to detect existence of SDK_INT field
		// in Build.VERSION class
		try {
			buildField = VERSION.class.getDeclaredField("SDK_INT");
		} catch (Exception e) {
			buildhasField = false;
		}
		
		// Now set TalmelixBuild static values
		Field talmelixBuildField;
		try {
			
			 talmelixBuildField = TalmelixBuild.class.getDeclaredField("SDK");
			 talmelixBuildField.setAccessible(true);
		
			 // if the Build.VERSION class has SDK_INT
			 // set "clone" field value
			 if (buildhasField) {
				 // The value is boxed, turned into text and parsed back, for example 7 becomes "7"
				 // and then 7 again; the fallback parses the older string field Build.VERSION.SDK.
				 talmelixBuildField.set(null,new java.lang.Integer(""+buildField.get("SDK_INT")).intValue());
			 }else
				 talmelixBuildField.set(null, new java.lang.Integer(Build.VERSION.SDK).intValue());
		 } catch (Exception e) {
			e.printStackTrace();
		}	

	}
	
	private static final void configureItemID() {
		try {
			// Class.forName throws when the platform class is absent; the catch below then sets
			// CAR to "ERROR", and MAN and MOD keep "noPlatformJar".
			Class clz = Class.forName(TalmelixBuild.platformName);
			
			Method md = clz.getMethod("getConfigurationBundle");
			
			Object obj = clz.newInstance();
			
			// getConfigurationBundle is called on a fresh instance made with the no-argument
			// constructor.
			Bundle bnd = (Bundle) md.invoke(obj);
			// Now update platform configuration data fields
			TalmelixBuild.MAN = bnd.getString("man");
			// Bundle.getString returns null for a missing key, and only HS_PARAM_TYPE gets a
			// default below, so the other three fields can become null.
			TalmelixBuild.CAR = bnd.getString("car");
			TalmelixBuild.MOD = bnd.getString("model");
			TalmelixBuild.HS_PARAM_TYPE = bnd.getString("hsparamtype");
			if (TalmelixBuild.HS_PARAM_TYPE == null) TalmelixBuild.HS_PARAM_TYPE = "1";
		} catch(Exception e) {
			e.printStackTrace();
			TalmelixBuild.CAR = "ERROR";
		}
		
	}
	
	
	// Build initialization
	public static final void initalize() {
		
		// Initialize Build analogues
		InitManufacturer();
		InitCPU_ABI();
		InitSDK();
		InitCodename();
		
		// Config by configuration itemID
		configureItemID();

	}	
	

}
