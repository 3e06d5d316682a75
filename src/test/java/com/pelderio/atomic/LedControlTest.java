/*
 * Starts the app with two LED devices that report the same mode, then checks that the LED control
 * screen shows that mode and that each menu click or slider move reaches both devices. A selected
 * menu entry is shown by an orange background and every other entry by blue.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;

/** The LED control screen with two devices connected. */
public class LedControlTest extends AppTest {

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private int color(int id) {
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    /**
     * Views are found by name through reflection on R.id, so "menu_group_" with count 13 checks
     * menu_group_0 to menu_group_12, and only the one at index orange may be orange.
     */
    private void assertOrangeOnly(String prefix, int count, int orange) throws Exception {
        for (int i = 0; i < count; i++) {
            int id = R.id.class.getField(prefix + i).getInt(null);
            assertEquals(prefix + i, ContextCompat.getColor(app, i == orange ? R.color.ahorange : R.color.ahblue), color(id));
        }
    }

    @Test
    public void mirrorsReportedModeThenSendsChangesToEveryDevice() throws Exception {
        LedDevice first = device(1, 5, 1, 2), second = device(2, 5, 1, 2);
        for (LedDevice device : new LedDevice[] {first, second}) {
            device.group = 3;
            device.item = 5;
            device.hue = 10;
            device.speed = 6;
        }
        start(first, second);
        assertOrangeOnly("menu_group_", 13, 3);
        // The item menu is offset by one from the device: item 5 lights menu_item_4, and below,
        // clicking menu_item_6 sends item 7, while groups match directly.
        assertOrangeOnly("menu_item_", 19, 4);
        assertEquals(10, ((SeekBar) view(R.id.seekBar_color)).getProgress());
        // The speed slider runs opposite to the device: speed 6 shows as progress 3, and progress
        // 2 is sent as 7, each pair summing to 9.
        assertEquals(3, ((SeekBar) view(R.id.seekBar_speed)).getProgress());

        view(R.id.menu_group_4).performClick();
        view(R.id.menu_item_6).performClick();
        ((SeekBar) view(R.id.seekBar_speed)).setProgress(2);
        ((SeekBar) view(R.id.seekBar_color)).setProgress(20);
        for (LedDevice device : new LedDevice[] {first, second}) {
            assertEquals(4, device.group);
            assertEquals(7, device.item);
            assertEquals(7, device.speed);
            assertEquals(20, device.hue);
        }
        assertOrangeOnly("menu_group_", 13, 4);
        assertOrangeOnly("menu_item_", 19, 6);

        // The colour buttons set the hue outright, 32 for white and 33 for rainbow, and the white
        // button stays orange only until another colour is chosen.
        view(R.id.btnWhite).performClick();
        assertEquals(32, second.hue);
        assertEquals(ContextCompat.getColor(app, R.color.ahorange), color(R.id.btnWhite));
        view(R.id.btnRainbow).performClick();
        assertEquals(33, second.hue);
        assertEquals(ContextCompat.getColor(app, R.color.ahblue), color(R.id.btnWhite));
    }
}
