/*
 * Connects to an external printer service through Android service binding and drives its Printer
 * object to print text, feed and cut paper, set the baud rate and read status. The constructor
 * starts an asynchronous bind. The connection callback stores the API handle in the shared static
 * SystemConfig.hs650ApiHandler. init then fetches the Printer into the static hsp, which every
 * print call uses. Static flags lfbind and lfinit, mirrored in SystemConfig.lfprint, record
 * whether binding and initialisation succeeded. So init must run after the connection callback and
 * before any printing.
 */
package com.rennetix.ssposa.printservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zalmevik.hs650service.aidl.HS650Api;
import com.zalmevik.hs650service.aidl.Printer;
import com.rennetix.ssposa.classes.SystemConfig;
import com.rennetix.ssposa.classes.ToastUtil;

public class HS650Service {
    public Context context;
    /**
     * Holds the return value of bindService: true means the bind request was accepted, but the API
     * handle stays null until onServiceConnected runs.
     */
    public static boolean lfbind;
    public static boolean lfinit;
    /**
     * Static, so every instance shares the one printer object that the last successful init
     * fetched.
     */
    private static Printer hsp;

    public HS650Service(Context m) {
        this.context = m;
        BindService();
    }

    private ServiceConnection conn = new ServiceConnection() {
        /**
         * 打开服务返回对象
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder as the API proxy, and the static field makes it visible
            // to init and other classes.
            SystemConfig.hs650ApiHandler = HS650Api.Stub.asInterface(service);
            if (SystemConfig.hs650ApiHandler== null) {
                Toast.makeText(context, "启动服务失败！", Toast.LENGTH_SHORT).show();

            }
        }

        /**
         * 服务意外断开回调方法
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("carman","HS650Service,onServiceDisconnected");
            // Clearing the handle makes a later init fail with a toast instead of using a
            // disconnected binder.
            SystemConfig.hs650ApiHandler= null;
        }
    };

    private boolean BindService() {
        Log.i("HS650Service","正在绑定服务");
        // Printing is marked unavailable until init succeeds.
        SystemConfig.lfprint=false;
        Intent intent = new Intent();
        Log.i("carman","BindService");
        // Only the package is set, so the bind resolves to the service exported by that package.
        intent.setPackage("com.zalmevik.hs650api");
        return lfbind = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public boolean init() {
        lfinit=false;
        SystemConfig.lfprint=false;
        // Because binding is asynchronous, calling init straight after the constructor returns
        // false here until onServiceConnected has stored the handle.
        if (SystemConfig.hs650ApiHandler == null) {
            Toast.makeText(context, "启动服务失败！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (lfbind){
            try {
                hsp=SystemConfig.hs650ApiHandler.getPrinter();
                lfinit=true;
                SystemConfig.lfprint=true;
                return true;
            }
            catch (Exception e){
                Toast.makeText(context, "初始化打印机设备失败！！", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else {
            // lfinit was reset to false above, so a failed bind request returns false without a
            // toast.
            return lfinit;
        }
    }

    public void onClose() {
        if (lfinit&&hsp!=null){
            try {
                hsp.closePrinter();
            }
            catch (Exception e){

            }
        }
        context.unbindService(conn);
        // Ends the app's own process, so nothing after onClose runs. Unbinding first releases the
        // connection.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    public boolean setBaud(String baud) {
        // Parsing happens outside the try, so a non-numeric string throws NumberFormatException to
        // the caller instead of showing a toast.
        int ibaud=Integer.parseInt(baud);
        lfinit=false;
        SystemConfig.lfprint=false;
        try {
            hsp.printerConfig(ibaud,0,true);

            // Only status 0 counts as success. Any other value, or an exception such as hsp being
            // null before init, leaves lfinit and lfprint false.
            int ilstate = hsp.initPrinter(ibaud);
            if (ilstate == 0) {
                lfinit=true;
                SystemConfig.lfprint=true;
                return true;
            }
            else {
                ToastUtil.showShort(context,"波特率设置异常！");
                return false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            ToastUtil.showShort(context,"波特率设置异常:"+e.getMessage());
            return false;
        }
    }

    public void send(String Contents) {
        try {
            hsp.printTextStr(Contents,0,1);
            hsp.feedPaper(1,0);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort(context, "打印失败00:"+Contents);
        }
    }
    public void cutpaper(int length){
        try {
            // A zero or negative length skips the feed and cuts at once.
            if(length>0){
                hsp.feedPaper(length, 0);
            }
            hsp.cutPaper();
        }
        catch (Exception e){
            e.printStackTrace();
            ToastUtil.showShort(context, "切纸失败:" + e.getMessage());
        }
    }
    public int getstate(){
        // -1 is returned both when the printer reports busy and when the call throws, so the value
        // alone does not tell these cases apart.
        int lstate=-1;
        try {
            lstate = hsp.printStatus();
            if (lstate == -1) {
                ToastUtil.showShort(context, "打印机忙！建议退出程序或重启主机！");
            }
            if (lstate == 1) {
                ToastUtil.showShort(context, "打印机缺纸！");
            } else if (lstate == -2) {
                ToastUtil.showShort(context, "打印机即将缺纸！");
            } else if (lstate == 0) {
                ToastUtil.showShort(context, "打印机正常！");
            }
        } catch (Exception e) {
            ToastUtil.showShort(context, "获取打印机状态失败:" + e.getMessage());
            e.printStackTrace();
        }
        return lstate;
    }
}
