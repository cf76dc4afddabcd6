/*
 * Stand-in for the serial port library's SerialPortFinder (not served by any registry): lists the
 * tty device files of the folder named by the system property "serialport.dir" (default /dev).
 * See README, "Stand-ins".
 */
package serialportlibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SerialPortFinder {

    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<Device>();
        File[] files = new File(System.getProperty("serialport.dir", "/dev")).listFiles();
        if (files == null) {
            return devices;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith("tty")) {
                devices.add(new Device(file.getName(), file));
            }
        }
        return devices;
    }
}
