/*
 * Stand-in for the phone's part under Robolectric: Bluetooth switched on, the service that the
 * manifest names made bindable (as the system binds it), devices saved as the register screen
 * saves them, and a user who grants each permission the app asks for.
 */
package com.pelderio.atomic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelderio.atomic.BluetoothLeService;
import com.pelderio.atomic.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public final class Host {

    private Host() {
    }

    /** Switches Bluetooth on and lets the app bind BluetoothLeService. */
    public static BluetoothLeService prepare(Application app) {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /** Saves the devices in the "ble" preferences, as registering them does. */
    public static void register(Context context, LedDevice... devices) {
        SharedPreferences.Editor editor = context.getSharedPreferences("ble", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < devices.length; i++) {
            editor.putString("bluetoothAddress" + i, devices[i].address());
            editor.putString("bluetoothName" + i, devices[i].device.getName());
        }
        editor.putInt("connCount", devices.length).commit();
    }

    /**
     * Launches MainActivity and answers each permission request it makes, granting it, through
     * the same result path the system's permission screen uses.
     */
    public static ActivityController<MainActivity> start(boolean print) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
            if (names == null) continue;
            shadowOf(activity.getApplication()).grantPermissions(names);
            if (print) System.out.println("permission asked and granted: " + String.join(", ", names));
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results));
            ShadowLooper.idleMainLooper();
        }
        return controller;
    }

    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
}
