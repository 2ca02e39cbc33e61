/*
 * Deferred close for D11_AddContact: run finishes the activity only while scheduled is set and its
 * number still equals the number captured at construction.
 */
package com.talmelix.ecid.activity;

class ContactFinishRunnable implements Runnable {

    final D11_AddContact contact;
    final String number;

    ContactFinishRunnable(D11_AddContact contact, String number) {
        this.contact = contact;
        this.number = number;
    }

    public void run() {
        if (contact.scheduled && number.equals(contact.number)) {
            contact.finish();
        }
    }

}
