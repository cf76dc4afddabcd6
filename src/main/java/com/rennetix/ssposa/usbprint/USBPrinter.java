/*
 * Keeps one shared connection to a USB printer. initPrinter looks for the attached device whose
 * device name and vendor id, joined by a semicolon, equal the given name. It opens that device,
 * claims the interface of the first bulk OUT endpoint it finds, and keeps that endpoint. On
 * success it stores itself in SystemConfig.usbPrinter and sets SystemConfig.lfprint; each print
 * method then sends one bulk transfer of ESC/POS bytes. close releases the interface and clears
 * all three connection fields, so initPrinter must run again before the next print.
 */
package com.rennetix.ssposa.usbprint;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.rennetix.ssposa.classes.SystemConfig;

import java.io.UnsupportedEncodingException;

/**
 * The USB receipt printer (one instance): finds the device named "deviceName;vendorId", opens it
 * and writes ESC/POS bytes to its bulk OUT endpoint.
 */
public class USBPrinter {

    private static final String ACTION_USB_PERMISSION = "com.rennetix.ssposa.USB_PERMISSION";
    /**
     * Milliseconds that one bulk transfer may block.
     */
    private static final int TIMEOUT = 3000;
    private static USBPrinter instance;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public static synchronized USBPrinter getInstance() {
        if (instance == null) {
            instance = new USBPrinter();
        }
        return instance;
    }

    /**
     * Without the user's permission it only asks for it; the caller tries again later.
     */
    public void initPrinter(Context context, String name) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // For example, device "/dev/bus/usb/001/002" with vendor id 1155 matches only the name
            // "/dev/bus/usb/001/002;1155".
            if (!name.equals(device.getDeviceName() + ";" + device.getVendorId())) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                // The request goes out with an ACTION_USB_PERMISSION broadcast and returns at once
                // with no connection open, so printing stays unavailable until a later call finds
                // the permission granted.
                PendingIntent permission = PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(device, permission);
                return;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        connection = usbManager.openDevice(device);
                        // claimInterface with force true detaches any kernel driver bound to the
                        // interface. On failure, close drops the partly opened connection so that
                        // no field points at it.
                        if (connection == null || !connection.claimInterface(intf, true)) {
                            close();
                            return;
                        }
                        usbInterface = intf;
                        endpoint = ep;
                        // The printer registers itself and marks printing available only once the
                        // interface is claimed.
                        SystemConfig.usbPrinter = this;
                        SystemConfig.lfprint = true;
                        return;
                    }
                }
            }
            // A matching device with no bulk OUT endpoint ends the search without opening
            // anything.
            return;
        }
    }

    private void write(byte[] data) {
        // Each call is one blocking transfer of the whole array, waiting at most TIMEOUT ms.
        connection.bulkTransfer(endpoint, data, data.length, TIMEOUT);
    }

    public void setAlign(int align) {
        // ESC a n sets justification; in ESC/POS, 0 is left, 1 is centre and 2 is right.
        write(new byte[]{0x1B, 0x61, (byte) align});
    }

    public void printTextNewLine(String text) throws UnsupportedEncodingException {
        // The newline is appended before GBK encoding, so each call prints exactly one line.
        write((text + "\n").getBytes("GBK"));
    }

    public void cutPager() {
        // GS V 1, the ESC/POS partial paper cut.
        write(new byte[]{0x1D, 0x56, 1});
    }

    public void close() {
        if (connection != null) {
            // The interface is released before the connection closes, and the fields are cleared
            // even when no connection was open.
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpoint = null;
    }
}
