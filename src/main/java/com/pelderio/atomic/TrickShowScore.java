/*
 * Shows a trick's score and lets the user save the trick under a name, try again or cancel. The
 * score comes from the fragment arguments and the Bluetooth socket from MainActivity. Saving
 * writes a fixed-width command to that socket, and each button then replaces the content frame
 * with another screen.
 */
package com.pelderio.atomic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public class TrickShowScore extends Fragment {

    Button bSave, bTrickCancel, bTryAgain;
    EditText trickName;
    TextView tvScore;
    View myView;
    /**
     * Taken from MainActivity when the view is built. It may be null, in which case Save skips the
     * write.
     */
    BluetoothSocket btSocket = null;

    int score=0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        btSocket = ((MainActivity) getActivity()).btSocket;
        myView = inflater.inflate(R.layout.trick_show_score, container, false);
        bSave =  (Button) myView.findViewById(R.id.trickSave);
        bTryAgain =  (Button) myView.findViewById(R.id.trickTryAgain);
        bTrickCancel =  (Button)  myView.findViewById(R.id.trickCancel);
        trickName = (EditText)  myView.findViewById(R.id.trickName);
        tvScore =  (TextView)  myView.findViewById(R.id.trickScore);
        // Arguments must be set, since a null getArguments() throws here; a missing score key
        // gives 0.
        score = getArguments().getInt("score");
        // Captured once so that the click handlers below can switch screens.
        final FragmentManager fragmentManager = getFragmentManager();
        tvScore.setText(String.valueOf(score));


        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save command: "S" + name, padded with spaces to 21 characters
                String command = "S"+trickName.getText().toString();
                // e.g. "Loop" becomes "SLoop" (5 chars) and gets 16 spaces. A name over 20 chars
                // gives padding <= 0, so it is sent unpadded and longer than 21.
                int padding = 21-command.length();
                for(int i=padding; i>0; i--) command = command + " ";
                if (btSocket != null) {
                    try {
                        // getBytes uses the platform default charset, so a name with non-ASCII
                        // characters can make the byte count differ from the character count.
                        btSocket.getOutputStream().write(command.getBytes());
                    } catch (IOException e) {
                        msg("Error");
                    }
                }
                // Navigation to TricksMain happens whether or not a socket existed or the write
                // succeeded.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new TricksMain())
                        .commit();
            }
        });

        bTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new TrickStart())
                        .commit();
            }
        });
        bTrickCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends nothing to the device and returns to Tricks.
                msg("Trick not saved");
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new Tricks())
                        .commit();
            }
        });


        return  myView;
    }

    private void msg(String s)
    {
        Toast.makeText(getActivity().getApplicationContext(),s,Toast.LENGTH_LONG).show();
    }

}
