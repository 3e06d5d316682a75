/*
 * Shows one Bluetooth LE device's GATT services and characteristics in an expandable list, and
 * lets a tap read a characteristic or subscribe to its notifications. When the view is built, the
 * device name and address come from the arguments. The address is matched against the GATT
 * connections held by MainActivity's btService, and a match fills the list through
 * displayGattServices. mGattCharacteristics is rebuilt in the same group and child order as the
 * list rows, so the click listener can map a row position straight to its characteristic. Values
 * that arrive as local broadcasts are written into the data field until the view is destroyed.
 */
package com.pelderio.atomic;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceList extends Fragment {

    View myView;

    ListView deviceList;
    Button btnPaired;
    private String mConnectedDeviceName = null;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    private TextView mConnectionState;
    private TextView mDataField;
    private String mDeviceName;
    private String mDeviceAddress;

    private ExpandableListView mGattServicesList;
    private BluetoothLeService mBluetoothLeService;
    /**
     * The outer index is the service group and the inner index is the characteristic within it. It
     * starts empty and is replaced whenever displayGattServices runs.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private boolean mConnected = false;
    /**
     * The characteristic whose notifications this screen last turned on, or null. It is kept so
     * that a later read can switch those notifications off first.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private ProgressDialog progressConnecting;
    private String savedAddress="";

    private final ExpandableListView.OnChildClickListener servicesListClickListner =
            new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    // Group and child positions index the lists built in displayGattServices,
                    // which follow the adapter rows. Example: a characteristic with both READ and
                    // NOTIFY first drops any earlier notification and is read, then is subscribed
                    // and remembered in mNotifyCharacteristic.
                    if (mGattCharacteristics != null) {
                        final BluetoothGattCharacteristic characteristic =
                                mGattCharacteristics.get(groupPosition).get(childPosition);
                        final int charaProp = characteristic.getProperties();
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                            // If there is an active notification on a characteristic, clear
                            // it first so it doesn't update the data field on the user interface.
                            if (mNotifyCharacteristic != null) {
                                mBluetoothLeService.setCharacteristicNotification(
                                        mNotifyCharacteristic, false);
                                mNotifyCharacteristic = null;
                            }
                            mBluetoothLeService.readCharacteristic(characteristic);
                        }
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            mNotifyCharacteristic = characteristic;
                            mBluetoothLeService.setCharacteristicNotification(
                                    characteristic, true);
                        }
                        // True tells the list that the click was consumed.
                        return true;
                    }
                    return false;
                }
    };


    /**
     * Map keys shared by group and child rows; displayGattServices binds NAME to text1 and UUID to
     * text2.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    public DeviceList(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.gatt_services_characteristics, container, false);
        // Without arguments, the name and address stay null. No connection's address equals null,
        // so the screen shows Disconnected.
        if (getArguments() != null) {
            mDeviceName = getArguments().getString(EXTRAS_DEVICE_NAME);
            mDeviceAddress = getArguments().getString(EXTRAS_DEVICE_ADDRESS);
        }

        // Sets up UI references.
        ((TextView) myView.findViewById(R.id.device_address)).setText(mDeviceAddress);
        mGattServicesList = (ExpandableListView) myView.findViewById(R.id.gatt_services_list);
        mGattServicesList.setOnChildClickListener(servicesListClickListner);
        mConnectionState = (TextView) myView.findViewById(R.id.connection_state);
        mDataField = (TextView) myView.findViewById(R.id.data_value);

        // btService may be null, in which case the loop is skipped and the device counts as
        // disconnected.
        mBluetoothLeService = ((MainActivity) getActivity()).btService;
        BluetoothGatt deviceGatt = null;
        if (mBluetoothLeService != null) {
            // Every open GATT connection of the service is compared by device address; if several
            // match, the last one wins.
            for (BluetoothGatt gatt : mBluetoothLeService.btGatt) {
                if (gatt.getDevice().getAddress().equals(mDeviceAddress)) deviceGatt = gatt;
            }
        }
        // Connected here means only that a GATT object for this address exists in the service's
        // list; no connection state is queried.
        mConnected = deviceGatt != null;
        mConnectionState.setText(mConnected ? "Connected" : "Disconnected");
        if (mConnected) displayGattServices(deviceGatt.getServices());

        // Registered here and unregistered in onDestroyView, so the data field is updated only
        // while this view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDataReceiver,
                new IntentFilter(MainActivity.ACTION_DATA_AVAILABLE));
        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDataReceiver);
    }

    /**
     * Shows the bytes of every value the devices send while this screen is shown.
     */
    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bytes are decoded with the platform default charset. An intent without this
            // extra leaves the field unchanged.
            byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
            if (data != null) mDataField.setText(new String(data));
        }
    };

    /**
     * Fills the list with the services and their characteristics, and mGattCharacteristics in the
     * same order.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData =
                new ArrayList<ArrayList<HashMap<String, String>>>();
        // A new list is assigned rather than the old one cleared, so the click listener never sees
        // old and new services mixed.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        for (BluetoothGattService gattService : gattServices) {
            // Each service becomes one group, and its characteristics become that group's
            // children. Each child is added to charas and gattCharacteristicGroupData at the same
            // index.
            gattServiceData.add(entry(gattService.getUuid().toString(), "Unknown service"));
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                charas.add(gattCharacteristic);
                gattCharacteristicGroupData.add(entry(gattCharacteristic.getUuid().toString(), "Unknown characteristic"));
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

        String[] from = new String[] {LIST_NAME, LIST_UUID};
        int[] to = new int[] {android.R.id.text1, android.R.id.text2};
        // Groups and children both use the built-in two-line row, with the name on top and the
        // UUID below.
        mGattServicesList.setAdapter(new SimpleExpandableListAdapter(getActivity(),
                gattServiceData, android.R.layout.simple_expandable_list_item_2, from, to,
                gattCharacteristicData, android.R.layout.simple_expandable_list_item_2, from, to));
    }

    /**
     * The stored UUIDs are upper case, and lookup matches exactly.
     */
    private HashMap<String, String> entry(String uuid, String defaultName) {
        HashMap<String, String> data = new HashMap<String, String>();
        // UUID.toString() gives lower-case hex. Without toUpperCase,
        // 49535343-fe7d-4ae5-8fa9-9fafd205e455 would miss the Orbit Service entry and show the
        // default name.
        data.put(LIST_NAME, SampleGattAttributes.lookup(uuid.toUpperCase(), defaultName));
        data.put(LIST_UUID, uuid);
        return data;
    }

    private void msg(String s)
    {
        // Any exception is swallowed, for example when getActivity() returns null after the
        // fragment has been detached.
        try {
            Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }
    }
}
