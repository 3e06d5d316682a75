/*
 * Stand-in for the LED device's trick side, on the serial (RFCOMM) socket that Robolectric's
 * BluetoothDevice shadow hands out. It keeps a trick list and a group/pattern state and answers
 * the app's trick commands from them. Each write of the app is one command.
 */
package com.pelderio.atomic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrickDevice {

    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int RECORD = 31;

    /** One trick the device has learned. */
    public static class Trick {
        public final String title;
        public final int score, pulses;
        public int group, pattern;

        public Trick(String title, int score, int pulses) {
            this.title = title;
            this.score = score;
            this.pulses = pulses;
        }
    }

    public final List<Trick> tricks = new ArrayList<>();
    public final List<String> received = new ArrayList<>();
    public int group = 1, pattern = 1, hue = 1, speed = 1;
    public boolean detecting;
    /** The score the device gives the next test, and the pulses it counts in a recording. */
    public int testScore, motionPulses = 3;
    private int recordedPulses;

    private final ArrayDeque<Byte> toApp = new ArrayDeque<>();

    /** Takes over the socket's streams: the app then reads what this device sends. */
    public TrickDevice(LedDevice led) throws IOException {
        BluetoothSocket socket = led.device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", new FromDevice());
        ReflectionHelpers.setField(shadowOf(socket), "outputStream", new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] command = new byte[len];
                System.arraycopy(b, off, command, 0, len);
                received(command);
            }
        });
    }

    /** Replies reach the app a few milliseconds later, in order, as over the air. */
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    private void send(byte... bytes) {
        air.schedule(() -> {
            synchronized (this) {
                for (byte b : bytes) toApp.add(b);
                notifyAll();
            }
        }, 10, TimeUnit.MILLISECONDS);
    }

    private void received(byte[] c) {
        received.add(new String(c, StandardCharsets.ISO_8859_1));
        switch (c[0]) {
            case 'T': sendList(); break;
            case 'O': send((byte) 'O'); break;
            case 'G': recordedPulses = motionPulses; break;
            case 'R': send((byte) 'M', (byte) testScore); break;
            case 'S': tricks.add(new Trick(new String(c, 1, c.length - 1, StandardCharsets.ISO_8859_1).trim(), testScore, recordedPulses)); break;
            case 'A': link(tricks.get(c[1]), c[2], c[3]); break;
            case 'U': link(tricks.get(c[1]), 0, 0); break;
            case 'L': detecting = true; break;
            case 'I': detecting = false; break;
            case 'M':
                if (c.length > 1) setMenu(new String(c, 1, c.length - 1, StandardCharsets.US_ASCII));
                break;
            default: break;
        }
    }

    private static void link(Trick trick, int group, int pattern) {
        trick.group = group;
        trick.pattern = pattern;
    }

    /** "2=group;1=pattern;": keeps both, then reports the state after an 'M'. */
    private void setMenu(String pairs) {
        for (String pair : pairs.split(";")) {
            String[] kv = pair.split("=");
            if (kv[0].equals("2")) group = Integer.parseInt(kv[1]);
            if (kv[0].equals("1")) pattern = Integer.parseInt(kv[1]);
        }
        send((byte) 'M', (byte) 'S', (byte) group, (byte) 0, (byte) pattern, (byte) 0, (byte) hue, (byte) 0, (byte) speed);
    }

    /** Records of 31 bytes: title at 1..20, linked group and pattern at 21 and 22, score 27, pulses 28. */
    private void sendList() {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (int i = 0; i < tricks.size(); i++) {
            Trick trick = tricks.get(i);
            byte[] record = new byte[RECORD];
            record[0] = (byte) i;
            byte[] title = String.format("%-20s", trick.title).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(title, 0, record, 1, 20);
            record[21] = (byte) trick.group;
            record[22] = (byte) trick.pattern;
            record[27] = (byte) trick.score;
            record[28] = (byte) trick.pulses;
            list.write(record, 0, RECORD);
        }
        send(list.toByteArray());
    }

    /** What the app reads: all that the device has sent and the app not yet read. */
    private class FromDevice extends InputStream {
        @Override
        public int available() {
            synchronized (TrickDevice.this) {
                return toApp.size();
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (TrickDevice.this) {
                try {
                    while (toApp.isEmpty()) TrickDevice.this.wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                int n = 0;
                while (n < len && !toApp.isEmpty()) b[off + n++] = toApp.poll();
                return n;
            }
        }
    }
}
