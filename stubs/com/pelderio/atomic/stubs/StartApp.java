/*
 * The start under Robolectric (the host here): one stand-in LED device saved and in range, the
 * phone's part done by Host, then MainActivity launched and run to its end. It prints each
 * dialog and screen it passes, and each dialog still showing at its end (which fails it), and
 * saves a screenshot of the window to target/start.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
package com.pelderio.atomic.stubs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.pelderio.atomic.MainActivity;
import com.pelderio.atomic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        LedDevice device = new LedDevice(app, "00:11:22:33:44:55", "Atomic12345", 5, 1, 2);
        Host.prepare(app);
        Host.register(app, device);

        MainActivity activity = Host.start(true).get();
        int dialogsShown = 0;
        String screen = "";
        for (int step = 0; step < 50; step++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsShown < dialogs.size(); dialogsShown++) {
                Dialog dialog = dialogs.get(dialogsShown);
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
            androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.flFragment);
            String now = shown == null ? "none" : shown.getClass().getSimpleName();
            if (!now.equals(screen)) System.out.println("screen: " + (screen = now));
        }
        System.out.println("device mode after start: group " + device.group + ", item " + device.item
                + ", speed " + device.speed + ", hue " + device.hue);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        int left = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            left++;
            System.out.println("dialog still showing: " + shadowOf((AlertDialog) dialog).getTitle());
        }
        assertEquals("ledControl", screen);
        assertEquals("dialogs left showing", 0, left);
    }
}
