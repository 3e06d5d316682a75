package com.pelderio.atomic;

/**
 * Defines several constants used between the Bluetooth service and the UI.
 */
public interface Constants {

    // Message types
    int MESSAGE_STATE_CHANGE = 1;
    /**
     * Codes 1 to 5 are distinct; a new type needs an unused value.
     */
    int MESSAGE_READ = 2;
    int MESSAGE_WRITE = 3;
    int MESSAGE_DEVICE_NAME = 4;
    int MESSAGE_TOAST = 5;

    // Key names
    String DEVICE_NAME = "device_name";
    String DEVICE_ADDRESS = "device_address";
    String TOAST = "toast";

}
