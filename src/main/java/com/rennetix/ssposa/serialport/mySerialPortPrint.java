/*
 * Sends bytes to a serial-port printer and converts a bitmap into ESC/POS 24-dot column-image
 * bytes. Text goes through sendMsg, which encodes it as GBK, and raw commands go through
 * sendOrder. Both write through mSerialPortManager, which must be assigned before either is
 * called. draw2PxPoint walks the image in bands of 24 rows and asks px2Byte about each pixel;
 * px2Byte thresholds the gray value from RGB2Gray. The static block loads the native SerialPort
 * library that backs open and close.
 */
package com.rennetix.ssposa.serialport;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import serialportlibrary.SerialPortManager;

public class mySerialPortPrint{

    private static final String TAG = mySerialPortPrint.class.getSimpleName();

    public SerialPortManager mSerialPortManager;

    static {
        System.loadLibrary("SerialPort");
    }

    protected native FileDescriptor open(String path, int baudrate, int flags);

    protected native void close();


    /**
     * Runs chmod 777 through su. Returns true only if su exits with 0 and the device is then
     * readable, writable and executable. A null or missing file returns false at once.
     */
    boolean chmod777(File device) {
        if (null == device || !device.exists()) {
            return false;
        }
        try {
            Process su = Runtime.getRuntime().exec("su");
            String cmd = "chmod 777 " + device.getAbsolutePath() + "\n"
                    + "exit\n";
            su.getOutputStream().write(cmd.getBytes());
            su.getOutputStream().flush();
            if ((su.waitFor() == 0) && device.canRead() && device.canWrite()
                    && device.canExecute()) {
                return true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void sendMsg(String msg) throws UnsupportedEncodingException {
        byte[] buffer = msg.getBytes("GBK");
        mSerialPortManager.sendBytes(buffer);
    }

    public void sendOrder( byte[] bt) throws UnsupportedEncodingException {

        mSerialPortManager.sendBytes(bt);
    }

    public static byte[] draw2PxPoint(Bitmap bmp) {
        //用来存储转换后的bitmap数据
        // 3 bytes of line spacing, then per band of 24 rows: 5 command bytes, 3 per column, 1 feed.
        int size = 3 + (bmp.getHeight() + 23) / 24 * (5 + bmp.getWidth() * 3 + 1);
        // Example: a 10-pixel-wide, 48-row image gives 3 + 2 * (5 + 30 + 1) = 75 bytes.
        byte[] temp = new byte[size];
        int k = 0;
        //设置行距为0
        temp[k++] = 0x1B;
        temp[k++] = 0x33;
        temp[k++] = 0x00;
        //逐行打印
        for (int j = 0; j < bmp.getHeight() / 24f; j++) {
            //打印图片的指令
            temp[k++] = 0x1B;
            temp[k++] = 0x2A;
            // Mode 33 selects 24-dot double density. nL and nH give the width in columns, low byte
            // first: 300 columns give 44 and 1.
            temp[k++] = 33;
            temp[k++] = (byte) (bmp.getWidth() % 256); //nL
            temp[k++] = (byte) (bmp.getWidth() / 256); //nH
            //对于每一行，逐列打印
            for (int i = 0; i < bmp.getWidth(); i++) {
                //每列24个像素点，分为3个字节存储
                for (int m = 0; m < 3; m++) {
                    //每个字节表示的8个像素点，0表示白色，1表示黑色
                    for (int n = 0; n < 8; n++) {
                        byte b = px2Byte(i, j * 24 + m * 8 + n, bmp);
                        // Doubling and adding shifts the byte left and appends the bit, so the top
                        // pixel (n = 0) lands in the high bit. One black pixel followed by seven
                        // white ones gives 0x80.
                        temp[k] += temp[k] + b;
                    }
                    k++;
                }
            }
            // With line spacing set to 0, each feed moves down exactly one band, so the bands
            // print without gaps.
            temp[k++] = 10;//换行
        }
        byte[] result = new byte[k];
        System.arraycopy(temp, 0, result, 0, k);
        return result;
    }

    /**
     * 灰度图片黑白化，黑色是1，白色是0
     *
     * @param x   横坐标
     * @param y   纵坐标
     * @param bit 位图
     * @return 1 表示黑色，0 表示白色或超出范围
     */
    public static byte px2Byte(int x, int y, Bitmap bit) {
        // Pixels past the edge count as white, which pads the last band when the height is not a
        // multiple of 24.
        if (x < bit.getWidth() && y < bit.getHeight()) {
            byte b;
            int pixel = bit.getPixel(x, y);
            int red = (pixel & 0x00ff0000) >> 16; // 取高两位
            int green = (pixel & 0x0000ff00) >> 8; // 取中两位
            int blue = pixel & 0x000000ff; // 取低两位
            int gray = RGB2Gray(red, green, blue);
            // Example: pure red 255 gives gray 76, below 128, so it prints black.
            if (gray < 128) {
                b = 1;
            } else {
                b = 0;
            }
            return b;
        }
        return 0;
    }

    /**
     * 图片灰度的转化
     */
    private static int RGB2Gray(int r, int g, int b) {
        // The weights sum to 1, so inputs from 0 to 255 keep the result in 0 to 255.
        return (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); //灰度转化公式
    }

}
