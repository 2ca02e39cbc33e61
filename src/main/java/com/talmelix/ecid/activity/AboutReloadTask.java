/*
 * Runnable whose run calls updateHipriStatus on the D37_About activity given at construction.
 */
package com.talmelix.ecid.activity;

class AboutReloadTask implements Runnable {

    final D37_About about;

    AboutReloadTask(D37_About activity) {
        about = activity;
    }

    public void run() {
        about.updateHipriStatus();
    }

}
