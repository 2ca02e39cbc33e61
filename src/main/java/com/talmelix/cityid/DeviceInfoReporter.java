/*
 * Posts a plain-text summary of build properties as the request body of an HTTP connection
 * supplied by the caller.
 */
package com.talmelix.cityid;

import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Device info reporter sends information about device configuration.
 *
 */
public class DeviceInfoReporter {


	/**
	 * Transmits device info
	 */
	
	public static int sendDeviceInfo(HttpURLConnection conn){
		// Must run before conn connects, since request properties and doOutput cannot be set
		// afterwards. It returns 0 once the body is written, -13 on an IOException and -20 on a
		// socket timeout, and the response is left for the caller to read. Content-length uses the
		// default-charset byte length, matching the bytes written.
		String buildInfo = buildDeviceInfo();

		int rv = -20; 
		
        try {
            conn.setRequestProperty("Content-length", ""+buildInfo.getBytes().length);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            

            OutputStream out = conn.getOutputStream();
            out.write(buildInfo.getBytes());
            out.flush();
            out.close();
            
            rv = 0;
        } catch (SocketTimeoutException ste) {
        } catch (IOException e) {
            e.printStackTrace();
            rv = -13;
        }
        
        return rv;		
	}
	
    			
	private static String buildDeviceInfo(){
		// Each field is written as "NAME: value;", with the first one prefixed by
		// "android.os.Build.*::".
		String buf = 
		"android.os.Build.*::CPU_ABI: " + TalmelixBuild.CPU_ABI + ";" 
		+ "MANUFACTURER: "+ TalmelixBuild.MANUFACTURER + ";" 
		+ "BOARD: "+ TalmelixBuild.BOARD + ";" 
		+ "BRAND: "+ TalmelixBuild.BRAND + ";" 
		+ "DEVICE: "+ TalmelixBuild.DEVICE + ";" 
		+ "DISPLAY: "+ TalmelixBuild.DISPLAY + ";"  
		+ "FINGERPRINT: "+ TalmelixBuild.FINGERPRINT + ";" 
		+ "HOST: "+ TalmelixBuild.HOST + ";" 
		+ "ID: "+ TalmelixBuild.ID + ";" 
		+ "MODEL: "+ TalmelixBuild.MODEL + ";"
		+ "PRODUCT: "+ TalmelixBuild.PRODUCT + ";" 
		+ "TIME: "+ TalmelixBuild.TIME + ";" 
		+ "TYPE: "+ TalmelixBuild.TYPE + ";" 
		+ "USER: "+ TalmelixBuild.USER + ";"
		+ "CODENAME: "+ TalmelixBuild.CODENAME + ";" 
		+ "INCREMENTAL: "+ Build.VERSION.INCREMENTAL + ";" 
		+ "RELEASE: "+ Build.VERSION.RELEASE + ";" 
		+ "SDK_INT: " + TalmelixBuild.SDK + ";";
		
		return buf;
	}

}
