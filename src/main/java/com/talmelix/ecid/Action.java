/*
 * Contract for actions that build an Intent for themselves and expose a string key.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface Action {
    Intent createIntent(Context context, Action action, Bundle bundle);
    String key();
}
