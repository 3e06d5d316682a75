/*
 * Lists the peripherals saved in the "ble" SharedPreferences file and lets the user scan for new
 * ones, save them or forget them all. Saved entries are indexed key pairs, bluetoothAddress<i> and
 * bluetoothName<i> for i from 0 to connCount-1. refreshList, the scan callback, saveAddress and
 * the forget dialog all read or rewrite these keys. Add runs addAtomic, which starts a five-second
 * scan. scanCallback queues unsaved devices whose names start with "Atomic" into foundDevices,
 * then timerRunnable either reports that none were found or passes the queue to AskToAddDevice,
 * which asks about one device at a time. The host activity is cast to MainActivity, whose
 * btService supplies the open GATT connections.
 */
package com.pelderio.atomic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class ConnectAtomics extends Fragment {

    View myView;
    Button btnAdd;
    ListView lvConnected;
    ArrayAdapter<String> adapter;
    /**
     * Holds the row strings for adapter. refreshList refills it in saved-index order, so row
     * position i matches the preference keys with suffix i, which onItemClick relies on.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    String prodId;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    TextView tvForget;
    Activity activityConnectAtomic;
    /**
     * foundProdId is reset by addAtomic and set by scanCallback when it queues a device;
     * timerRunnable picks the found or not-found path from it.
     */
    private boolean mScanning, foundProdId;
    private ProgressDialog progressConnecting;
    private Handler mHandler;
    /**
     * Scan length in milliseconds. addAtomic posts timerRunnable with the same SCAN_PERIOD, so the
     * spinner ends when the scan does.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * Devices from the current scan that are not yet saved, in the order they were first seen.
     * AskToAddDevice consumes them from index 0.
     */
    private ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    /**
     * Drives the user-facing end of a scan; mHandler separately stops the scan itself. Both delays
     * use SCAN_PERIOD.
     */
    private Handler scanTimer =  new Handler();


    public static ConnectAtomics newInstance() {
        return new ConnectAtomics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.connect_atomics, container, false);
        lvConnected = (ListView)myView.findViewById(R.id.lvConnectedAtomics);

        adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_lightgray_text, arrayList);

        lvConnected.setAdapter(adapter);

        mHandler = new Handler();
        btnAdd = (Button)myView.findViewById(R.id.btnAddAtomic);
        tvForget = (TextView)myView.findViewById(R.id.tvRemoveAstrals);

        // Paired with the unregister in onDestroyView, so each view lifetime holds one
        // registration of the same receiver.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mDoneConnecting,
                        new IntentFilter("com.astralhoops.DONE_CONNECTING"));

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The adapter is null on a device without Bluetooth, leaving mBluetoothScanner null;
        // addAtomic queries the scanner again before each scan.
        if (mBluetoothAdapter!= null)
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    addAtomic();


            }
        });

        tvForget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to unregister your Astrals?  " +
                        "You will not be able to connect with Bluetooth to them until you register them again." );
                builder.setTitle("Unregister Astrals");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Removes every indexed pair below connCount, then the count itself. Each
                        // commit writes synchronously, so connectSaved and refreshList see the
                        // emptied store.
                        SharedPreferences savedPreferences = getActivity().getSharedPreferences("ble", Context.MODE_PRIVATE);

                        int connCount = savedPreferences.getInt("connCount", 0);
                        for (int i=0;i<connCount;i++)
                        {
                            savedPreferences.edit().remove("bluetoothAddress" + i).commit();
                            savedPreferences.edit().remove("bluetoothName" + i).commit();
                        }

                        savedPreferences.edit().remove("connCount").commit();

                        ((MainActivity)getActivity()).connectSaved();

                        refreshList();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        refreshList();
        lvConnected.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opens the GATT explorer for the saved device of this row.
                SharedPreferences savedPreferences = getActivity().getSharedPreferences("ble", Context.MODE_PRIVATE);
                Bundle args = new Bundle();
                // Position doubles as the preference index because refreshList adds exactly one
                // row per saved index, in order.
                args.putString(DeviceList.EXTRAS_DEVICE_NAME, savedPreferences.getString("bluetoothName" + position, ""));
                args.putString(DeviceList.EXTRAS_DEVICE_ADDRESS, savedPreferences.getString("bluetoothAddress" + position, ""));
                DeviceList deviceList = new DeviceList();
                deviceList.setArguments(args);
                getActivity().getFragmentManager().beginTransaction().replace(R.id.content_frame, deviceList).commit();
            }
        });


        return myView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDoneConnecting);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activityConnectAtomic =(Activity) context;
        }
    }

    /**
     * Builds one row per saved index. A name gets " (connected)" when any GATT in btService.btGatt
     * has the same device address, e.g. a saved "Atomic12345" with an open GATT shows as
     * "Atomic12345 (connected)". If btService is not yet present, it asks MainActivity.connectBle
     * and leaves the list as it was.
     */
    public void refreshList()
    {
        // List the saved devices, marking those with an open GATT connection
        if (activityConnectAtomic == null)
            return;
        if (getActivity() == null)
            return;

        if (((MainActivity)getActivity()).btService == null) {
            ((MainActivity) getActivity()).connectBle();
            return;
        }

        String foundAddress;
        String foundName;
        SharedPreferences savedPreferences = activityConnectAtomic.getSharedPreferences("ble", Context.MODE_PRIVATE);

        int connCount = savedPreferences.getInt("connCount", 0);
        arrayList.clear();
        for (int i=0;i<connCount;i++)
        {
            foundAddress = savedPreferences.getString("bluetoothAddress" + i, "");
            foundName = savedPreferences.getString("bluetoothName"+i,"");
            // Compares by address, not name, because addresses are what the GATT objects expose.
            for (int j=0;j<((MainActivity)getActivity()).btService.btGatt.size();j++) {
                if ((foundAddress != null) && (((MainActivity)getActivity()).btService.btGatt.get(j).getDevice().getAddress() != null))
                    if (((MainActivity)getActivity()).btService.btGatt.get(j).getDevice().getAddress().equals(foundAddress)) {
                        foundName += " (connected)";
                }
            }
            arrayList.add(foundName);
        }

        // Needed because arrayList is changed directly rather than through the adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * Fires on the local DONE_CONNECTING broadcast so that the connected markers follow connection
     * changes.
     */
    private BroadcastReceiver mDoneConnecting = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
         refreshList();
        }
    };

    /**
     * Works through foundDevices one dialog at a time. YES saves the head, NO just drops it, and
     * both remove index 0 and call this method again. Once the queue is empty it hands over to
     * MainActivity.connectSaved, whether or not anything was found.
     */
    private void AskToAddDevice(){
        if (foundDevices.isEmpty()) {
            ((MainActivity) getActivity()).connectSaved();
        }
        else {

            final BluetoothDevice thisDevice = foundDevices.get(0);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // On Android 12+ without BLUETOOTH_CONNECT, getName may not be called. It
                    // returns with the queue untouched and shows no dialog.
                    return;
                }
            }

            // Strips the six-character "Atomic" prefix that scanCallback checked, e.g.
            // "Atomic12345" gives "12345", while a bare "Atomic" gives "" and is shown as "00000".
            String ourProdId = thisDevice.getName().substring(6);
            if (ourProdId.length() == 0)
                ourProdId = "00000";

            // scanCallback queues only names whose suffix passes this same length test.
            if (ourProdId.length() == 5) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Astral with ID " + ourProdId + " found.  Would you like to save this connection?");
                builder.setTitle("Astral Found");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saved before removal, since thisDevice is the entry at index 0.
                        saveAddress(thisDevice);
                        foundDevices.remove(0);
                        AskToAddDevice();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        foundDevices.remove(0);
                        AskToAddDevice();
                    }
                });

                AlertDialog connectDialog = builder.create();
                connectDialog.show();
            }
        }
    }

    /**
     * Starts a scan behind a spinner that cannot be cancelled. timerRunnable closes it after 5000
     * ms and reports what was found. With Bluetooth off there is no scanner, and the user is
     * offered to enable it instead.
     */
    public void addAtomic()
    {
        // Queried again so that a scanner becomes available if Bluetooth was turned on after
        // onCreateView ran.
        if (mBluetoothAdapter != null)
            mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothScanner == null) {
            ((MainActivity) getActivity()).showBleError();
            return;
        }
        prodId = "";
        progressConnecting = ProgressDialog.show(getActivity(), "Scanning", "Looking for Astrals");
        progressConnecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressConnecting.setCancelable(false);
        // Posted before the scan starts. With the same delay as the stop runnable, the result is
        // shown once the scan has ended.
        scanTimer.postDelayed(timerRunnable,SCAN_PERIOD);

        foundProdId=false;


        // Both the queue and foundProdId are reset, so devices from an earlier scan are not
        // offered again.
        foundDevices.clear();
        scanLeDevice(true);

    }

    Runnable timerRunnable = new Runnable(){
        @Override
        public void run(){

            // Runs before the activity check, so the non-cancellable spinner is dismissed even
            // when no result can be shown.
            progressConnecting.cancel();
            // Once the user has left this screen, there is nowhere to report what was found.
            if (getActivity() == null)
                return;
            if (foundProdId) {

                AskToAddDevice();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Make sure your Astral is not connected to another phone and is turned on and close by before trying again.  If you're having trouble connecting, try turning the Astral off then back on.  Note, this app works with *AF* Astral products only.");
                builder.setTitle("No New Astrals Found");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * Only enable=true does anything beyond clearing mScanning. The delayed runnable stops the
     * scan after SCAN_PERIOD. If below Android 12 location permission is not granted, or on
     * Android 12+ BLUETOOTH_SCAN is not granted, it returns before stopScan.
     */
    private void scanLeDevice(final boolean enable) {
        // An empty filter list reports every advertiser. Name filtering happens in scanCallback
        // instead.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanSettings mScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        if (enable) {
            // Stops scanning after SCAN_PERIOD
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activityConnectAtomic, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                           if (ActivityCompat.checkSelfPermission(activityConnectAtomic, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                           return;
                               }
                    mBluetoothScanner.stopScan(scanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            // mScanning is set before startScan, matching the false written by the stop runnable.
            mBluetoothScanner.startScan(scanFilters, mScanSettings, scanCallback);
        } else {
            mScanning = false;

        }
    }


    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results may still come in after the user has left this screen.
            if (getActivity() == null)
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // getName returns null for advertisers without a name, and those are ignored by the
            // check below.
            String peripheralName = result.getDevice().getName();

            if (peripheralName != null) {
                if (peripheralName.length() >= 6) {
                    // Matches names of at least six characters that begin with "Atomic".
                    if (peripheralName.substring(0, 6).equals("Atomic")) {

                            String ourProdId = peripheralName.substring(6);
                            // The suffix must be empty or five characters: "Atomic" and
                            // "Atomic12345" pass, "Atomic123" does not.
                            if (ourProdId.length() == 0)
                                ourProdId = "00000";
                            if (ourProdId.length() == 5) {
                                SharedPreferences savedPreferences = getActivity().getSharedPreferences("ble", Context.MODE_PRIVATE);
                                int connCount = savedPreferences.getInt("connCount", 0);
                                boolean alreadySaved = false;
                                // Duplicates are detected by name, not address, against every
                                // saved entry.
                                for (int i = 0; i < connCount; i++) {
                                    if (savedPreferences.getString("bluetoothName" + i, "").equals(result.getDevice().getName()))
                                        alreadySaved = true;
                                }

                                // The scan reports the same device repeatedly, so a name already
                                // queued is not added again.
                                for (BluetoothDevice thisDevice : foundDevices) {
                                    if (result.getDevice().getName().equals(thisDevice.getName()))
                                        alreadySaved = true;
                                }

                                if (!alreadySaved) {
                                    foundProdId = true;
                                    foundDevices.add(result.getDevice());

                                }

                        }

                    }
                }
            }
        }

    };

    /**
     * Appends the device at index connCount and then increments the count, e.g. with two saved it
     * writes index 2 and sets connCount to 3. A name that is already saved is skipped. Any
     * exception is caught and ignored.
     */
    private void saveAddress(BluetoothDevice btDevice)
    {
        // Save the devices mac address
        try {


        SharedPreferences savedPreferences = getActivity().getSharedPreferences("ble", Context.MODE_PRIVATE);
        int connCount = savedPreferences.getInt("connCount", 0);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            boolean alreadySaved = false;
        for (int i=0;i<connCount;i++) {
            if (savedPreferences.getString("bluetoothName"+i,"").equals(btDevice.getName()))
                alreadySaved = true;
        }

        if (!alreadySaved) {
            SharedPreferences.Editor editor = savedPreferences.edit();
            editor.putString("bluetoothAddress" + connCount, btDevice.getAddress());
            editor.putString("bluetoothName"+connCount,btDevice.getName());
            connCount++;
            editor.putInt("connCount", connCount);
            // apply updates the in-memory preferences at once, so the next AskToAddDevice round
            // already sees this entry.
            editor.apply();
        }
        }
        catch (Exception e){

        }
    }

    private void deleteAddress(String atomName){
        try {


            SharedPreferences savedPreferences = getActivity().getSharedPreferences("ble", Context.MODE_PRIVATE);
            int connCount = savedPreferences.getInt("connCount", 0);
            boolean gotAtom = false;
            for (int i = 0; i < connCount; i++) {
                if (savedPreferences.getString("bluetoothName" + i, "").equals(atomName)) {

                    SharedPreferences.Editor editor = savedPreferences.edit();
                    editor.remove("bluetoothAddress" + i);
                    editor.remove("bluetoothName" + i);
                    connCount--;
                    editor.putInt("connCount", connCount);
                    gotAtom = true;
                    editor.apply();
                    break;
                }
            }
            if (!gotAtom)
                return;
        }
        catch (Exception e){

        }
    }



}
