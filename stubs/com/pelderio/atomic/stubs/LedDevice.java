/*
 * Stand-in for the Bluetooth LED device (a test host, not the real hardware), run under
 * Robolectric's Bluetooth shadows. While on, it advertises to the app's active LE scans, accepts
 * the app's GATT connection, serves the UART service, keeps the mode it is sent with "#SM" and
 * answers "#GV" and "#GM" from its state. While off, a connection fails as a phone sees it.
 */
package com.pelderio.atomic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class LedDevice {

    static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** What a phone reports when the device does not answer a connection. */
    public static final int GATT_ERROR = 133;
    /** What a phone reports when the link times out. */
    public static final int LINK_LOST = 8;

    public final BluetoothDevice device;
    public final BluetoothAdapter adapter;
    public boolean on = true;
    public byte[] firmware;
    public int group, item, speed, hue;
    /** The open link, or null. */
    public BluetoothGatt gatt;

    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private final Handler radio = new Handler(Looper.getMainLooper());

    public LedDevice(Context context, String address, String name, int hi, int mid, int lo) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        firmware = new byte[] {(byte) hi, (byte) mid, (byte) lo};
        shadowOf(device).setGattConnectionInterceptor(newGatt -> radio.post(() -> link(newGatt)));
    }

    public String address() {
        return device.getAddress();
    }

    /** Sends one advertisement to each LE scan the app is running. */
    public void advertise() {
        if (!on) return;
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0L));
        }
    }

    /** The device drops its link, as when it is switched off or leaves range. */
    public void drop() {
        BluetoothGatt lost = gatt;
        gatt = null;
        if (lost != null) app.onConnectionStateChange(lost, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void link(BluetoothGatt newGatt) {
        BluetoothGattCallback callback = shadowOf(newGatt).getGattCallback();
        if (!on) {
            callback.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        app = callback;
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(tx);
        shadowOf(newGatt).setGattCallback(new Forwarder());
        app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** True once the app has written "enable notifications" to Tx's client configuration. */
    public boolean subscribed() {
        return tx != null && Arrays.equals(tx.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Sends a notification on Tx, when the app has subscribed to it. */
    public void notifyApp(byte[] value) {
        if (gatt == null || !subscribed()) return;
        tx.setValue(value);
        app.onCharacteristicChanged(gatt, tx, value);
    }

    private void received(byte[] bytes) {
        String command = new String(bytes, StandardCharsets.US_ASCII);
        final byte[] reply;
        if (command.equals("#GV")) {
            reply = new byte[] {'G', 'V', firmware[0], firmware[1], firmware[2]};
        } else if (command.equals("#GM")) {
            reply = new byte[] {'G', 'M', (byte) item, (byte) group, (byte) hue, (byte) speed};
        } else {
            if (command.startsWith("#SM")) setMode(command.substring(3));
            return;
        }
        radio.post(() -> notifyApp(reply));
    }

    /** Reads "key=value;" pairs: 1 item, 2 group, 3 speed, 4 hue. */
    private void setMode(String pairs) {
        for (String pair : pairs.split(";")) {
            String[] kv = pair.split("=");
            if (kv.length != 2) continue;
            int value = Integer.parseInt(kv[1].trim());
            switch (kv[0].trim()) {
                case "1": item = value; break;
                case "2": group = value; break;
                case "3": speed = value; break;
                case "4": hue = value; break;
                default: break;
            }
        }
    }

    /** Passes the shadow's own callbacks on to the app, and reads what the app writes. */
    private class Forwarder extends BluetoothGattCallback {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(RX)) received(shadowOf(g).getLatestWrittenBytes());
        }
    }
}
