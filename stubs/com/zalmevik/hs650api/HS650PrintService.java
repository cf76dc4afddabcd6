/*
 * Plain stand-in for the HS650 print service app (package com.zalmevik.hs650api), a device's
 * driver that cannot be had here (see README, "Stand-ins"). Its binder hands out a Printer that
 * keeps what it is sent (text, feeds, cuts) in printed(), and answers as a ready printer.
 */
package com.zalmevik.hs650api;

import android.graphics.Bitmap;

import com.zalmevik.hs650service.aidl.HS650Api;
import com.zalmevik.hs650service.aidl.Printer;

public class HS650PrintService extends HS650Api.Stub {

    private final StringBuffer printed = new StringBuffer();

    private final Printer printer = new Printer.Stub() {
        public int initPrinter(int mode) { return 0; }
        public int printTextStr(String text, int size, int align) { printed.append(text); return 0; }
        public int printImage(Bitmap bitmap, int align) { printed.append("[image]"); return 0; }
        public int feedPaper(int amount, int mode) { printed.append("[feed ").append(amount).append("]"); return 0; }
        public int printerConfig(int key, int value, boolean enable) { return 0; }
        public int printBar(String content) { printed.append("[bar ").append(content).append("]"); return 0; }
        public int printQR(String content, int size) { printed.append("[qr ").append(content).append("]"); return 0; }
        public void closePrinter() { }
        public void cutPaper() { printed.append("[cut]"); }
        public int printSend(byte[] bytes, int length) { printed.append(new String(bytes, 0, length)); return 0; }
        public int printStatus() { return 0; }
        public String getPrnType(int first, int second, int third) { return "HS650"; }
    };

    public Printer getPrinter() {
        return printer;
    }

    /** Everything the printer was sent, in order. */
    public String printed() {
        return printed.toString();
    }
}
