package com.pelderio.atomic;

import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

/**
 * Start performing the 'trick'.
 * If testing: recording the 'trick' if not.
 */
public class TrickStart extends Fragment {

    BluetoothSocket btSocket = null;
    /**
     * Keeps the last score received, so an 'M' reply with no second byte reuses the previous
     * value.
     */
    int score = 0;
    /**
     * True runs the trick as a test: it sends "R" and waits for a score. False records it: it
     * sends "G" and moves to trickDoneRecording.
     */
    boolean test = false;
    View myView;
    Button bStartRecord;
    TextView tvCountDown;
    FragmentManager fragmentManager;
    Timer timer;
    private ConnectedThread mConnectedThread;
    private Handler mHandler;

    // Global Bluetooth Constants
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MESSAGE_READ = 2;
    private static final int CONNECTING_STATUS = 3;

    /**
     *
     * 3..2..1..GO! Timer
     *
     */
    Handler timerHandler = new Handler();
    /**
     * The countdown is a chain of one-second posts. A click shows "3", then "2", "1" and "GO!"
     * follow one second apart, and "Stop" comes 4 s after the click.
     */
    Runnable timer2 = new Runnable() {
        @Override
        public void run() {
            tvCountDown.setText("2");
            timerHandler.postDelayed(timer1, 1000);
        }
    };

    Runnable timer1 = new Runnable() {
        @Override
        public void run() {
            tvCountDown.setText("1");
            timerHandler.postDelayed(timerGo, 1000);
        }
    };

    Runnable timerGo = new Runnable() {
        @Override
        public void run() {
            tvCountDown.setText("GO!");
            timerHandler.postDelayed(timerStop, 1000);
        }
    };

    Runnable timerStop = new Runnable() {
        @Override
        public void run() {
            // At 4 s after the click the device gets "G" to record or "R" to test.
            String tx_action = "G";
            if(test) {
                tx_action = "R";
            }
            if(mConnectedThread != null) {
                mConnectedThread.write(tx_action);    // Send an action
            }
            tvCountDown.setText("Stop");

            // The done screen appears 7 s after the click. A test run instead waits for the 'M'
            // score reply in mHandler.
            timerHandler.postDelayed(timerDone, 3000);  // 3000 corresponds to 3.0 seconds.
        }
    };

    Runnable timerDone = new Runnable() {
        @Override
        public void run() {
            // Only go the the 'RecordingDone' screen if recording.
            if (!test) {
                fragmentManager.beginTransaction().replace(R.id.content_frame, new trickDoneRecording()).commit();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        btSocket = ((MainActivity) getActivity()).btSocket;
        // Inflate the trick_start layout
        myView = inflater.inflate(R.layout.trick_start, container, false);

        bStartRecord = (Button) myView.findViewById(R.id.trickStart);
        tvCountDown = (TextView) myView.findViewById(R.id.trickCountDown);

        fragmentManager = getFragmentManager();      // Set fragmentManager globally.

        // Reset before reading the arguments, so a missing bundle or key means recording;
        // getBoolean defaults to false.
        test = false;
        final Bundle bundle = getArguments();    // Assign passed arguments to bundle

        if (bundle != null) {
            test = bundle.getBoolean("test");
        }

        bStartRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mConnectedThread != null) {
                    mConnectedThread.write("Y"); // Begin recording in a defensive block.
                }
                // A second tap restarts the countdown rather than running a second one.
                timerHandler.removeCallbacksAndMessages(null);
                tvCountDown.setText("3");
                timerHandler.postDelayed(timer2, 1000);
            }
        });

        mHandler = new Handler() {
            public void handleMessage(Message msg){
                // Any exception here is swallowed, so a bad reply leaves the screen as it is.
                try {
                    // If recording is enable, we should be expecting a score from Arduino.
                    if (msg.what == MESSAGE_READ) {

                        // The reader hands over its whole buffer; arg1 is the count it read.
                        byte[] array = java.util.Arrays.copyOf((byte[]) msg.obj, msg.arg1);

                        // Only a reply starting with 'M' is acted on; all others are ignored.
                        if ((char) array[0] == 'M') {

                            // A byte 0xC8 reads as -56 when signed; masking with 0xFF gives 200,
                            // so scores span 0..255.
                            if(array.length > 1) {
                                score = array[1] & 0xFF;   // Parse 2nd byte as an unsigned int.
                            }
                            // Answers the score reply with "M" before switching to the score
                            // screen.
                            mConnectedThread.write("M");    // Send an action
                            // SHOW SCORE SCREEN
                            Bundle bundle = new Bundle();
                            bundle.putInt("score", score);

                            // Instantiate a new fragment.
                            Fragment newFragment = new TrickShowScore();
                            // Add the fragment to the bundle.
                            newFragment.setArguments(bundle);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, newFragment).commit();
                        }
                    }
                }catch (Exception e){

                }
            }
        };

        // Started only after mHandler is assigned, since run() posts every read to it.
        if(btSocket != null)
        {
            mConnectedThread = new ConnectedThread(btSocket);
            mConnectedThread.start();
        }

        return myView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops the reader loop and the countdown; the socket itself is left open.
        if(mConnectedThread != null) mConnectedThread.cancel();
        timerHandler.removeCallbacksAndMessages(null);
    }

    private void msg(String s)
    {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Polls the socket on its own thread and hands each read to mHandler. Writes run on the
     * caller's thread.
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
                // If either call throws, the streams not yet obtained stay null.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            while (true && mmKeepGoing) {
                try {
                    // Read from the InputStream
                    if(mmInStream.available() > 0) {
                        // A fresh buffer for each read, because the handler gets the array itself
                        // and reads it later on the UI thread.
                        byte[] buffer = new byte[1024];  // buffer store for the stream
                        // arg1 carries the count of bytes read. The array is always 1024 long,
                        // with unused bytes left zero.
                        bytes = mmInStream.read(buffer, 0, buffer.length);

                        // Send the obtained bytes to the UI Activity
                        mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer)
                                .sendToTarget();
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }

        /* Send data to the remote device */
        public void write(String input) {
            // getBytes uses the platform default charset, so each ASCII command letter becomes one
            // byte.
            byte[] bytes = input.getBytes();           //converts entered String into bytes
            try {
                // A failed send shows "Error"; the caller goes on.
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
