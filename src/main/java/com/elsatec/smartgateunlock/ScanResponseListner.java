/*
 * Callback through which a scan reports a status code and its result list.
 */
package com.elsatec.smartgateunlock;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanResponseListner {
    void ScanResponse(int ResponseStatus, List<ScanResult> data);
}
