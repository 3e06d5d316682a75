/*
 * Supplies the rows of the pattern chooser dialog, each a pattern name with its thumbnail. The row
 * count comes from nameArray through the ArrayAdapter constructor. getView reads imageBM at the
 * same position, so imageBM must be at least as long as nameArray.
 */
package com.pelderio.atomic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PatternListAdapter extends ArrayAdapter {
    private final Activity context;
    private final Bitmap[] imageBM;
    private final String[] nameArray;

    public PatternListAdapter(Activity context, String[] nameArray, Bitmap[] imageBM) {
        super(context, R.layout.listitem_pattern, nameArray);

        this.context = context;
        this.imageBM = imageBM;
        this.nameArray = nameArray;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the view argument is not reused.
        View rowView = inflater.inflate(R.layout.listitem_pattern, null, true);

        TextView txtPattern = (TextView) rowView.findViewById(R.id.textNamePattern);
        ImageView imgPattern = (ImageView) rowView.findViewById(R.id.imagePattern);

        txtPattern.setText(nameArray[position]);
        imgPattern.setImageBitmap(imageBM[position]);
        return rowView;
    }
}
