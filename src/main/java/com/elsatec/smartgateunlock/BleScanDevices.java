package com.elsatec.smartgateunlock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for gate locks for a given time, then reports them to the activity, which must be a
 * ScanResponseListner: status 1 with each lock once, or status 0 with an empty list.
 */
public class BleScanDevices {

    private ScanResponseListner scanResponseListner;
    private String deviceName;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<ScanResult> foundDevices;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A lock is known by the name it advertises; each address is kept once.
            if (result.getScanRecord() == null || !deviceName.equals(result.getScanRecord().getDeviceName())) {
                return;
            }
            for (ScanResult found : foundDevices) {
                if (found.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }
            foundDevices.add(result);
        }
    };

    public BleScanDevices(Activity activity) {
        this.scanResponseListner = (ScanResponseListner) activity;
        this.deviceName = activity.getString(R.string.DeviceName);
    }

    public void ScanMKDevice(int scanTime) {
        foundDevices = new ArrayList<>();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
                scanResponseListner.ScanResponse(foundDevices.isEmpty() ? 0 : 1, foundDevices);
            }
        }, scanTime);
    }
}
