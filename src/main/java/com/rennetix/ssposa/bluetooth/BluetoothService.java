/*
 * Reads the names of the bonded Bluetooth devices once, at construction, and finds a bonded device
 * again by name when asked. With no adapter on the device the list stays empty, isOpen is false
 * and every lookup returns null.
 */
package com.rennetix.ssposa.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

/**
 * The bonded Bluetooth printers of this device, by name.
 */
public class BluetoothService {

    public ArrayList<String> bondNameList = new ArrayList<String>();
    private BluetoothAdapter adapter;

    public BluetoothService(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                bondNameList.add(device.getName());
            }
        }
    }

    public boolean isOpen() {
        return adapter != null && adapter.isEnabled();
    }

    public BluetoothDevice getDevicebyName(String name) {
        if (adapter == null) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // The first bonded device whose name equals the argument wins; a device with a null
            // name never matches.
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }
}
