/*
 * Paints on the Designer grid through real touch events and reads results back from canvasBitmap
 * pixels. Native graphics mode makes those pixels real. The tests cover painting a row of cells,
 * undoing the last cell, clearing, resizing while keeping the drawing, and rejecting bad size or
 * colour input.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Drawing on the Designer's grid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignerTest extends AppTest {

    private DesignerPaintView grid;

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private void type(int field, String text) {
        ((EditText) view(field)).setText(text);
    }

    private void open() {
        start();
        activity.openFragment(Designer.newInstance(""));
        idle(100);
        grid = (DesignerPaintView) view(R.id.paintView);
        assertNotNull(grid.canvasBitmap);
    }

    private int cell(int x, int y) {
        // Samples the centre of a cell; with pixwidth 40, cell (1, 2) is read at (60, 100).
        return grid.canvasBitmap.getPixel(x * grid.pixwidth + grid.pixwidth / 2, y * grid.pixwidth + grid.pixwidth / 2);
    }

    /** A finger put down on cell (x0, y) and dragged to cell (x1, y). */
    private void drag(int x0, int x1, int y) {
        long now = SystemClock.uptimeMillis();
        // The +1 puts each touch just inside a cell's left edge, and one MOVE is sent per cell
        // crossed.
        float cy = y * grid.pixwidth + grid.pixwidth / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0 * grid.pixwidth + 1, cy, 0));
        for (int x = x0; x <= x1; x++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x * grid.pixwidth + 1, cy, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1 * grid.pixwidth + 1, cy, 0));
    }

    @Test
    public void dragPaintsCellsUndoAndClearBlackThem() {
        open();
        type(R.id.editColor, "#00FF00");
        view(R.id.btnColor).performClick();
        drag(1, 3, 2);
        assertEquals(Color.GREEN, cell(1, 2));
        assertEquals(Color.GREEN, cell(3, 2));
        // Cells never painted are still transparent, while undo and clear paint cells black.
        assertEquals(Color.TRANSPARENT, cell(4, 2));

        // Undo blackens only the last painted cell, (3, 2); cell (2, 2) keeps its green.
        view(R.id.btnUndo).performClick();
        assertEquals(Color.BLACK, cell(3, 2));
        assertEquals(Color.GREEN, cell(2, 2));
        drag(3, 3, 2);
        assertEquals(Color.GREEN, cell(3, 2));

        view(R.id.btnClear).performClick();
        assertEquals(Color.BLACK, cell(1, 2));
    }

    @Test
    public void resizeKeepsDrawingAndBadInputChangesNothing() {
        open();
        type(R.id.editColor, "#FF0000");
        view(R.id.btnColor).performClick();
        drag(0, 0, 0);
        // Resizing to 20x20 scales the old picture: the one red cell now covers cells (0, 0) to
        // (1, 1), and (2, 2) is black.
        type(R.id.editHeight, "20");
        type(R.id.editWidth, "20");
        view(R.id.btnResize).performClick();
        assertEquals(20, grid.width);
        assertEquals(Color.RED, cell(0, 0));
        assertEquals(Color.RED, cell(1, 1));
        assertEquals(Color.BLACK, cell(2, 2));

        // An empty width is rejected with a toast, and the cell size stays the same.
        int pixwidth = grid.pixwidth;
        type(R.id.editWidth, "");
        view(R.id.btnResize).performClick();
        assertEquals("Enter a height and a width of 1 or more", ShadowToast.getTextOfLatestToast());
        assertEquals(pixwidth, grid.pixwidth);

        // Each bad colour gives a toast and keeps red as the current colour, which the drag at (5,
        // 5) shows.
        for (String colour : new String[] {"", "green-ish"}) {
            ShadowToast.reset();
            type(R.id.editColor, colour);
            view(R.id.btnColor).performClick();
            assertEquals("Unknown colour, use #RRGGBB", ShadowToast.getTextOfLatestToast());
        }
        drag(5, 5, 5);
        assertEquals(Color.RED, cell(5, 5));
    }
}
