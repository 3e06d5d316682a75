/*
 * Runs the pattern designer screen: text fields and buttons forward colour, size, undo and clear
 * to a DesignerPaintView and switch to the pattern gallery. When built by newInstance with a
 * non-empty URL string, it downloads that image on a background thread. Back on the UI thread it
 * resizes the grid to the image's height and width and copies the image in. The copy waits,
 * retrying every 100 ms, until the view has created its canvasBitmap.
 */
package com.pelderio.atomic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URL;

/**
 * The pattern designer: a grid to paint on, with colour, size, undo, clear and the pattern
 * gallery. Given a pattern's URL it loads that image into the grid.
 */
public class Designer extends Fragment {

    /**
     * Argument key holding the pattern URL; an empty value means a blank grid.
     */
    private static final String FILE_NAME = "fileName";

    private DesignerPaintView paintView;
    private EditText editColor, editHeight, editWidth;

    public static Designer newInstance(String fileName) {
        Designer fragment = new Designer();
        Bundle args = new Bundle();
        args.putString(FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.designer, container, false);
        paintView = (DesignerPaintView) myView.findViewById(R.id.paintView);
        editColor = (EditText) myView.findViewById(R.id.editColor);
        editHeight = (EditText) myView.findViewById(R.id.editHeight);
        editWidth = (EditText) myView.findViewById(R.id.editWidth);

        myView.findViewById(R.id.btnColor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Invalid text such as "" or "green-ish" ends in a toast and leaves the current
                // colour unchanged.
                try {
                    paintView.setColor(editColor.getText().toString());
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    msg("Unknown colour, use #RRGGBB");
                }
            }
        });
        myView.findViewById(R.id.btnResize).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // number turns blank or non-numeric text into 0, so one check covers missing, zero
                // and negative input; for example, an empty width field gives 0 and the grid stays
                // as it was.
                int height = number(editHeight), width = number(editWidth);
                if (height < 1 || width < 1) {
                    msg("Enter a height and a width of 1 or more");
                    return;
                }
                // Height comes first, matching the order of setSize's parameters.
                paintView.setSize(height, width);
            }
        });
        myView.findViewById(R.id.btnUndo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paintView.eraseLast();
            }
        });
        myView.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paintView.clearCanvas();
            }
        });
        myView.findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) getActivity()).openFragment(PatternGallery.newInstance());
            }
        });

        // No arguments at all is treated like an empty file name.
        String fileName = getArguments() == null ? "" : getArguments().getString(FILE_NAME, "");
        if (!fileName.isEmpty()) loadPattern(fileName);
        return myView;
    }

    private static int number(EditText field) {
        try {
            // Trimming lets " 20 " parse. Values outside int range throw NumberFormatException and
            // also become 0.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Fetches the image off the main thread, then draws it once the grid has its bitmap.
     */
    private void loadPattern(final String fileName) {
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                try {
                    // A string without a scheme makes new URL throw, and downloadFile may return
                    // null; both cases end in the "Could not load" toast.
                    byte[] bytes = PatternGallery.downloadFile(new URL(fileName));
                    if (bytes != null) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap pattern = bitmap;
                // Views may only be touched on the UI thread, so the result is posted to the view.
                paintView.post(new Runnable() {
                    public void run() {
                        if (pattern == null) {
                            msg("Could not load the pattern");
                        } else if (paintView.canvasBitmap == null) {
                            // Layout may not yet have created the bitmap, so the same Runnable
                            // reposts itself until it has.
                            paintView.postDelayed(this, 100);
                        } else {
                            // Sizing the grid to the image first gives one cell per image pixel; a
                            // 3x2 image yields width 3 and height 2.
                            paintView.setSize(pattern.getHeight(), pattern.getWidth());
                            paintView.loadBitmap(pattern);
                            paintView.invalidate();
                        }
                    }
                });
            }
        }).start();
    }

    private void msg(String s) {
        // The download can finish after the fragment is detached, when getActivity is null, so the
        // toast is skipped.
        if (getActivity() != null) Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
    }
}
