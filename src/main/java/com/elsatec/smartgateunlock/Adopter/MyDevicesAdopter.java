/*
 * Backs the scan screen's list view with the given list of Bluetooth devices. Each row is inflated
 * from item_my_device the first time and reused after that. A row shows the name stored under the
 * device's address plus "_NAME" and, below it, the address itself.
 */
package com.elsatec.smartgateunlock.Adopter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsatec.smartgateunlock.R;
import com.elsatec.smartgateunlock.SharedPref;

import java.util.List;

/**
 * The rows of the scan screen: each lock's stored name ("Gate Lock" when it has none) and its MAC.
 */
public class MyDevicesAdopter extends BaseAdapter {

    private List<BluetoothDevice> devices;
    private Context context;
    private SharedPref sharedPref;

    public MyDevicesAdopter(List<BluetoothDevice> devices, Context context) {
        this.devices = devices;
        this.context = context;
        // One SharedPref is read on every getView call, so a name stored elsewhere shows the next
        // time a row is drawn.
        this.sharedPref = new SharedPref(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id stays tied to a row's place in the list and not
        // to a device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its views, but both texts are set on every call, so no name or
        // address from its earlier device is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_device, parent, false);
        }
        String address = devices.get(position).getAddress();
        ((TextView) convertView.findViewById(R.id.idItemDeviceName)).setText(sharedPref.readValue(address + "_NAME", "Gate Lock"));
        ((TextView) convertView.findViewById(R.id.idItemDeviceMac)).setText(address);
        return convertView;
    }
}
