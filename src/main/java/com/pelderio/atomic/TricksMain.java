/*
 * Shows the device's stored tricks and its current group and pattern, and sends commands back over
 * the Bluetooth socket held by MainActivity. onCreateView builds the views, defines mHandler, then
 * starts a ConnectedThread that polls the socket and posts each read to mHandler on the UI thread,
 * and sends "T". mHandler tells replies apart by length: a multiple of 31 bytes rebuilds the trick
 * table, while an 8-byte state frame, optionally led by 'M', updates the group and pattern labels.
 * The link and unlink buttons write through the reader and then replace it, while the four arrow
 * buttons write menu commands straight to the socket's output stream.
 */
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
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TricksMain extends Fragment {

    View myView;
    private BluetoothSocket btSocket = null;    // Bluetooth connection to the device
    // Button and TextView
    Switch sDetectTricks;
    Button bNewTrick, bGroupLeft, bGroupRight, bPatternLeft, bPatternRight;
    TextView tvGroup, tvPattern;
    TableLayout tlTricks;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The what code the reader posts with each read, and the only one mHandler acts on.
     */
    private static final int MESSAGE_READ = 2;
    private static final int CONNECTING_STATUS = 3;

    private Handler mHandler;
    private ConnectedThread mConnectedThread = null;
    /**
     * Keys used in the "M" menu command: the group goes under "2" and the pattern under "1", as in
     * "M2=3;1=5;".
     */
    private String btvMenuItem = "1", btvMenuGroup = "2";
    /**
     * Last in-range values taken from a state frame; hue and speed are kept, but no view here
     * shows them.
     */
    int menuGroupAtomic = 0, menuItemAtomic = 0, customHueAtomic = 0, customSpeedAtomic = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        btSocket = ((MainActivity) getActivity()).btSocket;
        myView = inflater.inflate(R.layout.tricks_main, container, false);

        sDetectTricks = (Switch) myView.findViewById(R.id.detectTricks);
        bNewTrick = (Button) myView.findViewById(R.id.recordNewTrick);
        bGroupLeft = (Button) myView.findViewById(R.id.groupLeft);
        bGroupRight = (Button) myView.findViewById(R.id.groupRight);
        bPatternLeft = (Button) myView.findViewById(R.id.patternLeft);
        bPatternRight = (Button) myView.findViewById(R.id.patternRight);
        tvGroup = (TextView) myView.findViewById(R.id.groupText);
        tvPattern = (TextView) myView.findViewById(R.id.patternText);
        tlTricks = (TableLayout) myView.findViewById(R.id.tlTrickList);

        // Define Handler for BT communication
        mHandler = new Handler() {
            // Runs on the UI thread that created this Handler, so it may touch views; any
            // exception thrown while parsing, such as an index past a short reply, is caught below
            // and the message is dropped.
            public void handleMessage(Message msg){
                try {
                    // Either a trick list or the current menu state is expected from Arduino.
                    if (msg.what == MESSAGE_READ) {

                        // The reader hands over its whole buffer; arg1 is the count it read.
                        byte[] array = java.util.Arrays.copyOf((byte[]) msg.obj, msg.arg1);

                        // Each record is 31 bytes, with the title in bytes 1-20 and the score and
                        // pulses in bytes 27 and 28; the other bytes are not read. A 62-byte reply
                        // gives two rows. Length is tested before the 'S' check, so any multiple
                        // of 31 is taken as a list, and a zero-length copy just clears the table.
                        // Since a read fills at most 1024 bytes, one message carries at most 33
                        // rows.
                        if (array.length % 31 == 0) {   // If the bytes array is divisible by 31
                            // Display Valid Trick List
                            double tricks = Math.floor(array.length / 31.0);

                            // Cleared first so each list replaces the old rows instead of adding
                            // to them.
                            tlTricks.removeAllViews();
                            // Ids are handed out four per row starting at 0: row 0 gets 0-3 and
                            // row 1 gets 4-7, in the order title, score, link, unlink.
                            int firstViewId = 0;
                            for (byte rowIndex = 0; rowIndex < tricks; rowIndex++) {
                                // Read string.
                                byte[] newString = new byte[20];
                                for (byte charIndex = 0; charIndex < 20; charIndex++) {
                                    // For row 1 this copies array[32] through array[51].
                                    newString[charIndex] = array[(31 * rowIndex) + charIndex + 1];
                                }
                                // Decoded with the platform's default charset; all 20 bytes are
                                // kept, so any padding stays in the text.
                                final String trickTitle = new String(newString);               // bytes 1-20
                                TableRow tr = new TableRow(getActivity());
                                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));
                                // Row 2 reads its score at 89 and its pulses at 90. Both are
                                // unsigned bytes, 0..255, as on the score screen.
                                final String trickScore = String.valueOf(array[(31 * rowIndex) + 27] & 0xFF);
                                final String trickPulses = String.valueOf(array[(31 * rowIndex) + 28] & 0xFF);
                                final String both = trickScore + ":" + trickPulses;            // bytes 27-28

                                // Row
                                final TextView tvTitle = new TextView(getActivity());
                                tvTitle.setId(firstViewId + 0);
                                tvTitle.setText(trickTitle);
                                tr.addView(tvTitle);

                                final TextView tvScore = new TextView(getActivity());
                                tvScore.setId(firstViewId + 1);
                                tvScore.setText(both);
                                tr.addView(tvScore);

                                final Button assignTrick = new Button(getActivity());
                                assignTrick.setId(firstViewId + 2);
                                final int linkButtonId = assignTrick.getId();
                                assignTrick.setText("link");
                                tr.addView(assignTrick);

                                final Button unassignTrick = new Button(getActivity());
                                unassignTrick.setId(firstViewId + 3);
                                firstViewId += 4;
                                final int unlinkButtonId = unassignTrick.getId();
                                unassignTrick.setText("unlink");
                                tr.addView(unassignTrick);

                                // Add it to table
                                tlTricks.addView(tr, rowIndex);
                                // Button Listeners

                                final int row = rowIndex;

                                // tlTricks gets the row before this lookup, so the search through
                                // myView can reach the new button by its id.
                                final Button btnTag = (Button) myView.findViewById(linkButtonId);
                                btnTag.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Read current group and pattern displayed.
                                        String groupPushed = tvGroup.getText().toString();
                                        String patternPushed = tvPattern.getText().toString();
                                        int group = Integer.parseInt(groupPushed);
                                        int pattern = Integer.parseInt(patternPushed);
                                        if(mConnectedThread != null) {
                                            // Sends 'A', then the row, group and pattern each as
                                            // one char: row 1 with group 2 and pattern 3 gives the
                                            // bytes 'A',1,2,3. Both labels must parse as integers.
                                            mConnectedThread.write("A" + (char) row + (char) group + (char) pattern);    // Send an action
                                        }
                                        Toast.makeText(v.getContext(), "Assigning " + group + ":" + pattern + " to " + tvTitle.getText(), Toast.LENGTH_SHORT).show();

                                        // Reestablish Connection
                                        if(btSocket != null)
                                        {
                                            // Stops the running reader, then starts another on the
                                            // same socket and sends the same "T" as on view
                                            // creation. Its reply is handled by mHandler.
                                            if(mConnectedThread != null) mConnectedThread.cancel();
                                            // The field points at the new reader before "T" is
                                            // sent, so the reply is read by it; the old reader
                                            // stops only when its loop next checks its flag.
                                            mConnectedThread = new ConnectedThread(btSocket);
                                            mConnectedThread.start();
                                            if(mConnectedThread != null) {
                                                mConnectedThread.write("T");    // Send an action
                                            }
                                        }
                                    }
                                });
                                final Button btnUntag = (Button) myView.findViewById(unlinkButtonId);
                                btnUntag.setOnClickListener(new View.OnClickListener() {
                                    // Sends 'U' followed by the row as one char, so row 4 gives
                                    // 'U',4, then replaces the reader and asks for the list again
                                    // just as link does.
                                    public void onClick(View v) {
                                        if(mConnectedThread != null) {
                                            mConnectedThread.write("U" + (char) row);    // Send an action
                                        }
                                        Toast.makeText(v.getContext(), "Unassigning = " + tvTitle.getText(), Toast.LENGTH_SHORT).show();

                                        // Reestablish Connection
                                        if(btSocket != null)
                                        {
                                            if(mConnectedThread != null) mConnectedThread.cancel();
                                            mConnectedThread = new ConnectedThread(btSocket);
                                            mConnectedThread.start();
                                            if(mConnectedThread != null) {
                                                mConnectedThread.write("T");    // Send an action
                                            }
                                        }
                                    }
                                });
                            }
                        } else if ((char) array[0] == 'S' || (char) array[1] == 'S') {

                            // A state frame holds 'S' and four values at odd positions after it; a
                            // leading 'M' shifts everything by one. A one-byte reply that is not
                            // 'S' throws on array[1] and is dropped by the catch.
                            int offset = 0;
                            if ((char) array[0] == 'M') {
                                offset = 1;
                            }
                            // Only 8 bytes after the offset are accepted: with offset 1 that is a
                            // 9-byte reply, with its values at indices 2, 4, 6 and 8.
                            if(array.length - offset == 8) {
                                // Update group
                                if (array[offset + 1] <= MainActivity.MAX_GROUP && array[offset + 1] > 0) {
                                    // Bytes are signed, so a value of 128 or more reads negative
                                    // and fails the > 0 test; a rejected value leaves the stored
                                    // field and label unchanged.
                                    menuGroupAtomic = array[offset + 1];                                // Update group
                                    tvGroup.setText(String.valueOf(menuGroupAtomic));
                                }
                                // Update pattern
                                if (array[offset + 3] <= MainActivity.MAX_ITEM && array[offset + 3] > 0) {
                                    menuItemAtomic = array[offset + 3];                                 // Update pattern
                                    tvPattern.setText(String.valueOf(menuItemAtomic));
                                }
                                // Update hue
                                if (array[offset + 5] <= MainActivity.MAX_HUE && array[offset + 5] > 0) {
                                    // Hue and speed follow the same 1-to-max rule but update no
                                    // view.
                                    customHueAtomic = array[offset + 5];                                 // Update hue
                                }
                                // Update speed
                                if (array[offset + 7] <= MainActivity.MAX_SPEED && array[offset + 7] > 0) {
                                    customSpeedAtomic = array[offset + 7];                                 // Update speed
                                }
                            }
                        }
                    }
                }catch (Exception e){

                }
            }
        };

        // Started only after mHandler exists, since the reader posts every read to it; "T" is the
        // same request the link and unlink buttons send again.
        if(btSocket != null)
        {
            mConnectedThread = new ConnectedThread(btSocket);
            mConnectedThread.start();
            if(mConnectedThread != null) {
                mConnectedThread.write("T");    // Send an action
            }
        }

        // Listeners
        sDetectTricks.setOnClickListener(new View.OnClickListener() {
            // Sends "L" when the switch becomes checked and "I" when it is cleared; nothing is
            // sent without a reader.
            public void onClick(View v) {
                if(mConnectedThread != null) {
                    if (sDetectTricks.isChecked()) {
                        mConnectedThread.write("L");    // Send an action
                    } else {
                        mConnectedThread.write("I");    // Send an action
                    }
                }
            }
        });

        bNewTrick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Stop listening before leaving this screen
                if(mConnectedThread != null) {
                    // Only sets the reader's stop flag; the socket stays open for the Tricks
                    // screen, which starts its own reader on it.
                    mConnectedThread.cancel();
                }

                Fragment fragNew = new Tricks();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragNew).commit();
            }
        });

        bGroupLeft.setOnClickListener(new View.OnClickListener() {
            // Steps one group down: 3 becomes 2 and, with pattern 5 shown, sends "M2=2;1=5;". Zero
            // or less is sent as 0 and anything above MAX_GROUP as MAX_GROUP, so 1 goes to 0. The
            // label is not changed here; it changes only when a state frame comes back through
            // mHandler.
            public void onClick(View v) {
                int i = Integer.parseInt(tvGroup.getText().toString());
                if(i <= 0) i = 0;
                else if(i > MainActivity.MAX_GROUP) i = MainActivity.MAX_GROUP;
                else i--;
                String msg = "M" + btvMenuGroup + "=" + i + ';' + btvMenuItem + "=" + tvPattern.getText().toString() + ';';
                if(btSocket != null) {
                    try {
                        // Writes straight to the socket's stream on the UI thread, not through
                        // ConnectedThread.write, so a failure is reported by msg here.
                        btSocket.getOutputStream().write(msg.getBytes());
                    } catch (IOException e) {
                        msg("Error");
                    }
                }
            }
        });

        bGroupRight.setOnClickListener(new View.OnClickListener() {
            // Steps one group up: 2 becomes 3, a value at or above MAX_GROUP is sent as MAX_GROUP,
            // and a negative one as 0.
            public void onClick(View v) {
                int i = Integer.parseInt(tvGroup.getText().toString());
                if(i < 0) i = 0;
                else if(i >= MainActivity.MAX_GROUP) i = MainActivity.MAX_GROUP;
                else i++;
                String msg = "M" + btvMenuGroup + "=" + i + ';' + btvMenuItem + "=" + tvPattern.getText().toString() + ';';
                if(btSocket != null) {
                    try {
                        btSocket.getOutputStream().write(msg.getBytes());
                    } catch (IOException e) {
                        msg("Error");
                    }
                }
            }
        });

        bPatternLeft.setOnClickListener(new View.OnClickListener() {
            // Same steps as the group buttons, but on the pattern under key "1" with MAX_ITEM as
            // the cap; pattern 4 in group 2 sends "M2=2;1=3;".
            public void onClick(View v) {
                int i = Integer.parseInt(tvPattern.getText().toString());
                if(i <= 0) i = 0;
                else if(i > MainActivity.MAX_ITEM) i = MainActivity.MAX_ITEM;
                else i--;
                String msg = "M" + btvMenuGroup + "=" + tvGroup.getText().toString() + ';' + btvMenuItem + "=" + i + ';';
                if(btSocket != null) {
                    try {
                        btSocket.getOutputStream().write(msg.getBytes());
                    } catch (IOException e) {
                        msg("Error");
                    }
                }
            }
        });

        bPatternRight.setOnClickListener(new View.OnClickListener() {
            // Steps the pattern up: 4 becomes 5, and a value at or above MAX_ITEM is sent as
            // MAX_ITEM.
            public void onClick(View v) {
                int i = Integer.parseInt(tvPattern.getText().toString());
                if(i < 0) i = 0;
                else if(i >= MainActivity.MAX_ITEM) i = MainActivity.MAX_ITEM;
                else i++;
                String msg = "M" + btvMenuGroup + "=" + tvGroup.getText().toString() + ';' + btvMenuItem + "=" + i + ';';
                if(btSocket != null) {
                    try {
                        btSocket.getOutputStream().write(msg.getBytes());
                    } catch (IOException e) {
                        msg("Error");
                    }
                }
            }
        });

        return myView;
    }

    /**
     * Stops the reader so it no longer posts to mHandler once the views are gone; the socket taken
     * from MainActivity is not closed here.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(mConnectedThread != null) mConnectedThread.cancel();
    }

    /**
     * Uses the application context of the host activity, so the fragment must still be attached
     * when this runs.
     */
    private void msg(String s)
    {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * Background reader bound to one socket; it shares only mmKeepGoing and mHandler with the UI
     * thread, which calls write directly.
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
                // If either call throws, the stream field it was meant to fill stays null.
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
                    // Read whatever is available from the InputStream
                    // and send it to the Handler
                    if(mmInStream.available() > 0) {
                        // A fresh array for each read, because mHandler copies it later on the UI
                        // thread and a reused buffer could be overwritten before then.
                        byte[] buffer = new byte[1024]; // buffer store for the stream
                        // available() was positive, so this read normally returns at once with 1
                        // to 1024 bytes; that count travels as arg1.
                        bytes = mmInStream.read(buffer, 0, 1024);

                        // Send the obtained bytes to the UI Activity
                        mHandler.obtainMessage(MESSAGE_READ, bytes, -1, buffer)
                                .sendToTarget();
                    }
                } catch (IOException e) {
                    // An I/O error ends this thread for good; reading again needs a new
                    // ConnectedThread.
                    break;
                }
            }
        }


        /*
         * Send data to the remote device */
        public void write(String input) {
            // Android's default charset is UTF-8, so a char of 128 or more becomes two bytes; the
            // row, group and pattern chars stay one byte each only below 128.
            byte[] bytes = input.getBytes();           //converts entered String into bytes
            try {
                // Runs on the caller's thread, here always the UI thread.
                mmOutStream.write(bytes);
            } catch (IOException e) {
                msg("Error");
            }
        }


        /* Stop listening on the connection */
        public void cancel() {
            // Only clears the flag; the streams and the socket stay open, and a loop pass already
            // under way finishes first.
            mmKeepGoing = false;
        }
    }

}
