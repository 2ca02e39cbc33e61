/*
 * One row of a screen list: an image, up to three text lines, the action to dispatch when
 * selected, and an int and string payload passed with it.
 */
package com.talmelix.ecid;

import android.graphics.Bitmap;

public class ScreenItem
{
	public Bitmap image;
	public String text1;
	public String text2;
	public String text3;
	
	public Action action;
	public int param;
	public String extra;
	
	public ScreenItem(Bitmap image, String text1, String text2)
	{
		this.image = image;
		this.text1 = text1;
		this.text2 = text2;
	}
	
	public ScreenItem(Bitmap image, String text1, String text2, String text3)
	{
		this.image = image;
		this.text1 = text1;
		this.text2 = text2;
		this.text3 = text3;
	}
	
	@Override
	public String toString() {
		return String.format(" image: %s, t1: %s, t2: %s, t3: %s, action: %s, param: %d, extra: %s",
				image == null ? "none" : "yes",
				text1, text2, text3,
				action != null ? action.toString() : "null",
				param, extra);
	}
}
