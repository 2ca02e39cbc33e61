package com.talmelix.ecid.activity;

/**
 * One row of the ScreenReview list: the screen id to open, the text the row shows and sorts by,
 * and an optional extra passed to the screen as screen_review_extra.
 */
class Entry {
    /**
     * Layout style name, for example d02_unregistered; the sorted copies hold the rearranged form.
     */
    final String name;

    /**
     * Text shown in the list and compared by NameComparator; the same as name.
     */
    final String label;

    final int screenId;

    /**
     * Null when the screen is opened without screen_review_extra.
     */
    final String extra;

    Entry(String name, int screenId) {
        this(name, screenId, null);
    }

    Entry(String name, int screenId, String extra) {
        this.name = name;
        this.label = name;
        this.screenId = screenId;
        this.extra = extra;
    }
}
