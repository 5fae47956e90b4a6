/*
 * Bundles a Bluetooth GATT characteristic with a boolean operation flag and a string operation
 * value, so all three travel together and can be changed through plain getters and setters. No
 * field is checked, so any of them may be null.
 */
package com.elsatec.smartgateunlock;

import android.bluetooth.BluetoothGattCharacteristic;

public class Characteristics_Model {
    boolean operation;
    BluetoothGattCharacteristic bluetoothGattCharacteristic;
    String OperationValue;

    /**
     * The parameters are assigned in a different order than they are declared, but each one still
     * goes to its matching field.
     */
    public Characteristics_Model(boolean operation, BluetoothGattCharacteristic bluetoothGattCharacteristic,String OperationValue) {
        this.operation = operation;
        this.OperationValue=OperationValue;
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    public boolean getOperation() {
        return operation;
    }

    public void setOperation(boolean operation) {
        this.operation = operation;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return bluetoothGattCharacteristic;
    }

    public void setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    public String getOperationValue() {
        return OperationValue;
    }

    public void setOperationValue(String operationValue) {
        OperationValue = operationValue;
    }

}
