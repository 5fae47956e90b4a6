/*
 * Drives a Bluetooth LE gate lock through one shared instance: it connects to a chosen device,
 * finds its characteristics and runs key exchanges with it. intilizeConstants must run first,
 * because it supplies the activity, preferences and response listener that connect() and the
 * callback use. Key exchanges follow one pattern. A two-digit half of a four-digit key is written
 * as one byte, the write callback reads characteristic 3, and the read callback checks the reply
 * and either writes the second half or ends the sequence. The field stage counts the halves, and
 * flags such as CheckRK, CheckMk, OperationKeyChange and MainActivity.Operation select the
 * sequence. Results go back through ConnectionResponseListener and the static
 * KeyManagementListener, and the regular key of each device is kept in SharedPref as a string of
 * the form mac_name-key.
 */
package com.elsatec.smartgateunlock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.elsatec.smartgateunlock.Listeners.KeyManagementListener;
import com.elsatec.smartgateunlock.Utils.SmartDialogueBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothModel {
    private String TAG = "BLUETOOTH_MODEL";
    /**
     * Set while a regular key is being checked; the read callback then treats the replies "[1]"
     * and "[2]" as answers to the halves written to characteristics 1 and 2.
     */
    private boolean CheckRK;
    /**
     * When set, a regular key that the lock accepts is also saved to SharedPref; it is cleared
     * once saved.
     */
    private boolean updateRK;
    /**
     * Set by ReadStatus so that the next successful read is matched against the device information
     * characteristics for serial and firmware numbers.
     */
    private boolean devReadState = false;
    private int ReadQueueIndex;
    private boolean CheckMk;
    /**
     * Volatile because the master key dialog spins on this flag and on MKok while the GATT
     * callback changes them.
     */
    private volatile boolean waitingForMk;
    private volatile boolean MKok;
    private boolean RKOk;
    /**
     * Decides whether a disconnect triggers connect() again; only Disconnect(false) and onStop set
     * it false.
     */
    private boolean reconnect = true;
    private BluetoothGatt mGatt;
    private MainActivity mActivity;
    private BluetoothDevice mdevice;
    /**
     * Preference value for the current device, "mac_name-key"; trimRK, trimMac and trimName cut it
     * apart, and it is null between reInit and the next isNewDevice.
     */
    private String deviceDetail;
    private String devSerialNumber;
    private String devFirmwareNumber;
    /**
     * True when the connected device exposes five services, false when it exposes three.
     */
    private boolean isNewDevice;

    private SmartDialogueBuilder dialogueBuilder;

    public static KeyManagementListener keyManagementListener;
    /**
     * Created when the class loads, but usable only after intilizeConstants has supplied the
     * activity and preferences.
     */
    public static BluetoothModel instance = new BluetoothModel();

    public String getDevSerialNumber() {
        return devSerialNumber;
    }

    public void setDevSerialNumber(String devSerialNumber) {
        this.devSerialNumber = devSerialNumber;
    }

    public void setNewDevice(boolean newDevice) {
        isNewDevice = newDevice;
    }

    public boolean getNewDevice() {
        return isNewDevice;
    }

    public String getDevFirmwareNumber() {
        return devFirmwareNumber;
    }

    public void setDevFirmwareNumber(String devFirmwareNumber) {
        this.devFirmwareNumber = devFirmwareNumber;
    }

    public static BluetoothModel getInstance() {
        return instance;
    }

    private SharedPref sharedPref;
    /**
     * Counts the halves of the running sequence: 0 until the lock accepts the first half, 1 after
     * that. All sequences share it, and it returns to 0 when one ends.
     */
    private int stage;


    private boolean OperationKeyChange;
    private boolean RegularKeyChange;
    private boolean MasterKeyChange;
    private String errorString;
    private String MK1;
    private String MK2;
    private String RK2;
    private String newMK1;
    private String newMK2;
    private List<BluetoothGattService> services;
    /**
     * Characteristics of service index 2, used by ReadStatus and by the serial and firmware checks
     * at positions 2 and 3.
     */
    private List<CharacteristicsModel> devicInfoCharacteristicsList;
    private List<CharacteristicsModel> characteristicsModels;
    /**
     * First two digits of the regular key, kept public and static; RK2 holds the last two.
     */
    public static String RK1;
    private String newRK2;
    private String newRK1;

    private ConnectionResponseListener connectionResponseListener;


    /**
     * Must run before any connection. It creates the lists, requests BLUETOOTH_CONNECT if missing,
     * opens SharedPref and casts the activity to ConnectionResponseListener, so the activity has
     * to implement that interface or a ClassCastException is thrown.
     */
    public void intilizeConstants(MainActivity mActivity) {
        devicInfoCharacteristicsList = new ArrayList<>();
        this.characteristicsModels = new ArrayList<>();
        this.mActivity = mActivity;
        funRequestPermissionForConnect();
        sharedPref = new SharedPref(this.mActivity);
        this.CheckRK = false;
        this.waitingForMk = false;
        updateRK = false;
        this.connectionResponseListener = (ConnectionResponseListener) mActivity;

        this.OperationKeyChange = false;
        this.RegularKeyChange = false;
        this.MasterKeyChange = false;
        this.errorString = "Wait For Operation";
        this.deviceDetail = null;
        this.stage = 0;
    }

    /**
     * Resets session state after a drop or before switching devices. Unlike reInit_StaticVariable,
     * it also clears the check flags, deviceDetail and MainActivity.autoUnlock, but it keeps the
     * shared characteristic list.
     */
    private void reInit() {
        this.CheckRK = false;
        this.waitingForMk = false;
        this.OperationKeyChange = false;
        this.RegularKeyChange = false;
        this.MasterKeyChange = false;
        this.errorString = "Wait For Operation";
        this.deviceDetail = null;
        this.stage = 0;
        MainActivity.autoUnlock = false;
    }


    /**
     * The context passed in must implement KeyManagementListener, otherwise the cast throws.
     */
    public static void setKeyManagementListener(Context keyManagementListeners) {
        keyManagementListener = (KeyManagementListener) keyManagementListeners;
    }

    /**
     * With no connection, the device is stored and connected if it is not null. Otherwise the
     * current client is disconnected and closed first, state is reset and the new device is
     * connected; closing at once releases the old client before connect() opens a fresh one.
     */
    public void SetFoundDevice(BluetoothDevice device) {
        reconnect = true;
        if (MainActivity.connectedWith == null) {
            this.mdevice = device;
            if(mdevice!=null){
                connect();
            }
        } else {
            mGatt.disconnect();
            mGatt.close();
            reInit();
            reInit_StaticVariable();
            this.mdevice = device;
            Log.i(TAG, "Check Reconnect At line 192 " + reconnect);
            connect();
        }
    }

    /**
     * Sends a four-digit regular key such as "1234": firstWrite writes RK1 "12" to characteristic
     * 1, and the reply flow in the callbacks sends RK2 "34". The key is saved to SharedPref right
     * away, before the lock answers, and because updateRK is set the "[2]" reply saves it again.
     * Key needs at least four characters or substring throws.
     */
    public void DirectConnect(String Key) {
        if (mdevice != null) {
            RK1 = Key.substring(0, 2);
            RK2 = Key.substring(2, 4);
            updateRK = true;
            CheckRK = true;
            firstWrite(Key);
            updateRKOfCurrentDevice();
            UpdateRK(Key);
            UpdateRKinLastConnected(Key);
        } else {
            Log.d(TAG, "DirectConnect: no device");
        }
    }

    /**
     * dialogueBuilder is created only by alertDialougeForChangeKey or alertDialougeRk, so one of
     * them must have run first.
     */
    private void funDisplaySuccessDialogue(String message) {

        dialogueBuilder.loadingDialog(message, false,mActivity.getResources().getDrawable(R.drawable.success_dialog));
    }

    /**
     * Same loading dialog with the alert icon; any exception, such as one from a missing
     * dialogueBuilder, is caught and ignored.
     */
    private void funDisplayDialogue(String message) {
        try{
            dialogueBuilder.loadingDialog(message, false,mActivity.getResources().getDrawable(R.drawable.circuler_alert_icon));

        }catch (Exception e){

        }
    }

    /**
     * Acts only when the dialog is showing, and dismisses it 2000 ms later through a Handler bound
     * to the calling thread's Looper.
     */
    private void funDismissDialogue() {
        if (dialogueBuilder.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogueBuilder.dismissDialog();
                }
            }, 2000);

        }
    }

    /**
     * Clears the characteristic list shared through MainActivity and ends any operation or key
     * change, so a late reply is not taken as part of the old sequence.
     */
    private void reInit_StaticVariable() {

        if (MainActivity.characteristicsModelList != null) {
            MainActivity.characteristicsModelList.clear();
        }

        this.OperationKeyChange = false;
        this.RegularKeyChange = false;
        this.MasterKeyChange = false;
        MainActivity.Operation = false;
        this.stage = 0;

    }

    /**
     * Splits the key part of deviceDetail into halves: "AA:BB:CC:DD:EE:FF_<name>-1010" gives RK1
     * "10" and RK2 "10". deviceDetail must be set and must have at least four characters after its
     * first '-'.
     */
    private void ReadRkFromSharePref() {
        Log.i("Details: ", this.deviceDetail);
        String RkCode = trimRK();
        RK1 = RkCode.substring(0, 2);
        RK2 = RkCode.substring(2, 4);
    }

    /**
     * Requires mdevice to be set. The shared list is cleared so no stale characteristic is
     * written, isNewDevice resolves the stored key, and then the GATT connection starts with
     * autoConnect false; the rest happens in gattCallback.
     */
    public void connect() {
        MainActivity.characteristicsModelList.clear();
        mActivity.setStatus(2);
        isNewDevice();
        mGatt = mdevice.connectGatt(mActivity, false, gattCallback);

    }

    // Device details are stored as "<mac>_<name>-<regular key>"; unknown devices start with key 1010.
    private void isNewDevice() {
        String address = this.mdevice.getAddress();
        String DeviceName = this.mActivity.getString(R.string.DeviceName);
        // The preference key always ends in "-1010", whatever key the device now uses; the current
        // key lives in the value, which UpdateRK rewrites under the same key. "0" is the default
        // returned for a missing entry.
        String trial = this.sharedPref.readValue(address + "_" + DeviceName + "-1010", "0");
        if (trial.equals("0")) {
            // A device seen for the first time is recorded as last connected and stored with key
            // 1010, so RK1 and RK2 both become "10".
            sharedPref.writeValue("lastconnected", this.mdevice.getAddress() + "_" + this.mActivity.getString(R.string.DeviceName) + "-" + "1010");
            sharedPref.writeValue(address + "_" + DeviceName + "-1010", address + "_" + DeviceName + "-1010");
            this.deviceDetail = address + "_" + DeviceName + "-1010";
            ReadRkFromSharePref();
        } else {
            this.deviceDetail = trial;
            ReadRkFromSharePref();
        }
    }

    /**
     * Writes one byte to the characteristic at index i of MainActivity.characteristicsModelList.
     * It does nothing if the list is null or empty, there is no client, or i is out of range. The
     * string is parsed as a decimal int and only its low 8 bits are sent: "12" sends 12, while
     * "300" sends 300 & 0xFF = 44. Text that is not a number makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void WriteValue(int i, String StringValue) {
        Log.i(TAG, "WriteValue: fun reach here with Index of " + i);
        if (MainActivity.characteristicsModelList != null && !MainActivity.characteristicsModelList.isEmpty()) {
            if (this.mGatt != null) {
                if (i >= 0 && i < MainActivity.characteristicsModelList.size()) {
                    if (MainActivity.characteristicsModelList.get(i) != null) {
                        int value = Integer.parseInt(StringValue);
                        byte[] PinCode = new byte[]{(byte) (value & 0xFF)};
                        MainActivity.characteristicsModelList.get(i).getBluetoothGattCharacteristic().setValue(PinCode);
                        mGatt.writeCharacteristic(MainActivity.characteristicsModelList.get(i).getBluetoothGattCharacteristic());
                        Log.i(TAG, "WriteValue: Hi im here");

                    }
                }
            }

        }


    }

    /**
     * Starts a read of characteristic i of the shared list, and the answer arrives in
     * onCharacteristicRead; i must be a valid index into that list.
     */
    public void ReadValue(int i) {
        if (this.mGatt != null) {
            this.mGatt.readCharacteristic(MainActivity.characteristicsModelList.get(i).getBluetoothGattCharacteristic());
        }

    }

    /**
     * devReadState is set before the read so the callback compares the reply's UUID with positions
     * 2 (serial number) and 3 (firmware number) of the device information list.
     */
    public void ReadStatus(int i) {
        this.devReadState = true;
        if (this.mGatt != null) {
            this.mGatt.readCharacteristic(devicInfoCharacteristicsList.get(i).bluetoothGattCharacteristic);
        }
    }


    /**
     * Asks for the four-digit master key before a key change. keyType 5 writes 10 to
     * characteristic 4, and any other type writes 20. After a 200 ms pause, the first master key
     * half goes to characteristic 0 and the callbacks check it, with the second half going to
     * characteristic 5. The click handler does not return until the check ends or 3000 ms pass.
     */
    public void alertDialougeForChangeKey(String keyName, int keyType, Activity activity) {
        if (dialogueBuilder == null) {
            dialogueBuilder = new SmartDialogueBuilder(activity);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customLayout = activity.getLayoutInflater().inflate(R.layout.custom_layout, null);
        ((TextView) customLayout.findViewById(R.id.hintText)).setText("Enter Master Key ");
        EditText inputkey = customLayout.findViewById(R.id.input_key);
        inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);


        final Button button_done = customLayout.findViewById(R.id.btn_c_done);
        final Button button_cancel = customLayout.findViewById(R.id.btn_c_cancle);

        builder.setView(customLayout);
        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.show();
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String masterKey = inputkey.getText().toString();

                // Input shorter than four digits reports code 2; the length filter already caps it
                // at four.
                if (!masterKey.equals("") && masterKey.length() == 4) {
                    MK1 = masterKey.substring(0, 2);
                    MK2 = masterKey.substring(2, 4);

                    if (keyType == 5) {
                        WriteValue(4, "10");
                    } else {
                        WriteValue(4, "20");
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // CheckMk is set before the write so that the write callback follows it with a
                    // read of characteristic 3.
                    CheckMk = true;
                    WriteValue(0, MK1);
                    waitingForMk = true;
                    MKok = false;
                    // Wait until the GATT callback has checked the master key, at most 3000 ms: a
                    // lock that does not answer by then is taken as a rejection.
                    long deadline = System.currentTimeMillis() + 3000;
                    while (waitingForMk == true) {
                        if (MKok) {
                            waitingForMk = false;
                            alert.dismiss();
                            alertDialougeNewKey(keyName, keyType, masterKey, activity);
                        } else if (System.currentTimeMillis() > deadline) {
                            waitingForMk = false;
                            CheckMk = false;
                        }
                    }
                    // Reached when the callback rejected the master key by clearing waitingForMk, or
                    // when the lock did not answer. On success the new-key dialog was already
                    // opened inside the loop.
                    if (!MKok) {
                        alert.dismiss();
                        // Code 1 reports a master key that was rejected or not answered in time.
                        keyManagementListener.keyManagementCall(1);
                    }
                } else {
                    keyManagementListener.keyManagementCall(2);
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 3 reports a cancelled dialog.
                keyManagementListener.keyManagementCall(3);
                alert.dismiss();
            }
        });

    }

    /**
     * Asks for the new key twice; both entries must be four characters long and equal, otherwise
     * code 2 is reported and the dialog stays open. keyType 4 starts a regular key change by
     * writing the first half to characteristic 1, and keyType 5 starts a master key change on
     * characteristic 0. The callbacks then expect reply "3" for the first half and "4" for the
     * second. Any other type only closes the dialog.
     */
    private void alertDialougeNewKey(String keyName, int keyType, String masterKey, Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customLayout = activity.getLayoutInflater().inflate(R.layout.dialog_new_keys, null);

        ((TextView) customLayout.findViewById(R.id.newKeyTv)).setText("Enter New " + keyName);
        EditText inputkey1 = customLayout.findViewById(R.id.newKeyEt);

        ((TextView) customLayout.findViewById(R.id.confirmKeyTv)).setText("Confirm New " + keyName);
        EditText inputkey2 = customLayout.findViewById(R.id.confirnKeyEt);

        final Button button_done = customLayout.findViewById(R.id.btn_d_done);
        final Button button_cancel = customLayout.findViewById(R.id.btn_d_cancle);

        builder.setView(customLayout);
        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.show();
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key1 = inputkey1.getText().toString();
                String key2 = inputkey2.getText().toString();
                if ((key1.equals("") && !key2.equals("")) || (!key1.equals(key2)) || inputkey1.getText().toString().length() != 4 || inputkey2.getText().toString().length() != 4) {
                    keyManagementListener.keyManagementCall(2);
                } else {
                    if (keyType == 4) {
                        newRK1 = key2.substring(0, 2);
                        newRK2 = key2.substring(2, 4);
                        OperationKeyChange = true;
                        RegularKeyChange = true;
                        stage = 0;
                        WriteValue(1, newRK1);
                    } else if (keyType == 5) {
                        newMK1 = key1.substring(0, 2);
                        // key1 and key2 are equal at this point, so taking halves from either one
                        // gives the same digits, e.g. "1234" gives "12" and "34".
                        newMK2 = key2.substring(2, 4);
                        OperationKeyChange = true;
                        MasterKeyChange = true;
                        stage = 0;
                        WriteValue(0, newMK1);
                    }
                    alert.dismiss();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyManagementListener.keyManagementCall(3);
                alert.dismiss();
            }
        });
    }

    /**
     * Takes the regular key for the current device and saves it to SharedPref without sending it
     * to the lock; code 5 reports success. Invalid input reports code 2 and opens a fresh dialog
     * in place of this one.
     */
    public void alertDialougeRk(Activity activity) {

        if (dialogueBuilder == null) {
            dialogueBuilder = new SmartDialogueBuilder(activity);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View customLayout = activity.getLayoutInflater().inflate(R.layout.custom_layout, null);

        ((TextView) customLayout.findViewById(R.id.hintText)).setText("Enter Regular Key");
        builder.setView(customLayout);
        EditText inputkey = customLayout.findViewById(R.id.input_key);
        inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);

        final Button button_done = customLayout.findViewById(R.id.btn_c_done);
        final Button button_cancel = customLayout.findViewById(R.id.btn_c_cancle);

        builder.setView(customLayout);
        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alert.show();
        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String regularKey = inputkey.getText().toString();

                if (!regularKey.equals("") && regularKey.length() == 4) {
                    Log.i("KEY", "onClick: regular key entered");
                    RK1 = regularKey.substring(0, 2);
                    RK2 = regularKey.substring(2, 4);
                    updateRKOfCurrentDevice();
                    UpdateRK(regularKey);
                    UpdateRKinLastConnected(regularKey);
                    if (keyManagementListener != null) {
                        keyManagementListener.keyManagementCall(5);
                    }
                    alert.dismiss();
                } else {
                    keyManagementListener.keyManagementCall(2);
                    alert.dismiss();
                    alertDialougeRk(activity);
                }

            }
        });
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyManagementListener.keyManagementCall(3);
                alert.dismiss();
            }
        });
    }

    /**
     * Rewrites the "lastconnected" entry as mac_name-key from the live device address and the
     * DeviceName resource; mdevice must be set.
     */
    private void UpdateRKinLastConnected(String key) {
        String DeviceName = this.mActivity.getString(R.string.DeviceName);
        String Mac = trimMac();
        Log.i(TAG, "UpdateRKinLastConnected: " + Mac);
        this.sharedPref.writeValue("lastconnected", this.mdevice.getAddress() + "_" + DeviceName + "-" + key);
    }

    /**
     * Saves key as the value under this device's fixed "-1010" preference key and keeps the name
     * part of deviceDetail. With deviceDetail "AA:BB:CC:DD:EE:FF_<name>-1010" and key "1234", the
     * value becomes "AA:BB:CC:DD:EE:FF_<name>-1234". deviceDetail itself is unchanged until
     * updateRKOfCurrentDevice reloads it.
     */
    private void UpdateRK(String key) {
        String DeviceName = trimName();
        String Mac = trimMac();
        sharedPref.writeValue(Mac + "_" + this.mActivity.getString(R.string.DeviceName) + "-" + "1010", Mac + "_" + DeviceName + "-" + key);
    }

    /**
     * Returns the text after the first '-'; with no '-' the whole string comes back.
     */
    public String trimRK() {
        int trim = 0;
        for (int i = 0; i < deviceDetail.length(); i++) {
            if (deviceDetail.charAt(i) == '-') {
                trim = i + 1;
                break;
            }
        }
        return deviceDetail.substring(trim);
    }

    /**
     * Takes the first 17 characters, the length of a colon-separated MAC address such as
     * AA:BB:CC:DD:EE:FF.
     */
    public String trimMac() {
        return deviceDetail.substring(0, 17);
    }

    /**
     * Returns the text from index 18, just after the '_' that follows the MAC, up to the last '-'.
     * With no '-', trimEnd stays 0 and substring throws.
     */
    public String trimName() {
        int trimStart = 18;
        int trimEnd = 0;
        for (int i = 0; i < deviceDetail.length(); i++) {
            if (deviceDetail.charAt(i) == '-') {
                trimEnd = i;
            }
        }
        return deviceDetail.substring(trimStart, trimEnd);
    }

    /**
     * Reloads deviceDetail from SharedPref so the trim methods see the latest saved key; it stays
     * unchanged when the device has no entry.
     */
    private void updateRKOfCurrentDevice() {
        String address = this.mdevice.getAddress();
        String DeviceName = this.mActivity.getString(R.string.DeviceName);
        String trial = this.sharedPref.readValue(address + "_" + DeviceName + "-1010", "0");
        if (!trial.equals("0")) {
            this.deviceDetail = trial;
        }
    }

    /**
     * The auto-disconnect. reconnect is cleared, as Disconnect(false) does, so the link stays down.
     */
    public void onStop() {
        reconnect = false;
        reInit_StaticVariable();
        // MainActivity.connectedWith is set only once services are found, so before that the
        // reconnect flag is cleared but nothing is disconnected.
        if (MainActivity.connectedWith != null) {
            mGatt.disconnect();
        }
    }

    /**
     * recon decides whether the disconnect callback reconnects; the call has an effect only once a
     * device is recorded in MainActivity.connectedWith.
     */
    public void Disconnect(boolean recon) {
        reconnect = recon;
        if (MainActivity.connectedWith != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Requests BLUETOOTH_CONNECT with request code 12 when it is not granted and returns true in
     * that case; the grant arrives later through the activity's permission result.
     */
    private boolean funRequestPermissionForConnect() {
        if (ActivityCompat.checkSelfPermission(this.mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.mActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 12);
            return true;
        }
        return false;
    }

    /**
     * Receives every GATT event for connections opened by connect(). Reads and writes are chained
     * here, with each answer starting the next request.
     */
    public final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {


                // Only the connected and disconnected states are handled; status is logged but not
                // checked.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.d(TAG, "onConnectionStateChange: " + status + " " + newState);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // Stale characteristic state is cleared before discovery refills the
                            // list; code 1 tells the activity the link is up but not yet usable.
                            reInit_StaticVariable();
                            gatt.discoverServices();
                            reconnect = true;
                            connectionResponseListener.connectionResponse(1);

                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // The dropped client is released; connect() below opens a new one.
                            gatt.close();
                            // connectedWith is cleared so SetFoundDevice, Disconnect and onStop
                            // treat the model as unconnected.
                            MainActivity.characteristicsModelList.clear();
                            MainActivity.connectedWith = null;
                            // reInit clears MainActivity.autoUnlock, so a reconnection reports
                            // code 2 instead of checking the key unless autoUnlock is true again
                            // by the time services are found.
                            reInit();
                            Log.i(TAG, "Check Reconnect at line 285 " + reconnect);
                            // reconnect is cleared by Disconnect(false) and by onStop() (the
                            // auto-disconnect); any other drop triggers connect() again.
                            if (reconnect) {
                                connect();
                            } else {
                                // Code 0 reports a disconnect that is not followed by a reconnect.
                                connectionResponseListener.connectionResponse(0);
                            }

                            break;
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    String TAG1 = "MK_EXCEPTION";
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        devicInfoCharacteristicsList.clear();
                        characteristicsModels.clear();
                        MainActivity.characteristicsModelList.clear();

                        services = gatt.getServices();
                        Log.i(TAG, "onServicesDiscovered: " + services.size());

                        // A device with fewer services makes get(2) or get(3) throw
                        // IndexOutOfBoundsException, which is logged and leaves that list empty.
                        try {
                            for (BluetoothGattCharacteristic temp_characteristic :
                                    gatt.getServices().get(2).getCharacteristics()) {

                                devicInfoCharacteristicsList.add(new CharacteristicsModel(false, temp_characteristic, "0", 0));


                            }
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG1, e.getMessage());
                        }

                        try {
                            for (BluetoothGattCharacteristic temp_characteristic : gatt.getServices().get(3).getCharacteristics()) {
                                characteristicsModels.add(new CharacteristicsModel(false, temp_characteristic, "0", 0));
                            }
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG1, e.getMessage());
                        }


                        if (services.size() == 3) {
                            setNewDevice(false);
                            for (BluetoothGattCharacteristic temp_characteristic : services.get(2).getCharacteristics()) {

                                MainActivity.characteristicsModelList.add(new Characteristics_Model(false, temp_characteristic, "0"));

                            }
                        } else if (services.size() == 5) {
                            setNewDevice(true);
                            for (BluetoothGattCharacteristic temp_characteristic : services.get(3).getCharacteristics()) {

                                MainActivity.characteristicsModelList.add(new Characteristics_Model(false, temp_characteristic, "0"));
                            }

                        }
                        // connectedWith is set only after the list is built; Disconnect and onStop
                        // rely on it.
                        MainActivity.connectedWith = gatt.getDevice();
                        // With autoUnlock, the regular key check starts at once by writing RK1 to
                        // characteristic 1; otherwise code 2 tells the activity the lock is ready.
                        if (MainActivity.autoUnlock) {
                            CheckRK = true;
                            WriteValue(1, RK1);
                        } else {
                            connectionResponseListener.connectionResponse(2);
                        }
                    }
                }


                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {


                    // Failed reads are dropped, and since no further request is issued the running
                    // sequence stops there. Reply bytes are formatted with Arrays.toString, so a
                    // single byte 1 arrives as "[1]". Several blocks below can act on the same
                    // reply, each guarded by its own flag.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        String ValueS = Arrays.toString(characteristic.getValue());

                        Log.i(TAG, "Characteristic Read: Value " + ValueS);

                        if (devReadState) {
                            // Cleared first so only the one read started by ReadStatus is treated
                            // as device information.
                            devReadState=false;
                             if (characteristic.getUuid().equals(devicInfoCharacteristicsList.get(2).bluetoothGattCharacteristic.getUuid())) {
                                byte[] serialNumberByte = characteristic.getValue();
                                String serialNumber;
                                try {
                               // Serial and firmware numbers are decoded as UTF-8 text.
                               serialNumber = new String(serialNumberByte, "UTF-8");
                                    setDevSerialNumber(serialNumber);
                                    Log.i(TAG, "SerialNumber Number is " + serialNumber);

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (characteristic.getUuid().equals(devicInfoCharacteristicsList.get(3).bluetoothGattCharacteristic.getUuid())) {
                                byte[] firmwareNumberByte = characteristic.getValue();
                                String firmwareNumber;
                                try {
                                    firmwareNumber = new String(firmwareNumberByte, "UTF-8");
                                    setDevFirmwareNumber(firmwareNumber);
                                    Log.i(TAG, "Firmware Number is " + firmwareNumber);

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // "[1]" means the lock accepted the first half on characteristic 1, so the
                        // second half goes to characteristic 2. "[2]" means it accepted the whole
                        // key. Any other reply is a rejection, reported as code 3.
                        if (CheckRK) {
                            if (ValueS.equals("[1]")) {

                                stage++;
                                WriteValue(2, RK2);
                            } else if (ValueS.equals("[2]")) {
                                RKOk = true;
                                stage = 0;
                                errorString = "Regular Key Not Valid";
                                CheckRK = false;
                                // With updateRK set, the accepted key is saved both for this
                                // device and as last connected; RK1 "12" and RK2 "34" save "1234".
                                if (updateRK == true) {
                                    updateRK = false;
                                    updateRKOfCurrentDevice();
                                    UpdateRK(RK1 + RK2);
                                    UpdateRKinLastConnected(RK1 + RK2);
                                }
                                MainActivity.isAUTOUNLOCK=true;
                                connectionResponseListener.connectionResponse(2);

                            } else {
                                Log.i("KEY", "Regular Key Not Valid");

                                RKOk = false;
                                waitingForMk = false;
                                stage = 0;
                                CheckRK = false;
                                errorString = "Regular Key Not Valid";
                                connectionResponseListener.connectionResponse(3);
                            }
                        }

                        // The master key check mirrors the regular key, with halves on
                        // characteristics 0 and 5. Clearing waitingForMk on rejection is what lets
                        // the waiting loop in alertDialougeForChangeKey exit.
                        if (CheckMk == true) {
                            if (ValueS.equals("[1]")) {
                                stage++;
                                WriteValue(5, MK2);
                            } else if (ValueS.equals("[2]")) {
                                MKok = true;
                                stage = 0;
                                CheckMk = false;
                            } else {
                                waitingForMk = false;
                                MKok = false;
                                stage = 0;
                                CheckMk = false;
                            }
                        }
                        // Replies are cut to the bare number. At stage 0, "1" writes RK2 to
                        // characteristic 2; any other reply clears the operation flag on each list
                        // entry, ends the operation and reports code 6. At stage 1, "2" ends the
                        // operation, and other replies leave it running.
                        if (MainActivity.Operation) {
                            ValueS = TrimValue(ValueS);
                            switch (stage) {
                                case 0:
                                    if (ValueS.equals("1")) {
                                        stage++;
                                        WriteValue(2, RK2);

                                    } else {
                                        for (int i = 0; i < MainActivity.characteristicsModelList.size(); i++) {
                                            if (MainActivity.characteristicsModelList.get(i).getOperation()) {
                                                MainActivity.characteristicsModelList.get(i).setOperation(false);
                                            }
                                        }
                                        MainActivity.Operation = false;
                                        if (BluetoothModel.keyManagementListener != null) {
                                            BluetoothModel.keyManagementListener.keyManagementCall(6);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (ValueS.equals("2")) {
                                        stage = 0;
                                        MainActivity.Operation = false;
                                    }
                                    break;
                            }
                        }

                        // Reply "3" to the first new half sends the second half, to characteristic
                        // 2 for a regular key or 5 for a master key, and "4" completes the change.
                        // A new regular key replaces RK1 and RK2 and is saved, while a new master
                        // key is kept only in MK1 and MK2. Both report code 4, and other replies
                        // leave the change waiting.
                        if (OperationKeyChange) {
                            ValueS = TrimValue(ValueS);
                            switch (stage) {
                                case 0:
                                    if (RegularKeyChange) {
                                        if (ValueS.equals("3")) {
                                            WriteValue(2, newRK2);
                                            stage++;
                                        }
                                    }
                                    if (MasterKeyChange) {
                                        if (ValueS.equals("3")) {
                                            WriteValue(5, newMK2);
                                            stage++;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (RegularKeyChange) {
                                        if (ValueS.equals("4")) {
                                            OperationKeyChange = false;
                                            RegularKeyChange = false;
                                            stage = 0;
                                            RK1 = newRK1;
                                            RK2 = newRK2;
                                            UpdateRK(RK1 + RK2);
                                            UpdateRKinLastConnected(RK1 + RK2);
                                            keyManagementListener.keyManagementCall(4);
                                        }
                                    }
                                    if (MasterKeyChange) {
                                        if (ValueS.equals("4")) {
                                            OperationKeyChange = false;
                                            MasterKeyChange = false;
                                            stage = 0;
                                            MK1 = newMK1;
                                            MK2 = newMK2;
                                            keyManagementListener.keyManagementCall(4);
                                        }
                                    }
                                    break;
                            }
                        }

                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // After each successful write during a key check, operation or key change,
                    // characteristic 3 is read to get the lock's answer; stages 0 and 1 do the
                    // same, and other stages issue no read. When none of the flags is set, such as
                    // for the characteristic 4 write made before CheckMk, no read follows, and a
                    // failed write ends the chain.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        String ValueS = Arrays.toString(characteristic.getValue());
                        Log.i(TAG, "onCharacteristicWrite: " + ValueS);

                        if (CheckRK) {

                            switch (stage) {
                                case 0:
                                    ReadValue(3);
                                    break;
                                case 1:
                                    ReadValue(3);
                                    break;
                            }
                        }
                        if (CheckMk) {
                            switch (stage) {
                                case 0:
                                    ReadValue(3);
                                    break;
                                case 1:
                                    ReadValue(3);
                                    break;
                            }
                        }
                        if (MainActivity.Operation) {
                            switch (stage) {
                                case 0:
                                    ReadValue(3);
                                    break;
                                case 1:
                                    ReadValue(3);
                                    break;
                            }
                        }
                        if (OperationKeyChange) {
                            switch (stage) {
                                case 0:
                                    if (RegularKeyChange) {
                                        ReadValue(3);
                                    }
                                    if (MasterKeyChange) {
                                        ReadValue(3);
                                    }
                                    break;
                                case 1:
                                    if (RegularKeyChange) {
                                        ReadValue(3);
                                    }
                                    if (MasterKeyChange) {
                                        ReadValue(3);
                                    }
                                    break;
                            }
                        }


                    }

                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                }
            };

    // Extracts the number from a value formatted like "[1]" or "[12]".
    private String TrimValue(String valueS) {
        String res = null;
        // Other lengths, such as "[-12]" or a multi-byte "[1, 2]", give null.
        if (valueS.length() == 3) {
            res = valueS.substring(1, 2);
        } else if (valueS.length() == 4) {
            res = valueS.substring(1, 3);
        }
        return res;
    }

    /**
     * Starts a regular key check like firstWrite, but also ends any operation so the operation
     * branch of onCharacteristicRead ignores the replies; it leaves reconnect as it is.
     */
    public void firstWriteNew(String key) {
        RK1 = key.substring(0, 2);
        RK2 = key.substring(2, 4);
        CheckRK = true;
        updateRK = true;
        MainActivity.Operation = false;
        WriteValue(1, RK1);
        Log.d(TAG, "firstWriteNew: " + CheckRK + " " + updateRK);
    }

    /**
     * Sets reconnect so a drop during the check reconnects, marks the key to be saved once
     * accepted, and writes the first half to characteristic 1; the callbacks do the rest.
     */
    public void firstWrite(String key) {
        reconnect = true;
        Log.d(TAG, "firstWrite");
        CheckRK = true;
        updateRK = true;
        RK1 = key.substring(0, 2);
        RK2 = key.substring(2, 4);
        if (RK1 != null) {
            WriteValue(1, RK1);
        }
    }

    /**
     * Pairs a characteristic with an operation flag, a feedback string and a sub-index.
     * onServicesDiscovered fills both lists with false, "0" and 0, and in this class only the
     * characteristic field is read back.
     */
    private class CharacteristicsModel {
        int subIndex;
        boolean operation;
        String FeedBackValue;
        BluetoothGattCharacteristic bluetoothGattCharacteristic;

        private CharacteristicsModel(boolean operation, BluetoothGattCharacteristic bluetoothGattCharacteristic, String feedBackValue, int subIndex) {
            this.subIndex = subIndex;
            this.operation = operation;
            FeedBackValue = feedBackValue;
            this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
        }

        private int getSubIndex() {
            return subIndex;
        }

        private void setSubIndex(int subIndex) {
            this.subIndex = subIndex;
        }

        private boolean getOperation() {
            return operation;
        }

        private void setOperation(boolean operation) {
            this.operation = operation;
        }

        private BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
            return bluetoothGattCharacteristic;
        }

        private void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
        }

        private String getFeedBackValue() {
            return FeedBackValue;
        }

        private void setFeedBackValue(String feedBackValue) {
            FeedBackValue = feedBackValue;
        }
    }

}
