/*
 * Once content is ready, moves on to the main menu unless this layout is the configured landing
 * screen.
 */
package com.talmelix.ecid.activity;

import com.talmelix.ecid.FlowAction;
import com.talmelix.ecid.PictureController;

public class D20_Landing extends Screen {
	
	@Override
	protected void onContentReady() {
		if(PictureController.getLandingScreenCode() != getContentLayoutId())
			PictureController.navigate(this, FlowAction.MAINMENU);
	}
}
