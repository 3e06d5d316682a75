/*
 * Covers start-up: permissions, the bound service, reconnecting to saved devices, the firmware
 * version check, and the first screen shown. Each test calls start with the devices it needs and
 * then inspects the shown screen, dialogs or started intents.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Permissions, service, saved device, firmware check, LED control. */
public class StartTest extends AppTest {

    @Test
    public void currentFirmwareOpensLedControl() {
        LedDevice device = device(1, 5, 1, 2);
        start(device, device(2, 5, 1, 2));
        assertTrue(device.subscribed());
        // Both saved devices get a GATT link, and the first has enabled notifications on its Tx
        // characteristic.
        assertEquals(2, activity.btService.btGatt.size());
        assertTrue(screen() instanceof ledControl);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void olderFirmwareAsksForUpdateThenOpensLedControl() {
        // With 1 instead of 2 as the last argument, the device counts as older firmware. The app
        // shows the update alert and stays on ConnectAtomics until the positive button is pressed.
        start(device(1, 5, 1, 1));
        assertEquals("Update Needed", title(alert()));
        assertTrue(screen() instanceof ConnectAtomics);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ledControl);
    }

    /** Android 12L has no image permission: the start asks for storage instead. */
    @Test
    public void android12AsksForStorage() {
        // SDK_INT is static, shared state, so it is reset in finally even if start throws;
        // otherwise later tests would run at this lower level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            start(device(1, 5, 1, 2));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(screen() instanceof ledControl);
    }

    @Test
    public void contactSupportOpensInstructionsPage() {
        // Even with no devices, start reaches a screen whose bottom navigation works.
        start();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_contact_support);
        // The support tab starts a view intent for a web page instead of switching fragments.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.vendor.example/pages/instructions-af", view.getDataString());
    }
}
