package com.talmelix.ecid;

/** Case index of each {@link PictureMeAction} for switches over that enum. */
class ActionSwitchMap
{
	/**
	 * Indexed by ordinal; entries left at zero mean the constant has no case, so a switch over the
	 * map falls to its default branch.
	 */
	static final int[] switchMap = new int[PictureMeAction.values().length];

	static {
		// Each assignment is guarded separately so that a constant missing at run time leaves only
		// its own slot at zero instead of failing the whole class initializer.
		try {
			switchMap[PictureMeAction.ABUSENOTIFICATION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.ADDITIONALCONFIG.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.BLOCKPHOTOS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.BLOCKPHOTOSUCCESS.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.CLEARBLOCKEDCONFIRM.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.CLEARBLOCKEDPHOTOS.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.DISABLEPICTUREME.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.DISABLEPICTUREMECONFIRM.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.DISABLEPICTUREMEFAILURE.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.DISABLEPICTUREMESUCCESS.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.ENABLEPICTUREME.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.GETPICTUREFAILED.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.GETPICTUREFAILEDAFTERSUB.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.GETPICTURESUCCESS.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.INITPICTURE.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.MANAGEBLOCKEDPHOTOS.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PICKPHOTOCANCEL.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PICKPHOTOCONFIRM.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PICTUREME.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PICTUREMETERMSOFSERVICE.ordinal()] = 20;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PICTURESAVED.ordinal()] = 21;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.PRIVACYMENU.ordinal()] = 22;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.RECENTCALLS.ordinal()] = 23;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.RECENTCALLSELECTED.ordinal()] = 24;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.SAVEPICTURE.ordinal()] = 25;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.SETPICTUREMEPREFERENCE.ordinal()] = 26;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.SKIPSETUPPICTUREME.ordinal()] = 27;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.UNBLOCKPHOTOSUCCESS.ordinal()] = 28;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.UNBLOCKSELECTED.ordinal()] = 29;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.UPLOADPICTURE.ordinal()] = 30;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.UPLOADPICTUREFAILURE.ordinal()] = 31;
		} catch (NoSuchFieldError e) {}
		try {
			switchMap[PictureMeAction.UPLOADPICTURESUCCESS.ordinal()] = 32;
		} catch (NoSuchFieldError e) {}
	}
}
