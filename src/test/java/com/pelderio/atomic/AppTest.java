/*
 * Serves as the base class for the Robolectric tests. Each test gets the application object, can
 * launch MainActivity through Host with devices already saved, and moves the paused main looper by
 * hand. Posted work and local broadcasts run only inside idle. Helpers read the fragment shown in
 * flFragment and the most recent AlertDialog.
 */
package com.pelderio.atomic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.pelderio.atomic.stubs.Host;
import com.pelderio.atomic.stubs.LedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Launches the app as the phone does, with stand-in devices saved. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Local broadcasts outlive a test: the activity's receivers go with it. */
    @After
    public void destroyApp() {
        if (controller != null) controller.destroy();
    }

    LedDevice device(int n, int hi, int mid, int lo) {
        // n must be one digit to keep the address valid; n = 1 gives 00:11:22:33:44:51 named
        // Atomic12341. The three numbers come back as the version bytes in BluetoothLeServiceTest.
        return new LedDevice(app, "00:11:22:33:44:5" + n, "Atomic1234" + n, hi, mid, lo);
    }

    /** Starts the app with these devices saved and lets the start run for five seconds. */
    MainActivity start(LedDevice... saved) {
        // Host.prepare runs before the devices are registered, and both happen before the activity
        // starts.
        Host.prepare(app);
        Host.register(app, saved);
        controller = Host.start(false);
        activity = controller.get();
        idle(5000);
        return activity;
    }

    static void idle(long millis) {
        // Runs every main-looper task due within the given time, advancing the fake clock.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    androidx.fragment.app.Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flFragment);
    }

    static AlertDialog alert() {
        // The latest dialog created, which may already have been dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles so that work posted by the click handler runs before the test checks anything.
        idle(100);
    }
}
