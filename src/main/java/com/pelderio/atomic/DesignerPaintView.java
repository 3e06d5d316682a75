/*
 * Provides a grid-based pixel painting view. Each touch is snapped to the center of a cell and
 * drawn as a square point one cell wide into an offscreen bitmap, which onDraw copies to the
 * screen. setSize sets the grid in cells and the cell size pixwidth, rescales the existing drawing
 * into a new grid and paints the area outside the grid with colorPrimaryDark. A 100-slot ring of
 * recent points lets eraseLast paint them black in reverse order. A palette of at most 255 colors
 * is checked on a touch only while colorDirty is set. A one-shot layout listener creates the
 * bitmap and then sets a 10×10 grid.
 */
package com.pelderio.atomic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import java.util.Arrays;

public class DesignerPaintView extends View {

    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint, canvasPaint;
    //initial color
    private int paintColor = 0xFF0000FF;
    //canvas
    public Canvas drawCanvas;
    //canvas bitmap
    public Bitmap canvasBitmap;
    /**
     * Grid size in cells, not pixels. The layout listener replaces the 5×5 default with 10×10.
     */
    public int height = 5, width = 5;
    /**
     * Pixel extent of the grid, cells times pixwidth. It stays 0 until setSize runs with a bitmap;
     * touches beyond it are rejected.
     */
    private int canvasHeight = 0, canvasWidth = 0;
    private int canvasHeightMax = 0, canvasWidthMax = 0;
    public int pixwidth = 0;
    public int numberColors = 0;
    /**
     * Has 256 slots, but addColor stops growing it at 255 entries.
     */
    public int[] colorPalette = new int[256];
    private boolean colorDirty = true;
    private boolean countColors = false;

    public DesignerPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();

        setDrawingCacheEnabled(true);
    }

    //Set the painting color
    public void setPaintColor(int newColor){
        paintColor = newColor;
        drawPaint.setColor(paintColor);
        if (countColors)
            colorDirty = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);

        canvasHeightMax = h;
        canvasWidthMax = w;
        // The first call comes before the bitmap exists. setSize then only computes pixwidth,
        // because pixwidth was still 0.
        setSize(height, width);

    }
    //view assigned to canvas
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        canvas.drawPath(drawPath, drawPaint);
  }

    private void setup(){


        drawPath = new Path();

        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        // With anti-aliasing off, a square cap and stroke width pixwidth, a point fills exactly
        // one cell.
        drawPaint.setAntiAlias(false);
        drawPaint.setStrokeWidth(20);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.MITER);
        drawPaint.setStrokeCap(Paint.Cap.SQUARE);
        canvasPaint = new Paint(Paint.DITHER_FLAG);

        // Value 0 occupies the first palette slot, so numberColors starts at 1.
        colorPalette[0]=0;
        numberColors=1;

        for (int i=0;i<100;i++)
        {
            xHistory[i]=0;
            yHistory[i]=0;
        }
        historyPos=-1;

        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive() ) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
                public void onGlobalLayout ()

                {
                    // Removed at once so the bitmap and canvas are created only on the first
                    // layout.
                    DesignerPaintView.this.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    canvasHeightMax = getHeight();
                    canvasWidthMax = getWidth();

                    if ((canvasHeightMax>0)&&(canvasWidthMax>0)) {
                        canvasBitmap = Bitmap.createBitmap(canvasWidthMax,canvasHeightMax, Bitmap.Config.ARGB_8888);
                        drawCanvas = new Canvas(canvasBitmap);

                        setSize(10,10);
                    }
                }
            });
        }
    }

    private float[] xHistory = new float[100];
    private float[] yHistory = new float[100];
    private int historyPos=-1;
    private float xTouchLast=0;
    private float yTouchLast=0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean addIt = true;
        float touchX = event.getX();
        float touchY = event.getY();

        // Points right of or below the grid are ignored, so the filled margin is never painted on.
        if (touchX>canvasWidth)
            addIt = false;
        if (touchY>canvasHeight)
            addIt = false;

        if (!addIt)
            return false;

        // The palette check runs only after a color change marked it dirty. A failed add leaves
        // colorDirty set, so the next touch checks again.
        if (colorDirty) {
            addIt = addColor(paintColor);
            if (addIt)
                colorDirty = false;
        }


        if (addIt) {
            // Snap the touch point to the center of its grid cell
            touchX = (float)(touchX-touchX%pixwidth+Math.floor(pixwidth/2));
            touchY = (float)(touchY-touchY%pixwidth+Math.floor(pixwidth/2));


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new stroke fills the cell it starts in, even the one the last stroke ended
                    // in, so a tap alone fills a cell: the last point is put 2 pixels off the grid.
                    xTouchLast = -2;
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    // Moves that stay in the same cell snap to the same center and are skipped, so
                    // one cell is drawn and recorded only once per pass.
                    if ((Math.abs(touchX-xTouchLast)<2)&&(Math.abs(touchY-yTouchLast)<2))
                        return false;

                    xTouchLast = touchX;
                    yTouchLast = touchY;
                    drawCanvas.drawPoint(touchX, touchY, drawPaint);
                    historyPos = historyPos+1;
                    // Wraps the history as a ring, so only the latest 100 points can be erased.
                    if (historyPos>=100)
                        historyPos = 0;
                    xHistory[historyPos]=touchX;
                    yHistory[historyPos]=touchY;


                    break;
                case MotionEvent.ACTION_UP:
                    drawPath.reset();

                    break;
                default:
                    return false;
            }
        }

        else
        {
            // Even when the palette is full, the view is still invalidated and the event consumed.
            Toast.makeText(getContext(),"Sorry, you've used the maximum number of colors.  Please select a color already in your drawling.", Toast.LENGTH_LONG).show();
        }
        invalidate();



        return true;

    }

    /**
     * Paints one cell of pixwidth per source pixel (i, j), so loadFrom must be at least width by
     * height pixels.
     */
    public void loadBitmap(Bitmap loadFrom){
        for (int i=0;i<width;i++)
        {
            for (int j=0;j<height;j++)
            {
                Paint rectPaint = new Paint();
                Rect rectangle = new Rect(i*pixwidth,j*pixwidth,i*pixwidth+pixwidth,j*pixwidth+pixwidth);
                rectPaint.setStyle(Paint.Style.FILL);
                rectPaint.setColor(loadFrom.getPixel(i,j));
                drawCanvas.drawRect(rectangle, rectPaint);

            }
        }

    }

    /**
     * Appends theColor if it is new and room remains. Returns false only when 255 colors are held
     * and theColor is not among them.
     */
    private boolean addColor(int theColor){

        boolean colorFound = false;

        boolean canAddColor = true;

        for (int i=0;i<numberColors;i++)
        {
            if (theColor==colorPalette[i])
                colorFound = true;
        }

        // A new color is added only while fewer than 255 are held. Once full, a known color is
        // still accepted.
        if ((numberColors<255)) {
            if (!colorFound)
                colorPalette[numberColors++] = theColor;
        }
        else {
            if (!colorFound)
                canAddColor = false;
        }

        return canAddColor;
    }

    public void setColor(String newColor){
        //set color
        invalidate();
        paintColor = Color.parseColor(newColor);
        drawPaint.setColor(paintColor);
    }

    /**
     * Takes the smaller of the per-cell sizes that fit the view's height and width, so the whole
     * grid fits. On later calls it crops the old grid, shrinks it to one pixel per cell, repaints
     * black, scales it back up cell by cell and clears the point history, whose coordinates no
     * longer match.
     */
    public void setSize(int originalHeight, int originalWidth) {
        int oldWidth;

        oldWidth = pixwidth;

        height = originalHeight;
        width = originalWidth;

        // Example: a 1080×1500 view with a 10×10 grid gives 150 > 108, so pixwidth is 108 and the
        // grid fills 1080×1080.
        if ((canvasHeightMax / originalHeight) > (canvasWidthMax / originalWidth))
            pixwidth = (int)Math.floor(canvasWidthMax / originalWidth);
        else
            pixwidth = (int)Math.floor(canvasHeightMax / originalHeight);

        drawPaint.setStrokeWidth(pixwidth);

        // The first computation returns here, before the bitmap or canvas is touched.
        if (oldWidth==0)
            return;

        // The first sizing after the bitmap exists has no old grid to copy. It only sets the grid
        // extent and fills the margin.
        if ((canvasWidth <= 0) || (canvasHeight <= 0)) {
            canvasHeight = height * pixwidth;
            canvasWidth = width * pixwidth;

            fillOutside();

            return;
        }

        // Clamped so the crop never goes outside the bitmap.
        if (canvasHeight>canvasBitmap.getHeight())
            canvasHeight = canvasBitmap.getHeight();
        if (canvasWidth>canvasBitmap.getWidth())
            canvasWidth = canvasBitmap.getWidth();

        Bitmap tempBitmap = Bitmap.createBitmap(canvasBitmap, 0,0, canvasWidth, canvasHeight);

        canvasHeight = height * pixwidth;
        canvasWidth = width * pixwidth;

        // Filtered scaling averages each old area into one pixel, and loadBitmap then expands each
        // pixel back into a cell.
        Bitmap oldCropped = Bitmap.createScaledBitmap(tempBitmap, width, height, true);

        drawCanvas.drawColor(Color.BLACK);
        loadBitmap(oldCropped);

        //cleanup
        for (int c=0;c<100;c++)
        {
            xHistory[c]=0;
            yHistory[c]=0;
        }
        historyPos=-1;

        fillOutside();

    }

    /**
     * Paints the newest recorded point black with the stroke paint, restores the current color and
     * steps back one slot.
     */
    public void eraseLast(){
        if (historyPos<0)
            return;

        float lastX = xHistory[historyPos];
        float lastY = yHistory[historyPos];

        // A cleared slot holds 0. A snapped point lies at least half a cell from the edge, so 0
        // marks an empty slot whenever pixwidth is 2 or more.
        if ((lastX==0)||(lastY==0))
            return;

        drawPaint.setColor(Color.BLACK);
        drawCanvas.drawPoint(lastX, lastY, drawPaint);
        historyPos = historyPos-1;
        // Wraps back to slot 99, so up to 100 points can be undone in turn.
        if (historyPos<0)
            historyPos = 99;

        drawPath.reset();
        drawPaint.setColor(paintColor);

        invalidate();

    }

    public void clearCanvas()
    {
        // Resets to 10×10 first. That rescales the old drawing, which the black fill below then
        // covers.
        setSize(10,10);
        drawCanvas.drawColor(Color.BLACK);
        for (int i=0;i<100;i++)
        {
            xHistory[i]=0;
            yHistory[i]=0;
        }
        historyPos=-1;
        invalidate();
        fillOutside();
    }

    /**
     * Fills the strips right of and below the grid, up to the full view size, with
     * colorPrimaryDark.
     */
    private void fillOutside(){
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));

        Rect fillRight = new Rect(canvasWidth, 0, canvasWidthMax,canvasHeightMax);
        drawCanvas.drawRect(fillRight, rectPaint);

        Rect fillBottom = new Rect(0, canvasHeight, canvasWidthMax, canvasHeightMax);
        drawCanvas.drawRect(fillBottom, rectPaint);

        invalidate();
    }

}
