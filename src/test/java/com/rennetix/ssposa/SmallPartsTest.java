/*
 * Checks smaller classes one at a time: BootReceiver starting the login screen, xerr's log and
 * alert, LoadingDialog, and mySerialPortPrint's bitmap bytes and port writes.
 */
package com.rennetix.ssposa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.rennetix.ssposa.classes.BootReceiver;
import com.rennetix.ssposa.classes.LoadingDialog;
import com.rennetix.ssposa.classes.xerr;
import com.rennetix.ssposa.serialport.mySerialPortPrint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import serialportlibrary.SerialPortManager;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void bootStartsTheLoginScreen() {
        Application app = (Application) Host.context();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A receiver has no task of its own, so starting the activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void errorsShowAnAlertAndAppendToTheLog() throws Exception {
        File log = new File("sdcard/Rennetix/ssposa/xerr.log");
        xerr.save("第一行");
        xerr.save("第二行\n下一行");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log is never cleared here, so the pattern allows earlier text before the two
        // entries. A line break inside a message continues on a tab-indented line.
        assertTrue(text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d 第一行\n\\d{4}-.* 第二行\n\t下一行\n"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        xerr.alert(activity, "标题\n内容");
        // The alert shows the text after the first line break as its message.
        assertEquals("内容", Host.alert());
    }

    @Test
    public void loadingDialogShowsItsMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.set_NoticeMessage("正在加载");
        dialog.show();
        assertEquals("正在加载", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        assertEquals(210, dialog.findViewById(R.id.LinearLayout).getBackground().getAlpha());
    }

    @Test
    public void serialPrintTurnsABitmapIntoRasterBytesAndSendsThem() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 23, Color.BLACK);
        // A 2 by 24 bitmap gives 3 leading bytes, then a 5-byte band header holding width 2,0.
        // Each column follows as 3 bytes with the top pixel as the high bit, so (0,0) gives
        // 0x80,0,0 and (1,23) gives 0,0,1, and the band ends with 10.
        byte[] bytes = mySerialPortPrint.draw2PxPoint(bmp);
        assertArrayEquals(new byte[]{0x1B, 0x33, 0, 0x1B, 0x2A, 33, 2, 0,
                (byte) 0x80, 0, 0, 0, 0, 1, 10}, bytes);
        // Height 4790 takes 200 bands of 24 rows, the last one partial. Each band is 5 + 8 * 3 + 1
        // = 30 bytes, so the result is 6003 bytes in all.
        assertEquals(3 + 200 * (5 + 8 * 3 + 1), mySerialPortPrint.draw2PxPoint(
                Bitmap.createBitmap(8, 4790, Bitmap.Config.ARGB_8888)).length);

        // A plain temp file is opened as the port so that the written bytes can be read back.
        File port = File.createTempFile("ttyS", "");
        mySerialPortPrint print = new mySerialPortPrint();
        print.mSerialPortManager = new SerialPortManager();
        print.mSerialPortManager.openSerialPort(port, 9600);
        print.sendMsg("小票");
        print.sendOrder(new byte[]{0x1D, 0x56, 1});
        byte[] expected = ("小票").getBytes("GBK");
        byte[] written = Files.readAllBytes(port.toPath());
        // The text goes out as GBK, 4 bytes for two characters, and the 3 order bytes follow it
        // unchanged.
        assertEquals(expected.length + 3, written.length);
        assertEquals(0x1D, written[expected.length]);
    }
}
