/*
 * Opens GATT links to Bluetooth LE devices by address, keeps the connected ones in btGatt and
 * turns link events and incoming characteristic values into in-app broadcasts. A client binds
 * through LocalBinder and must call initialize before connect. When a link connects, the callback
 * adds it and starts service discovery. Discovery turns on notifications for the Tx
 * characteristic. Notified or read values pass through dataAvailable, which also picks out version
 * and mode replies while bleCommandMode is set. Writes go to the Rx characteristic of the same
 * service, and a disconnect removes and closes the link.
 */
package com.pelderio.atomic;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the GATT connections to the devices and reports their events as local broadcasts.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    /**
     * Action names and the EXTRA_DATA key are built on this prefix, and receivers match the full
     * literal string, so changing it silences every listener.
     */
    private static final String PREFIX = "com.example.bluetooth.le.";
    private static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    private static final UUID SERVICE = UUID.fromString(SampleGattAttributes.kBLEService_UUID_TUART);
    private static final UUID TX = UUID.fromString(SampleGattAttributes.kBLE_Characteristic_uuid_TUART_Tx);
    private static final UUID RX = UUID.fromString(SampleGattAttributes.kBLE_Characteristic_uuid_TUART_Rx);
    /**
     * Writing this descriptor in setCharacteristicNotification is what makes the device itself
     * send notifications; enabling them on the BluetoothGatt alone only affects the phone side.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The open connections, in the order they connected. Callbacks change it on Bluetooth threads.
     */
    public final List<BluetoothGatt> btGatt = new CopyOnWriteArrayList<>();
    /**
     * While true, version and mode replies are also sent as VERSION_CHECK and MODE_CHANGE.
     */
    public boolean bleCommandMode = true;

    /**
     * Null until initialize runs, so connect returns false before that.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * getService is package-private, so only code in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when the phone has no Bluetooth adapter or Bluetooth is off.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // False for a missing manager, a missing adapter or a disabled one; the adapter is stored
        // in every case.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Starts a connection; the result arrives as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        // Guards both the uninitialised service and a null address before touching the adapter.
        if (mBluetoothAdapter == null || address == null) return false;
        try {
            // autoConnect is false, so this is a direct attempt. True only means the attempt
            // started; the link joins btGatt later, in onConnectionStateChange. A malformed
            // address makes getRemoteDevice throw IllegalArgumentException, which becomes false.
            return mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean writeString(String string) {
        // Encoded with the platform charset; "#GV" becomes three bytes.
        return writeBytes(string.getBytes());
    }

    /**
     * Writes to the Rx characteristic of the first connection.
     */
    public boolean writeBytes(byte[] bytes) {
        // An empty list gives false without touching any link; otherwise the earliest connected
        // link is used.
        return !btGatt.isEmpty() && write(btGatt.get(0), bytes);
    }

    public void writeStringAll(String string) {
        // Individual results are ignored. The copy-on-write list iterates over a snapshot, so a
        // link that connects or drops meanwhile cannot break the loop.
        for (BluetoothGatt gatt : btGatt) write(gatt, string.getBytes());
    }

    private boolean write(BluetoothGatt gatt, byte[] bytes) {
        BluetoothGattService service = gatt.getService(SERVICE);
        // Null until services have been discovered, for example right after connect, in which case
        // the write reports false.
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX);
        if (rx == null) return false;
        rx.setValue(bytes);
        // True only means the write was issued; any reply comes back as a notification handled by
        // dataAvailable.
        return gatt.writeCharacteristic(rx);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = gattOf(characteristic);
        // Returns quietly when no connected link owns the characteristic or when local enabling
        // fails; the descriptor is then left alone.
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enabled)) return;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = gattOf(characteristic);
        if (gatt != null) gatt.readCharacteristic(characteristic);
    }

    /**
     * The connection that holds this characteristic's service.
     */
    private BluetoothGatt gattOf(BluetoothGattCharacteristic characteristic) {
        for (BluetoothGatt gatt : btGatt) {
            // Matches against each link's discovered services and returns the first owner; links
            // already removed on disconnect are never searched.
            if (gatt.getServices().contains(characteristic.getService())) return gatt;
        }
        return null;
    }

    private void broadcast(Intent intent) {
        // Delivery stays inside the app and happens later on the main looper, which is why the
        // tests idle after each call.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, BluetoothGatt gatt) {
        // The device address travels under the same key that dataAvailable uses for bytes, so
        // receivers tell them apart by action.
        broadcast(new Intent(PREFIX + action).putExtra(EXTRA_DATA, gatt.getDevice().getAddress()));
    }

    /**
     * Every value goes out as ACTION_DATA_AVAILABLE. In command mode a reply starting "GV" is the
     * firmware version (the bytes after "GV") and one starting "GM" is the mode report.
     */
    private void dataAvailable(byte[] value) {
        if (value == null) return;
        broadcast(new Intent(PREFIX + "ACTION_DATA_AVAILABLE").putExtra(EXTRA_DATA, value));
        // Needs at least two bytes starting with 'G'. For example {'G','V',5,1,2} yields version
        // {5,1,2}, and a bare "GV" yields an empty array.
        if (!bleCommandMode || value.length < 2 || value[0] != 'G') return;
        if (value[1] == 'V') {
            byte[] version = new byte[value.length - 2];
            System.arraycopy(value, 2, version, 0, version.length);
            broadcast(new Intent(PREFIX + "VERSION_CHECK").putExtra("VERSION", version));
        } else if (value[1] == 'M') {
            // The whole reply is sent, "GM" prefix included, so the mode bytes start at index 2.
            broadcast(new Intent(PREFIX + "MODE_CHANGE").putExtra("MODE", value));
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The contains check keeps a repeated CONNECTED event from adding the same link
                // twice.
                if (!btGatt.contains(gatt)) btGatt.add(gatt);
                broadcast("ACTION_GATT_CONNECTED", gatt);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removed before close so that writes and gattOf stop finding a closed link.
                btGatt.remove(gatt);
                gatt.close();
                broadcast("ACTION_GATT_DISCONNECTED", gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            // Tx notifications are switched on automatically. The discovered broadcast goes out
            // whether or not the service exists, and the status is not checked.
            if (service != null && service.getCharacteristic(TX) != null) {
                setCharacteristicNotification(service.getCharacteristic(TX), true);
            }
            broadcast(new Intent(MainActivity.ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataAvailable(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped silently.
            if (status == BluetoothGatt.GATT_SUCCESS) dataAvailable(characteristic.getValue());
        }
    };
}
