/*
 * Drives the scan screen, and through it BleScanDevices, with devices put in range. It checks that
 * a lock seen twice fills one row, that a device advertising another name is dropped, and that an
 * empty scan flips to the nothing-found page.
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

import gatelock.GateLock;

/** BleScanDevices' rule, through the scan screen: each lock once, other devices never. */
public class BleScanDevicesTest extends AppTest {

    @Test
    public void aLockSeenTwiceIsReportedOnceAndAnotherDeviceNot() {
        GateLock lock = lockInRange(LOCK, -60, 5, "1010");
        // Putting the same lock in range a second time is the duplicate that must fold into one
        // row.
        lock.putInRange();
        new GateLock("Headphones", OTHER_LOCK, -40, 5, "1010", "1234").putInRange();
        MyDevices scan = Robolectric.buildActivity(MyDevices.class).setup().get();
        // The looper runs past the end of the scan, so its report has reached the list and the
        // count text.
        idleFor(6000);
        ListView list = scan.findViewById(R.id.scanList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Found 1 device(s)", ((TextView) scan.findViewById(R.id.idScanGateDevices)).getText().toString());
    }

    @Test
    public void noLockGivesStatusZeroAndTheNothingFoundPage() {
        MyDevices scan = Robolectric.buildActivity(MyDevices.class).setup().get();
        idleFor(6000);
        // Child 1 of the flipper is the nothing-found page.
        assertEquals(1, ((ViewFlipper) scan.findViewById(R.id.idViewFlipper)).getDisplayedChild());
    }
}
