/*
 * Click listener that starts account picking by calling pickAccount on the held
 * D93_AddContactList.
 */
package com.talmelix.ecid.activity;

import android.view.View;

class AddContactClickListener implements View.OnClickListener {

    final D93_AddContactList acl;

    AddContactClickListener(D93_AddContactList acl) {
        this.acl = acl;
    }

    public void onClick(View v) {
        acl.pickAccount();
    }

}
