/*
 * Dialog click listener bound to a D93_AddContactList; its onClick returns without acting on the
 * dialog or the pressed button.
 */
package com.talmelix.ecid.activity;

import android.content.DialogInterface;

class AddContactDialogClickListener implements DialogInterface.OnClickListener {

    final D93_AddContactList acl;

    AddContactDialogClickListener(D93_AddContactList acl) {
        this.acl = acl;
    }

    public void onClick(DialogInterface dialog, int which) {
    }

}
