/*
 * Gives each UnsubscribeAction constant a fixed case number from 1 to 7, indexed by the constant's
 * ordinal, so switches keep working if the enum's constant order changes. Each entry is set in its
 * own try block: a constant missing at run time raises NoSuchFieldError, which is ignored and
 * leaves that slot at 0 while the rest are still filled.
 */
package com.talmelix.ecid;

// Ordinal lookup table for switches over UnsubscribeAction
class UnsubscribeSwitchMap {
    /**
     * Sized to the enum's current constant count, so every ordinal has a slot.
     */
    static final int[] $SwitchMap$com$talmelix$ecid$UnsubscribeAction = new int[UnsubscribeAction.values().length];

    static {
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBECONFIRM.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBEFAILURE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBERETRIESEXHAUSTED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBESUCCESS.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBESUCCESS_ENDOFBILLING.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$talmelix$ecid$UnsubscribeAction[UnsubscribeAction.UNSUBSCRIBEWITHPICSTERMSANDCONDITIONS.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
