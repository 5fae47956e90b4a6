/*
 * Main screen of a Bluetooth LE gate-lock app: it asks for Bluetooth and location permissions,
 * watches the adapter state, scans for a lock, hands the chosen device to BluetoothModel, shows
 * the connection state and sends the stored regular key when Unlock is pressed. Scanning starts in
 * ScanBleDevices, results come back in ScanResponse, getDeviceAccordingly picks one device, and
 * BluetoothModel reports progress through connectionResponse codes that map onto setStatus and
 * funUpdateDeviceUi. The flags reScan and turnBluetoothOn decide when a new scan may start, and
 * connectedWith being null means no lock is connected. init must run in onCreate before onResume,
 * because the listeners set in onResume use the views and helpers that init creates.
 */
package com.elsatec.smartgateunlock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.elsatec.smartgateunlock.Listeners.KeyManagementListener;
import com.elsatec.smartgateunlock.Utils.HapticResponse;
import com.elsatec.smartgateunlock.Utils.SmartDialogueBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen is its own click listener for the Unlock image and its own listener for connection
 * results, key management calls and scan results.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ConnectionResponseListener, KeyManagementListener, ScanResponseListner {


    /**
     * Shared by the bulk permission request and the single BLUETOOTH_CONNECT request in onResume,
     * so both results arrive in the same branch of onRequestPermissionsResult; requests sent with
     * code 99 are not inspected there.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 100;
    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from Android 12 (S), which is why both
     * static helpers below act only on S and above.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT

    };


    /**
     * Static so it can take any Activity; onCreate and onResume use it to decide whether
     * requestPermissions has to run.
     */
    public static boolean arePermissionsGranted(Activity activity) {
        // Below S this returns true without checking. From S on every listed permission is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects only the permissions still missing, so the system dialog asks for just those; when
     * nothing is missing no request is sent, and below S the method does nothing at all.
     */
    public static void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(
                        activity,
                        listPermissionsNeeded.toArray(new String[0]),
                        REQUEST_CODE_PERMISSIONS
                );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs the outcome; a denial changes no state here, and later Bluetooth calls make
        // their own permission checks.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean allGranted = true;
            // If the request was interrupted, grantResults can be empty; the loop then never runs
            // and "All permissions granted" is logged.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                Log.i("TAG", "All permissions granted ");
            } else {
                Log.i("TAG", "Some permissions denied ");
            }
        }
    }

    /**
     * Counts automatic scans started from onResume; only its comparison with 0 is used, so the
     * first resume with Bluetooth on scans and later ones do not, unless turnBluetoothOn is set.
     */
    private int count = 0;
    //GLOBAL VARIABLE
    public static BluetoothDevice connectedWith;
    /**
     * Operation is set false before the stored key is written on Unlock and true before a typed
     * key goes to DirectConnect; isAUTOUNLOCK decides whether funGateUnlockSuccessfully shows
     * "Gate Unlocked" and is cleared by the delayed stop.
     */
    public static boolean Operation, isAUTOUNLOCK;
    public static int NumberOfOperations;
    /**
     * Loaded in init from the "autoUnlock" preference.
     */
    public static boolean autoUnlock = false;
    /**
     * Set on the first connected update and not cleared in this class, so firmware and serial
     * number are read once per process.
     */
    private boolean isDeviceInfoGet = false;
    public static List<Characteristics_Model> characteristicsModelList;
    /**
     * reScan allows the next Unlock tap to start a scan; makeDisconnection is reloaded on each
     * resume from the "autoDisconnect" preference and read by the delayed stop runnable, which
     * also needs isNavigated to be false.
     */
    private boolean isNavigated, reScan, makeDisconnection;

    //CONNECTED DEVICE MODE VARIABLE
    private TextView statusBar, SguName, SguStatusText;
    private ImageView unlock, SguImage, SguStatusImage, icShareKeyIcon;
    private boolean isReadPermissionGranted = false, isScanPermissionGranted = false, isConnectPermissionGranted = false, isIsBluetoothPermissionGranted = false;

    //OBJECT FOR CLASS
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BottomSheetDialog webSheetDialog;
    private BluetoothModel bluetoothModel;
    private HapticResponse hapticResponse;
    private SharedPref sharedPref;
    private BleScanDevices bleScanDevices;
    private SmartDialogueBuilder smartDialogueBuilder;

    //ANIMATION OBJECT
    private Animation scaleUp, btn_ScaleUp, scaleDown, btn_ScaleDown;

    //CONNECTED DEVICE LAYOUT
    private RelativeLayout btnScanDevice;
    private LinearLayout btnGetDeviceLayout, btnShareSguKey, btnCallForHelp;
    private ImageView btnGotoSetting;
    private CardView btnGotoKeyManagement;
    private QMUITipDialog dialog;
    /**
     * turnBluetoothOn is set while Bluetooth is reported off, so the next resume with the adapter
     * on scans even after the first automatic scan; isNavListner is true from the connected
     * callback until a disconnect or invalid-key callback and gates key sharing, key management
     * and disconnect.
     */
    private boolean turnBluetoothOn, isNavListner;
    private String strMasterKey, strRegularKey, isVibrationOn;
    /**
     * Set when the lock rejects the regular key, so onDisconnectedCallback skips the disconnected
     * screen and the key prompt stays in front.
     */
    private boolean isRKInvalid;
    private String TAG = "MAIN_ACTIVITY";
    private TextView tvDeviceName;
    private Button ShareKey;
    /**
     * Handler and runnable for the delayed disconnect: onStop posts the runnable and onResume
     * removes it.
     */
    private Handler myStoppingHandler;
    private Runnable myStoppingRunnable;

    /**
     * Handles only the change to STATE_OFF; other adapter states pass through the switch with no
     * effect.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which matches no case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // setStatus(0) also sets turnBluetoothOn, so when the user comes back with
                        // Bluetooth on, onResume scans again.
                        setStatus(0);
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            // This prompt is started without a request code, so its result does
                            // not reach onActivityResult; scanning resumes through onResume
                            // instead.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableBtIntent);
                        } else {
                            // Below S this path starts the enable prompt with request code 1, so
                            // the outcome comes back through onActivityResult. From S on the
                            // prompt needs BLUETOOTH_CONNECT; onResume shows it once granted.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 99);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                            }
                        }

                        break;
                }
            }
        }
    };
    private boolean isHomeButtonPressed = false;

    /**
     * Order matters: layout first so findViewById in init works, then the permission requests, the
     * toolbar, the adapter-state receiver, init and finally the stop runnable used by onStop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        // Bluetooth and location permissions are requested at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!arePermissionsGranted(this)) {
                requestPermissions(this);
            }
        }
        // Separate from the S-only bulk request: from Android 6 it asks for fine location with
        // request code 99, whose result is not handled.
        requestPermission();
        //Set the toolbar name
        final Toolbar toolbar = findViewById(R.id.main_toolbar_id);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
        init();
        // Runs two minutes after onStop unless onResume removes it first; clearing
        // makeDisconnection first means one stop leads to at most one disconnect, and isAUTOUNLOCK
        // is cleared along with the BluetoothModel stop.
        myStoppingRunnable = new Runnable() {
            @Override
            public void run() {
                if (makeDisconnection && !isNavigated) {
                    makeDisconnection = false;
                    isAUTOUNLOCK = false;
                    bluetoothModel.onStop();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so the activity and its
        // connection state stay alive.
        moveTaskToBack(true);
    }

    /**
     * Runs after onCreate and after every return from Settings, MyDevices, KeysManagement or
     * ContactUs; it cancels a pending delayed disconnect, refreshes the device name and
     * re-attaches the button listeners, and each new listener replaces the one set before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!arePermissionsGranted(this)) {
            requestPermissions(this);
        }
        isNavigated = false;
        if (myStoppingHandler != null) {
            // Cancelling here means a return within two minutes of onStop keeps the connection.
            myStoppingHandler.removeCallbacks(myStoppingRunnable);
        }

        if (isNavListner) {
            // Reads the name stored under the device address plus "_NAME", falling back to "Gate
            // Lock", so a rename made on another screen shows when the user comes back.
            String strDeviceName = sharedPref.readValue(connectedWith.getAddress() + "_NAME", "Gate Lock");
            // set device  name after going to main activity from other activity
            SguName.setText(strDeviceName);
        }
        // On Setting press go to respective Setting page
        btnGotoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, Settings.class));
            }
        });

        btnScanDevice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    btnScanDevice.startAnimation(btn_ScaleDown);
                    // Open the device list when the user releases the button
                    startActivity(new Intent(MainActivity.this, MyDevices.class));
                } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    btnScanDevice.startAnimation(btn_ScaleUp);
                }
                // Every touch listener returns false, so the event is not consumed and other
                // handling of the view still runs.
                return false;
            }
        });

        btnGetDeviceLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                /*
                 * This Will take user to the buy page
                 * */
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Opens the shop page in a bottom sheet web view.
                    funBottomSheetDialogue("http://shop.example/buy/");
                }
                return false;
            }
        });

        btnShareSguKey.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                /*
                 * This Will Share regular key with the quires user
                 * */
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Sharing needs a live connection; otherwise a "Not connected" message shows
                    // and is closed one second later.
                    if (isNavListner) {
                        alertDialougeRk();
                    } else {
                        funDisplayDialogue("Not connected with any device");
                        funDismissDialog();
                    }
                }
                return false;
            }
        });

        btnCallForHelp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                /*
                 * This Will take user to the page when he/she can call of chat for help
                 * */
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent i = new Intent(MainActivity.this, ContactUs.class);
                    startActivity(i);
                }
                return false;
            }
        });

        // Go to another page
        btnGotoKeyManagement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == motionEvent.ACTION_UP) {
                    btnGotoKeyManagement.startAnimation(scaleDown);
                    // Key management opens only while connected, using the same message as key
                    // sharing otherwise.
                    if (isNavListner) {
                        startActivity(new Intent(MainActivity.this, KeysManagement.class));
                    } else {
                        funDisplayDialogue("Not connected with any device");
                        funDismissDialog();
                    }
                } else if (motionEvent.getAction() == motionEvent.ACTION_DOWN) {
                    btnGotoKeyManagement.startAnimation(scaleUp);
                }

                return false;
            }
        });

        /*
         * This Will read the disconnection method bluetooth connection
         * should disconnect auto or not
         * */
        makeDisconnection = sharedPref.readValue("autoDisconnect", false);
        // Automatic scanning happens only while no lock is connected.
        if (connectedWith == null) {
            if (bluetoothAdapter.isEnabled()) {
                // count goes up only when a scan really starts. If Bluetooth was off, a later
                // resume, for example after the enable prompt closes, still gets its one automatic
                // scan; after Bluetooth was turned off (turnBluetoothOn), the next resume with it on
                // scans again. Later scans come from the Unlock button through reScan.
                if (count == 0 || turnBluetoothOn) {
                    // Example: the first resume with Bluetooth on scans and count becomes 1; after
                    // leaving for Settings and returning, count is 1 and turnBluetoothOn is false,
                    // so no scan starts.
                    count++;
                    ScanBleDevices();
                }
            } else {
                // Bluetooth off: setStatus(0) sets turnBluetoothOn, then either the enable prompt
                // opens or, without BLUETOOTH_CONNECT, that permission is requested first.
                setStatus(0);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));

                } else {
                    // This request uses REQUEST_CODE_PERMISSIONS, so its result goes through the
                    // same handler as the bulk permission request.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_PERMISSIONS);

                }
            }
        }
    }

    /**
     * Delay is 120000 ms; since onResume removes the callback, the runnable fires only if the
     * screen stays hidden for the whole delay.
     */
    @Override
    protected void onStop() {
        super.onStop();
        /*
         * 120000 -> equivalent to 2min
         * after this delay the connection is stopped if auto disconnect is enabled
         * */
        myStoppingHandler.postDelayed(myStoppingRunnable, 120000);
    }

    /**
     * Any exception from building the dialog is caught and dropped, so callers carry on and still
     * schedule funDismissDialog.
     */
    private void funDisplayDialogue(String str_message) {
        // Display Dialogue
        try {
            smartDialogueBuilder.loadingDialog(str_message, false, getResources().getDrawable(R.drawable.circuler_alert_icon));
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Killing the process after destroy drops all static state, such as connectedWith and the
        // unlock flags, so the next launch starts from init's defaults.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
     * Here we initialize all the global object and variable to work perfectly
     * */
    private void init() {
        // Any exception from getting the default adapter is swallowed, leaving bluetoothAdapter
        // unset.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
        }

        smartDialogueBuilder = new SmartDialogueBuilder(this);
        hapticResponse = new HapticResponse(this);
        // These statics outlive an activity instance within one process, so they are reset here to
        // a not-connected state with no pending operation.
        Operation = false;
        reScan = turnBluetoothOn = isNavListner = makeDisconnection = false;
        NumberOfOperations = 0;
        connectedWith = null;
        autoUnlock = false;
        sharedPref = new SharedPref(this);
        bleScanDevices = new BleScanDevices(this);
        // The listener is registered on the BluetoothModel class before the shared instance is
        // fetched and initialised with this activity.
        BluetoothModel.setKeyManagementListener(this);
        characteristicsModelList = new ArrayList<>();
        bluetoothModel = BluetoothModel.getInstance();
        bluetoothModel.intilizeConstants(this);

        unlock = findViewById(R.id.Unlock);
        unlock.setOnClickListener(this);

        statusBar = findViewById(R.id.idStatusResponses);
        SguName = findViewById(R.id.idSguName);
        SguImage = findViewById(R.id.idSguImage);
        SguStatusImage = findViewById(R.id.idSguStatusImage);
        SguStatusText = findViewById(R.id.idSguStatusText);
        btnGotoSetting = findViewById(R.id.menu_GotoSetting);
        btnScanDevice = findViewById(R.id.idScanDeviceLayout);
        btnGetDeviceLayout = findViewById(R.id.idGetDeviceLayout);
        btnShareSguKey = findViewById(R.id.idShareSguKey);
        btnCallForHelp = findViewById(R.id.idCallForHelp);
        btnGotoKeyManagement = findViewById(R.id.idSmartGateItem);
        icShareKeyIcon = findViewById(R.id.idShareKeyIcon);
        scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        btn_ScaleUp = AnimationUtils.loadAnimation(this, R.anim.btn_scale_up);
        scaleDown = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        btn_ScaleDown = AnimationUtils.loadAnimation(this, R.anim.btn_scale_down);

        /*
         * Here we have to read the key value we stored from AutoUnlock Setting
         * 1->TRUE
         * 0->FALSE
         * */
        if (sharedPref.readValue("autoUnlock", "0").equals("1")) {
            autoUnlock = true;
        } else {
            autoUnlock = false;
        }
        // Created on the main thread, so the delayed disconnect runs on the main looper.
        myStoppingHandler = new Handler();
        DisableClick();
    }


    // Methods
    private void funDismissDialog() {
        // This Method we will dismiss the dialog box after 1000 Milliseconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closes whatever dialog smartDialogueBuilder shows one second after the call,
                // whether or not a newer dialog replaced it in the meantime.
                smartDialogueBuilder.dismissDialog();
            }
        }, 1000);
    }

    /**
     * Status read 2 (firmware version) is sent at once and read 3 (serial number) two seconds
     * later.
     */
    private void funForFirmwareAndSerialNumber() {
        // Call here method to read firmware and serial number to the connected device
        bluetoothModel.ReadStatus(2);  //Read Firmware Version
        new Handler().postDelayed(() -> {
            bluetoothModel.ReadStatus(3);  //Read Serial Number
        }, 2000);
    }

    /**
     * Shows a waiting dialog and the web page in a bottom sheet; the waiting dialog closes after a
     * fixed three seconds, whether or not the page has finished loading.
     */
    private void funBottomSheetDialogue(String url) {
        webSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetStyle);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.goto_weburl, findViewById(R.id.webview));
        webSheetDialog.getWindow().getEnterTransition();
        smartDialogueBuilder.WaitingDialog("Loading ...", false);
        WebView webview = bottomSheetView.findViewById(R.id.loadUrl);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                smartDialogueBuilder.dismissDialog();
            }
        }, 3000);
        webSheetDialog.setContentView(bottomSheetView);
        webSheetDialog.show();
    }

    /**
     * Disconnects only while connected; otherwise shows the same one-second "Not connected"
     * message as the buttons.
     */
    private void funDisconnectConnectedDevice() {
        if (isNavListner) {
            bluetoothModel.Disconnect(false);
        } else {
            smartDialogueBuilder.loadingDialog("Not connected with any device", false, getResources().getDrawable(R.drawable.circuler_alert_icon));
            funDismissDialog();
        }
    }

    /*
     * Result of the Bluetooth enable request (request code 1)
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled, from the enable prompt shown below S by the receiver: OK
        // starts a scan right away, and cancel keeps the "Bluetooth is off" state.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ScanBleDevices();
            } else if (resultCode == RESULT_CANCELED) {
                setStatus(0);
            }
        }
    }

    /**
     * The result arrives with request code 99, which onRequestPermissionsResult does not act on.
     */
    private void requestPermission() {
        //Requesting Runtime Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            }
        }
    }

    /**
     * Codes 0 to 6 each post to the UI thread, so this can be called from Bluetooth callback
     * threads; unlisted codes do nothing. Besides the status text, the codes set the scan flags: 4
     * and 5 set reScan so the next Unlock tap scans, 0 sets turnBluetoothOn so the next resume
     * scans, and 3 clears both.
     */
    public void setStatus(final int i) {
        switch (i) {
            case 0: /* 0- Bluetooth Disabled */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        reScan = false;
                        turnBluetoothOn = true;
                        statusBar.setTextColor(getResources().getColor(R.color.Gray));
                        statusBar.setText("Bluetooth is off.");
                    }
                });
                break;
            case 1: /* 1- Searching Ble end Device */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        turnBluetoothOn = false;
                        statusBar.setTextColor(getResources().getColor(R.color.Gray));
                        statusBar.setText("Searching...");

                    }
                });
                break;
            case 2: /* 2- Connecting with end Device */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusBar.setTextColor(getResources().getColor(R.color.Gray));
                        statusBar.setText("Connecting...");
                    }
                });
                break;
            // Connected leaves the status text to funUpdateDeviceUi, which clears it or shows
            // "Gate Unlocked".
            case 3: /* 3- Connected */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reScan = false;
                        turnBluetoothOn = false;
                        funUpdateDeviceUi(1);
                    }
                });

                break;
            case 4: /* 4 - Disconnected ,Press Unlock  to connect again */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        reScan = true;
                        turnBluetoothOn = false;
                        funUpdateDeviceUi(0);

                    }
                });
                break;
            case 5: /* 5 - Device out of range */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        reScan = true;
                        turnBluetoothOn = false;
                        statusBar.setTextColor(getResources().getColor(R.color.Gray));
                        statusBar.setText("Out of Range");
                    }
                });
                break;
            case 6: /* 6 - Waiting for connection */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisableClick();
                        reScan = false;
                        turnBluetoothOn = false;
                        statusBar.setTextColor(getResources().getColor(R.color.Gray));
                        statusBar.setText("Waiting for Connection");
                    }
                });
                break;
        }
    }

    /**
     * Case 0 shows the disconnected look and a "Disconnecting" dialog; case 1 shows the connected
     * look and reads the device name from connectedWith's address, so connectedWith must be set by
     * the time a connection is reported.
     */
    private void funUpdateDeviceUi(int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (i) {
                    case 0: // Device Not Connect
                        statusBar.setText("");
                        SguName.setText("Gate Lock");
                        unlock.setImageDrawable(getResources().getDrawable(R.drawable.unlock_button_unpressed_offline));
                        SguStatusText.setTextColor(getResources().getColor(R.color.themeRed));
                        SguStatusText.setText("Disconnected");
                        SguStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.disconnect_dot));
                        SguImage.setImageDrawable(getResources().getDrawable(R.drawable.sgu_disconnected));
                        icShareKeyIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_key_offline));
                        /*
                         * Show a waiting dialog while disconnecting;
                         * after 4000 milliseconds update the status text
                         * */
                        smartDialogueBuilder.WaitingDialog("Disconnecting", false);
                        // The status text changes after 4000 ms and funDismissDialog closes the
                        // dialog 1000 ms later, about five seconds after the disconnect was shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                statusBar.setTextColor(getResources().getColor(R.color.Gray));
                                statusBar.setText("Press Unlock to connect again");
                                funDismissDialog();
                            }
                        }, 4000);
                        break;
                    case 1: // Device Connected
                        funGateUnlockSuccessfully();
                        unlock.setImageDrawable(getResources().getDrawable(R.drawable.unlock_button_unpressed));
                        // set device name
                        String strDeviceName = sharedPref.readValue(connectedWith.getAddress() + "_NAME", "Gate Lock");
                        SguName.setText(strDeviceName);
                        SguStatusText.setTextColor(getResources().getColor(R.color.ThemeColor_2));
                        SguStatusText.setText("Connected");
                        SguStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.connect_dot));
                        SguImage.setImageDrawable(getResources().getDrawable(R.drawable.sgu_connected));
                        icShareKeyIcon.setImageDrawable(getResources().getDrawable(R.drawable.share_key_online));
                        // Because isDeviceInfoGet is only ever set to true, a later reconnect in
                        // the same process does not read firmware and serial number again.
                        if (!isDeviceInfoGet) {
                            isDeviceInfoGet = true;
                            Log.i(TAG, "I run");
                            // call here function only one time when the device is connected with app.
                            funForFirmwareAndSerialNumber();
                        }
                        break;
                }
            }
        });
    }

    /*
     * It will help when we are unlocking the device through autoUnlock
     * After successful operation user will find "Gate Unlock" in the txtBox
     * */
    private void funGateUnlockSuccessfully() {
        // The status text is always cleared; only when isAUTOUNLOCK is set does "Gate Unlocked"
        // appear, and it is cleared again after one second.
        statusBar.setText("");
        if (isAUTOUNLOCK) {
            statusBar.setText("Gate Unlocked");
            statusBar.setTextColor(getResources().getColor(R.color.ThemeColor_2));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusBar.setText("");
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Unlock image is registered with this listener, and the haptic preference is
        // stored as the string "true".
        switch (v.getId()) {
            case R.id.Unlock:
                /*
                 * If no device is connected, scan again (when a rescan is allowed);
                 * otherwise send the stored regular key to the connected device
                 * */
                // Check in Setting whether haptic mode is on or off.
                isVibrationOn = sharedPref.readValue("isHapticMode", "false");
                if (isVibrationOn.equals("true")) {
                    hapticResponse.startVibrate(this);
                }

                if (connectedWith == null) {
                    // With no connection a scan starts only if reScan is set; clearing it first
                    // means further taps do nothing until a status change or a cancelled key
                    // prompt sets it again.
                    if (reScan) {
                        reScan = false;
                        // Call Scan command to connect device
                        ScanBleDevices();
                    }
                } else {

                    Operation = false;
                    // Connected: the regular key from trimRK is written through firstWrite, and
                    // the lock's answer comes back through connectionResponse.
                    String strTrimRegularKey = trimRK();
                    bluetoothModel.firstWrite(strTrimRegularKey);
                }
                break;
        }
    }

    // Returns the stored regular key: the part after the first '-'
    public String trimRK() {
        // Key source: while connected, the preference under the device address, "_", the
        // DeviceName string and "-1010"; otherwise the "lastconnected" value. The result is the
        // text after the first '-', for example "AA:BB:CC:DD:EE:FF-1234" gives index 18 and
        // returns "1234"; with no '-', index stays 0 and the whole value is returned, so the
        // default "0" returns "0".
        int index = 0;
        String strRegularKey = "";
        String strLast;

        if (connectedWith != null) {
            strLast = sharedPref.readValue(connectedWith.getAddress() + "_" + getString(R.string.DeviceName) + "-1010", "0");
        } else {
            strLast = sharedPref.readValue("lastconnected", "0");
        }
        for (int l = 0; l < strLast.length(); l++) {
            if (strLast.charAt(l) == '-') {
                index = l + 1;
                break;
            }
        }
        strRegularKey = strLast.substring(index, strLast.length());
        Log.d("REGULARK", "trimRK: regular key read");
        return strRegularKey;
    }

    // Once bluetooth connection is established and ready to broadcast and receive
    public void onConnectedCallback() {
        // isNavListner is set before the status update, so the buttons that need a connection work
        // once the connected screen shows.
        isNavListner = true;
        setStatus(3);
    }

    //Once disconnected from end device
    public void onDisconnectedCallback() {
        isNavListner = false;

        // When the key was rejected, the disconnected screen and its dialog are skipped so they
        // don't cover the key prompt.
        if (!isRKInvalid) {
            setStatus(4);
        }
    }

    //On Regular Key Invalid Callback
    public void regularKeyInvalidCallback() {
        // The "Invalid Regular Key" message closes after 1000 ms and the key prompt opens at 1500
        // ms, so the prompt appears only after the message is gone.
        isNavListner = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smartDialogueBuilder.loadingDialog("Invalid Regular Key", false, getResources().getDrawable(R.drawable.alert_icon));
                funDismissDialog();
                // Show Key input overlay screen here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRKInput();
                    }
                }, 1500);

            }
        });

    }

    /**
     * Asks for a 4-digit numeric key: Done with four digits sends it through DirectConnect with
     * Operation set to true and closes the dialog a second later; Cancel sets reScan so the next
     * Unlock tap scans again.
     */
    public void setRKInput() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                View mView = getLayoutInflater().inflate(R.layout.custom_layout, null);
                TextView heading = mView.findViewById(R.id.hintText);
                heading.setText("Enter Regular Key");
                alert.setView(mView);
                EditText inputkey = mView.findViewById(R.id.input_key);
                inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
                final Button button_done = mView.findViewById(R.id.btn_c_done);
                final Button button_cancel = mView.findViewById(R.id.btn_c_cancle);
                alert.setView(mView);
                final AlertDialog keyDialog = alert.create();
                keyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                keyDialog.show();

                button_done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strKeyInput = inputkey.getText().toString();
                        // The length filter caps input at four characters, so this catches only
                        // short entries, e.g. "123" shows "Wrong Key Input" and closes the prompt
                        // without sending.
                        if (strKeyInput.equals("") || strKeyInput.length() != 4) {
                            smartDialogueBuilder.loadingDialog("Wrong Key Input", true, getResources().getDrawable(R.drawable.circuler_alert_icon));
                            funDismissDialog();
                            keyDialog.dismiss();
                        } else {
                            Operation = true;
                            bluetoothModel.DirectConnect(strKeyInput);
                            new Handler().postDelayed(() -> {
                                keyDialog.dismiss();
                            }, 1000);
                        }

                    }
                });

                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reScan = true;
                        smartDialogueBuilder.loadingDialog("Key not inserted", true, getResources().getDrawable(R.drawable.circuler_alert_icon));
                        funDismissDialog();
                        keyDialog.dismiss();


                    }
                });
            }
        });


    }

    @Override
    public void connectionResponse(int i) {
        switch (i) {
            case 0:
                // Disconnected
                onDisconnectedCallback();
                break;
            case 2:
                // Connected
                isRKInvalid = false;
                onConnectedCallback();
                break;
            case 3:
                // Regular key rejected
                isRKInvalid = true;
                regularKeyInvalidCallback();
                break;
            case 4:
                // Regular key rejected and disconnected
                isRKInvalid = true;
                onDisconnectedCallback();
                regularKeyInvalidCallback();
                funGateUnlockSuccessfully();
                break;
            case 5:
                // Case 5 only refreshes the status text through funGateUnlockSuccessfully, which
                // shows "Gate Unlocked" only while isAUTOUNLOCK is set.
                funGateUnlockSuccessfully();
                break;
            default:
                break;
        }
    }

    /**
     * Shares the regular key only after the user types the current one: a four-digit entry equal
     * to trimRK opens a plain-text share chooser, while a short or different entry shows an error;
     * the dialog closes in every case.
     */
    public void alertDialougeRk() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.custom_layout, null);
        TextView heading = mView.findViewById(R.id.hintText);
        heading.setText("Enter Regular Key");
        alert.setView(mView);
        EditText inputkey = mView.findViewById(R.id.input_key);
        inputkey.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        inputkey.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button button_done = mView.findViewById(R.id.btn_c_done);
        final Button button_cancel = mView.findViewById(R.id.btn_c_cancle);
        alert.setView(mView);
        final AlertDialog keyDialog = alert.create();
        keyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        keyDialog.show();

        button_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strKeyInput = inputkey.getText().toString();
                if (strKeyInput.equals("") || strKeyInput.length() != 4) {
                    smartDialogueBuilder.loadingDialog("Wrong Regular Key", true, getResources().getDrawable(R.drawable.circuler_alert_icon));
                    funDismissDialog();
                    keyDialog.dismiss();
                } else {
                    String oldRK = trimRK();
                    if (oldRK.equals(strKeyInput)) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Smart Gate Unlock" + System.getProperty("line.separator") + "Regular Key: " + oldRK);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, "SGU Key Share"));

                    } else {
                        // Wrong RK
                        smartDialogueBuilder.loadingDialog("Invalid Regular Key", true, getResources().getDrawable(R.drawable.circuler_alert_icon));
                        funDismissDialog();
                    }
                    keyDialog.dismiss();
                }

            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyDialog.dismiss();

            }
        });
    }

    @Override
    public void keyManagementCall(int i) {
    }

    @Override
    public void ScanResponse(int s, List<ScanResult> results) {
        // s equal to 1 with at least one result hands a device to BluetoothModel; a failed scan,
        // an empty list or no pick shows "Out of Range", which sets reScan so Unlock retries.
        Log.i(TAG, "ScanResponse: " + results.size());
        if(s==1){
            if(results.size()>=1){
                BluetoothDevice Device = getDeviceAccordingly(results);
                if (Device != null) {
                    bluetoothModel.SetFoundDevice(Device);
                } else {
                    setStatus(5);
                }

            }else {
                setStatus(5);
            }
        }else {
            setStatus(5);
        }
    }

    //Scan Bluetooth Device From here
    public void ScanBleDevices() {
        // With BLUETOOTH_CONNECT the adapter is switched on before scanning; without it the
        // permission is requested, and only below S is enable called anyway.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            bluetoothAdapter.enable();
        } else {
            // Permission is not granted, request it. From S on enable() needs it.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 99);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                bluetoothAdapter.enable();
            }
        }
        // Start scanning for devices
        setStatus(1);
        // setStatus(1) clears turnBluetoothOn before the scan starts; scan results are handled in
        // ScanResponse.
        if (bleScanDevices != null) {
            bleScanDevices.ScanMKDevice(3000);
        }
    }

    /**
     * Returns null only for an empty list. With "DefaultConnectLast" on (the default), the result
     * whose address matches the saved MAC wins; with no saved MAC, or a saved MAC not in the list,
     * the first result is used. With it off, the strongest RSSI wins when there are several
     * results.
     */
    private BluetoothDevice getDeviceAccordingly(List<ScanResult> devices) {
        BluetoothDevice foundDevice = null;
        BluetoothDevice matchingRSSIDevice = null;
        if (!devices.isEmpty()) {
            boolean connectLastConnected = sharedPref.readValue("DefaultConnectLast", true);
            if (connectLastConnected) {
                String lastConnectedMac = getLastConnectedMac();
                if (!lastConnectedMac.equals("0")) {
                    for (ScanResult device : devices) {
                        if (device.getDevice().getAddress().equals(lastConnectedMac)) {
                            foundDevice = device.getDevice();
                            break;
                        }
                    }
                } else {
                    foundDevice = devices.get(0).getDevice();
                }
            } else {
                if (devices.size() > 1) {
                    ScanResult strongest = devices.get(0);
                    for (ScanResult device : devices) {
                        // Example: RSSI values -70, -55 and -60 pick the second result, since -55
                        // is the largest.
                        if (strongest.getRssi() < device.getRssi()) {
                            strongest = device;
                        }
                    }
                    // The strongest signal; on equal signals, the first of them.
                    matchingRSSIDevice = strongest.getDevice();
                    return matchingRSSIDevice;
                } else {
                    foundDevice = devices.get(0).getDevice();
                }
            }
        }
        if (foundDevice == null && devices.size() >= 1) {
            foundDevice = devices.get(0).getDevice();
        }
        return foundDevice;
    }

    // Get last mac address
    public String getLastConnectedMac() {
        // The saved value starts with the device address; the first 17 characters are the length
        // of a colon-separated MAC such as "AA:BB:CC:DD:EE:FF", and "0" means nothing was saved.
        String strLastMac = sharedPref.readValue("lastconnected", "0");
        if (!strLastMac.equals("0")) {
            return strLastMac.substring(0, 17);
        }
        return "0";
    }

    /**
     * Uses the success icon and, unlike funDismissDialog callers, schedules no closing.
     */
    private void funDisplaySuccessDialogue(String str_message) {
        // Display Dialogue
        smartDialogueBuilder.loadingDialog(str_message, false, getResources().getDrawable(R.drawable.success_dialog));
    }

    private void funDismissDialogue() {
        // Acts only if a dialog is showing now, and checks again after two seconds, since it may
        // have been closed or replaced in the meantime.
        if (smartDialogueBuilder.isShowing()) {
            new Handler().postDelayed(() -> {
                if (smartDialogueBuilder != null && smartDialogueBuilder.isShowing()) {
                    smartDialogueBuilder.dismissDialog();
                }
            }, 2000);
        }
    }

    private void DisableClick() {
    }

    private void EnableClick() {
    }
}
