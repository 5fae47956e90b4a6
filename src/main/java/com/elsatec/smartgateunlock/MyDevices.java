/*
 * Runs a Bluetooth scan for gate locks and lets the user pick one to hand to BluetoothModel. init
 * starts the first scan through BleScanDevices, which is built with this activity. ScanResponse
 * receives the outcome, fills reslut, and calls setScanResults to build the labels, update the
 * count and show the list. The ViewFlipper shows child 0 while scanning, child 1 after a failed
 * scan and child 2 when there are results. Tapping a result while disconnected passes that device
 * to SetFoundDevice and closes the screen; while connected it shows a warning instead.
 */
package com.elsatec.smartgateunlock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsatec.smartgateunlock.Adopter.MyDevicesAdopter;
import com.elsatec.smartgateunlock.Utils.SmartDialogueBuilder;

import java.util.ArrayList;
import java.util.List;

/*
This class is used to Scan for BLT Device:
>Scan for found  all Bluetooth devices
>Display in listView All found Devices

 */
public class MyDevices extends AppCompatActivity implements ScanResponseListner {

    private BluetoothAdapter bluetoothAdapter;
    private BleScanDevices bleScanDevices;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private Button btnScan, btnCompleteScan;
    private ImageView btnCancelScan, btnScanDevicesList, btnStartScanCancel;
    /**
     * Display strings of the form "name   (address)", one per entry of reslut; here they are used
     * for the device count.
     */
    private List<String> devices;
    private SharedPref sharedPref;
    /**
     * Scan results in arrival order. The adapter is built from this same list object, so the list
     * is cleared and refilled in place, and item positions index into it.
     */
    private List<BluetoothDevice> reslut;
    private BluetoothDevice selectedDevice;
    private ArrayAdapter<String> adapter;
    private BluetoothModel bluetoothModel;
    private ListView scanListView;
    private MyDevicesAdopter myDevicesAdopter;
    private ViewFlipper viewFlipper;
    private List<BluetoothDevice> filterListDevices;
    private TextView txtTapToConnect, txtDeviceCount;

    private SmartDialogueBuilder smartDialogueBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices);
        // The fullscreen flag hides the status bar on this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        init();
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanGateLock();
            }
        });
        btnCancelScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnScanDevicesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnStartScanCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnCompleteScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanGateLock();
            }
        });
        // position indexes reslut, the list behind the adapter.
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A device is chosen only when nothing is connected; with a connection the warning
                // stays up for 3000 ms.
                if (MainActivity.connectedWith == null) {

                    if (MainActivity.connectedWith != null &&
                            reslut.get(position).getAddress().equals(MainActivity.connectedWith.getAddress())) {
                        finish();
                    } else {
                        selectedDevice = reslut.get(position);
                    }
                    if (selectedDevice != null) {
                        bluetoothModel.SetFoundDevice(selectedDevice);
                        finish();
                    }
                } else {
                    smartDialogueBuilder.loadingDialog("You're already connected with another GateLock device. Please disconnect and try again.",
                            false, getResources().getDrawable(R.drawable.circuler_alert_icon));
                    funDismissDiloag2();
                }
            }
        });
    }

    /**
     * Closes the warning after 3000 ms if it is still showing.
     */
    private void funDismissDiloag2() {
        new Handler().postDelayed(() -> {
            if (smartDialogueBuilder.isShowing()) {
                smartDialogueBuilder.dismissDialog();
            }
        }, 3000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();    // close this activity and return to preview activity
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        smartDialogueBuilder = new SmartDialogueBuilder(this);
        toolbar = findViewById(R.id.Toolbar_Top);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Settings");
        setSupportActionBar(toolbar);
        // To remove Toolbar Title icon;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() asks the system to turn Bluetooth on before the scan that starts at the end of
        // init.
        bluetoothAdapter.enable();
        sharedPref = new SharedPref(this);
        btnScan = findViewById(R.id.btnScan);
        btnCancelScan = findViewById(R.id.idCancelScan);
        btnScanDevicesList = findViewById(R.id.idScanDevicesList);
        btnStartScanCancel = findViewById(R.id.idStartScanLayout);
        btnCompleteScan = findViewById(R.id.btnCompleteScanLayout);
        scanListView = findViewById(R.id.scanList);
        txtDeviceCount = findViewById(R.id.idScanGateDevices);
        txtTapToConnect = findViewById(R.id.idTapToConnect);
        viewFlipper = findViewById(R.id.idViewFlipper);
        devices = new ArrayList<>();
        reslut = new ArrayList<>();
        bluetoothModel = BluetoothModel.getInstance();
        // The adapter is built from reslut; new results appear after notifyDataSetChanged in
        // setScanResults.
        myDevicesAdopter = new MyDevicesAdopter(reslut, MyDevices.this);
        bleScanDevices = new BleScanDevices(this);
        // Scanning starts as soon as the screen opens.
        scanGateLock();
    }

    /**
     * Disables the scan button until ScanResponse resets it to "Try Again", and clears both lists
     * so that a rescan does not append to old results.
     */
    private void scanGateLock() {
        btnScan.setClickable(false);
        btnScan.setText("Scanning...");
        reslut.clear();
        devices.clear();
        bleScanDevices.ScanMKDevice(6000);
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Builds one label per found device from its saved "<MAC>_NAME", with "Gate Lock" passed as
     * the default. For example, two devices, one saved as "Front", give "Front   (<MAC>)" and
     * "Gate Lock   (<MAC>)" and the text "Found 2 device(s)". With no results only a toast
     * appears, and the flipper stays where scanGateLock left it.
     */
    private void setScanResults() {
        if (MainActivity.connectedWith != null) {
            List<BluetoothDevice> fbd = new ArrayList<>();
            for (BluetoothDevice bd : reslut) {
                fbd.add(bd);
            }
            reslut.clear();
            for (BluetoothDevice bd : fbd) {
                reslut.add(bd);
            }
        }
        if (reslut != null && !reslut.isEmpty()) {
            for (BluetoothDevice dv : reslut) {
                devices.add(sharedPref.readValue(dv.getAddress() + "_NAME", "Gate Lock") + "   " + "(" + dv.getAddress() + ")");
            }
            txtTapToConnect.setVisibility(View.VISIBLE);
            txtDeviceCount.setVisibility(View.VISIBLE);
            txtDeviceCount.setText("Found " + devices.size() + " device(s)");
            viewFlipper.setDisplayedChild(2);
            scanListView.setAdapter(myDevicesAdopter);
            myDevicesAdopter.notifyDataSetChanged();

        } else {
            Toast.makeText(this, "No device found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a connection it returns the given list itself. With a connection it appends every
     * device whose address differs from the connected one to filterListDevices and returns that
     * field, so new entries add to whatever the field already holds.
     */
    private List<BluetoothDevice> funFilterDevices(List<BluetoothDevice> devices) {
        if (MainActivity.connectedWith == null) {
            Log.d("Alpha", "funFilterDevices: If");
            return devices;
        } else {
            Log.d("Alpha", "funFilterDevices: else");
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(MainActivity.connectedWith.getAddress())) {
                    continue;
                } else {
                    filterListDevices.add(device);
                }
            }
        }
        return filterListDevices;
    }

    /**
     * Closes the dialog after 1000 ms without checking isShowing first, unlike funDismissDiloag2.
     */
    private void funDismissDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                smartDialogueBuilder.dismissDialog();
            }
        }, 1000);
    }

    /**
     * Finishes whenever the screen leaves the foreground, so a scan screen is never resumed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * The button reset is posted to the main thread; the lines after it run on the calling thread.
     */
    @Override
    public void ScanResponse(int ResponseStatus, List<ScanResult> data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnScan.setClickable(true);
                btnScan.setText("Try Again");
            }
        });
        // Status 1 means results arrived: each ScanResult's device is appended to reslut before
        // the list is built. Any other status shows flipper child 1.
        if (ResponseStatus == 1) {
            for (ScanResult device : data)
                reslut.add(device.getDevice());
            setScanResults();
        } else {
            viewFlipper.setDisplayedChild(1);
        }
    }
}
