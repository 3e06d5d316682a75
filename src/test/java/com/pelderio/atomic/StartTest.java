package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: permissions, service, saved device, firmware check, LED control. */
public class StartTest extends AppTest {

    @Test
    public void currentFirmwareOpensLedControl() {
        LedDevice device = device(1, 5, 1, 2);
        start(device, device(2, 5, 1, 2));
        assertTrue(device.subscribed());
        assertEquals(2, activity.btService.btGatt.size());
        assertTrue(screen() instanceof ledControl);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void olderFirmwareAsksForUpdateThenOpensLedControl() {
        start(device(1, 5, 1, 1));
        assertEquals("Update Needed", title(alert()));
        assertTrue(screen() instanceof ConnectAtomics);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ledControl);
    }

    @Test
    public void contactSupportOpensInstructionsPage() {
        start();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_contact_support);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.vendor.example/pages/instructions-af", view.getDataString());
    }
}
