/*
 * Captures a service, slot and property set at construction so that running the task makes one
 * incrementCounterTest call with them.
 */
package com.talmelix.ecid;

class LicenseLengthTask implements Runnable {
    final DbgService service;
    final int slot;
    final PropertySet config;

    LicenseLengthTask(DbgService s, int slot, PropertySet config) {
        service = s;
        this.slot = slot;
        this.config = config;
    }

    @Override
    public void run() {
        // The property key and the value 100 are fixed, so only the slot and config differ between
        // tasks.
        service.incrementCounterTest(
                slot, config, "Ecid.LicDefs.[1].LicLengthDays", 100);
    }
}
