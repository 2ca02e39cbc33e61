/*
 * Shows a list of contacts to add. Each time the screen resumes, it wires the add button and
 * removes list items whose extra no longer has a PIM entry in EcidCache. If every item would be
 * removed, the screen finishes instead. pickAccount opens PickAccount under request code 3.
 * Whatever that screen returns is handed to ContactActions and followed by the clear-all
 * navigation. Leaving the screen updates the cache's notification with false.
 */
package com.talmelix.ecid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talmelix.ecid.ContactAction;
import com.talmelix.ecid.ContactActions;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.ItemAdapter;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.R;
import com.talmelix.ecid.ScreenItem;

import java.util.ArrayList;

public class D93_AddContactList extends Screen
{
    final void pickAccount()
    {
        Intent intent = new Intent(this, PickAccount.class);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 3: // account picked
            ContactActions.handleAccountResult(this, resultCode, data);
            // Navigation happens for any result code, including when no account was chosen.
            PictureController.navigate(this, ContactAction.A2CLISTCLEARALL);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The dialog id is ignored, so every id gets the same cannot-add-unknowns message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_cannot_add_unknowns).setPositiveButton(R.string.ok, new AddContactDialogClickListener(this));

        return builder.create();
    }

    @Override
    protected void onDestroy()
    {
        Context context = this;
        EcidCache cache = EcidCache.getInstance(context);
        cache.updateNotification(context, false);
        
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        View button = findViewById(R.id.button1);
        button.setOnClickListener(new AddContactClickListener(this));
        
        ListView view = (ListView) findViewById(R.id.list);
        ItemAdapter adapter = (ItemAdapter) view.getAdapter();
        if (adapter != null)
        {
            // Items to remove are collected first. Removing them while walking indexes 0 to count
            // would shift later items and skip some.
            ArrayList<ScreenItem> removes = new ArrayList<ScreenItem>();
            Context context = this;
            EcidCache cache = EcidCache.getInstance(context);
            final int count = adapter.getCount();
            for(int c = 0; c < count; c++)
            {
                ScreenItem item = (ScreenItem) adapter.getItem(c);
                // Null items and items without an extra are never removed.
                if(item == null || item.extra == null)
                    continue;
                
                if (!cache.hasPimEntry(item.extra))
                {
                    removes.add(item);
                }
            }
            
            if (removes.size() >= count)
            {   // Nothing would be left in the list, exit
                finish();
            } 
            else
            {   // Remove the items without a PIM entry
                for (int c = 0; c < removes.size(); c++)
                {
                    ScreenItem item = (ScreenItem) removes.get(c);
                    adapter.remove(item);
                }
            }
        }
    }
}
