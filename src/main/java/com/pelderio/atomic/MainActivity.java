/*
 * Hosts the app's screens and drives its Bluetooth work. Startup runs a permission chain that asks
 * for one permission at a time, then binds BluetoothLeService. Once the service initializes, a
 * pass walks the saved devices and connects each in turn, moved on by local broadcasts for
 * services discovered or disconnect. When the first pass ends, a firmware check sends a version
 * query, and the reply decides between the control screen and an update alert. Other screens write
 * through sendCommand and the txCommand variants, which poll btBytes, filled by the data receiver,
 * until a reply arrives or time runs out.
 */
package com.pelderio.atomic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.util.UUID;

/**
 * Screens from the bottom bar replace flFragment through openFragment. The connection fields below
 * are shared by the pass methods and the broadcast receivers, which LocalBroadcastManager calls on
 * the main thread.
 */
public class MainActivity extends AppCompatActivity {

    static final int MAX_GROUP = 13;
    static final int MAX_SPEED = 9;
    static final int MAX_HUE = 32;
    static final int MAX_ITEM = 19;


    /**
     * Each call replaces the content of flFragment and adds a back-stack entry, so Back returns to
     * the previous screen. A platform screen shown over it in content_frame is removed.
     */
    public void openFragment (Fragment fragment) {
        android.app.Fragment cover = getFragmentManager().findFragmentById(R.id.content_frame);
        if (cover != null) getFragmentManager().beginTransaction().remove(cover).commit();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.flFragment, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Bound service handle. It is null until onServiceConnected, and is cleared again when
     * initialization fails or the service disconnects. Code here reads its btGatt list as the
     * currently connected devices.
     */
    public BluetoothLeService btService;
    /**
     * Serial socket opened the first time the tricks menu item is used, then reused. It stays null
     * if connect throws.
     */
    public BluetoothSocket btSocket;
    /**
     * Service record UUID used to open that socket.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Latest payload from ACTION_DATA_AVAILABLE. txCommand empties it before each write, then
     * polls its length for the reply.
     */
    public byte [] btBytes = new byte[0];
    private String savedAddress = "";
    /**
     * Raised by connectSavedBLE once its connect call reports success.
     */
    public boolean savedConnectionOnly = false;
    /**
     * True while a pass over saved devices runs. The services-discovered and disconnect receivers
     * act on a pass only while it is set.
     */
    public  boolean connectingSaved = false;
    /**
     * Index into the numbered saved-device keys, pointing at the device being tried.
     */
    public int connectingSavedIndex = 0;
    /**
     * connCount as last read from the "ble" preferences. The pass stops once the index reaches it.
     */
    public int connectingSavedCount = 0;
    /**
     * Devices counted as connected in the current pass: those skipped because they are already in
     * btGatt, plus those whose services were discovered. Shown in the results title and checked by
     * checkFirmware.
     */
    public int connectedCount = 0;
    /**
     * Cleared when a pass result leads on to checkFirmware, so the firmware check runs at most
     * once per activity instance.
     */
    private boolean firstLoad = true;
    /**
     * Set by the toolbar and bottom-bar connect actions, so the pass that follows ends in a
     * results dialog. Cleared when that dialog is shown.
     */
    private boolean bleButtonPushed = false;
    /**
     * Set just before "#GV" is sent. mSetFirmwareVersion ignores VERSION_CHECK broadcasts unless
     * it is set, and clears it on the first one.
     */
    private boolean checkingVersion = false;
    /**
     * READ_MEDIA_IMAGES is asked at most once per activity instance. A refusal of that request
     * also re-enters checkPermissions, and without this flag the same request would be made again.
     */
    private boolean tried_read_media_images = false;

    /**
     * Built once in onCreate and reused. checkBleConnection shows these only when they are not
     * already showing, so repeated failed sends do not stack dialogs.
     */
    private AlertDialog alertDialogNoConnect;
    private AlertDialog alertDialogNoRegistered;

    /**
     * Request code for the system enable-Bluetooth prompt started by showBleError. The permission
     * codes below tell onRequestPermissionsResult which request is being answered.
     */
    private static final int btRequestEnable = 1;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 10;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 3;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 4;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 5;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 6;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 7;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 8;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION = 9;
    private static final int MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES = 11;
    BottomNavigationView bottomNavigation;

    /**
     * Sets up the layout and bottom bar, opens the register screen as the first content, builds
     * the two reusable no-connection dialogs and registers the receivers. Bluetooth work does not
     * start here; it waits for the permission chain begun in onPostCreate.
     */
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bottomNavigation = findViewById(R.id.bottomNavigationView);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // The register screen becomes the first back-stack entry, so Back from a later screen
        // returns to it.
        openFragment(ConnectAtomics.newInstance());

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("No Astrals Connected");
        builder.setMessage("Please make sure your Astral is turned on and within range, then press OK to connect.");
        builder.setNeutralButton("Cancel", null);
        // OK starts a fresh pass. bleButtonPushed is not set here, so no results dialog follows.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which) {
                connectSaved();
            }
        });
        builder.setNegativeButton("Register New Astral", new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which) {
                openFragment(ConnectAtomics.newInstance());
            }
        });
        alertDialogNoConnect = builder.create();

        builder = new AlertDialog.Builder(this);
        builder.setMessage("Turn on your Astral(s), the press ADD NEW ASTRAL to get started.");
        builder.setTitle("Connect Your Astral(s)");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                openFragment(ConnectAtomics.newInstance());
            }
        });
        alertDialogNoRegistered = builder.create();


        // All five receivers are registered here, so a pass started before the permission chain
        // ends (the register screen binds the service) is heard too. onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetFirmwareVersion,
                new IntentFilter("com.example.bluetooth.le.VERSION_CHECK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverConnected,
                new IntentFilter("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverDisconnected,
                new IntentFilter("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverExtraData,
                new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServicesDiscovered,
                new IntentFilter("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Starts the permission chain. When everything is already granted it falls straight
        // through to startBLE.
        checkPermissions();
    }

    @SuppressLint("MissingPermission")
    private void startBLE()
    {
        connectBle();
    }

    /**
     * Binds BluetoothLeService, creating it if needed. Startup continues in
     * mServiceConnection.onServiceConnected.
     */
    public void connectBle()
    {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Requests one permission at a time. onRequestPermissionsResult calls back in after each
     * answer, so the chain walks down this list. BLE starts only once every branch is passed.
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are asked only on Android 12 and up, READ_MEDIA_IMAGES
     * only on Android 13 and up, and READ_EXTERNAL_STORAGE only below 13.
     */
    private void checkPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
        }
        else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, MainActivity.MY_PERMISSIONS_REQUEST_INTERNET);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MainActivity.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
        else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN);
        }
        else if (!tried_read_media_images && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))
        {
            tried_read_media_images = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, MainActivity.MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES);
        }
        else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        else
        {
            startBLE();
        }
    }

    /**
     * A grant moves the chain on to the next missing permission. A refusal, or an empty result
     * when the request is cancelled, continues the chain only for the scan, connect and
     * media-image codes. Any other refusal stops the chain there, and BLE is not started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            checkPermissions();
        }
        else if ((requestCode == MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN) || (requestCode == MainActivity.MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT) || (requestCode == MainActivity.MY_PERMISSIONS_REQUEST_READ_MEDIA_IMAGES))
        {
            checkPermissions();
        }
    }

    /**
     * On bind, the service is taken from its binder and initialized. Failure shows the
     * enable-Bluetooth dialog, clears the handle and unbinds, which also keeps onDestroy from
     * unbinding a second time. Success starts the first pass over saved devices.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            btService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!btService.initialize())
            {
                showBleError();
                btService = null;
                unbindService(mServiceConnection);
            }
            else
            {
                connectSaved();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // With the handle cleared, checkBleConnection reports Bluetooth unavailable and
            // onDestroy skips unbinding.
            btService = null;
        }
    };

    /**
     * Connections are counted when services are discovered instead, so this receiver takes no
     * action.
     */
    private BroadcastReceiver mMessageReceiverConnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    private BroadcastReceiver mMessageReceiverDisconnected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra carries the lost device's address. A reconnect offer is shown for every
            // disconnect that has one, whether or not a pass is running.
            String bleAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

            if (bleAddress != null) askReconnect(bleAddress);

            // A disconnect during a pass counts as a failed attempt and moves on to the next saved
            // device. DONE_CONNECTING is broadcast when the pass ends, on this path as on a
            // successful connection.
            if (connectingSaved)
            {
                progressConnecting.dismiss();
                advanceSavedPass();
            }
        }
    };

    private BroadcastReceiver mMessageReceiverExtraData = new BroadcastReceiver()
    {
        // Each payload replaces btBytes rather than being appended, so a txCommand wait compares
        // against the most recent notification alone. Because delivery happens on the main thread,
        // a txCommand caller waiting for a reply has to run on another thread for this update to
        // arrive.
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get extra data included in the Intent
            btBytes = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
        }
    };

    private BroadcastReceiver mServicesDiscovered = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A services-discovered broadcast during a pass counts as the current device
            // connecting. The progress dialog is dismissed and the pass moves on.
            if (connectingSaved)
            {
                if (progressConnecting != null)
                {
                    progressConnecting.dismiss();
                }
                connectedCount++;
                advanceSavedPass();
            }

        }
    };



    private BroadcastReceiver mSetFirmwareVersion = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The flag is cleared before anything else, so when several devices answer "#GV" only
            // the first reply is acted on.
            if (checkingVersion)
            {
                checkingVersion = false;
                // The reply is read as hi, mid and an optional lo byte; lo is 0 when only two
                // bytes arrive.
                byte[] baVer = intent.getByteArrayExtra("VERSION");
                byte hi = baVer[0];
                byte mid = baVer[1];
                byte lo = 0;
                if (baVer.length > 2) lo = baVer[2];

                // Worked cases: 5.1.1 gives hi 5, mid 1 and lo 1 < 2, so the alert shows. 5.1.2
                // and 6.0 go straight to control, and 4.9 shows the alert. Java bytes are signed,
                // so a hi of 0, or one of 128 and above (read as negative), fails hi > 0 and goes
                // straight to control.
                if ((hi > 0) && (
                        (hi < 5) ||
                                ((hi == 5) && (mid < 1)) ||
                                ((hi == 5) && (mid == 1) && (lo < 2))))
                {
                    // Current firmware is out of date (v5.1.2 and up is compatible)
                    alertNeedFWUpdate();

                }
                else
                {
                    // Both outcomes end on the control screen; the alert path reaches it through
                    // its OK button.
                    hideKeyboard();
                    openFragment(ledControl.newInstance());
                }
            }
        }
    };

    /**
     * Does nothing when no view holds focus, since there is then no window token to hide from.
     */
    public void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Writes to this activity's own preferences from getPreferences, a different file from the
     * "ble" preferences the pass reads. commit writes synchronously, and any exception is
     * swallowed.
     */
    private void saveAddress(String address)
    {
        try
        {
            SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("bluetoothAddress", address);
            editor.commit();
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Offers the system enable-Bluetooth prompt. On Android 12 and up without BLUETOOTH_CONNECT,
     * Yes only closes the dialog, because that prompt needs the permission there.
     */
    @SuppressLint("MissingPermission")
    public void showBleError()
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage("Bluetooth is not enabled.  Enable it now?");
        builder.setTitle("Unregister Astrals");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                        (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))
                {
                    return;
                }
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), btRequestEnable);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return;
    }

    /**
     * Spinner shown while one saved device connects. connectNextSaved creates one per attempt; the
     * receivers or a failed connect call dismiss it.
     */
    private ProgressDialog progressConnecting;
    /**
     * Each pass starts here, whether from service binding, the connect menu and bottom-bar items,
     * or dialog buttons. The index and counter are reset so a new pass does not carry over the
     * previous one's totals.
     */
    public void connectSaved()
    {
        connectedCount = 0;
        connectingSaved = true;
        connectingSavedIndex = 0;

        connectNextSaved();
    }

    /**
     * Works through the saved devices in the "ble" preferences, keyed "bluetoothAddress<i>" and
     * "bluetoothName<i>" for i from 0 to connCount - 1. Devices whose address already appears in
     * btService.btGatt are skipped and counted as connected. For the first one not yet connected,
     * a progress dialog is shown and a connection is started. The pass continues when
     * mServicesDiscovered or mMessageReceiverDisconnected advances the index and calls back here,
     * or at once when the connect call itself fails.
     */
    @SuppressLint("MissingPermission")
    private void connectNextSaved()
    {
        String bleAddress;
        String bleName;
        boolean alreadyConnected;
        SharedPreferences pref = getSharedPreferences("ble", MODE_PRIVATE);
        // connCount is re-read on each step of the pass, so a count changed mid-pass moves the end
        // point.
        connectingSavedCount = pref.getInt("connCount", 0);
        // This exit, like the all-skipped exit in the loop below, shows results without
        // broadcasting DONE_CONNECTING; only advanceSavedPass sends that.
        if (connectingSavedCount <= 0 || btService == null)
        {
            connectingSaved = false;
            showConnectResults();
            return;
        }

        // Example: connCount is 3 and devices 0 and 1 are already in btGatt. Indexes 0 and 1 are
        // skipped, with connectedCount reaching 2, and the loop stops at index 2, which gets the
        // dialog and the connect call.
        do
        {
            // Get saved connection info from shared preferences
            alreadyConnected = false;
            bleAddress = pref.getString("bluetoothAddress" + Integer.toString(connectingSavedIndex), "");
            bleName = pref.getString("bluetoothName" + Integer.toString(connectingSavedIndex), "");
            // A device is matched by exact address string against each open GATT device.
            for (BluetoothGatt gatt : btService.btGatt)
            {
                if (bleAddress.equals(gatt.getDevice().getAddress()))
                {
                    alreadyConnected = true;
                }

            }
            if (alreadyConnected)
            {
                connectingSavedIndex++;
                connectedCount++;
                if (connectingSavedIndex >= connectingSavedCount)
                {
                    connectingSaved = false;
                    showConnectResults();
                    return;
                }
            }
        }
        while (alreadyConnected);

        // bleName holds the name of the device the loop stopped on.
        progressConnecting = ProgressDialog.show(this, "Connecting Bluetooth", "Trying to connect to " + bleName);
        progressConnecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressConnecting.setCancelable(false);

        // A connect call that fails at once counts as a failed attempt, as a disconnect does.
        if (!connectBleService(bleAddress)) advanceSavedPass();
    }

    /**
     * Moves a pass on to the next saved device, or ends it: the results are shown and
     * DONE_CONNECTING is broadcast.
     */
    private void advanceSavedPass()
    {
        connectingSavedIndex++;
        if (connectingSavedIndex >= connectingSavedCount)
        {
            connectingSaved = false;
            showConnectResults();
            broadcastUpdate(DONE_CONNECTING);
        }
        else
        {
            connectNextSaved();
        }
    }

    /**
     * If the user started the pass, a dialog titled with connectedCount appears. NO on the first
     * result goes on to the firmware check. YES opens the register screen and leaves firstLoad
     * set, so the check waits for a later pass. A pass the user did not start goes to the check
     * directly on the first result, and does nothing after that.
     */
    private void showConnectResults()
    {
        if (bleButtonPushed)
        {
            bleButtonPushed = false;
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like to add new or remove old Astrals?");
            builder.setTitle(connectedCount + " Astrals Connected");
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    if (firstLoad)
                    {
                        firstLoad = false;
                        checkFirmware();
                    }
                }
            });
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
            {
                @SuppressLint("MissingPermission")
                public void onClick(DialogInterface dialog, int which)
                {
                    openFragment(ConnectAtomics.newInstance());
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if (firstLoad)
        {
            firstLoad = false;
            checkFirmware();
        }
    }

    protected void onResume()
    {
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Unregisters the same five receivers onCreate registered. It unbinds only while a service
     * handle is held, since a failed initialize has already unbound.
     */
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverConnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverDisconnected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverExtraData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServicesDiscovered);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetFirmwareVersion);
        if (btService != null) unbindService(mServiceConnection);
        super.onDestroy();
    }


    /**
     * These are the same action strings as the filters in onCreate.
     */
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Same as the bottom-bar connect item: a pass that ends in the results dialog.
            case R.id.scanble:
            {
                bleButtonPushed = true;
                connectSaved();
                return true;
            }
            case R.id.tricks:
            {
                // The trick screens talk to the first connected device over one serial socket.
                if (checkBleConnection())
                {
                    try
                    {
                        // The socket is stored only after connect returns, so a throwing connect
                        // leaves btSocket null and the next tap tries again.
                        if (btSocket == null)
                        {
                            // checkBleConnection returned true, so btGatt has at least one entry
                            // and index 0 exists.
                            BluetoothSocket socket = btService.btGatt.get(0).getDevice().createRfcommSocketToServiceRecord(SERIAL_PORT);
                            socket.connect();
                            btSocket = socket;
                        }
                        // The trick screen goes into content_frame through the platform fragment
                        // manager, layered over flFragment.
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new TricksMain()).commit();
                    }
                    catch (IOException e)
                    {
                        msg("Error");
                    }
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static final String DONE_CONNECTING = "com.astralhoops.DONE_CONNECTING";
    /**
     * The action string is also sent as the "UPDATE" extra, so a receiver can read it either way.
     */
    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("UPDATE", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * Reconnect calls connectBleService for this one address outside any pass. The pass counters
     * and state are left alone, and the result is not used.
     */
    private void askReconnect(final String bleAddress)
    {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Lost Connection");
        builder.setMessage("Bluetooth connection to your Astral was lost. Make sure it's turned on and in range.");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener()
        {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which)
            {
                connectBleService(bleAddress);
            }
        });
        builder.show();
    }

    /**
     * Start time of the latest txCommand, shared by all variants and used for their timeout
     * checks.
     */
    long time;
    /**
     * Returns btService.connect's answer. On false it dismisses the progress dialog, which is how
     * a failing pass attempt loses its spinner before advanceSavedPass moves on.
     */
    private boolean connectBleService(final String bleAddress)
    {

        if (btService.connect(bleAddress))
        {
            return true;
        }
        else
        {
            progressConnecting.dismiss();
            return false;
        }
    }

    /**
     * Connects savedAddress directly, outside any pass. savedConnectionOnly is raised only when
     * the connect call reports success.
     */
    public void connectSavedBLE()
    {
        if (connectBleService(savedAddress))
        {
            savedConnectionOnly = true;
        }
    }

    private ProgressDialog progress;
    /**
     * Used by checkFirmware before its delayed query. hideProgressAlert dismisses it and relies on
     * a prior show, since progress is null until then.
     */
    private void showProgressAlert(String title)
    {
        progress = ProgressDialog.show(this, title, "");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage(title);
    }
    private void hideProgressAlert()
    {
        if(progress.isShowing()) progress.dismiss();
    }

    /**
     * Cancel and Register both open the register screen. Try Again starts a new pass without the
     * results dialog.
     */
    private void showAlert()
    {
        // show ble not found
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle("No Astrals Found");
        builder.setMessage("There were no Astrals found.  Make sure Astral is turned on, or register a new one.");
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                openFragment(ConnectAtomics.newInstance());
            }
        });
        builder.setPositiveButton("Register New Astral", new DialogInterface.OnClickListener() {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which) {
                openFragment(ConnectAtomics.newInstance());
            }
        });
        builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener()
        {
            @SuppressLint("MissingPermission")
            public void onClick(DialogInterface dialog, int which)
            {
                connectSaved();
            }
        });
        builder.show();
    }

    /**
     * Default reply wait of 60000 ms, one minute, for the txCommand variants that take no timeout
     * argument.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Set while a byte-array txCommand is in flight. A second such call returns false at once
     * instead of waiting.
     */
    private boolean txing = false;

    /**
     * Returns true only when the service is bound and btGatt has at least one device. Otherwise it
     * returns false after showing a dialog. With no service, that is the enable-Bluetooth dialog.
     * With no connection, it is the not-connected dialog when saved devices exist, or the register
     * prompt when none do; either of these is shown only if it is not already up.
     */
    public boolean checkBleConnection()
    {
        if (btService == null)
        {
            showBleError();
            return false;
        }
        if (btService.btGatt.size() <= 0)
        {
            // Alert ble not ready
            SharedPreferences pref = getSharedPreferences("ble", MODE_PRIVATE);
            // This writes connectingSavedCount, the same field a pass uses, from the same
            // preference the pass reads.
            connectingSavedCount = pref.getInt("connCount", 0);
            if (connectingSavedCount > 0)
            {
                if (!alertDialogNoConnect.isShowing())
                {
                    alertDialogNoConnect.show();
                    return false;
                }
            }
            else
            {
                if (!alertDialogNoRegistered.isShowing())
                {
                    alertDialogNoRegistered.show();
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Example: sendMode(4, 2) sends "#SM2=4;1=2;" to every connected device.
     */
    public void sendMode(int mode, int paletteIndex)
    {
        String str = "#SM2=" + mode + ";1=" + paletteIndex + ";";
        sendCommand(str);
    }
    /**
     * Example: sendSpeedHue(5, 17) sends "#SM3=5;4=17;".
     */
    public void sendSpeedHue(int speed, int hue)
    {
        String str = "#SM3=" + speed + ";4=" + hue + ";";
        sendCommand(str);
    }

    /**
     * Writes to all connected devices through writeStringAll. With no connection, the user sees
     * the matching dialog and nothing is written.
     */
    public void sendCommand(String string)
    {
        if (!checkBleConnection()) return;

        if (btService != null) btService.writeStringAll(string);
    }

    /**
     * Makes the same checks as sendCommand, but writes with the service's writeString instead.
     */
    public void sendCommandSingle(String string)
    {
        if (!checkBleConnection()) return;

        if (btService != null)
        {
            btService.writeString(string);
        }
    }

    /**
     * With no device connected it returns before anything is shown; because callers clear
     * firstLoad first, no later pass runs the check either. Otherwise a spinner shows for one
     * second, then checkingVersion is set and "#GV" goes to every device, with the answer handled
     * by mSetFirmwareVersion.
     */
    private void checkFirmware()
    {
        if (connectedCount == 0) return;

        showProgressAlert("Checking for updates");
        // checkFirmware is reached only from main-thread callbacks, so this Handler binds to the
        // main looper and run() executes on the UI thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressAlert();
                checkingVersion = true;
                // checkingVersion is raised before the send, so a reply that arrives at once is
                // still taken.
                sendCommand("#GV");
            }
        }, 1000);
    }

    /**
     * OK closes the alert and opens the control screen, just as the up-to-date branch does.
     */
    private void alertNeedFWUpdate()
    {
        AlertDialog.Builder fwUpdate;
        fwUpdate = new AlertDialog.Builder(this);
        fwUpdate.setTitle("Update Needed");
        fwUpdate.setMessage("The firmware on your Atomic may need updated to function properly with this app.  Click UPDATE in Settings to install.");
        fwUpdate.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                hideKeyboard();
                MainActivity.this.openFragment(ledControl.newInstance());
            }
        });
        fwUpdate.show();
    }

    /**
     * Each char is narrowed to its low 8 bits: 'A' (65) stays 65, while a char of 0x141 becomes
     * 0x41. rxt is passed through, so it is both the expected reply and where the received bytes
     * land.
     */
    public boolean txCommand(char[] txt, byte[] rxt)
    {
        byte[] byteArray = new byte[txt.length];

        for (int i = 0; i < txt.length; i++)
        {
            byteArray[i] = (byte)txt[i];
        }
        return txCommand(byteArray, rxt);
    }

    /**
     * Clears txing so the next byte-array txCommand is not refused as busy.
     */
    public void newSend()
    {
        txing = false;
    }
    /**
     * Waits up to TIMEOUT for the reply.
     */
    public boolean txCommand(byte[] txt, byte[] rxt)
    {
        return txCommand(txt, rxt, TIMEOUT);
    }

    /**
     * Turns off the service's bleCommandMode for the transfer; finally restores the saved value
     * and clears txing.
     */
    public boolean txCommand(byte[] txt, byte[] rxt, long timeout)
    {
        boolean sentOK, returnVal;
        boolean bleCommandMode;

        bleCommandMode = btService.bleCommandMode;
        btService.bleCommandMode = false;

        if (txing) return false;
        txing = true;
        try
        {
            // Send bytes and wait for response
            time = System.currentTimeMillis();
            // Emptied before the write, so bytes from an earlier reply cannot satisfy this wait.
            btBytes = new byte[0];
            sentOK = btService.writeBytes(txt);
            if (!sentOK)
            {
                returnVal = false;

            }
            else if (rxt == null)
            {
                // Not verifying incoming data
                returnVal = true;
            }
            else
            {
                returnVal = false;
                // Polls once per millisecond until btBytes holds at least rxt.length bytes or
                // timeout ms have passed since time. An empty rxt skips the wait and succeeds.
                while ((btBytes.length < rxt.length) && (System.currentTimeMillis() - time <= timeout))
                {
                    Thread.sleep(1);
                }
                if (btBytes.length >= rxt.length)
                {
                    returnVal = true;
                    // Data was received. Verify contents
                    for (int i = 0; i < rxt.length; i++)
                    {
                        if (btBytes[i] != rxt[i])
                        {
                            returnVal = false;
                        }
                        // rxt is overwritten with what arrived, even on a mismatch. Example:
                        // expected {1, 2} and received {1, 3, 9} gives false, and rxt becomes {1,
                        // 3}; the extra byte is not copied.
                        rxt[i] = btBytes[i];
                    }
                }
                else
                {
                    // Timed out before Rx byte count was reached.
                    returnVal = false;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including an interrupted sleep, gives false. finally still restores
            // the mode and clears txing.
            returnVal = false;
        }
        finally
        {
            btService.bleCommandMode = bleCommandMode;
            txing = false;
        }

        return returnVal;
    }


    /**
     * Waits only for a byte count, with no content check; on success the reply stays in btBytes
     * for the caller to read. An rxLength of 0 or less succeeds as soon as the write does.
     */
    public boolean txCommand(byte[] txt, int rxLength, long timeout)
    {
        boolean sentOK, returnVal;
        boolean bleCommandMode;

        bleCommandMode = btService.bleCommandMode;
        btService.bleCommandMode = false;

        if (txing) return false;
        txing = true;

        try
        {
            // Send bytes and wait for response
            time = System.currentTimeMillis();
            btBytes = new byte[0];
            sentOK = btService.writeBytes(txt);
            if (!sentOK)
            {
                returnVal = false;

            }
            else
            {
                returnVal = false;
                while ((btBytes.length < rxLength) && (System.currentTimeMillis() - time <= timeout))
                {
                    Thread.sleep(1);
                }
                if (btBytes.length >= rxLength)
                {
                    returnVal = true;
                }
                else
                {
                    // Timed out before Rx byte count was reached.
                    returnVal = false;
                }
            }
        }
        catch (Exception e)
        {
            returnVal = false;
        }
        finally
        {
            btService.bleCommandMode = bleCommandMode;
            txing = false;
        }

        return returnVal;
    }

    /**
     * String variant. It does not take or release the txing flag, and its wait is fixed at TIMEOUT
     * rather than taking a timeout. With rxt null, it waits 10 ms and returns the result of the
     * write. With rxt given, contents are compared but rxt is not overwritten.
     */
    public boolean txCommand(String txt, byte[] rxt)
    {
        boolean sentOK, returnVal;
        boolean bleCommandMode;
        bleCommandMode = btService.bleCommandMode;
        btService.bleCommandMode = false;

        try
        {
            // Send bytes and wait for response
            time = System.currentTimeMillis();
            btBytes = new byte[0];
            sentOK = btService.writeString(txt);
            returnVal = sentOK;
            if (!sentOK)
            {
                // Returning from inside try still runs finally, so bleCommandMode is restored on
                // this path too.
                return false;
            }
            else if (rxt == null)
            {
                Thread.sleep(10);
                if (btBytes.length > 0)
                {
                    for (byte b : btBytes)
                    {

                    }
                }
            }
            else
            {
                returnVal = false;
                // Same wait as the byte-array variant, but fixed at TIMEOUT. A reply that stays
                // too short returns false from the else below.
                while ((btBytes.length < rxt.length) && (System.currentTimeMillis() - time <= TIMEOUT))
                {
                    Thread.sleep(1);
                }
                if (btBytes.length >= rxt.length)
                {
                    returnVal = true;
                    // Data was received. Verify contents
                    for (int i = 0; i < rxt.length; i++)
                    {
                        if (btBytes[i] != rxt[i])
                        {
                            returnVal = false;
                        }
                    }
                }
                else return false;
            }
        }
        catch (Exception e)
        {
            returnVal = false;
        }
        finally
        {
            btService.bleCommandMode = bleCommandMode;
        }
        return returnVal;
    }

    /**
     * Takes the same steps as hideKeyboard.
     */
    private void closeKeyboard()
    {
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Long toast, used here when opening the tricks socket fails.
     */
    private void msg(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the activity itself, so anonymous listeners such as the one in showBleError can pass
     * it where a Context is needed.
     */
    public Context getContext()
    {
        return this;
    }

    /**
     * Returning true marks the tapped item as selected in the bar. The default false for unknown
     * ids leaves the selection as it was.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener =
            new BottomNavigationView.OnNavigationItemSelectedListener()
            {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.nav_contact_support:
                            // The help page link is handed to whichever app handles ACTION_VIEW
                            // for it.
                            Uri uri = Uri.parse("https://shop.vendor.example/pages/instructions-af");
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(viewIntent);
                            return true;
                        case R.id.nav_ble_connections:
                            bleButtonPushed = true;
                            connectSaved();
                            return true;
                        case R.id.nav_control:
                            openFragment(ledControl.newInstance());
                            return true;
                        case R.id.nav_designer:
                            openFragment(Designer.newInstance(""));
                            return true;
                        case R.id.nav_settings:
                            openFragment(Settings.newInstance());
                            return true;
                        default:
                            return false;
                    }
                }
            };
}
