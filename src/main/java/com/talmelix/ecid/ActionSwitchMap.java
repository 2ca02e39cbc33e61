/*
 * Builds a lookup table that turns a PictureAction into a fixed case number, so a switch can
 * branch on switchMap[action.ordinal()] instead of on the ordinal itself, which changes if the
 * enum's constants are reordered. Each listed constant gets its own number from 1 to 32 in the
 * order written. For example, ABUSENOTIFICATION maps to 1 and UPLOADPICTURESUCCESS to 32, whatever
 * their ordinals are.
 */
package com.talmelix.ecid;

/** Case index of each {@link PictureAction} for switches over that enum. */
class ActionSwitchMap
{
	/**
	 * Sized from values() at class load so that every ordinal is a valid index. Entries that are
	 * never assigned stay 0, which matches no case number, so a switch over such a constant falls
	 * to its default branch.
	 */
	static final int[] switchMap = new int[PictureAction.values().length];

	static {
		// Each assignment has its own try, so a constant missing from the enum at run time throws
		// NoSuchFieldError only for its own entry. The error is ignored and the remaining
		// constants still get their numbers.
		try {
			switchMap[PictureAction.ABUSENOTIFICATION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.ADDITIONALCONFIG.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.BLOCKPHOTOS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.BLOCKPHOTOSUCCESS.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.CLEARBLOCKEDCONFIRM.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.CLEARBLOCKEDPHOTOS.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.DISABLEPICTUREME.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.DISABLEPICTUREMECONFIRM.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.DISABLEPICTUREMEFAILURE.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.DISABLEPICTUREMESUCCESS.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.ENABLEPICTUREME.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.GETPICTUREFAILED.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.GETPICTUREFAILEDAFTERSUB.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.GETPICTURESUCCESS.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.INITPICTURE.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.MANAGEBLOCKEDPHOTOS.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PICKPHOTOCANCEL.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PICKPHOTOCONFIRM.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PICTUREME.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PICTUREMETERMSOFSERVICE.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PICTURESAVED.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.PRIVACYMENU.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.RECENTCALLS.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.RECENTCALLSELECTED.ordinal()] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.SAVEPICTURE.ordinal()] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.SETPICTUREMEPREFERENCE.ordinal()] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.SKIPSETUPPICTUREME.ordinal()] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.UNBLOCKPHOTOSUCCESS.ordinal()] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.UNBLOCKSELECTED.ordinal()] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.UPLOADPICTURE.ordinal()] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.UPLOADPICTUREFAILURE.ordinal()] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureAction.UPLOADPICTURESUCCESS.ordinal()] = 32;
		} catch (NoSuchFieldError e) {}
	}
}
