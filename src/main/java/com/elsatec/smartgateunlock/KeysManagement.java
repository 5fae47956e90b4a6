/*
 * Screen for managing the connected gate lock: it shows and renames the device, opens key dialogs,
 * disconnects, and shows firmware details in a bottom sheet. onCreate runs init, which wires the
 * views, registers this activity as BluetoothModel's key-management listener and takes the shared
 * BluetoothModel instance; onCreate then requests two status reads and restores the saved name.
 * The connected device is read from the static MainActivity.connectedWith at each use, and the
 * methods that use it check it for null first. Key results come back as numeric codes to
 * keyManagementCall, which shows a SmartDialogueBuilder alert that funDismissDialogue closes after
 * 2000 ms.
 */
package com.elsatec.smartgateunlock;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garmevex.libs.OmegaCenterIconButton;
import com.elsatec.smartgateunlock.Listeners.KeyManagementListener;
import com.elsatec.smartgateunlock.Utils.SmartDialogueBuilder;

/*
This class is used for set info of Device:
>Mac id , Serial No etc.
>Remove connected device
>Display Modal for change regular key,
>Add Regular key
>Change Master key

 */

public class KeysManagement extends AppCompatActivity implements View.OnClickListener, KeyManagementListener {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private LinearLayout btnEnterRegularKey, btnChangeRegularKey, btnChangeMasterKey;
    private ImageView btnEditDeviceName;
    private OmegaCenterIconButton btnDisconnect;
    private TextView txtDeviceName;
    private BluetoothModel bluetoothModel;
    private Button EnterRK, ChangeRK, ChangeMK;
    private SharedPref sharedPref;
    /**
     * Replaced by a new styled dialog each time funBottomSheetDialogue runs; init gives it a first
     * value so funViewFirmwareDetails can call isShowing before any sheet has been built.
     */
    private BottomSheetDialog webSheetDialog;
    private LinearLayout Info_ll;
    /**
     * Shared alert used by funDisplayDialogue and funDisplaySuccessDialogue; funDismissDialogue
     * checks and closes it.
     */
    private SmartDialogueBuilder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys_management);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        // init must run first: the two calls after it use bluetoothModel, sharedPref and
        // txtDeviceName, which init assigns.
        init();
        funForFirmwareAndSerialNumber();
        restoreView();
    }

    /**
     * Builds a fresh sheet on each call. With a connection and a model, a device whose
     * getNewDevice is false gets fixed firmware and code strings, while a new device shows the
     * firmware and serial values held by BluetoothModel; in both cases the MAC comes from
     * MainActivity.connectedWith. Without a connection the text views keep their layout text.
     */
    private void funBottomSheetDialogue() {
        webSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetStyle);

        View bottomSheetView = LayoutInflater.from(this)
                .inflate(R.layout.device_info_bottomsheet, findViewById(R.id.bottom_sheet_ll));
        webSheetDialog.getWindow().getEnterTransition();

        TextView modelName = bottomSheetView.findViewById(R.id.device_model_name);
        TextView firmware = bottomSheetView.findViewById(R.id.device_firmware);
        TextView deviceCode = bottomSheetView.findViewById(R.id.device_deviceCode);
        TextView deviceMac = bottomSheetView.findViewById(R.id.device_DeviceMac);

        if (MainActivity.connectedWith != null && bluetoothModel != null) {
            if (!bluetoothModel.getNewDevice()) {
                modelName.setText("Gate Lock");
                firmware.setText("SGU.G.2.0.0.0");
                deviceCode.setText("2P0-1612217");
                deviceMac.setText(MainActivity.connectedWith.getAddress());
            } else {
                modelName.setText("Gate Lock");
                firmware.setText(bluetoothModel.getDevFirmwareNumber());
                deviceCode.setText(bluetoothModel.getDevSerialNumber());
                deviceMac.setText(MainActivity.connectedWith.getAddress());
            }
        }

        webSheetDialog.setContentView(bottomSheetView);
        webSheetDialog.show();

    }

    /**
     * Shows the name saved under "<MAC>_NAME", with "Gate Lock" passed as the default; when there
     * is no connection or no address, the label is left as the layout set it.
     */
    private void restoreView() {
        String deviceName = "Gate Lock";
        if (MainActivity.connectedWith != null && MainActivity.connectedWith.getAddress() != null) {
            deviceName = sharedPref.readValue(MainActivity.connectedWith.getAddress() + "_NAME", "Gate Lock");
            txtDeviceName.setText(deviceName);
        }
    }

    /**
     * Wires the five clickable views to onClick. setSupportActionBar runs before
     * getSupportActionBar so that the up arrow and hidden title apply to this toolbar.
     */
    private void init() {
        Info_ll = findViewById(R.id.device_info_ll);
        btnEditDeviceName = findViewById(R.id.idEditDeviceName);
        btnEnterRegularKey = findViewById(R.id.btnEnterRegular);
        btnChangeRegularKey = findViewById(R.id.btnChangeRegular);
        btnChangeMasterKey = findViewById(R.id.btnChangeMaster);
        toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        txtDeviceName = findViewById(R.id.idDeviceName);
        btnDisconnect = findViewById(R.id.idDisconnectMyDevice);
        builder = new SmartDialogueBuilder(this);
        toolbarTitle.setText("Keys Management");
        setSupportActionBar(toolbar);
        BluetoothModel.setKeyManagementListener(this);
        sharedPref = new SharedPref(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        btnEnterRegularKey.setOnClickListener(this);
        btnChangeRegularKey.setOnClickListener(this);
        btnChangeMasterKey.setOnClickListener(this);
        btnEditDeviceName.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);
        bluetoothModel = BluetoothModel.getInstance();
        webSheetDialog = new BottomSheetDialog(this);

    }

    /**
     * Key dialogs are opened by BluetoothModel with this activity as context; the labels and
     * numbers are passed as they stand, and status codes come back through keyManagementCall, the
     * listener registered in init.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnEnterRegular:
                bluetoothModel.alertDialougeRk(KeysManagement.this);
                break;
            case R.id.btnChangeRegular:
                bluetoothModel.alertDialougeForChangeKey("Regular Key", 4, KeysManagement.this);
                break;
            case R.id.btnChangeMaster:
                bluetoothModel.alertDialougeForChangeKey("Master Key", 5, KeysManagement.this);
                break;
            case R.id.idDisconnectMyDevice:
                funCallDisconnect();
                break;
            case R.id.idEditDeviceName:
                funEditDeviceName();
            default:
                break;
        }

    }

    /**
     * With a connection, isAUTOUNLOCK is cleared before Disconnect(false) and the screen closes;
     * otherwise a "Not connected" alert is shown for 2000 ms and the screen stays open.
     */
    private void funCallDisconnect() {
        if (MainActivity.connectedWith != null) {
            MainActivity.isAUTOUNLOCK = false;
            bluetoothModel.Disconnect(false);
            finish();
        } else {
            funDisplayDialogue("Not connected with any device");
            funDismissDialogue();
        }
    }

    /**
     * The new name is stored under the connected device's "<MAC>_NAME" key and shown at once.
     * Without a connection nothing is stored.
     */
    private void funEditDeviceName() {
        // This local builder hides the SmartDialogueBuilder field of the same name inside this
        // method; the funDisplayDialogue calls in the listeners below still use the field.
        AlertDialog.Builder builder = new AlertDialog.Builder(KeysManagement.this);
        final View v = getLayoutInflater().inflate(R.layout.custom_layout, null);
        TextView msg = v.findViewById(R.id.hintText);
        msg.setText("Enter Device Name");
        builder.setView(v);
        final EditText inputkey = v.findViewById(R.id.input_key);
        InputFilter[] FilterArray = new InputFilter[1];
        // Names are capped at 10 characters; longer input is blocked as it is typed.
        FilterArray[0] = new InputFilter.LengthFilter(10);
        inputkey.setFilters(FilterArray);
        inputkey.setInputType(InputType.TYPE_CLASS_TEXT);
        Button btn_c_done = v.findViewById(R.id.btn_c_done);
        Button btn_c_cancle = v.findViewById(R.id.btn_c_cancle);
        builder.setView(v);
        final AlertDialog b = builder.create();
        // A transparent window background means only the custom layout's own background shows.
        b.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        b.show();
        btn_c_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strDeviceName = inputkey.getText().toString();
                if (MainActivity.connectedWith == null) {
                    // The link dropped while the screen was open: there is no device to name.
                    funDisplayDialogue("Not connected with any device");
                    funDismissDialogue();
                    b.dismiss();
                } else if (!strDeviceName.isEmpty() && strDeviceName != null) {
                    sharedPref.writeValue(MainActivity.connectedWith.getAddress() + "_NAME", strDeviceName);
                    txtDeviceName.setText(strDeviceName);
                    b.dismiss();
                } else {
                    funDisplayDialogue("Invalid device name");
                    funDismissDialogue();
                    b.dismiss();
                }
            }
        });
        btn_c_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
            }
        });
    }

    /**
     * The screen finishes whenever it leaves the foreground, so it is never resumed and must be
     * opened again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * The up arrow closes the screen, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();    // close this activity and return to preview activity
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only clears clickability on the three button fields; EnableClick undoes that by setting
     * listeners, because setOnClickListener also marks a view clickable.
     */
    private void DisableClick() {
        EnterRK.setClickable(false);
        ChangeRK.setClickable(false);
        ChangeMK.setClickable(false);
    }


    private void EnableClick() {
        EnterRK.setOnClickListener(this);
        ChangeRK.setOnClickListener(this);
        ChangeMK.setOnClickListener(this);
    }


    /**
     * Listener method registered with BluetoothModel in init; runOnUiThread keeps the dialog work
     * on the main thread whichever thread reports the status. Codes 4 and 5 show the success icon,
     * codes 1, 2, 3 and 6 show the alert icon, and any other code shows nothing. For example, code
     * 2 shows "Incorrect Key!", which closes after 2000 ms.
     */
    @Override
    public void keyManagementCall(final int keyStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (keyStatus) {
                    case 1:
                        funDisplayDialogue("Invalid Master Key");
                        funDismissDialogue();
                        break;
                    case 2:
                        funDisplayDialogue("Incorrect Key!");
                        funDismissDialogue();
                        break;
                    case 3:
                        funDisplayDialogue("No Key Entered!");
                        funDismissDialogue();
                        break;
                    case 4:
                        funDisplaySuccessDialogue("Changed Successfully!");
                        funDismissDialogue();
                        break;
                    case 5:
                        funDisplaySuccessDialogue("Key Updated!");
                        funDismissDialogue();
                        break;
                    case 6:
                        funDisplayDialogue("Regular Key Not Valid");
                        funDismissDialogue();
                        break;
                }
            }
        });
    }

    /**
     * Unlike funDisplayDialogue, exceptions thrown here are not caught.
     */
    private void funDisplaySuccessDialogue(String msg) {
        builder.loadingDialog(msg, false, getResources().getDrawable(R.drawable.success_dialog));
    }

    /**
     * Any exception while showing the alert is swallowed; the funDismissDialogue call that follows
     * schedules a close only if builder reports a dialog showing.
     */
    private void funDisplayDialogue(String msg) {
        try {
            builder.loadingDialog(msg, false, getResources().getDrawable(R.drawable.circuler_alert_icon));
        } catch (Exception e) {

        }
    }

    /**
     * Schedules a close only if a dialog is up now, and checks again after 2000 ms because it may
     * have been closed in between.
     */
    private void funDismissDialogue() {
        if (builder.isShowing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (builder != null && builder.isShowing()) {
                        builder.dismissDialog();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Opens the sheet after 500 ms unless one is already showing. Two quick taps post two
     * runnables: the first shows a new sheet, so the second sees isShowing true and does nothing.
     */
    public void funViewFirmwareDetails(View view) {
        new Handler().postDelayed(() -> {
            if (!webSheetDialog.isShowing()) {
                funBottomSheetDialogue();
            }
        }, 500);
    }

    /**
     * ReadStatus(2) is sent now and ReadStatus(3) 2000 ms later, so the two requests are spaced
     * apart. For new devices the sheet shows firmware and serial values taken from this same
     * model.
     */
    private void funForFirmwareAndSerialNumber() {
        bluetoothModel.ReadStatus(2);
        new Handler().postDelayed(() ->
                bluetoothModel.ReadStatus(3), 2000);
    }
}
