/*
 * End-to-end tests of the main screen's connect, unlock, auto-unlock, auto-disconnect and rescan
 * flows, and of the scan screen. Each test runs against locks put in range with a signal strength,
 * a service count and a regular key. Preferences written before start decide which lock is chosen,
 * whether it unlocks at once and whether the link is dropped. Scheduled steps are advanced with
 * looper time (idleFor), and answers that come on the lock's own thread are awaited in real time
 * (waitUntil, settle).
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import gatelock.GateLock;

/** Jobs 2 to 5 and 9, with the gate lock stand-in answering. */
public class GateLockTest extends AppTest {

    @Test
    public void theStartConnectsToTheLockShowsItsNameAndReadsItsFirmwareAndSerialNumber() {
        lockInRange(LOCK, -60, 5, "1010");
        // The name is stored under the address plus "_NAME" before the start, so the card shows it
        // instead of the "Gate Lock" default.
        new SharedPref(app).writeValue(LOCK + "_NAME", "Front");
        MainActivity main = startConnected();
        assertEquals("Front", text(main, R.id.idSguName));
        assertEquals(LOCK, MainActivity.connectedWith.getAddress());
        // Looper time lets the reads that follow the connection go out, and the wait then lets the
        // lock's answers arrive.
        idleFor(2000);
        waitUntil(() -> "SGU.G.2.1.0".equals(BluetoothModel.getInstance().getDevFirmwareNumber()));
        assertEquals("SN001122334455", BluetoothModel.getInstance().getDevSerialNumber());
    }

    @Test
    public void ofTwoLocksTheLastConnectedIsTakenOrTheStrongerWhenConnectLastIsOff() {
        lockInRange(LOCK, -50, 5, "1010");
        lockInRange(OTHER_LOCK, -80, 5, "1010");
        SharedPref sharedPref = new SharedPref(app);
        // The address before the underscore in lastconnected picks the weaker lock (-80 over -50),
        // because connect-to-last is on when nothing is stored.
        sharedPref.writeValue("lastconnected", OTHER_LOCK + "_GateLock-1010");
        startConnected();
        assertEquals(OTHER_LOCK, MainActivity.connectedWith.getAddress());

        // A fresh model makes the second start behave like a new process, while the stored
        // preferences carry over.
        BluetoothModel.instance = new BluetoothModel();
        // With connect-to-last off, the stronger signal wins: -50 beats -80 despite the stored
        // OTHER_LOCK.
        sharedPref.writeValue("DefaultConnectLast", false);
        startConnected();
        assertEquals(LOCK, MainActivity.connectedWith.getAddress());
    }

    @Test
    public void withConnectLastOffOneOfTwoEqualLocksOrTheStrongestOfFiveConnects() {
        new SharedPref(app).writeValue("DefaultConnectLast", false);
        lockInRange(LOCK, -60, 5, "1010");
        lockInRange(OTHER_LOCK, -60, 5, "1010");
        startConnected();
        // With equal strengths of -60, either lock is an acceptable choice.
        assertTrue(MainActivity.connectedWith.getAddress().matches(LOCK + "|" + OTHER_LOCK));

        // Three more locks come into range; the scan reports all five in no fixed order.
        BluetoothModel.instance = new BluetoothModel();
        lockInRange("AA:BB:CC:00:00:01", -81, 5, "1010");
        lockInRange("AA:BB:CC:00:00:02", -48, 5, "1010");
        lockInRange("AA:BB:CC:00:00:03", -66, 5, "1010");
        startConnected();
        // Of -60, -60, -81, -48 and -66 the strongest is -48, so ...:02 must win whatever order
        // the scan reports them in.
        assertEquals("AA:BB:CC:00:00:02", MainActivity.connectedWith.getAddress());
    }

    @Test
    public void theUnlockTapSendsTheStoredKeyAndTheGateOpens() {
        GateLock lock = lockInRange(LOCK, -60, 3, "1010");
        MainActivity main = startConnected();
        main.findViewById(R.id.Unlock).performClick();
        waitUntil(() -> "Gate Unlocked".equals(text(main, R.id.idStatusResponses)));
        assertEquals(1, lock.timesOpened());

        // settle lets the first unlock's answers finish; the key is then written straight through
        // the model and must open the lock a second time.
        settle();
        BluetoothModel.getInstance().firstWriteNew("1010");
        waitUntil(() -> lock.timesOpened() == 2);
    }

    @Test
    public void aRejectedKeyAsksForTheKeyThenTheTypedKeyOpensAndIsStored() {
        GateLock lock = lockInRange(LOCK, -60, 5, "4321");
        MainActivity main = startConnected();
        main.findViewById(R.id.Unlock).performClick();
        // The lock's key is 4321, so the key the app sends is refused, and the tip shows before
        // any prompt.
        waitForTip("Invalid Regular Key");
        // The key prompt follows the tip after a delay; 1500 ms of looper time lets it appear.
        idleFor(1500);
        keyPrompt("432");
        // A three-digit key is refused at once with a tip, with no wait for the lock.
        assertEquals("Wrong Key Input", tip());

        main.findViewById(R.id.Unlock).performClick();
        waitForTip("Invalid Regular Key");
        idleFor(1500);
        keyPrompt("4321");
        waitUntil(() -> "Gate Unlocked".equals(text(main, R.id.idStatusResponses)));
        assertEquals(1, lock.timesOpened());
        // The accepted key is stored, so the third tap opens the lock without a prompt.
        assertEquals("4321", main.trimRK());

        main.findViewById(R.id.Unlock).performClick();
        waitUntil(() -> lock.timesOpened() == 2);
    }

    @Test
    public void autoUnlockOpensTheLockAsSoonAsItConnects() {
        GateLock lock = lockInRange(LOCK, -60, 5, "1010");
        // autoUnlock is stored as the string "1", in the form Settings writes.
        new SharedPref(app).writeValue("autoUnlock", "1");
        MainActivity main = start();
        waitUntil(() -> "Gate Unlocked".equals(text(main, R.id.idStatusResponses)));
        assertEquals(1, lock.timesOpened());
    }

    @Test
    public void autoDisconnectDropsTheLinkTwoMinutesAfterTheAppLeavesTheScreen() {
        lockInRange(LOCK, -60, 5, "1010");
        new SharedPref(app).writeValue("autoDisconnect", true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(3000);
        waitUntil(() -> MainActivity.connectedWith != null);
        // Leaving the screen starts the auto-disconnect timer: the link must still be up at 119 s
        // and be gone once 120 s have passed.
        controller.pause().stop();
        idleFor(119000);
        assertTrue(MainActivity.connectedWith != null);
        idleFor(1000);
        waitUntil(() -> "Disconnected".equals(text(controller.get(), R.id.idSguStatusText)));
        settle();
        assertNull(MainActivity.connectedWith);
    }

    @Test
    public void afterADisconnectTheUnlockTapScansAgainAndReconnects() {
        lockInRange(LOCK, -60, 5, "1010");
        MainActivity main = startConnected();
        BluetoothModel.getInstance().Disconnect(false);
        waitUntil(() -> "Disconnected".equals(text(main, R.id.idSguStatusText)));
        main.findViewById(R.id.Unlock).performClick();
        // Tapping unlock while disconnected starts a scan at once, shown before any looper time
        // runs; the 3000 ms that follow let that scan end.
        assertEquals("Searching...", text(main, R.id.idStatusResponses));
        idleFor(3000);
        waitUntil(() -> "Connected".equals(text(main, R.id.idSguStatusText)));
    }

    @Test
    public void theScanScreenListsTheLocksAndATapConnectsToOneAndClosesIt() {
        // The app starts with no lock in range, so only the scan screen opened later finds the two
        // locks.
        MainActivity main = start();
        lockInRange(LOCK, -60, 5, "1010");
        lockInRange(OTHER_LOCK, -70, 5, "1010");
        new SharedPref(app).writeValue(OTHER_LOCK + "_NAME", "Back");
        // touch, not performClick, so the tap reaches the card only if the card takes the press.
        touch(main.findViewById(R.id.idScanDeviceLayout));
        MyDevices scan = next(main, MyDevices.class);
        idleFor(6000);
        assertEquals("Found 2 device(s)", text(scan, R.id.idScanGateDevices));
        ListView list = scan.findViewById(R.id.scanList);
        // The scan order is not fixed, so the row holding OTHER_LOCK is found first.
        int position = ((BluetoothDevice) list.getAdapter().getItem(0)).getAddress().equals(OTHER_LOCK) ? 0 : 1;
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Back", ((TextView) row.findViewById(R.id.idItemDeviceName)).getText().toString());
        assertEquals(OTHER_LOCK, ((TextView) row.findViewById(R.id.idItemDeviceMac)).getText().toString());

        // A row click closes the scan screen at once and connects to that lock, whose stored name
        // "Back" then shows on the main card.
        list.performItemClick(row, position, position);
        assertTrue(scan.isFinishing());
        waitUntil(() -> "Back".equals(text(main, R.id.idSguName)) && "Connected".equals(text(main, R.id.idSguStatusText)));
        assertEquals(OTHER_LOCK, MainActivity.connectedWith.getAddress());

        // A second scan screen opened while connected must refuse any row with the
        // already-connected tip.
        MyDevices again = Robolectric.buildActivity(MyDevices.class).setup().get();
        idleFor(6000);
        ListView secondList = again.findViewById(R.id.scanList);
        secondList.performItemClick(null, 0, 0);
        assertEquals("You're already connected with another GateLock device. Please disconnect and try again.", tip());
    }

    @Test
    public void tryAgainOnTheNothingFoundPageScansAgain() {
        BluetoothAdapter.getDefaultAdapter().enable();
        MyDevices scan = Robolectric.buildActivity(MyDevices.class).setup().get();
        idleFor(6000);
        ViewFlipper flipper = scan.findViewById(R.id.idViewFlipper);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Try Again", text(scan, R.id.btnScan));
        lockInRange(LOCK, -60, 5, "1010");
        scan.findViewById(R.id.btnScan).performClick();
        // Flipper child 0 shows while scanning, 1 when nothing is found, and 2 with the found
        // list.
        assertEquals(0, flipper.getDisplayedChild());
        idleFor(6000);
        assertEquals(2, flipper.getDisplayedChild());
    }

    @Test
    public void trimRKReturnsTheKeyAfterTheFirstDash() {
        MainActivity main = start();
        SharedPref sharedPref = new SharedPref(app);
        // With nothing stored trimRK gives "0"; with "..._GateLock-1234" it gives the text after
        // the first dash, "1234".
        assertEquals("0", main.trimRK());
        sharedPref.writeValue("lastconnected", LOCK + "_GateLock-1234");
        assertEquals("1234", main.trimRK());
    }
}
