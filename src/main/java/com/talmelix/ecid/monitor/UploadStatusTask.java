/*
 * Runnable that sends body as text/xml to url using the chosen HTTP method and logs the result
 * code; url, method and body must be set before it runs.
 */
package com.talmelix.ecid.monitor;

import android.util.Log;

import com.talmelix.ecid.HttpTransfer;

public class UploadStatusTask implements Runnable
{
    public String url;
    public String method = "POST";
    public String body;

    @Override
    public void run() {
        Log.d("UploadClient", "============================start upload status");
        try
        {
            HttpTransfer ht = new HttpTransfer();
            ht.openConnection(url, false);
            ht.setHeader("Content-Type", "text/xml");
            ht.setMethod(method);
            // Only POST carries the body and other methods send none; a null body on POST throws,
            // and the exception is logged.
            if ("POST".equals(method))
            {
                ht.setBody(body.getBytes());
            }

            int result = ht.execute();
            Log.d("UploadClient", "============================upload status result = "+result);
        }
        catch (Exception e)
        {
            String stackTrace = Log.getStackTraceString(e);
            Log.e("UploadClient", stackTrace);
        }
    }
};
