/*
 * Tests the key management screen, reached by touching a connected lock's card on the main screen.
 * It covers renaming, disconnecting, entering and changing the regular key, changing the master
 * key, and the device info sheet. open() connects, opens the screen and waits for the screen's
 * first exchanges with the lock. Prompts are filled through AppTest's helpers, and the lock object
 * reports which keys it now holds.
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import gatelock.GateLock;

/** Jobs 10 and 11: Keys Management, opened from the main screen's gate lock card. */
public class KeysManagementTest extends AppTest {

    private GateLock lock;
    private MainActivity main;

    /**
     * The service count is passed to the lock; 5 and 3 lead to different device info values, as
     * the last two tests show.
     */
    private KeysManagement open(int services) {
        lock = lockInRange(LOCK, -60, services, "1010");
        main = startConnected();
        touch(main.findViewById(R.id.idSmartGateItem));
        KeysManagement keys = next(main, KeysManagement.class);
        // Real time, then 2000 ms of looper time, then real time again, let the screen's own
        // requests reach the lock and be answered before a test taps anything.
        settle();
        idleFor(2000);
        settle();
        return keys;
    }

    private static AlertDialog masterKey(String masterKey) {
        return keyPrompt(masterKey);
    }

    /**
     * The confirmation is typed first because answer() clicks done as soon as it has filled the
     * key field.
     */
    private static void newKey(String key, String confirmation) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirnKeyEt)).setText(confirmation);
        answer(R.id.btn_d_done, R.id.newKeyEt, key);
    }

    @Test
    public void theDeviceNameIsShownAndEditedUpToTenCharacters() {
        KeysManagement keys = open(5);
        // Touching the card started only KeysManagement; next() already took that intent, so
        // nothing else is queued.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Gate Lock", text(keys, R.id.idDeviceName));
        keys.findViewById(R.id.idEditDeviceName).performClick();
        // A long name is cut to ten characters: "Front gate of the yard" is stored and shown as
        // "Front gate".
        keyPrompt("Front gate of the yard");
        assertEquals("Front gate", new SharedPref(app).readValue(LOCK + "_NAME", ""));
        assertEquals("Front gate", text(keys, R.id.idDeviceName));
        // Pausing and resuming the main screen makes it show the new name.
        mainScreen.pause().resume();
        assertEquals("Front gate", text(main, R.id.idSguName));

        keys.findViewById(R.id.idEditDeviceName).performClick();
        // An empty name is refused, and the stored name is kept.
        keyPrompt("");
        assertEquals("Invalid device name", tip());
        assertEquals("Front gate", new SharedPref(app).readValue(LOCK + "_NAME", ""));
    }

    @Test
    public void aNameEnteredAfterTheLinkDroppedIsNotStored() {
        new SharedPref(app).writeValue("autoDisconnect", true);
        KeysManagement keys = open(5);
        // With autoDisconnect on, stopping the main screen drops the link after 120000 ms, so a
        // name typed afterwards must be refused.
        mainScreen.pause().stop();
        idleFor(120000);
        waitUntil(() -> MainActivity.connectedWith == null);
        keys.findViewById(R.id.idEditDeviceName).performClick();
        keyPrompt("Back gate");
        assertEquals("Not connected with any device", tip());
        assertEquals("Gate Lock", text(keys, R.id.idDeviceName));
    }

    @Test
    public void disconnectDropsTheLinkAndItStaysDown() {
        KeysManagement keys = open(5);
        // The GATT object is taken before the tap, so its closed state can still be checked after
        // the link is gone.
        BluetoothGatt gatt = ReflectionHelpers.getField(BluetoothModel.getInstance(), "mGatt");
        keys.findViewById(R.id.idDisconnectMyDevice).performClick();
        assertTrue(keys.isFinishing());
        waitUntil(() -> "Disconnected".equals(text(main, R.id.idSguStatusText)));
        settle();
        assertNull(MainActivity.connectedWith);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void enterRegularKeyStoresFourDigitsAndRefusesOthers() {
        KeysManagement keys = open(5);
        keys.findViewById(R.id.btnEnterRegular).performClick();
        // Two digits are refused, and a fresh prompt replaces the one just answered.
        AlertDialog prompt = keyPrompt("12");
        assertEquals("Incorrect Key!", tip());
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        keyPrompt("4321");
        assertEquals("Key Updated!", tip());
        assertEquals("4321", main.trimRK());

        keys.findViewById(R.id.btnEnterRegular).performClick();
        // Cancelling the prompt stores nothing and says so.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_c_cancle).performClick();
        assertEquals("No Key Entered!", tip());
    }

    @Test
    public void changeRegularKeyChecksTheMasterKeyThenTheLockAndTheAppKeepTheNewKey() {
        KeysManagement keys = open(5);
        keys.findViewById(R.id.btnChangeRegular).performClick();
        // A wrong master key is refused only after the lock answers, so the tip is waited for.
        masterKey("9999");
        waitForTip("Invalid Master Key");

        keys.findViewById(R.id.btnChangeRegular).performClick();
        masterKey("1234");
        // A confirmation that differs from the key is refused by the app before anything is sent.
        newKey("5678", "5679");
        assertEquals("Incorrect Key!", tip());
        newKey("5678", "5678");
        waitForTip("Changed Successfully!");
        // The lock and the app both hold the new key, so the next unlock tap opens the lock.
        assertEquals("5678", lock.getRegularKey());
        assertEquals("5678", main.trimRK());

        settle();
        main.findViewById(R.id.Unlock).performClick();
        waitUntil(() -> lock.timesOpened() == 1);
    }

    @Test
    public void aLockThatDoesNotAnswerTheMasterKeyCheckGivesInvalidMasterKey() {
        KeysManagement keys = open(5);
        BluetoothGatt gatt = ReflectionHelpers.getField(BluetoothModel.getInstance(), "mGatt");
        // With a callback that handles nothing, the app no longer gets the lock's answers, and the
        // master key check must still end as invalid.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        keys.findViewById(R.id.btnChangeRegular).performClick();
        masterKey("1234");
        assertEquals("Invalid Master Key", tip());
    }

    @Test
    public void changeMasterKeyMakesTheLockTakeTheNewMasterKeyAndRefuseTheOld() {
        KeysManagement keys = open(5);
        keys.findViewById(R.id.btnChangeMaster).performClick();
        masterKey("1234");
        newKey("4321", "4321");
        waitForTip("Changed Successfully!");
        assertEquals("4321", lock.getMasterKey());

        settle();
        keys.findViewById(R.id.btnChangeMaster).performClick();
        // The old master key is now refused by the lock.
        masterKey("1234");
        waitForTip("Invalid Master Key");
        settle();
        keys.findViewById(R.id.btnChangeMaster).performClick();
        AlertDialog masterPrompt = masterKey("4321");
        // An accepted master key closes its prompt and opens the new-key prompt, and cancelling
        // that prompt stores nothing.
        assertFalse(masterPrompt.isShowing());
        assertNotSame(masterPrompt, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_d_cancle).performClick();
        assertEquals("No Key Entered!", tip());
    }

    private Dialog deviceInfo(KeysManagement keys) {
        keys.findViewById(R.id.device_info_ll).performClick();
        // 500 ms of looper time lets the sheet open before it is fetched as the latest dialog.
        idleFor(500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theDeviceInfoSheetShowsTheValuesReadFromANewLock() {
        KeysManagement keys = open(5);
        Dialog sheet = deviceInfo(keys);
        assertTrue(sheet.isShowing());
        assertEquals("Gate Lock", text(sheet, R.id.device_model_name));
        assertEquals("SGU.G.2.1.0", text(sheet, R.id.device_firmware));
        // A lock with 5 services shows the firmware and serial number read from it.
        assertEquals("SN001122334455", text(sheet, R.id.device_deviceCode));
        assertEquals(LOCK, text(sheet, R.id.device_DeviceMac));
    }

    @Test
    public void theDeviceInfoSheetShowsFixedValuesForAnOldLock() {
        Dialog sheet = deviceInfo(open(3));
        // With 3 services the sheet shows fixed firmware and code values, and only the MAC comes
        // from the lock.
        assertEquals("SGU.G.2.0.0.0", text(sheet, R.id.device_firmware));
        assertEquals("2P0-1612217", text(sheet, R.id.device_deviceCode));
        assertEquals(LOCK, text(sheet, R.id.device_DeviceMac));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
