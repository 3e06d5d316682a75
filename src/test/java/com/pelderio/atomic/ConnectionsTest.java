/*
 * Runs the whole app with saved devices to check connection handling. The cases cover the
 * reconnect pass on the connections tab, a link that drops, sending with no service or no link,
 * and adding a device through a scan. The register screen's list and its unregister action are
 * checked too. Saved devices live in the "ble" preferences as connCount plus bluetoothAddressN
 * entries, and several tests read or clear them directly.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;

/** Reconnect pass, lost link, guards, register screen. */
public class ConnectionsTest extends AppTest {

    /**
     * Waits three seconds so the reconnect pass started by the tab can finish.
     */
    private void nav(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(item);
        idle(3000);
    }

    private ListView savedList() {
        return (ListView) screen().getView().findViewById(R.id.lvConnectedAtomics);
    }

    private SharedPreferences ble() {
        return app.getSharedPreferences("ble", Context.MODE_PRIVATE);
    }

    @Test
    public void reconnectPassCountsConnectedDevicesAndYesOpensRegister() {
        LedDevice off = device(2, 5, 1, 2);
        // The second saved device is switched off, so only the first connects and the title counts
        // 1.
        off.on = false;
        start(device(1, 5, 1, 2), off);
        // A third entry with no address: its connect call fails at once, and the pass goes on.
        ble().edit().putInt("connCount", 3).commit();
        // Opening the connections tab starts the reconnect pass that ends in the count dialog.
        nav(R.id.nav_ble_connections);
        assertEquals("1 Astrals Connected", title(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ConnectAtomics);
    }

    @Test
    public void lostLinkOffersReconnect() {
        LedDevice device = device(1, 5, 1, 2);
        start(device);
        // Dropping the link runs the disconnect callback, which empties btGatt and makes the
        // activity offer a reconnect.
        device.drop();
        idle(100);
        assertTrue(activity.btService.btGatt.isEmpty());
        assertEquals("Lost Connection", title(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        // The positive button reconnects, which puts exactly one link back in the service.
        assertNotNull(device.gatt);
        assertEquals(1, activity.btService.btGatt.size());
    }

    @Test
    public void sendWithoutServiceShowsBluetoothError() {
        start();
        // With no service and the adapter off, sending falls back to the enable-Bluetooth prompt.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        activity.btService = null;
        activity.sendCommand("#GM");
        assertEquals("Bluetooth is not enabled.  Enable it now?", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void sendWithNothingConnectedAsksToConnectOrToRegister() {
        LedDevice off = device(1, 5, 1, 2);
        off.on = false;
        start(off);
        // A saved but switched-off device gives the "No Astrals Connected" prompt. Once the saved
        // entries are cleared, the prompt asks the user to connect a device instead.
        activity.sendCommand("#GM");
        assertEquals("No Astrals Connected", title(alert()));
        alert().dismiss();

        ble().edit().clear().commit();
        activity.sendCommandSingle("#GM");
        assertEquals("Connect Your Astral(s)", title(alert()));
    }

    @Test
    public void addSavesAndConnectsFoundDevice() {
        start();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is off and scanning is not always available, so Add asks to enable Bluetooth;
        // declining leaves the screen as it was.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        activity.openFragment(ConnectAtomics.newInstance());
        idle(100);
        screen().getView().findViewById(R.id.btnAddAtomic).performClick();
        assertEquals("Bluetooth is not enabled.  Enable it now?", shadowOf(alert()).getMessage().toString());
        press(alert(), DialogInterface.BUTTON_NEGATIVE);

        shadowOf(adapter).setEnabled(true);
        LedDevice device = device(1, 5, 1, 2);
        screen().getView().findViewById(R.id.btnAddAtomic).performClick();
        // The device advertises after the scan has started; five seconds of idling let the scan
        // find it.
        device.advertise();
        idle(5000);
        assertEquals("Astral Found", title(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        idle(1000);
        // The first saved device takes slot 0, and its list row shows the name followed by
        // "(connected)".
        assertEquals(device.address(), ble().getString("bluetoothAddress0", null));
        assertEquals("Atomic12341 (connected)", savedList().getAdapter().getItem(0));
    }

    @Test
    public void addOffersOnlyFiveCharacterIdsAndNoSavesNothing() {
        start();
        LedDevice device = device(1, 5, 1, 2);
        // "Atomic123" yields a three-character ID after "Atomic", unlike the five-character
        // "12341", so it is never offered.
        LedDevice shortId = new LedDevice(app, "00:11:22:33:44:60", "Atomic123", 5, 1, 2);
        screen().getView().findViewById(R.id.btnAddAtomic).performClick();
        device.advertise();
        shortId.advertise();
        idle(5000);
        AlertDialog found = alert();
        assertEquals("Astral with ID 12341 found.  Would you like to save this connection?",
                shadowOf(found).getMessage().toString());
        press(found, DialogInterface.BUTTON_NEGATIVE);
        // Declining opens no further dialog and saves nothing.
        assertEquals(found, alert());
        assertEquals(0, ble().getInt("connCount", 0));

        // A second scan with no new advertising ends in "No New Astrals Found".
        screen().getView().findViewById(R.id.btnAddAtomic).performClick();
        idle(5000);
        assertEquals("No New Astrals Found", title(alert()));
    }

    @Test
    public void unregisterEmptiesList() {
        start(device(1, 5, 1, 2));
        activity.openFragment(ConnectAtomics.newInstance());
        idle(100);
        assertEquals(1, savedList().getCount());
        // Confirming unregister removes both the count key and the address key, and the list
        // empties.
        screen().getView().findViewById(R.id.tvRemoveAstrals).performClick();
        assertEquals("Unregister Astrals", title(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, savedList().getCount());
        assertFalse(ble().contains("connCount"));
        assertNull(ble().getString("bluetoothAddress0", null));
    }
}
