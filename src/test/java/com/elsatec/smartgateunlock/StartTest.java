/*
 * Robolectric tests for what the main screen shows and asks for at start and when Bluetooth
 * changes state afterwards. Where the starting condition matters (adapter on or off, permissions
 * denied), MainActivity is built directly after setting it up. The later-change tests start
 * normally, then send ACTION_STATE_CHANGED broadcasts and pause and resume the screen. Status text
 * is read from idStatusResponses, and prompts are read from the started activities and the
 * permission requests the shadows record.
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Job 1: the start, the permissions, the scan and the Bluetooth state. */
public class StartTest extends AppTest {

    @Test
    public void withBluetoothOnAndNoLockTheStartSearchesThenShowsOutOfRange() {
        // Enabled before the activity is built. The Bluetooth-off test below builds the activity
        // with no enable call and sees Bluetooth as off.
        BluetoothAdapter.getDefaultAdapter().enable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Searching...", text(main, R.id.idStatusResponses));
        // With no lock advertising, three simulated seconds end the search with Out of Range.
        idleFor(3000);
        assertEquals("Out of Range", text(main, R.id.idStatusResponses));
    }

    @Test
    public void withoutPermissionsTheStartAsksForThem() {
        // Both are denied, but only fine location is required in the request, so the request may
        // list more.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void withBluetoothOffTheStartSaysSoAndAsksToEnableIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Bluetooth is off.", text(main, R.id.idStatusResponses));
        // The enable prompt is the platform's ACTION_REQUEST_ENABLE activity.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothTurnedOffLaterIsShownAndEnablingIsAskedAndOnAgainItSearches() {
        MainActivity main = start();
        // Clears start-up intents so the next one seen can only come from the state change.
        shadowOf(main).clearNextStartedActivities();
        BluetoothAdapter.getDefaultAdapter().disable();
        // The app is told of the change through an explicit broadcast carrying STATE_OFF in
        // EXTRA_STATE.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // A zero-length idle lets the queued broadcast be handled before the status is checked.
        idleFor(0);
        assertEquals("Bluetooth is off.", text(main, R.id.idStatusResponses));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        BluetoothAdapter.getDefaultAdapter().enable();
        // Turning Bluetooth back on sends no broadcast here. A pause and resume of the main screen
        // must be enough for it to search again.
        mainScreen.pause().resume();
        assertEquals("Searching...", text(main, R.id.idStatusResponses));
        idleFor(3000);
        assertEquals("Out of Range", text(main, R.id.idStatusResponses));
    }

    @Test
    public void bluetoothTurnedOffWithoutTheConnectPermissionAsksForItBeforeTheEnablePrompt() {
        MainActivity main = start();
        // Denied only after a normal start, so just the Bluetooth-off handling meets the missing
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(main).clearNextStartedActivities();
        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleFor(0);
        // Exactly one permission, BLUETOOTH_CONNECT, may be requested.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Drains every started activity to prove none of them is the enable prompt while the
        // permission is missing.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.getAction());
        }

        // Once granted, a resume alone must bring up the enable prompt that was held back.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mainScreen.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }
}
