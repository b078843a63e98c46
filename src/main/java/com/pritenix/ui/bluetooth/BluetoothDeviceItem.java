/*
 * Holds one list entry. Name and address are copied from the given BluetoothDevice; with null or
 * no device they stay null for the caller to set, as the demo entry does.
 */
package com.pritenix.ui.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceItem {
    public BluetoothDevice device = null;
    public String name = null;
    public String address = null;
    public int status = 0;

    public BluetoothDeviceItem() {
    }

    public BluetoothDeviceItem(BluetoothDevice device) {
        if (device != null) {
            name = device.getName();
            address = device.getAddress();
        }
        this.device = device;
    }
}
