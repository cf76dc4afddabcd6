/*
 * Stand-in for the serial port library's SerialPortManager (not served by any registry): opens
 * the device file for writing (the baud rate is a line setting that a plain file has not) and
 * writes the bytes to it, so a run can read what was printed. See README, "Stand-ins".
 */
package serialportlibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPortManager {

    private FileOutputStream out;

    public boolean openSerialPort(File device, int baudRate) {
        try {
            out = new FileOutputStream(device, true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean sendBytes(byte[] bytes) {
        if (out == null) {
            return false;
        }
        try {
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void closeSerialPort() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }
}
