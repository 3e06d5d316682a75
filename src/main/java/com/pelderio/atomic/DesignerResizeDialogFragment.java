/*
 * Builds its dialog only through the DialogFragment default and adds no behavior of its own.
 */
package com.pelderio.atomic;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class DesignerResizeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

}
