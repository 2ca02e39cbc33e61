/*
 * Runnable whose run calls hideWssStatus on the D37_About activity given at construction.
 */
package com.talmelix.ecid.activity;

class AboutRefreshTask implements Runnable {

    final D37_About about;

    AboutRefreshTask(D37_About activity) {
        about = activity;
    }

    public void run() {
        about.hideWssStatus();
    }

}
