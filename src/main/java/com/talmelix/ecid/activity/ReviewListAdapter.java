/*
 * Shows the Entry labels of a ScreenReview as single text rows, reading sortedEntries when
 * review.sortByName is set and numberEntries otherwise. Rows whose label starts with "-" report
 * themselves disabled, so the list treats them as not clickable.
 */
package com.talmelix.ecid.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class ReviewListAdapter extends BaseAdapter {

    private Context context;
    final ScreenReview review;

    public ReviewListAdapter(ScreenReview screenReview, Context context) {
        this.review = screenReview;
        this.context = context;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        final Entry entry = review.sortByName ? (Entry) review.sortedEntries
                .get(position) : (Entry) review.numberEntries.get(position);
        // A null entry counts as enabled; a label such as "- A" makes the row disabled.
        return (entry != null) ? !entry.label.startsWith("-") : true;
    }

    public int getCount() {
        // The count always comes from numberEntries, so sortedEntries must be at least as long
        // whenever sortByName is set.
        return review.numberEntries.size();
    }

    public Object getItem(int arg0) {
        // Returns the position itself, not the Entry.
        return arg0;
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int arg0, View arg1, ViewGroup arg2) {
        TextView text;
        if (arg1 == null) {
            text = (TextView) LayoutInflater.from(context).inflate(
                    android.R.layout.simple_expandable_list_item_1, arg2, false);
        } else {
            text = (TextView) arg1;
        }

        final Entry entry = review.sortByName ? (Entry) review.sortedEntries
                .get(arg0) : (Entry) review.numberEntries.get(arg0);

        text.setText(entry.label);

        return text;
    }
}
