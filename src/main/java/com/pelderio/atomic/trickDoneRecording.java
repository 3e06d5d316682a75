/*
 * Offers three choices after a trick has been recorded, each replacing this screen in
 * content_frame: test the trick, record it again, or go back to the trick screen. Test and redo
 * both open TrickStart and differ only in the "test" argument, which TrickStart reads to choose
 * "R" over "G" at the end of its countdown and to stay put instead of coming back here.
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
import android.widget.Toast;

/**
 * Test or redo the last 'trick':
 */
public class trickDoneRecording extends Fragment {

    BluetoothSocket btSocket = null;
    View myView;
    Button bTrickTest, bTrickRedo, bTrickCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the trick_done_recording layout
        myView = inflater.inflate(R.layout.trick_done_recording, container, false);

        bTrickTest = (Button) myView.findViewById(R.id.trickTest);
        bTrickRedo = (Button) myView.findViewById(R.id.trickRedo);
        bTrickCancel = (Button) myView.findViewById(R.id.trickCancel);

        // Taken once and captured by all three listeners below.
        final FragmentManager fragmentManager = getFragmentManager();   // Grab fragment manager. Needed for changing fragments.

        bTrickTest.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Start the trick in testing mode
                Bundle bundle = new Bundle();
                // true makes TrickStart send "R" when its countdown stops and stay on its own
                // screen afterwards.
                bundle.putBoolean("test", true);
                Fragment fragNew = new TrickStart();
                fragNew.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragNew).commit();
            }
        });

        bTrickRedo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Record the trick again
                Bundle bundle = new Bundle();
                // false records again: TrickStart sends "G" and returns to this screen three
                // seconds after its countdown stops.
                bundle.putBoolean("test", false);
                Fragment fragNew = new TrickStart();
                fragNew.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragNew).commit();
            }
        });

        bTrickCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Display trick fragment.
                Fragment fragNew = new Tricks();
                // Tricks starts its own reader on the socket held by MainActivity.
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragNew).commit();
            }
        });

        return myView;
    }

    private void msg(String s)
    {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

}
