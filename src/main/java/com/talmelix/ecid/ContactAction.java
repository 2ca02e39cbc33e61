package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum ContactAction implements Action {
	A2CLISTADDALL,
	A2CLISTCLEARALL,
	A2CLISTSELECT,
	CONTACTSFULL,
	;
	@Override
	public Intent createIntent(Context c, Action k, Bundle p) {
		return ContactActions.contactIntent(c, k, p);
	}
    /**
     * Key built from the class name and the ordinal.
     * @return The key value
     */
	@Override
	public String key() {
		// Depends on ordinal, so reordering or inserting constants changes every key, e.g.
		// CONTACTSFULL gives "ContactAction:3".
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
