/*
 * Orders Entry objects by label with the default-locale Collator, so sorting follows locale rules
 * rather than raw character codes.
 */
package com.talmelix.ecid.activity;

import java.text.Collator;
import java.util.Comparator;

final class NameComparator implements Comparator {

    private final Collator collator = Collator.getInstance();

    public int compareEntries(Entry e1, Entry e2) {
        return collator.compare(e1.label, e2.label);
    }

    public int compare(Object obj1, Object obj2) {
        return compareEntries((Entry) obj1, (Entry) obj2);
    }

}
