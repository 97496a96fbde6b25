/*
 * Keeps a fixed table that maps GATT service, characteristic and descriptor UUID strings to
 * readable labels, filled once by the static block when the class loads. Callers pass a UUID
 * string to lookup and get back its label, or their own fallback when the string is not a key. The
 * public UUID constants are used both as table keys and by other code that needs these
 * identifiers.
 */
package com.st.bluetooth.Constant;

import java.util.HashMap;

public class GattAttributesSubset {

    /**
     * Keys are matched by exact string equality, so case matters. CONTROL_SERVICE is stored in
     * lower case, and the same UUID written in upper case would miss and fall back to the default.
     */
    private static HashMap<String, String> attributes = new HashMap();

    /**
     * These constants are not final, but the static block reads them only once, at class load.
     * Reassigning one later does not change the table key already stored under its old value.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String MESH_SERVICE = "283C1F30-43C3-11E4-916C-0800200C9A66";
    public static String STMESH_CHARACTERISTIC1 = "283C1F31-43C3-11E4-916C-0800200C9A66";
    public static String STMESH_CHARACTERISTIC2 = "283C1F32-43C3-11E4-916C-0800200C9A66";
    public static String CONTROL_SERVICE = "03366e80-cf3a-11e1-9ab4-0002a5d5c51b";
    public static String DONGLE_SERVICE = "d973f2e0-b19e-11e2-9e96-0800200c9a66";
    public static String STDONGLE_TX_CHARACTERISTIC = "d973f2e1-b19e-11e2-9e96-0800200c9a66";
    public static String STDONGLE_RX_CHARACTERISTIC = "d973f2e2-b19e-11e2-9e96-0800200c9a66";
    public static String STATUS_CHARACTERISTIC = "d973f2e3-b19e-11e2-9e96-0800200c9a66";
    public static String BATTERY_CHARACTERISTIC = "350a1b80-cf4b-11e1-ac36-0002a5d5c51b";
    public static String CONTROL_CHARACTERISTIC = "360a1b80-cf4b-11e1-ac36-0002a5d5c51b";

    static {
        // Services.
        // GENERIC_ATTRIBUTE

        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Attribute profile");
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic access profile");

        attributes.put(CONTROL_SERVICE, "Control Service");
        attributes.put(DONGLE_SERVICE, "Dongle Service");

        // Sample Characteristics.
        // GENERIC_ACCESS

        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device name (bluenrg)");
        attributes.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        attributes.put("00002a02-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a03-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a04-0000-1000-8000-00805f9b34fb", "Reserved");
        attributes.put("00002a05-0000-1000-8000-00805f9b34fb", "Reserved");

        // Client Characteristic Configuration Descriptor
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");

        attributes.put(STDONGLE_TX_CHARACTERISTIC, "Transmit data");
        attributes.put(STDONGLE_RX_CHARACTERISTIC, "Receive data");
        attributes.put(STATUS_CHARACTERISTIC, "Device status");

        attributes.put(BATTERY_CHARACTERISTIC, "Battery");
        attributes.put(CONTROL_CHARACTERISTIC, "Control");
    }

    /**
     * A null uuid is allowed, because HashMap accepts a null key and returns null for it, so
     * defaultName comes back. For example, lookup(BATTERY_CHARACTERISTIC, "Unknown") returns
     * "Battery", while an unlisted UUID returns "Unknown".
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
