/*
 * Checks that GattAttributesSubset.lookup names known UUID strings and returns the given fallback
 * for anything else.
 */
package com.st.bluetooth.Constant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GattAttributesSubsetTest {

    @Test
    public void lookupNamesKnownUuidsExactlyAndFallsBackOtherwise() {
        assertEquals("Dongle Service", GattAttributesSubset.lookup("d973f2e0-b19e-11e2-9e96-0800200c9a66", "Unknown"));
        assertEquals("Transmit data", GattAttributesSubset.lookup(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC.toString(), "Unknown"));
        // Matching is by exact text: the same UUID in upper case is not found, and null gives the
        // fallback rather than an exception.
        assertEquals("Unknown", GattAttributesSubset.lookup("D973F2E0-B19E-11E2-9E96-0800200C9A66", "Unknown"));
        assertEquals("Unknown", GattAttributesSubset.lookup(null, "Unknown"));
    }
}
