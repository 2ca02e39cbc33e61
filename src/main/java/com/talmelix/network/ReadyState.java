/*
 * State whose performAction does nothing but return true; any intent falls back to the default
 * idle reactivation.
 */
package com.talmelix.network;

import com.talmelix.ecid.R;

class ReadyState extends ConnectionState {
	
	ReadyState(MobileHipriConnectionManager owner) {
		super(owner);
	}

	@Override
	public String getCode() {
		return "x";
	}
	
	@Override
	public int getIconRes() {
		return R.drawable.red_dot;
	}

	@Override
	protected boolean performAction() {
		return true;
	}

}
