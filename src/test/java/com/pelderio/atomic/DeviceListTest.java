/*
 * Opens the GATT explorer from the first saved row of the register screen and checks its header,
 * its service tree and a live notification. The explorer is a platform android.app.Fragment in
 * content_frame, apart from the support fragments in flFragment. Opening another support fragment
 * must remove it.
 */
package com.pelderio.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.atomic.stubs.LedDevice;

import org.junit.Test;

import java.util.Map;

/** The GATT explorer, opened from a saved row of the register screen. */
public class DeviceListTest extends AppTest {

    private static String name(Object entry) {
        // Group and child entries of the adapter are maps whose "NAME" entry holds the label.
        return ((Map<?, ?>) entry).get("NAME").toString();
    }

    @Test
    public void savedRowShowsServicesAndTxNotifications() {
        LedDevice device = device(1, 5, 1, 2);
        start(device);
        activity.openFragment(ConnectAtomics.newInstance());
        idle(100);
        ListView saved = (ListView) screen().getView().findViewById(R.id.lvConnectedAtomics);
        saved.performItemClick(null, 0, 0);
        idle(100);

        // The explorer sits in the platform fragment manager, not the support one that screen()
        // reads.
        android.app.Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof DeviceList);
        assertEquals(device.address(), ((TextView) shown.getView().findViewById(R.id.device_address)).getText().toString());
        assertEquals("Connected", ((TextView) shown.getView().findViewById(R.id.connection_state)).getText().toString());
        ExpandableListView list = (ExpandableListView) shown.getView().findViewById(R.id.gatt_services_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The service's TX characteristic is child 0 and RX is child 1.
        assertEquals("Orbit Service", name(adapter.getGroup(0)));
        assertEquals("TX", name(adapter.getChild(0, 0)));
        assertEquals("RX", name(adapter.getChild(0, 1)));

        list.expandGroup(0);
        idle(100);
        // Clicking the TX child subscribes to it. A later notification then appears as text in
        // data_value.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(device.subscribed());
        device.notifyApp("hello".getBytes());
        idle(100);
        assertEquals("hello", ((TextView) shown.getView().findViewById(R.id.data_value)).getText().toString());

        // Moving to ledControl must take the explorer out of content_frame.
        activity.openFragment(ledControl.newInstance());
        idle(100);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));
    }
}
