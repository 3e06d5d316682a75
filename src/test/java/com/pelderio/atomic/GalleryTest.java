/*
 * Serves pattern folders from a temporary directory through PatternServer and walks the gallery's
 * three choosers: pack, folder and pattern. The walk starts from the Designer after the server
 * address is saved in Settings. Downloads run off the main thread, so until alternates looper
 * idling with real sleeps. Tests cover loading a chosen pattern cell by cell, thumbnails served
 * from the app's files directory, error dialogs and single dialogs per step.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelderio.atomic.stubs.PatternServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Settings, the pattern gallery on the stand-in server, a pattern into the Designer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTest {

    /**
     * Six opaque colours laid out row by row for a 3x2 image.
     */
    private static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PatternServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Two packs; pack "Sports" holds two folders; folder "Balls" holds two 3x2 patterns. */
    private File serve() throws Exception {
        // Two packs, Sports and Stars; Sports holds two folders, and only Balls holds images.
        File balls = folder.newFolder("Sports", "Balls");
        folder.newFolder("Sports", "Hoops");
        folder.newFolder("Stars");
        for (String name : new String[] {"ball.png", "net.png"}) {
            BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
            // With scan width 3, entry i lands at (i % 3, i / 3).
            image.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
            ImageIO.write(image, "png", new File(balls, name));
        }
        server = new PatternServer(folder.getRoot());
        return balls;
    }

    private void nav(int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(item);
        idle(100);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2000 times, idling 10 ms and sleeping 2 ms so that background downloads can
        // progress; the check after the loop fails the test on timeout.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog awaitAlert(String title) throws InterruptedException {
        // Requires a dialog that is showing and has this title, since the latest dialog may be a
        // dismissed one.
        until(() -> alert() != null && alert().isShowing() && title.equals(shadowOf(alert()).getTitle().toString()));
        return alert();
    }

    private void saveServer(String address) {
        nav(R.id.nav_settings);
        ((EditText) screen().getView().findViewById(R.id.editServerPath)).setText(address);
        screen().getView().findViewById(R.id.btnSaveSettings).performClick();
    }

    /** Walks pack, folder and pattern list; returns the pattern list. */
    private AlertDialog walk() throws InterruptedException {
        galleryFromDesigner();
        AlertDialog packs = awaitAlert("Choose Pattern Pack");
        assertEquals("Stars", packs.getListView().getAdapter().getItem(1));
        shadowOf(packs).clickOnItem(0);
        AlertDialog folders = awaitAlert("Choose A Folder");
        assertEquals(2, folders.getListView().getAdapter().getCount());
        shadowOf(folders).clickOnItem(0);
        AlertDialog patterns = awaitAlert("Choose A Pattern");
        ListAdapter list = patterns.getListView().getAdapter();
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getView(i, null, null);
            assertEquals(i == 0 ? "ball.png" : "net.png", ((TextView) row.findViewById(R.id.textNamePattern)).getText().toString());
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imagePattern)).getDrawable()).getBitmap();
            // Thumbnails are 80x80 whatever the image size, here 3x2.
            assertEquals(80, thumbnail.getWidth());
            assertEquals(80, thumbnail.getHeight());
        }
        return patterns;
    }

    @Test
    public void galleryOnTheSavedServerLoadsChosenPatternIntoDesigner() throws Exception {
        File balls = serve();
        start();
        saveServer(server.base());
        assertEquals(server.base(), app.getSharedPreferences("settings", 0).getString("serverPath", null));

        // Item 1 is net.png; both images hold the same pixels.
        shadowOf(walk()).clickOnItem(1);
        idle(100);
        DesignerPaintView grid = (DesignerPaintView) screen().getView().findViewById(R.id.paintView);
        // Polls because the image loads on a background thread.
        until(() -> grid.width == 3 && grid.height == 2);
        idle(100);
        int pix = grid.pixwidth;
        for (int i = 0; i < PIXELS.length; i++) {
            int x = i % 3, y = i / 3;
            assertEquals(PIXELS[i], grid.canvasBitmap.getPixel(x * pix + pix / 2, y * pix + pix / 2));
        }

        // The gallery keeps listed images in the app's files directory under names joined with
        // underscores, for example patterns_Sports_Balls_ball.png.
        assertTrue(new File(app.getFilesDir(), "patterns_Sports_Balls_ball.png").isFile());
        // The served images become empty files, yet the next walk still finds 80x80 thumbnails.
        for (File image : balls.listFiles()) assertTrue(image.delete() && image.createNewFile());
        walk();
    }

    private void galleryFromDesigner() {
        nav(R.id.nav_designer);
        screen().getView().findViewById(R.id.btnGallery).performClick();
        idle(100);
    }

    private static long showing(String title) {
        // Counts showing dialogs with the title, so a duplicate chooser is caught.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    /**
     * Server down, then an address without "http://": each shows Error; then one chooser. A
     * thumbnail that fails shows no list; once it is back, one list with it.
     */
    @Test
    public void serverErrorsShowErrorWhoseOkOpensDesigner() throws Exception {
        File balls = serve();
        server.stop();
        start();
        for (String address : new String[] {server.base(), server.base().substring("http://".length())}) {
            saveServer(address);
            galleryFromDesigner();
            press(awaitAlert("Error"), DialogInterface.BUTTON_POSITIVE);
            assertTrue(screen() instanceof Designer);
        }
        server = new PatternServer(folder.getRoot());
        saveServer(server.base());
        galleryFromDesigner();
        awaitAlert("Choose Pattern Pack");
        // After extra idling, exactly one pack chooser is showing.
        idle(500);
        assertEquals(1, showing("Choose Pattern Pack"));

        File net = new File(balls, "net.png");
        File saved = new File(folder.getRoot(), "net.png");
        assertTrue(net.renameTo(saved));
        // net.png becomes a link to a missing file, so fetching it fails and no pattern list is
        // shown at all.
        Files.createSymbolicLink(net.toPath(), saved.toPath().resolveSibling("gone.png"));
        shadowOf(alert()).clickOnItem(0);
        shadowOf(awaitAlert("Choose A Folder")).clickOnItem(0);
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        // With the file restored, the walk shows exactly one pattern list.
        assertTrue(net.delete() && saved.renameTo(net));
        walk();
        idle(500);
        assertEquals(1, showing("Choose A Pattern"));
    }
}
