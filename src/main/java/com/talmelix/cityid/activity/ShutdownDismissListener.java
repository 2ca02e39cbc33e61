/*
 * Click listener that closes D46_SystemShutdown by finishing it, whichever view was clicked.
 */
package com.talmelix.cityid.activity;

import android.view.View;

class ShutdownDismissListener implements View.OnClickListener {
	final D46_SystemShutdown shutdown;
	ShutdownDismissListener(D46_SystemShutdown shutdown) { this.shutdown = shutdown; }
	@Override public void onClick(View v) { shutdown.finish(); }
}
