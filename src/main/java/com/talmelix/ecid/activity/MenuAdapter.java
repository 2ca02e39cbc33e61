/*
 * Backs a menu list with MenuItem2 rows: items are appended with addItem or addItemWithAction,
 * addressed afterward by the position those return, and adjusted through setSubtitle, setEnabled
 * and setCheckState. getView renders each item from one shared layout, showing disabled items in
 * light grey with a faded icon. isEnabled and the static isItemEnabled let click handlers skip
 * disabled rows before reading the position's Action and Bundle. The inflater is static and
 * replaced by each new adapter, and registering a DataSetObserver has no effect.
 */
package com.talmelix.ecid.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talmelix.ecid.Action;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.R;

import java.util.ArrayList;

/**
 * Use this menu adapter to take advantage of built in handling for dual text
 * items and enabled/disabled menu rows. The means for detecting clicks on rows
 * considers enabled state.
 */
public class MenuAdapter implements ListAdapter, Constants {

	/**
	 * Overwritten by every constructor call, so all adapters use the inflater from the context of
	 * the most recently constructed one.
	 */
	protected static LayoutInflater inflater;

	/**
	 * Holds MenuItem2 objects in the order added; a position returned by addItem is the index in
	 * this list.
	 */
	protected ArrayList items = new ArrayList();
	protected Context context;
	/**
	 * One layout serves every row; it becomes the dual-line layout once any item gets a non-empty
	 * subtitle.
	 */
	private int layoutRes;

	public MenuAdapter(Context context) {
		this.context = context;
		MenuAdapter.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutRes = R.layout.menu_list_item;
	}

	/**
	 * Plain cast of the view's adapter: another adapter type throws ClassCastException and a
	 * missing one gives null.
	 */
	public static MenuAdapter asMenuAdapter(AdapterView adapterView) {
		return (MenuAdapter) adapterView.getAdapter();
	}

	/**
	 * False when there is no adapter or the position is outside the list, so click handlers ignore
	 * such rows.
	 */
	public static boolean isItemEnabled(AdapterView adapterView, int position) {
		MenuAdapter menuAdapter = asMenuAdapter(adapterView);
		if (menuAdapter == null) {
			return false;
		}
		MenuItem2 menuItem = (MenuItem2) menuAdapter.getItem(position);
		return (menuItem != null) ? menuItem.enabled : false;
	}

	/**
	 * Adds an enabled item and returns its position.
	 */
	public int addItem(int id, String title, int iconRes) {
		MenuItem2 item = new MenuItem2();
		item.title = title;
		item.id = id;
		item.iconRes = iconRes;
		item.enabled = true;
		items.add(item);
		// The new item is last, so its position is size minus one; the third item added returns 2.
		return items.size() - 1;
	}

	public int addItemWithAction(int id, String title, int iconRes,
			Action action, Bundle data) {
		final int ofs = addItem(id, title, iconRes);
		// Read back by the position just returned, which is in range, so getItem finds the new
		// item.
		final MenuItem2 item = (MenuItem2) getItem(ofs);

		if (item != null) {
			item.action = action;
			item.params = data;
		}

		return ofs;
	}

	public Action getAction(int ofs) {
		final MenuItem2 item = (MenuItem2) getItem(ofs);
		return (item != null) ? item.action : null;
	}

	public void setSubtitle(int ofs, String subtitle) {
		final MenuItem2 item = (MenuItem2) getItem(ofs);
		if ((item != null) && !TextUtils.isEmpty(subtitle)) {
			item.subtitle = subtitle;
			// Only rows inflated after this switch use the dual layout; an empty or null subtitle
			// leaves both the item and the layout unchanged.
			layoutRes = R.layout.menu_list_dual_item;
		}
	}

	public void setEnabled(int ofs, boolean enabled) {
		final MenuItem2 item = (MenuItem2) getItem(ofs);
		if (item != null) {
			item.enabled = enabled;
		}
	}

	public void setCheckState(int ofs, boolean checkable, boolean checked) {
		final MenuItem2 item = (MenuItem2) getItem(ofs);
		if (item != null) {
			item.checkable = checkable;
			item.checked = checked;
		}
	}

	// ---------------------------------------------------------------------------
	// ListAdapter and/or BaseAdapter overrides
	// ---------------------------------------------------------------------------
	public boolean areAllItemsEnabled() {
		// True only when every item is enabled, so an empty list counts as all enabled.
		if (items != null) {
			for (Object item : items) {
				if (!((MenuItem2) item).enabled) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public Bundle getParams(int ofs) {
		final MenuItem2 item = (MenuItem2) getItem(ofs);
		return (item != null) ? item.params : null;
	}

	/**
	 * Linear scan through getItemId; with duplicate ids the first matching position wins, and -1
	 * means no match.
	 */
	public int findPositionById(int id) {
		for (int i = 0; i < getCount(); i++) {
			if (id == getItemId(i)) {
				return i;
			}
		}
		return -1;
	}

	public int getCount() {
		return (items != null) ? items.size() : 0;
	}

	public Object getItem(int position) {
		// This bounds check makes every position-based getter return null or a default and every
		// setter a no-op for out-of-range positions.
		if (items != null && position < items.size() && position >= 0) {
			return items.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		final MenuItem2 item = (MenuItem2) getItem(position);
		// A missing item yields 0, the same value as an item added with id 0.
		return (item != null) ? item.id : 0;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemViewHolder holder;
		if (convertView == null) {
			// The parent supplies layout params only; with attachToRoot false the list attaches
			// the row itself.
			convertView = MenuAdapter.inflater.inflate(layoutRes, parent, false);
			holder = new MenuItemViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.primaryText = (TextView) convertView
					.findViewById(R.id.text1);
			// The widget's starting color is saved once so an enabled row can return to it after
			// the recycled view was shown in light grey.
			holder.primaryColor = (holder.primaryText != null) ? holder.primaryText
					.getCurrentTextColor() : 0;
			holder.secondaryText = (TextView) convertView
					.findViewById(R.id.text2);
			holder.secondaryColor = (holder.secondaryText != null) ? holder.secondaryText
					.getCurrentTextColor() : 0;
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (MenuItemViewHolder) convertView.getTag();
		}

		final MenuItem2 item = (MenuItem2) getItem(position);

		if (holder != null) {
			if (holder.primaryText != null) {
				holder.primaryText.setText(item.title);
				holder.primaryText.setTextColor(item.enabled ? holder.primaryColor
						: Color.LTGRAY);
			}

			// An empty subtitle hides the second line, as on a new row, so a recycled row never
			// shows the previous subtitle.
			if ((holder.secondaryText != null)
					&& !TextUtils.isEmpty(item.subtitle)) {
				holder.secondaryText.setText(item.subtitle);
				holder.secondaryText.setVisibility(View.VISIBLE);
				holder.secondaryText.setTextColor(item.enabled ? holder.secondaryColor
						: Color.LTGRAY);
			} else if (holder.secondaryText != null) {
				holder.secondaryText.setVisibility(View.GONE);
			}

			if (holder.icon != null) {
				// Only visibility and alpha change here: an iconRes of 0 hides the image, and a
				// disabled row draws it at alpha 64 of 255.
				if (item.iconRes == 0) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setAlpha(item.enabled ? 255 : 64);
				}
			}

			if (holder.checkBox != null) {
				// The box is shown only for checkable items, but checked is applied in every case
				// so a recycled box drops its previous tick.
				holder.checkBox
						.setVisibility(item.checkable ? View.VISIBLE
								: View.GONE);
				holder.checkBox.setChecked(item.checked);
			}
		}

		return convertView;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * getItemId returns the id chosen at addItem, not the position.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		return (items == null) || (items.size() <= 0);
	}

	/**
	 * The list uses this to decide clickability; out-of-range positions count as disabled.
	 */
	public boolean isEnabled(int position) {
		final MenuItem2 item = (MenuItem2) getItem(position);
		return (item != null) ? item.enabled : false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
