/*
 * Shows a list of screens; tapping one opens it with IntentFactory.createScreenIntent. The list
 * appears either in the order entries are added or sorted by name. onCreate registers the activity
 * as a menu entry on the BackStack, stores fixed property values through PictureController, fills
 * numberEntries and derives sortedEntries from it. The options menu opens the system locale
 * settings or flips sortByName. That flag decides which list a tapped position is resolved
 * against.
 */
package com.talmelix.ecid.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talmelix.ecid.BackStack;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.IntentFactory;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * Activity that lists the app's screens so that each one can be opened for
 * review, sorted by number or by name.
 */
public class ScreenReview extends ListActivity implements Constants {

    /**
     * Shared comparator that orders the renamed entries in buildSortedEntries.
     */
    private static final Comparator nameComparator = new NameComparator();

    /**
     * False selects numberEntries and true selects sortedEntries; toggled from the options menu.
     */
    boolean sortByName;

    /**
     * Replaced in onCreate by the renamed, sorted copy of numberEntries, with one entry for each
     * source entry.
     */
    ArrayList sortedEntries = new ArrayList();

    /**
     * Entries in the order onCreate adds them; this is the source list for sortedEntries.
     */
    ArrayList numberEntries = new ArrayList();

    /**
     * Copies each entry with its name rearranged around the first underscore, then sorts the
     * copies; screen id and extra are kept. For example, d02_unregistered has its underscore at
     * index 3, giving the number d02 and the name unregistered (d02). Every name must contain an
     * underscore, because indexOf returning -1 makes substring(0, -1) throw. Returns null for a
     * null list.
     */
    private ArrayList buildSortedEntries(ArrayList entries) {
        ArrayList sortedEntries = null;
        if (entries != null) {
            sortedEntries = new ArrayList(entries.size());
            for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
                Entry e = (Entry) iterator.next();
                int pos = e.name.indexOf("_");

                String stringNumber = e.name.substring(0, pos);
                String stringName = e.name.substring(pos + 1) + " (" + stringNumber + ")";

                Entry newEntry = new Entry(stringName, e.screenId, e.extra);
                sortedEntries.add(newEntry);
            }
            Collections.sort(sortedEntries, nameComparator);
        }
        return sortedEntries;
    }

    /**
     * Stores a fixed set of values under property names with PictureController.putProperty. Only
     * the price comes from the shared PropertySet, read from Ecid.LicDefaultPrice.
     */
    private void setDefaultProperties(Context context) {
        String valdays = "22" + context.getString(R.string.days);
        PictureController.putProperty("expireDays", valdays);

        // The Date is formatted in the default locale's medium date style.
        String fdate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(112, 11, 31));
        PictureController.putProperty("expireDate", fdate);
        PictureController.putProperty("pendingAction", "review screen layouts");
        
        String version = EcidUtils.getVersion(context);
        String cli = "changeSetInfo";
        // The stored version joins the app version from EcidUtils and a literal suffix with a dot.
        PictureController.putProperty("currentAppVersion",
                version + "." + cli);
        String dVers = "02.33";
        PictureController.putProperty("currentDbVersion", dVers);
        
        String price = PropertySet.getInstance().getString("Ecid.LicDefaultPrice");
        PictureController.putProperty("curProductPrice", price);
        
        String trialLen = "10";
        PictureController.putProperty("trialLen", trialLen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReviewListAdapter adapter = new ReviewListAdapter(this, this);
        setListAdapter(adapter);

        // if we are starting the screen then push the initial
        // start context
        if (getLastNonConfigurationInstance() == null) {
            // Pushes screen id 0 as a menu entry, so BackStack helpers that stop at a menu, such
            // as Screen.finishUntilRoot, stop at this list.
            BackStack.getInstance().push(0, this, true, false, false);
        }

        // Properties are set again on every creation, including recreation.
        setDefaultProperties(this);

        numberEntries.add(new Entry("d02_unregistered", 2));
        numberEntries.add(new Entry("d04_update_network_failed",
                4));
        numberEntries.add(new Entry("d05_update_save_failed", 5));
        numberEntries.add(new Entry("d06_unlicensed_menu", 6));
        numberEntries.add(new Entry("d07_receive_call_settings", 7));
        numberEntries.add(new Entry("d08_account_tools", 8));
        numberEntries.add(new Entry("d09_updates_error", 9));
        numberEntries.add(new Entry("d10_contacts_full", 10));
        // The third argument becomes the entry's extra, which is passed to the screen as
        // screen_review_extra when the entry is tapped.
        numberEntries.add(new Entry("d11_add_contact",
                11, "5555550100"));
        numberEntries.add(new Entry("d12_pending_license_actions",
                12));
        numberEntries.add(new Entry("d15_trial_notification",
                15));
        numberEntries.add(new Entry("d16_no_products_available",
                16));
        numberEntries.add(new Entry("d19_trial_expiration",
                19));
        numberEntries.add(new Entry("d20_landing", 20));
        numberEntries.add(new Entry("d22_action_error", 22));
        numberEntries.add(new Entry("d23_subscription_status_free_trial",
                23));
        numberEntries.add(new Entry("d24_subscription_status_delay_unsub",
                24));
        numberEntries.add(new Entry("d25_subscription_status_subscribed",
                25));
        numberEntries.add(new Entry("d26_stopped", 26));
        numberEntries.add(new Entry("d27_reverse_lookup", 27));
        numberEntries.add(new Entry("d28_stop_at_eob", 28));
        numberEntries.add(new Entry("d31_purchase_confirm", 31));
        numberEntries.add(new Entry("d32_purchase_thank_you", 32));
        numberEntries.add(new Entry("d33_unsubscribe_confirm", 33));
        numberEntries.add(new Entry("d34_updating_information", 34));
        numberEntries.add(new Entry("d35_update_download", 35));
        numberEntries.add(new Entry("d37_about", 37));
        numberEntries.add(new Entry("d38_available_updates", 38));
        numberEntries.add(new Entry("d39_unsubscribe_options", 39));
        numberEntries.add(new Entry("d43_contact_server", 43));
        numberEntries.add(new Entry("d46_default_shutdown_message",
                46));
        numberEntries.add(new Entry("d48_confirm_picture", 48));
        numberEntries.add(new Entry("d51_error_no_retry", 51));
        numberEntries.add(new Entry("d55_stop_picture_me_choice",
                55));
        numberEntries.add(new Entry("d57_prompt_for_picture_setup",
                57));
        numberEntries.add(new Entry("d58_setup_later", 58));
        numberEntries.add(new Entry("d59_my_picture", 59));
        numberEntries.add(new Entry("d65_server_message", 65));
        numberEntries.add(new Entry("d67_picture_me_disabled",
                67));
        numberEntries.add(new Entry("d71_subscribe_failure", 71));
        numberEntries.add(new Entry("d72_privacy_block_photos_menu", 72));
        numberEntries.add(new Entry("d73_block_photo_description", 73));
        numberEntries.add(new Entry("d74_recent_call_list", 74));
        numberEntries.add(new Entry("d75_block_details", 75));
        numberEntries.add(new Entry("d77_report_complete", 77));
        numberEntries.add(new Entry("d78_picture_me_terms_of_service", 78));
        numberEntries.add(new Entry("d79_clear_blocked_list", 79));
        numberEntries.add(new Entry("d80_abuse_notification", 80));
        numberEntries.add(new Entry("d81_ecid_terms_of_service", 81));
        numberEntries.add(new Entry("d82_image_not_copyrighted", 82));
        numberEntries.add(new Entry("d85_pending_license_activation", 85));
        numberEntries.add(new Entry("d87_trial_expired_final", 87));
        numberEntries.add(new Entry("d92_app_upgrade", 92));
        numberEntries.add(new Entry("d93_add_contact_list", 93));
        numberEntries.add(new Entry("d95_upgrade_available", 95));
        numberEntries.add(new Entry("d96_confirm_rejection", 96));
        numberEntries.add(new Entry("d97_confirm_stop_trial", 97));
        numberEntries.add(new Entry("d99_remove_app", 99));
        numberEntries.add(new Entry("d100_remove_app_confirm", 100));
        numberEntries.add(new Entry("d101_removing_app", 101, "dontremove"));
        numberEntries.add(new Entry("d102_clear_blocked_confirm", 102));
        numberEntries.add(new Entry("d103_block_photo_confirm", 103));
        numberEntries.add(new Entry("d105_not_available_yet", 105));
        numberEntries.add(new Entry("d108_alert_list_menu",
                108));
        numberEntries.add(new Entry("d110_disclaimer", 110));
        numberEntries.add(new Entry("d111_unable_to_get_picture",
                111));
        numberEntries.add(new Entry("d112_unblocked_photo_list", 112));
        numberEntries.add(new Entry("d113_confirm_block_details",
                113));
        numberEntries.add(new Entry("d114_unblocked_photo_confirmed",
                114));
        numberEntries.add(new Entry("d115_trial_cancelled_w_offer",
                115));
        numberEntries.add(new Entry("d116_unsubscribed_pictureme_terms",
                116));
        numberEntries.add(new Entry("d117_trial_cancelled",
                117));
        numberEntries.add(new Entry("d118_unable_to_set_picture",
                118));
        numberEntries.add(new Entry("d119_purchase_start_confirm",
                119));
        numberEntries.add(new Entry("d125_free_trial_description",
                125));

        // Built after all entries are added, so both lists have the same length and any position
        // valid in one is valid in the other.
        sortedEntries = buildSortedEntries(numberEntries);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 0, "Change Language").setShortcut('1', 'l');
        menu.add(0, 2, 0, "Change Sort").setShortcut('2', 's');
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Entry e;
        // The tapped position is resolved against whichever list sortByName currently selects.
        if (sortByName)
            e = (Entry) sortedEntries.get(position);
        else
            e = (Entry) numberEntries.get(position);

        Intent intent = IntentFactory.createScreenIntent(this, e.screenId);
        // Null or empty extras are not added to the intent.
        if (!TextUtils.isEmpty(e.extra))
            intent.putExtra("screen_review_extra", e.extra);
        // Marks the launch as coming from this review list.
        intent.putExtra("isfromscreenreview", true);

        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
                return true;
            case 2:
                // Only the flag changes; notifyDataSetChanged makes the list redraw its rows.
                sortByName = !sortByName;
                ReviewListAdapter adapter = (ReviewListAdapter) (getListView().getAdapter());
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "Sort by " + (sortByName ? "name" : "number") + " enabled",
                        Toast.LENGTH_SHORT).show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
