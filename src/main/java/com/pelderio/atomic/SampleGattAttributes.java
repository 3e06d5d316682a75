/*
 * Maps a few known Bluetooth LE service and characteristic UUIDs to display names. The map is
 * filled once in the static initializer. lookup returns the stored name only on an exact,
 * case-sensitive key match, and otherwise returns the caller's default.
 */
package com.pelderio.atomic;

import java.util.HashMap;

public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap();

    public static String kBLEService_UUID_TUART = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String kBLE_Characteristic_uuid_TUART_Tx = "49535343-1E4D-4BD9-BA61-23C647249616";
    public static String kBLE_Characteristic_uuid_TUART_Rx = "49535343-8841-43F4-A8D4-ECBE34729BB3";

    static {
        // Services.
        attributes.put(kBLEService_UUID_TUART, "Orbit Service");
        // Characteristics.
        attributes.put(kBLE_Characteristic_uuid_TUART_Tx, "TX");
        attributes.put(kBLE_Characteristic_uuid_TUART_Rx, "RX");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
