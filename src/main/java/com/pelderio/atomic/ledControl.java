/*
 * Shows a control panel for an LED device: it binds rows of group and item buttons, a speed bar, a
 * hue bar and white and rainbow buttons, and turns each touch into a command for the device. Group
 * and item choices go through MainActivity.sendMode, while speed and hue are built into a "#SM"
 * string by sendSpeedHue and written through MainActivity's btService. On view creation it
 * registers a local broadcast receiver and then writes "#GM". Each MODE_CHANGE broadcast carries a
 * byte array that the receiver copies into the same fields, repaints the highlights, moves both
 * bars and sends the values back. The chosen group, item, speed and hue fields are shared by the
 * click handlers, the bar listeners and the receiver, so whichever ran last decides what the next
 * send carries.
 */
package com.pelderio.atomic;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

/**
 * Every send path casts getActivity() to MainActivity, so this fragment only works inside that
 * activity and only while attached, since the color lookups and casts also call getActivity().
 */
public class ledControl extends Fragment {

    public byte buffer[];
    SeekBar seekSpeed, seekColor;
    Button bMG0, bMG1, bMG2, bMG3, bMG4, bMG5, bMG6, bMG7, bMG8, bMG9, bMG10, bMG11, bMG12, bMG13;
    Button bMI0, bMI1, bMI2, bMI3, bMI4, bMI5, bMI6, bMI7, bMI8, bMI9, bMI10, bMI11, bMI12, bMI13, bMI14, bMI15, bMI16, bMI17, bMI18, bMIoff;
    Button bWhite, bRainbow;

    Button bMG0b, bMG1b, bMG2b, bMG3b, bMG4b, bMG5b, bMG6b, bMG7b, bMG8b, bMG9b, bMG10b, bMG11b;
    Button bMIoffb, bMI0b, bMI1b, bMI2b, bMI3b, bMI4b, bMI5b, bMI6b, bMI7b, bMI8b, bMI9b, bMI10b, bMI11b, bMI12b, bMI13b, bMI14b, bMI15b, bMI16b, bMI17b;
    SeekBar seekSpeedb, seekColorb;

    /**
     * Zero-based index of the chosen group button, 0 to 12, the same index colorMenuButtons
     * highlights.
     */
    int menuGroup = 0;
    /**
     * Item number is one more than the item button index, so bMI0 stores 1 and bMI18 stores 19;
     * the initial 0 matches no button.
     */
    int menuItem = 0;
    int customHue = 0;                                                  // 32 = white, 33 = rainbow
    /**
     * Holds the speed value that is sent, which runs opposite to the speed bar's position.
     */
    int customSpeed = 0;
    /**
     * These four hold the last values the device reported through mMessageReceiverChangeMode and
     * are written only there.
     */
    int menuGroupAtomic = 0;
    int menuItemAtomic = 0;
    int customHueAtomic = 0;
    int customSpeedAtomic = 0;
    /**
     * Starts at MAX_TRIES; the two bar listeners reset it to 0, and sendSpeedHue adds one on each
     * call that passes the connection check.
     */
    int triesSendSpeedHue = MAX_TRIES;
    /**
     * Each group and item click sets this to 0 just before sendMode.
     */
    int triesSendMode = MAX_TRIES;
    static final int MAX_TRIES = 5;
    static final int MS_CHECK_MODE = 300;

    private String btvMenuItem = "1", btvMenuGroup = "2";

    View myView;
    private static final int REQUEST_ENABLE_BT = 1, MESSAGE_READ = 2, CONNECTING_STATUS = 3;

    BluetoothAdapter myBluetooth = null;
    BluetoothSocket btSocket = null;
    private boolean isBtConnected = false;
    private ProgressDialog progress, pdLoadingRemote;

    private Handler mHandler;
    /**
     * Created with the fragment and cancelled in onDestroyView; a java.util.Timer starts its
     * worker thread as soon as it is constructed.
     */
    Timer timer = new Timer();

    /**
     * Builds the fragment with no arguments bundle, so every selection starts from the field
     * defaults until the device reports its mode.
     */
    public static ledControl newInstance() {
        return new ledControl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        myView = inflater.inflate(R.layout.led_control, container, false);   // inflate before findViewById

        // color code buttons
        bMG0 = (Button) myView.findViewById(R.id.menu_group_0);
        bMG1 = (Button) myView.findViewById(R.id.menu_group_1);
        bMG2 = (Button) myView.findViewById(R.id.menu_group_2);
        bMG3 = (Button) myView.findViewById(R.id.menu_group_3);
        bMG4 = (Button) myView.findViewById(R.id.menu_group_4);
        bMG5 = (Button) myView.findViewById(R.id.menu_group_5);
        bMG6 = (Button) myView.findViewById(R.id.menu_group_6);
        bMG7 = (Button) myView.findViewById(R.id.menu_group_7);
        bMG8 = (Button) myView.findViewById(R.id.menu_group_8);
        bMG9 = (Button) myView.findViewById(R.id.menu_group_9);
        bMG10 = (Button) myView.findViewById(R.id.menu_group_10);
        bMG11 = (Button) myView.findViewById(R.id.menu_group_11);
        // Thirteen group buttons, indices 0 to 12, are bound here, the same range colorMenuButtons
        // paints.
        bMG12 = (Button) myView.findViewById(R.id.menu_group_12);

        // Nineteen item buttons, indices 0 to 18, are bound here, the same range colorItemButtons
        // paints.
        bMI0 = (Button) myView.findViewById(R.id.menu_item_0);
        bMI1 = (Button) myView.findViewById(R.id.menu_item_1);
        bMI2 = (Button) myView.findViewById(R.id.menu_item_2);
        bMI3 = (Button) myView.findViewById(R.id.menu_item_3);
        bMI4 = (Button) myView.findViewById(R.id.menu_item_4);
        bMI5 = (Button) myView.findViewById(R.id.menu_item_5);
        bMI6 = (Button) myView.findViewById(R.id.menu_item_6);
        bMI7 = (Button) myView.findViewById(R.id.menu_item_7);
        bMI8 = (Button) myView.findViewById(R.id.menu_item_8);
        bMI9 = (Button) myView.findViewById(R.id.menu_item_9);
        bMI10 = (Button) myView.findViewById(R.id.menu_item_10);
        bMI11 = (Button) myView.findViewById(R.id.menu_item_11);
        bMI12 = (Button) myView.findViewById(R.id.menu_item_12);
        bMI13 = (Button) myView.findViewById(R.id.menu_item_13);
        bMI14 = (Button) myView.findViewById(R.id.menu_item_14);
        bMI15 = (Button) myView.findViewById(R.id.menu_item_15);
        bMI16 = (Button) myView.findViewById(R.id.menu_item_16);
        bMI17 = (Button) myView.findViewById(R.id.menu_item_17);
        bMI18 = (Button) myView.findViewById(R.id.menu_item_18);

        // Both bars get listeners below that send on every position change, whether it comes from
        // a drag or from setProgress.
        seekSpeed = (SeekBar) myView.findViewById(R.id.seekBar_speed);
        seekColor = (SeekBar) myView.findViewById(R.id.seekBar_color);

        // These two buttons send fixed hue codes instead of a bar position.
        bWhite = (Button) myView.findViewById(R.id.btnWhite);
        bRainbow = (Button) myView.findViewById(R.id.btnRainbow);

        //Commands to be sent to bluetooth
        bMG0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is stored before sendMode so that call reads the new value; menuItem
                // is untouched, so the device gets the new group paired with the item already
                // chosen, and the highlight moves only after the send.
                menuGroup = 0;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        // Same pattern as group 0: store index, reset the count, send the group with the current
        // item, then highlight this button.
        bMG1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 1;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 2;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 3;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 4;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 5;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 6;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 7;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 8;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 9;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 10;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 11;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMG12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuGroup = 12;
                triesSendMode = 0;
                sendMode();
                colorMenuButtonsYellow(menuGroup);
            }
        });

        bMI0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item buttons store index plus one, so bMI0 sends item 1 and then highlights
                // index 1 - 1 = 0; the current group is sent along with it.
                menuItem = 1;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        // Same pattern as bMI0 with item number 2, highlighting button index 1.
        bMI1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 2;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 3;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 4;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 5;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 6;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 7;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 8;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 9;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 10;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 11;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 12;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 13;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 14;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 15;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 16;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 17;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 18;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        bMI18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem = 19;
                triesSendMode = 0;
                sendMode();
                colorItemButtonsYellow(menuItem - 1);
            }
        });

        // fromUser is ignored, so a setProgress call from the receiver also recomputes customSpeed
        // and sends it.
        seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives speed 9 and progress 9 gives speed 0. For example, progress 2
                // sends speed 7. The receiver below maps back with the same MAX_SPEED - x.
                customSpeed = MainActivity.MAX_SPEED - progress;                                 // seekbar is inverse to the speed value
                // The count restarts on every bar move before the send adds one to it.
                triesSendSpeedHue = 0;
                sendSpeedHue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar position is sent as the hue as is, for example position 12 sends hue 12.
                customHue = progress;
                triesSendSpeedHue = 0;
                sendSpeedHue();
                // A bar-chosen hue is neither code 32 nor 33, so both fixed-hue buttons lose their
                // highlight here.
                bRainbow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
                bWhite.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        bWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the hue changes; customSpeed keeps its value and the hue bar stays where it
                // was, so the next bar move replaces code 32 with the bar's position.
                customHue = 32;
                sendSpeedHue();
                bWhite.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
                bRainbow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
            }
        });

        bRainbow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the white button but with code 33; the highlight swaps so only rainbow
                // shows orange.
                customHue = 33;
                sendSpeedHue();
                bRainbow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
                bWhite.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
            }
        });

        // Broadcast receiver for change mode (group, item, speed, hue)
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            mMessageReceiverChangeMode, new IntentFilter("com.example.bluetooth.le.MODE_CHANGE"));

        // ask the Atomic for its current mode
        if (((MainActivity) getActivity()).btService != null) {
            ((MainActivity) getActivity()).btService.writeStringAll("#GM");
        }

        // The receiver is registered before "#GM" is written, so a MODE_CHANGE broadcast that
        // follows the request reaches mMessageReceiverChangeMode and repaints this view.
        return myView;
    }

    @Override
    public void onDestroyView() {
        // super runs first; the receiver and timer are then shut down so no device report or task
        // touches views that are being torn down.
        super.onDestroyView();
        // Unregister the mode change receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiverChangeMode);
        // Removing the receiver stops MODE_CHANGE broadcasts from reaching buttons and bars whose
        // view no longer exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiverChangeMode);
        // Cancelling discards any scheduled tasks and lets the timer's thread end once a running
        // task finishes.
        timer.cancel();
    }

    /**
     * Compresses the bitmap into an in-memory stream in the given format and quality, then
     * Base64-encodes the bytes with the DEFAULT flags; Bitmap.compress ignores quality for
     * lossless formats such as PNG.
     */
    private static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Each of the 13 buttons is tested on its own, so a value from 0 to 12 makes exactly one
     * button orange and the rest blue; for example 3 paints bMG3 orange, while -1 or 13 leaves all
     * of them blue.
     */
    private void colorMenuButtons(int button) {
        if (button == 0) {
            bMG0.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG0.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 1) {
            bMG1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 2) {
            bMG2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 3) {
            bMG3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 4) {
            bMG4.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG4.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 5) {
            bMG5.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG5.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 6) {
            bMG6.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG6.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 7) {
            bMG7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 8) {
            bMG8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 9) {
            bMG9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 10) {
            bMG10.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG10.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 11) {
            bMG11.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG11.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 12) {
            bMG12.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMG12.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
    }

    /**
     * Delegates unchanged to colorMenuButtons; click handlers call this one, while the receiver
     * calls colorMenuButtons directly.
     */
    private void colorMenuButtonsYellow(int button) {
        colorMenuButtons(button);
    }

    /**
     * Same scheme over 19 buttons, indices 0 to 18; the receiver passes the device item minus one,
     * so a reported item 0 gives -1 and leaves every item button blue.
     */
    private void colorItemButtons(int button) {

        if (button == 0) {
            bMI0.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI0.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 1) {
            bMI1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 2) {
            bMI2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 3) {
            bMI3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI3.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 4) {
            bMI4.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI4.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 5) {
            bMI5.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI5.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 6) {
            bMI6.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI6.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 7) {
            bMI7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI7.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 8) {
            bMI8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI8.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 9) {
            bMI9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI9.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 10) {
            bMI10.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI10.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 11) {
            bMI11.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI11.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 12) {
            bMI12.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI12.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 13) {
            bMI13.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI13.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 14) {
            bMI14.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI14.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 15) {
            bMI15.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI15.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 16) {
            bMI16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 17) {
            bMI17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
        if (button == 18) {
            bMI18.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahorange));
        } else {
            bMI18.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ahblue));
        }
    }

    /**
     * Delegates unchanged to colorItemButtons for the item click handlers.
     */
    private void colorItemButtonsYellow(int button) {
        colorItemButtons(button);
    }

    /**
     * Sends group and item together, so a group click also resends the current item; with group 4
     * and item 7 chosen, both clicks pass (4, 7).
     */
    private void sendMode() {
        ((MainActivity) getActivity()).sendMode(menuGroup, menuItem);
    }

    /**
     * Without a connection it returns before counting or building anything, so the try count stays
     * as it was.
     */
    private void sendSpeedHue() {
        if (!((MainActivity) getActivity()).checkBleConnection()) {
            return;
        }

        // The count goes up before the write, so it also counts a call that finds btService null
        // and sends nothing.
        triesSendSpeedHue++;

        // speed goes to key 3, hue to key 4
        String strToSend = "#SM" + '3' + '=' + customSpeed + ';' + '4' + '=' + customHue + ';';

        // The string starts with "#SM", so the chars after it join as text, not as numbers; speed
        // 7 and hue 32 give "#SM3=7;4=32;", and this write happens only when btService exists.
        if (((MainActivity) getActivity()).btService != null) {
            ((MainActivity) getActivity()).btService.writeStringAll(strToSend);
        }
    }

    // change mode (if changed on Atomic app) with broadcast receiver listener
    private BroadcastReceiver mMessageReceiverChangeMode = new BroadcastReceiver() {
        // Reads the "MODE" byte array: index 2 is the item number, index 3 the group, index 4 the
        // hue and index 5 the speed; bytes 0 and 1 are not read.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the mode bytes included in the Intent
            byte[] btvStringDataIn = intent.getByteArrayExtra("MODE");

            // Indices up to 5 are read below, so arrays shorter than six bytes are ignored and
            // nothing changes.
            if (btvStringDataIn.length < 6) return;

            // The group goes into both the device copy and the working field, so the next click
            // sends the reported group; Java bytes are signed, so only values 0 to 127 keep their
            // size.
            menuGroupAtomic = btvStringDataIn[3];
            menuGroup = btvStringDataIn[3];
            colorMenuButtons(menuGroupAtomic);

            // The item is one-based, so a reported item 5 highlights button index 4, which is
            // bMI4.
            menuItemAtomic = btvStringDataIn[2];
            menuItem = btvStringDataIn[2];
            colorItemButtons(menuItemAtomic - 1);

            customHueAtomic = btvStringDataIn[4];
            customHue = btvStringDataIn[4];
            // If the position changes, setProgress runs the hue bar listener, which copies the
            // bar's position back into customHue, sends speed and hue, and clears the white and
            // rainbow highlights.
            seekColor.setProgress(customHue);

            customSpeedAtomic = btvStringDataIn[5];
            customSpeed = btvStringDataIn[5];
            // The speed is inverted back into a bar position with MAX_SPEED minus speed, the
            // reverse of the speed listener, and a position change again triggers that listener's
            // send.
            seekSpeed.setProgress(MainActivity.MAX_SPEED - customSpeed);

            // send the received mode and speed/hue settings back
            sendMode();
            // Both values are sent back to the device right after they arrive, through the same
            // paths a click or bar move uses.
            sendSpeedHue();
        }
    };

    /**
     * Shows a long toast through the application context, so it also needs the fragment to be
     * attached.
     */
    private void msg(String s) {
        Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }
}
