package com.rennetix.ssposa.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Sends receipt text and commands to a Bluetooth printer over an SPP (RFCOMM) socket.
 */
public class PrintDataService {

    /**
     * The standard Serial Port Profile UUID: the printer must offer this service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public PrintDataService(Context context, BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Reuses an open connection; true when the printer is connected.
     */
    public boolean connect() {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            // A failed connect closes the half-open socket and clears both fields, so the next
            // call starts over.
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        out = null;
    }

    /**
     * Text goes to the printer as GBK bytes, as on the serial path.
     */
    public void send(String text) throws IOException {
        // Needs a successful connect() first. Until then out is null and this throws
        // NullPointerException.
        out.write(text.getBytes("GBK"));
        out.flush();
    }

    public void cutpaper() throws IOException {
        // ESC/POS paper cut: GS V with mode 1. The tests treat these three bytes as the end of a
        // print.
        out.write(new byte[]{0x1D, 0x56, 1});
        out.flush();
    }
}
