package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.EditText;

import com.rennetix.ssposa.bluetooth.PrintDataService;
import com.rennetix.ssposa.classes.SystemConfig;
import com.rennetix.ssposa.usbprint.USBPrinter;
import com.zalmevik.hs650api.HS650PrintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;

import posserver.PosServer;

/** Each printer type: Settings' test print, then the receipt of a paid sale after login. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private static final Charset GBK = Charset.forName("GBK");
    private PosServer pos;

    @Before
    public void server() throws Exception {
        pos = PosServer.start(0, new File("stubs/posserver/posdata.json"));
        System.setProperty("serialport.dir", Files.createTempDirectory("dev").toString());
    }

    @After
    public void stop() {
        pos.stop();
    }

    private static SettingsActivity settings(String printtype, String printname, String baud) {
        SystemConfig.printtype = printtype;
        SystemConfig.printname = printname;
        SystemConfig.printbaud = baud;
        SystemConfig.lfprint = false;
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String testText(String printtype, String printname) {
        return "\n你好!\n欢迎使用示例自助收银系统!\n打印接口:" + printtype + "\n接口名称:" + printname + "\n\n\n\n\n";
    }

    /** Reads what the device receives until a cut command ends it, running the app meanwhile. */
    private static String readUntilCut(InputStream in) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Host.runUntil(() -> {
            try {
                while (in.available() > 0) {
                    got.write(in.read());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            byte[] b = got.toByteArray();
            return b.length > 3 && b[b.length - 3] == 0x1D && b[b.length - 2] == 0x56 && b[b.length - 1] == 1;
        });
        return new String(got.toByteArray(), GBK);
    }

    /** Logs in with the printer configured and pays a sale of one bottle of water. */
    private SaleActivity paidSale(String printtype, String printname, String baud) {
        SaleActivity screen = Host.openSale(pos, printtype, printname, baud);
        assertTrue(SystemConfig.lfprint);
        Host.addRow(screen, "6901234567892");
        Host.pay(screen, "PAY-" + printtype);
        return screen;
    }

    @Test
    public void serialTestPrintWritesAlignTextAndCutAndReportsABadBaud() throws Exception {
        File port = new File(System.getProperty("serialport.dir"), "ttyS1");
        port.createNewFile();
        SettingsActivity settings = settings("串口", "ttyS1", "9600");
        assertEquals("ttyS1", ((android.widget.Spinner) settings.findViewById(R.id.set_printname)).getSelectedItem());
        settings.findViewById(R.id.set_print).performClick();
        byte[] expected = ("\u001ba\u0001" + testText("串口", "ttyS1") + "\u001dV\u0001").getBytes(GBK);
        Host.runUntil(() -> port.length() == expected.length);
        assertEquals(new String(expected, GBK), new String(Files.readAllBytes(port.toPath()), GBK));

        ((EditText) settings.findViewById(R.id.set_printbaud)).setText("96OO");
        settings.findViewById(R.id.set_print).performClick();
        assertTrue(Host.alert().startsWith("初始化失败"));
    }

    @Test
    public void usbPrinterAsksPermissionThenPrintsTestAndReceipt() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{printerInterface});
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 0, 0, 0, "maker", "printer",
                "1.0", new UsbConfiguration[]{config}, "SN1", false, false, false, false, false).build(serial);
        UsbManager usb = (UsbManager) Host.context().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        String name = "/dev/bus/usb/001/002;1155";

        SettingsActivity settings = settings("USB", name, "");
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("端口初始化失败！", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.set_print).performClick();
        assertEquals("初始化失败！无法打印！", Host.alert());

        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        settings.findViewById(R.id.set_print).performClick();
        UsbDeviceConnection connection = ReflectionHelpers.getField(USBPrinter.getInstance(), "connection");
        assertEquals("\u001ba\u0001" + testText("USB", name) + "\n\u001dV\u0001",
                readUntilCut(shadowOf(connection).getOutgoingDataStream()));

        paidSale("USB", name, "");
        connection = ReflectionHelpers.getField(USBPrinter.getInstance(), "connection");
        assertTrue(readUntilCut(shadowOf(connection).getOutgoingDataStream()).contains("矿泉水550ml 1.0 x 2.0 = 2.0"));
    }

    @Test
    public void bluetoothListsBondedPrinterWhenOnAndPrintsTestAndReceipt() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(adapter).setEnabled(false);
        SettingsActivity off = settings("蓝牙", "BT-58", "");
        assertEquals("", ((android.widget.Spinner) off.findViewById(R.id.set_printname)).getSelectedItem());
        off.findViewById(R.id.set_print).performClick();
        assertEquals("尚未选择打印机名，无法打印！", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        SettingsActivity on = settings("蓝牙", "BT-58", "");
        assertEquals("BT-58", ((android.widget.Spinner) on.findViewById(R.id.set_printname)).getSelectedItem());
        on.findViewById(R.id.set_print).performClick();
        PrintDataService service = ReflectionHelpers.getField(on, "printdataservice");
        BluetoothSocket socket = ReflectionHelpers.getField(service, "socket");
        assertEquals(testText("蓝牙", "BT-58") + "\u001dV\u0001", readUntilCut(shadowOf(socket).getOutputStreamSink()));

        paidSale("蓝牙", "BT-58", "");
        socket = ReflectionHelpers.getField(SystemConfig.printdataservice, "socket");
        assertTrue(readUntilCut(shadowOf(socket).getOutputStreamSink()).contains("矿泉水550ml 1.0 x 2.0 = 2.0"));
    }

    @Test
    public void hs650ServicePrintsTestAndReceiptAndReportsABadBaud() {
        HS650PrintService printService = new HS650PrintService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage("com.zalmevik.hs650api"),
                new ComponentName("com.zalmevik.hs650api", "HS650PrintService"), printService);
        SystemConfig.hs650ApiHandler = null;
        SettingsActivity settings = settings("打印接口", "HS650", "");
        Host.runUntil(() -> SystemConfig.hs650ApiHandler != null);
        settings.findViewById(R.id.set_print).performClick();
        Host.runUntil(() -> printService.printed().endsWith("[cut]"));
        assertEquals(testText("打印接口", "HS650") + "[feed 1][feed 2][cut]", printService.printed());

        ((EditText) settings.findViewById(R.id.set_printbaud)).setText("fast");
        settings.findViewById(R.id.set_print).performClick();
        assertTrue(Host.alert().startsWith("初始化失败"));

        SystemConfig.hs650ApiHandler = null;
        paidSale("打印接口", "HS650", "115200");
        Host.runUntil(() -> printService.printed().contains("矿泉水550ml 1.0 x 2.0 = 2.0"));
    }
}
