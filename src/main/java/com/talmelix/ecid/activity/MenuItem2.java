/*
 * Plain holder for one MenuAdapter row: its two texts, icon resource, action with its Bundle
 * params, and the enabled and check flags.
 */
package com.talmelix.ecid.activity;

import android.os.Bundle;

import com.talmelix.ecid.Action;

public class MenuItem2 {
    public String title;
    public String subtitle;
    public int id;
    public int iconRes;
    public Action action;
    public Bundle params;
    public boolean enabled;
    public boolean checkable;
    public boolean checked;

    @Override
	public String toString() {
        // Debug text reports only whether an icon is set, not its resource id, and prints null for
        // a missing action or params.
        String msg = String.format(
                " image: %s" + ", action: %s" + ", enabled: %b" + ", chk: %b"
                        + ", checked: %b" + ", t1: %s" + ", t2: %s"
                        + ", param: %s",
                iconRes == 0 ? "none" : "yes",
                action != null ? action.toString() : "null", enabled,
                checkable, checked, title, subtitle, params != null ? params
                        .toString() : "null");
        return msg;
    }
}
