/*
 * Shows the pattern server address in a text field and stores the trimmed text back into the
 * private "settings" preferences when Save is pressed.
 */
package com.pelderio.atomic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Settings screen: the pattern server's address, kept in the "settings" preferences under
 * "serverPath". PatternGallery reads it, with its own URL as the default.
 */
public class Settings extends Fragment {

    public static Settings newInstance() {
        return new Settings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.settings, container, false);
        final EditText serverPath = (EditText) myView.findViewById(R.id.editServerPath);
        final SharedPreferences pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A PatternGallery is constructed only to read its default field; it is never shown.
        serverPath.setText(pref.getString("serverPath", new PatternGallery().mServerPath));

        myView.findViewById(R.id.btnSaveSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apply writes to disk later but updates the in-memory preferences at once, so a
                // gallery opened straight away reads the new address. Empty text is saved as an
                // empty string.
                pref.edit().putString("serverPath", serverPath.getText().toString().trim()).apply();
                Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
            }
        });
        return myView;
    }
}
