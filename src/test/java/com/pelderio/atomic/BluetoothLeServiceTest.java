/*
 * Exercises BluetoothLeService directly. One test covers a disabled adapter and writes made with
 * no link. The other covers the replies of a connected device with command mode off and then on.
 * Receivers keep the last intent heard for each action in heard, so checks read the newest
 * broadcast of each kind.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelderio.atomic.stubs.Host;
import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The service's own rules: Bluetooth state, writes without a link, command-mode replies. */
public class BluetoothLeServiceTest extends AppTest {

    private final Map<String, Intent> heard = new HashMap<>();

    /**
     * One receiver per action; a later broadcast of the same action replaces the earlier entry.
     */
    private void listen(String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.put(intent.getAction(), intent);
                }
            }, new IntentFilter("com.example.bluetooth.le." + action));
        }
    }

    @Test
    public void initializeFailsWithBluetoothOffAndWritesFailWithoutLink() {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Bluetooth is switched off after the service is set up but before initialize, so
        // initialize fails. Both writes fail because btGatt is empty.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        assertFalse(service.initialize());
        assertFalse(service.writeString("#GV"));
        assertFalse(service.writeBytes(new byte[] {1}));
    }

    @Test
    public void versionAndModeRepliesAreReadOnlyInCommandMode() {
        LedDevice device = device(1, 5, 1, 2);
        BluetoothLeService service = Host.prepare(app);
        listen("VERSION_CHECK", "MODE_CHANGE", "ACTION_DATA_AVAILABLE", "ACTION_GATT_CONNECTED");
        assertTrue(service.initialize());
        assertTrue(service.connect(device.address()));
        // Lets the connection callback's broadcast be delivered before it is read.
        idle(100);
        assertEquals(device.address(), heard.get("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
                .getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));

        // With command mode off, the reply {'G','V',5,1,2} arrives only as plain data, and
        // VERSION_CHECK stays unheard.
        service.bleCommandMode = false;
        assertTrue(service.writeString("#GV"));
        idle(100);
        assertArrayEquals(new byte[] {'G', 'V', 5, 1, 2}, heard.get("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
        assertNull(heard.get("com.example.bluetooth.le.VERSION_CHECK"));

        service.bleCommandMode = true;
        // Group 4 shows up at index 3 of the mode reply, because index 0 and 1 hold "GM". With one
        // link, writeString and writeStringAll reach the same device.
        device.group = 4;
        service.writeString("#GV");
        service.writeStringAll("#GM");
        idle(100);
        assertArrayEquals(new byte[] {5, 1, 2}, heard.get("com.example.bluetooth.le.VERSION_CHECK").getByteArrayExtra("VERSION"));
        assertEquals(4, heard.get("com.example.bluetooth.le.MODE_CHANGE").getByteArrayExtra("MODE")[3]);
    }
}
