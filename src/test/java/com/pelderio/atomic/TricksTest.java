/*
 * Exercises the trick screens against a TrickDevice wrapped around one LED device; it logs each
 * string the app sends in received. openTricks opens a list holding one trick. record then needs
 * the Tricks screen, and test needs the done screen that record leaves. The shown screen is
 * whichever fragment sits in content_frame. The app reads the device on a background thread, so
 * until polls each condition while idling the looper.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelderio.atomic.stubs.LedDevice;
import com.pelderio.atomic.stubs.TrickDevice;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The trick screens on the device's serial socket. */
public class TricksTest extends AppTest {

    private TrickDevice tricks;

    private void openTricks() throws Exception {
        LedDevice led = device(1, 5, 1, 2);
        tricks = new TrickDevice(led);
        tricks.tricks.add(new TrickDevice.Trick("Spin", 90, 4));
        start(led);
        shadowOf(activity).clickMenuItem(R.id.tricks);
        // Also waiting on the row count ensures the list has been filled from the device, not just
        // that the fragment exists.
        until(() -> shown() instanceof TricksMain && rows().getChildCount() == tricks.tricks.size());
    }

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private TableLayout rows() {
        return (TableLayout) view(R.id.tlTrickList);
    }

    private View cell(int row, int column) {
        return ((TableRow) rows().getChildAt(row)).getChildAt(column);
    }

    private String lastSent() {
        return tricks.received.get(tricks.received.size() - 1);
    }

    /**
     * Gives up after 1000 rounds of 10 ms idling plus a 2 ms sleep, then fails through the final
     * assert.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    /** From the Tricks screen: Record, then Start, to the done screen. */
    private void record() throws Exception {
        view(R.id.bRecordTrick).performClick();
        until(() -> shown() instanceof TrickStart);
        // Start sends "Y" at once. The countdown then moves one step per second; at Stop it sends
        // "G", and the done screen follows 3 s later.
        view(R.id.trickStart).performClick();
        assertEquals("Y", lastSent());
        for (String count : new String[] {"3", "2", "1", "GO!"}) {
            assertEquals(count, text(R.id.trickCountDown));
            idle(1000);
        }
        assertEquals("Stop", text(R.id.trickCountDown));
        assertEquals("G", lastSent());
        idle(3000);
        assertTrue(shown() instanceof trickDoneRecording);
    }

    /** From the done screen: Test, then Start, to the score screen. */
    private void test() throws Exception {
        view(R.id.trickTest).performClick();
        idle(100);
        view(R.id.trickStart).performClick();
        for (int second = 0; second < 4; second++) idle(1000);
        until(() -> shown() instanceof TrickShowScore);
        // Testing sends "R" and then "M", the last two strings the device got.
        assertEquals("R", tricks.received.get(tricks.received.size() - 2));
        assertEquals("M", lastSent());
    }

    /**
     * Counts live reader threads of TricksMain by class name; zero shows the reader stopped when
     * the list was left.
     */
    private static long readersOfTricksMain() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("com.pelderio.atomic.TricksMain$ConnectedThread")).count();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void mainListsTricksLinksAndSteps() throws Exception {
        openTricks();
        View right = view(R.id.patternRight);
        // On a 360 by 640 dp screen, the right pattern arrow must get a width and fit inside its
        // parent.
        assertTrue(right.getWidth() > 0 && right.getRight() <= ((View) right.getParent()).getWidth());
        // Names are left-justified and padded to 20 characters, and the next cell joins the
        // trick's two numbers with a colon.
        assertEquals(String.format("%-20s", "Spin"), ((TextView) cell(0, 0)).getText().toString());
        assertEquals("90:4", ((TextView) cell(0, 1)).getText().toString());

        view(R.id.groupRight).performClick();
        assertEquals("M2=2;1=1;", lastSent());
        until(() -> text(R.id.groupText).equals("2"));
        view(R.id.patternRight).performClick();
        until(() -> text(R.id.patternText).equals("2"));
        view(R.id.patternRight).performClick();
        until(() -> text(R.id.patternText).equals("3"));
        view(R.id.groupLeft).performClick();
        until(() -> text(R.id.groupText).equals("1"));
        assertEquals(3, tricks.pattern);

        cell(0, 2).performClick();
        // Assigning sends "A" followed by the bytes 0, 1 and 3, and one more string comes after
        // it. The device then stores group 1 and pattern 3 for the trick.
        assertEquals("A\0\1\3", tricks.received.get(tricks.received.size() - 2));
        assertEquals(1, tricks.tricks.get(0).group);
        assertEquals(3, tricks.tricks.get(0).pattern);
        until(() -> rows().getChildCount() == 1);
        // The fourth column clears the assignment, setting the pattern back to 0.
        cell(0, 3).performClick();
        assertEquals(0, tricks.tricks.get(0).pattern);

        view(R.id.detectTricks).performClick();
        assertTrue(tricks.detecting);
        view(R.id.detectTricks).performClick();
        assertFalse(tricks.detecting);
        assertEquals("I", lastSent());

        view(R.id.recordNewTrick).performClick();
        // Leaving the list must end its reader thread before Tricks is shown.
        until(() -> readersOfTricksMain() == 0 && shown() instanceof Tricks);
        view(R.id.bRecordTrick).performClick();
        until(() -> shown() instanceof TrickStart);
    }

    /** Leaving during a countdown stops it; a recording then runs to the done screen. */
    @Test
    public void recordCountsDownToDoneScreen() throws Exception {
        openTricks();
        view(R.id.recordNewTrick).performClick();
        idle(100);
        view(R.id.bRecordTrick).performClick();
        until(() -> shown() instanceof TrickStart);
        view(R.id.trickStart).performClick();
        idle(1000);
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.nav_designer);
        idle(7000);
        assertNull(shown());
        assertEquals("Y", lastSent());

        shadowOf(activity).clickMenuItem(R.id.tricks);
        until(() -> shown() instanceof TricksMain);
        view(R.id.recordNewTrick).performClick();
        idle(100);
        assertTrue(shown() instanceof Tricks);
        record();
    }

    @Test
    public void testShowsScoreThenCancelOrSave() throws Exception {
        openTricks();
        tricks.testScore = 200;
        view(R.id.recordNewTrick).performClick();
        idle(100);
        record();
        test();
        assertEquals("200", text(R.id.trickScore));
        // Cancel discards the recording with a toast and returns to Tricks, so record can run
        // again at once.
        view(R.id.trickCancel).performClick();
        idle(100);
        assertEquals("Trick not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof Tricks);

        record();
        test();
        ((EditText) view(R.id.trickName)).setText("Loop");
        view(R.id.trickSave).performClick();
        // Save sends "S" followed by the name padded to 20 characters.
        assertEquals("SLoop                ", tricks.received.get(tricks.received.size() - 1));
        until(() -> shown() instanceof TricksMain && rows().getChildCount() == 2);
        assertEquals("200:3", ((TextView) cell(1, 1)).getText().toString());
    }
}
