/*
 * Lists Account objects in two-line pick_list_item rows, with the account name on the first line
 * and "from " plus the account type on the second. Each row keeps a TwoLineHolder in its view tag,
 * so the two findViewById lookups run only when a row is first inflated and recycled rows reuse
 * them.
 */
package com.talmelix.ecid.activity;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talmelix.ecid.R;

class AccountAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    AccountAdapter(Context context, Account[] accounts) {
        super(context, R.layout.pick_list_item, R.id.text1, accounts);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoLineHolder holder;
        if (convertView == null) {
            // With a null parent the row is inflated without the list's layout params being
            // applied to its root.
            convertView = inflater.inflate(R.layout.pick_list_item, null);
            holder = new TwoLineHolder();
            holder.primaryText = (TextView) convertView.findViewById(R.id.text1);
            holder.secondaryText = (TextView) convertView.findViewById(R.id.text2);
            convertView.setTag(holder);
        } else {
            // A recycled row carries a holder because every row this method returns was tagged
            // when it was inflated.
            holder = (TwoLineHolder) convertView.getTag();
        }
        final Account account = (Account) getItem(position);
        holder.primaryText.setText(account.name);
        holder.secondaryText.setText("from " + account.type);

        return convertView;
    }
}
