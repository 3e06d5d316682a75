package com.pelderio.atomic;

import android.app.Fragment;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry screen for adding a trick. It sends "O" to the device and moves to TrickStart in recording
 * mode when the device answers with 'O'.
 */
public class Tricks extends Fragment {

    BluetoothSocket btSocket = null;

    // Constants
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MESSAGE_READ = 2;
    private static final int CONNECTING_STATUS = 3;

    private Handler mHandler;
    private ConnectedThread mConnectedThread = null;
    View myView;
    Button bAddTrick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        btSocket = ((MainActivity) getActivity()).btSocket;
        // Inflate the tricks layout
        myView = inflater.inflate(R.layout.tricks, container, false);
        bAddTrick = (Button) myView.findViewById(R.id.bRecordTrick);
        bAddTrick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen changes only when the reply arrives, not on the click itself.
                if(mConnectedThread != null) {
                    mConnectedThread.write("O");    // Send an action
                }
            }
        });

        // Define Handler for BT communication
        mHandler = new Handler() {
            public void handleMessage(Message msg){
                // Exceptions are swallowed, so an unexpected reply is dropped without notice.
                try {
                    if (msg.what == MESSAGE_READ) {
                        byte[] array = (byte[]) msg.obj;
                        // Only the first byte is checked; the rest of the reply is ignored.
                        if(array[0] == 'O') {
                            // SHOW ADD TRICK SCREEN (TRICKSTART)
                            Bundle bundle = new Bundle();
                            // false makes TrickStart record rather than test.
                            bundle.putBoolean("test", false);
                            Fragment fragNew = new TrickStart();
                            fragNew.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragNew).commit();
                        }
                    }
                }catch (Exception e){

                }
            }
        };

        // Start Bluetooth thread in separate thread, once mHandler is there to take its reads.
        if(btSocket != null)
        {
            // While btSocket is null, no reader runs, so the button sends nothing and the screen
            // never advances.
            mConnectedThread = new ConnectedThread(btSocket);
            mConnectedThread.start();
        }

        return myView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops this screen's reader so it no longer posts to this fragment's handler.
        if(mConnectedThread != null) mConnectedThread.cancel();
    }

    private void msg(String s)
    {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Same reader as in TrickStart: it polls with available(), posts a fresh 1024-byte buffer for
     * each read, and shows "Error" on a failed write.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        // Set before run() starts, so a cancel() that comes first still stops the loop; volatile,
        // so the reader sees a cancel() made on the UI thread.
        private volatile boolean mmKeepGoing = true;

        public ConnectedThread(BluetoothSocket socket)
        {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            // because mmInStream and mmOutStream are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            int bytes; // bytes returned from read()

            // The loop ends on cancel() or on an IOException from the stream.

            // Keep listening to the InputStream until an exception occurs
            while (true && mmKeepGoing) {
                try {
                    // Read whatever is available from the InputStream
                    // and send it to the Handler
                    if(mmInStream.available() > 0) {
                        byte[] buffer = new byte[1024]; // buffer store for the stream
                        bytes = mmInStream.read(buffer, 0, 1024);

                        // Send the obtained bytes to the UI Activity
                        mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer)
                                .sendToTarget();
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }


        /*
         * Send data to the remote device */
        public void write(String input) {
            byte[] bytes = input.getBytes();           //converts entered String into bytes
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                msg("Error");
            }
        }


        /* Stop listening on the connection */
        public void cancel() {
            mmKeepGoing = false;
        }
    }

}
