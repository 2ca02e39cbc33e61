/*
 * Binds a list of ScreenItem objects to rows inflated from one layout resource. getView reuses a
 * recycled row when it is given one, caching the row's picture and three text views in a
 * ViewHolder stored as the view's tag. It then copies the item's image and texts into whichever of
 * those views the layout has. getAction, getSourceCode and getLabel read the action, param and
 * extra fields of the item at a position.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Generic adapter for all screen items.  Used for lists or fixed screen layouts.
 */
public final class ItemAdapter extends ArrayAdapter {

    /**
     * This method is static and always returns true. It has a different signature from
     * ArrayAdapter's instance isEnabled(int), so it does not override that method.
     */
    public static boolean isEnabled (final AdapterView parent, int position) {
    	return true;
    }
    
    public Action getAction (final int position) {
    	ScreenItem item = (ScreenItem)getItem(position);
    	return item.action;
    }

    public int getSourceCode (final int position) {
    	ScreenItem item = (ScreenItem)getItem(position);
        return item.param;
    }

    public String getLabel (final int position) {
    	ScreenItem item = (ScreenItem)getItem(position);
        return item.extra;
    }
    
    private int layoutResId;
    private LayoutInflater inflater;
    
    public ItemAdapter (final Context context, int layoutId, List items) {
        // The resource id passed to the superclass is 0; rows come from getView, which inflates
        // layoutResId itself.
        super(context, 0, items);
        layoutResId = layoutId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView (int position, final View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        View view = convertView;
        
        if (view == null) {
            // With attachToRoot false, the parent's layout params are applied but the ListView
            // still adds the row itself.
            view = inflater.inflate(layoutResId, parent, false);
            
            holder = new ViewHolder();
            // Each lookup returns null when the layout lacks that id, which is why every view is
            // checked before use below.
            holder.image  = (ImageView)view.findViewById(R.id.picture);
            holder.text1  = (TextView)view.findViewById(R.id.text1);
            holder.text2  = (TextView)view.findViewById(R.id.text2);
            holder.text3  = (TextView)view.findViewById(R.id.text3);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        ScreenItem item = (ScreenItem)getItem(position);

        // item and holder should never be null.  This confirms that and might avoid a crash in the future. 
        if (item != null && holder != null) {
	        // A null bitmap clears the image, so a recycled row never shows the prior item's
	        // picture.
	        if (holder.image != null) {
	            holder.image.setImageBitmap(item.image);
	        }

	        if (holder.text1 != null) {
	            holder.text1.setText(item.text1);
	        }

	        if (holder.text2 != null) {
	            holder.text2.setText(item.text2);
	        }

	        if (holder.text3 != null) {
	            holder.text3.setText(item.text3);
	        }
        }
        
        return view;
    }
}
