/*
 * Keeps one shared stack of DialogConfig entries for the process. The push methods append to the
 * end of a list, peek and pop work on the last entry, and bottom reads the first. getInstance
 * creates the stack on first use; reset drops it so the next getInstance starts empty, while a
 * reference obtained earlier still sees the old entries.
 */
package com.talmelix.ecid;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

public class BackStack {
	private static BackStack instance = null;
    /**
     * Raw list with the bottom at index 0 and the top at size() - 1. The casts on every read rely
     * on only DialogConfig objects being added.
     */
    private ArrayList entries = new ArrayList();

    private BackStack() {
	}

    public static BackStack getInstance() {
    	if (instance == null) {
        	instance = new BackStack();
    	}
    	return instance;
    }
    
    public static void reset() {
    	if (instance != null) {
    		instance = null;
    	}
    }
    
    public void push(int requestCode, Activity activity) {
	    	DialogConfig dConfig = new DialogConfig(this, activity, requestCode);
    		entries.add(dConfig);
    }
    
    public void push(int requestCode, Activity activity, boolean isDismissable, boolean isCancelable, boolean showProgressDialog) {
    	DialogConfig dConfig = new DialogConfig(this, activity, requestCode, isDismissable,isCancelable,showProgressDialog);
		entries.add(dConfig);
}
    
    public void push(DialogConfig dConfig) {
   		entries.add(dConfig);
    }
    
    /**
     * On an empty stack this returns null instead of throwing, as bottom and pop also do.
     */
    public DialogConfig peek() {
		if (!entries.isEmpty()) {
					int topIndex = entries.size() - 1;
					return (DialogConfig)entries.get(topIndex);
		}
		return null;
    }
    
    public DialogConfig bottom() {
		if (!entries.isEmpty()) {
			return (DialogConfig)entries.get(0);
		}
		return null;
    }
    
    public DialogConfig pop() {
		if (!entries.isEmpty()) {
			int topIndex = entries.size() - 1;
			DialogConfig dConfig = (DialogConfig)entries.get(topIndex);
			entries.remove(topIndex);
			return dConfig;
		}
		return null;
    }
    
    public int size() {
    	return entries.size();
    }
    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BackStack contents: ");
		sb.append(entries.size() + " items; ");
		for (Iterator i = entries.iterator(); i.hasNext(); ) {
			DialogConfig dc = (DialogConfig)i.next();
			int requestCode = dc.getRequestCode();
			String dismissVal = dc.isDismissable()?"m":"";
			String showProgressVal = dc.isShowProgress()?"r":"";
			String cancelVal = dc.isCancelable()?"x":"";
			// A negative request code is printed as the activity's simple class name instead of
			// the number. The letters m, r and x mark dismissable, show-progress and cancelable,
			// so code 5 that is dismissable and cancelable prints "5mx, ".
			if (requestCode < 0) {
				sb.append(dc.getActivity().getClass().getSimpleName() + dismissVal + showProgressVal+ cancelVal+ ", ");
			}
			else {
				sb.append(dc.getRequestCode() + dismissVal + showProgressVal+ cancelVal+ ", ");
			}
		}
		return sb.toString();
	}

}
