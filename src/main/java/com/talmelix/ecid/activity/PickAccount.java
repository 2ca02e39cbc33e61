package com.talmelix.ecid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.R;
import com.talmelix.proxy.ContactUtils;

import java.util.ArrayList;

/**
 * Pick an account screen. When launched, if there is only one matching
 * account, that account is selected. If there are more, this screen lets the
 * user pick an account and returns it to the caller. If there are none, it
 * finishes with a result code of -100.
 */
public class PickAccount extends ListActivity implements Constants
{
    Account[] accounts;
    
    /* Selects the "account" indicated by "pos", and returns the account back to the parent activity */
    protected void selectAccount(int pos)
    {
        // The chosen account is returned under "account" with RESULT_CANCELED as the code.
        Intent result = new Intent();
        result.putExtra("account", accounts[pos]);
        setResult(RESULT_CANCELED, result);
    }
    
    /* Loads a list of the accounts of note to us */
    protected Account[] loadAccounts()
    {
        ArrayList<Account> accts = new ArrayList<Account>();
        Account account = null;
        
        AccountManager am = AccountManager.get(this);
        Account[] aa = am.getAccounts();
        for (int cnt = 0; cnt < aa.length; cnt++)
        {
            account = aa[cnt];
            // An account is kept only when isSupportedAccount returns true for its type.
            if (ContactUtils.isSupportedAccount(account.type))
                accts.add(account);
        }
        
        Account[] result = new Account[accts.size()];
        result = (Account[]) accts.toArray(result);
        return (result);
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.pick_list_view);
        setTitle(R.string.pick_account);
        accounts = loadAccounts();
        if (accounts != null)
        {
            if (accounts.length > 1)
            {   // Go pick...
                setListAdapter(new AccountAdapter(this, accounts));
            }
            else if (accounts.length == 1)
            {   // Auto-pick the one...
                // With exactly one account no list is shown; it is returned at once.
                selectAccount(0);
                finish();
            }
            else
            {   // Couldn't find an account
                // -100 tells the caller no account was found.
                setResult(-100);
                finish();
            }
        }
        else
        {   // Couldn't find an account
            setResult(-100);
            finish();
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // Uses the row id as the array index, so the adapter must give each row its position as
        // its id.
        selectAccount((int) id);
        finish();
    }
}
