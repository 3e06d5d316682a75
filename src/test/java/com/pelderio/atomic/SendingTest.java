/*
 * Drives MainActivity's txCommand overloads and mode-sending calls against the LED devices.
 * Replies are posted to the main looper. Each blocking txCommand therefore runs on a worker thread
 * through offMain, while await keeps idling the main looper until the call finishes. Waiting on
 * the test thread instead would leave the reply undelivered.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** MainActivity's public sending calls, txCommand called off the main thread. */
public class SendingTest extends AppTest {

    /**
     * The reply txCommand must match for "#GV" on the devices these tests build.
     */
    private static final byte[] VERSION = {'G', 'V', 5, 1, 2};

    /** Runs the call on its own thread while the main looper delivers the replies. */
    private static <T> FutureTask<T> offMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    /**
     * Polls instead of blocking on get(), idling the looper in small steps so the worker's reply
     * can be delivered.
     */
    private static <T> T await(FutureTask<T> task) throws Exception {
        while (!task.isDone()) {
            idle(5);
            Thread.sleep(1);
        }
        return task.get();
    }

    @Test
    public void txCommandVerifiesTheReply() throws Exception {
        LedDevice device = device(1, 5, 1, 2);
        start(device);
        assertTrue(await(offMain(() -> activity.txCommand("#GV".getBytes(), VERSION.clone(), 1000))));

        byte[] expected = {'G', 'V', 9, 9, 9};
        // On a mismatch the call returns false, and the passed array is overwritten with the bytes
        // actually received.
        assertFalse(await(offMain(() -> activity.txCommand("#GV".getBytes(), expected, 1000))));
        assertArrayEquals(VERSION, expected);

        // "#SM" gets no reply, so the call runs to its 200 ms timeout and returns false, yet the
        // mode still changes and bleCommandMode is true again afterwards.
        assertFalse(await(offMain(() -> activity.txCommand("#SM3=1;4=2;".getBytes(), new byte[1], 200))));
        assertEquals(1, device.speed);
        assertTrue(activity.btService.bleCommandMode);

        // The int overload waits for a reply of that many bytes: "#GM" answers with 6, so asking
        // for 7 times out.
        assertTrue(await(offMain(() -> activity.txCommand("#GM".getBytes(), 6, 1000))));
        assertEquals(6, activity.btBytes.length);
        assertFalse(await(offMain(() -> activity.txCommand("#GM".getBytes(), 7, 200))));

        assertTrue(await(offMain(() -> activity.txCommand("#GV", VERSION.clone()))));
        assertFalse(await(offMain(() -> activity.txCommand("#GV", new byte[] {'G', 'V', 9}))));
        // A null expectation accepts whatever reply comes.
        assertTrue(await(offMain(() -> activity.txCommand("#GM", null))));
        assertTrue(await(offMain(() -> activity.txCommand("#GV".toCharArray(), VERSION.clone()))));
    }

    @Test
    public void secondTxCommandWhileOneRunsIsRefused() throws Exception {
        start(device(1, 5, 1, 2));
        FutureTask<Boolean> first = offMain(() -> activity.txCommand("#SM2=1;1=1;".getBytes(), new byte[1], 500));
        while (activity.btService.bleCommandMode) Thread.sleep(1);
        assertFalse(activity.txCommand("#GV".getBytes(), VERSION.clone(), 500));
        assertFalse(await(first));
        assertTrue(await(offMain(() -> activity.txCommand("#GV".getBytes(), VERSION.clone(), 1000))));
    }

    @Test
    public void sendCommandReachesEveryDeviceAndSingleOnlyTheFirst() {
        LedDevice first = device(1, 5, 1, 2), second = device(2, 5, 1, 2);
        start(first, second);
        activity.sendCommandSingle("#SM2=3;1=3;");
        assertEquals(3, first.group);
        assertEquals(0, second.group);
        activity.sendMode(5, 6);
        activity.sendSpeedHue(2, 9);
        assertEquals(5, second.group);
        assertEquals(6, second.item);
        assertEquals(2, second.speed);
        assertEquals(9, second.hue);
    }
}
