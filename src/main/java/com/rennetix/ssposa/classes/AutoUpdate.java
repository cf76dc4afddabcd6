/*
 * Checks an update server for a newer version code, asks the user whether to update, and starts
 * UpdateService with the server's version and download address. checkUpdate posts its outcome to
 * the caller's Handler: 500 on a valid server reply, 550 otherwise. The caller is expected to pass
 * that message to handleMessage, which alerts, shows the update dialog, or posts 600 when nothing
 * is newer. The dialog then posts 700 and starts the service, or posts 550 on cancel. Static
 * fields carry the version codes, the address and an already-checked flag between these calls, so
 * handleMessage only compares meaningful values after a 500 from checkUpdate.
 */
package com.rennetix.ssposa.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.io.InputStream;

import org.json.JSONObject;

public class AutoUpdate {

    /**
     * Filled by checkUpdate: localVersion from the package info, serverVersion from the server
     * reply; both stay 0 until then.
     */
    private static int localVersion=0, serverVersion=0;
    private static long firstInstallTime=0;
    /**
     * Set after a successful server reply so later checkUpdate calls return at once; UpCheckState
     * lets callers clear or set it.
     */
    private static boolean updateChecked=false;
    private static String updateAddress;

    /**
     * Returns the installed versionName, falling back to "1.0" when the package lookup fails.
     */
    public static String getVersionName(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e)
        {
            return "1.0";
        }
    }

    public static void UpCheckState(Boolean bvalue){

        updateChecked=bvalue;

    }

    public static void checkUpdate(final Context context, final String corpid, final Handler handler) {

        xerr.log("updateChecked="+updateChecked);
        Message message = handler.obtainMessage();
        message.what = 550;

        // An earlier successful check short-circuits here with 550 and an empty text, so no second
        // request is made until UpCheckState(false).
        if(updateChecked){
            message.obj = "";
            handler.sendMessage(message);
            return;
        }
        try {

            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            localVersion = packageInfo.versionCode;
            firstInstallTime = packageInfo.firstInstallTime;
            xerr.log("localVersion="+localVersion+", firstInstallTime="+firstInstallTime);

        } catch (Exception e) {

            // A failure to read the package info reports 550 with the exception message and never
            // starts the request thread.
            message.obj = "软件更新失败！设备信息错误: " + e.getMessage();
            handler.sendMessage(message);
            return;
        }

        // The request runs off the calling thread, and its result comes back only through the
        // handler.
        Thread thread = new Thread() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {

                super.run();

                try {

                    // A fresh message is used here, because the 550 message obtained earlier is
                    // only sent on the early-return paths.
                    Message message = handler.obtainMessage();
                    try {

                        int status_code;
                        String params = "app=" + HttpUtils.getUTF8URLEncode("ssposa");
                        params += "&corpid=" + HttpUtils.getUTF8URLEncode(corpid);
                        params += "&LocalVersion=" + HttpUtils.getUTF8URLEncode(String.valueOf(localVersion));
                        // firstInstallTime is sent as epoch milliseconds under LocalFileTime.
                        params += "&LocalFileTime=" + HttpUtils.getUTF8URLEncode(String.valueOf(firstInstallTime));

                        status_code = HttpUtils.HttpRequestMethod("http://update-api.example:3000/lion/?Action=GetUpdateServerList", "POST", params);
                        if (status_code == 200) {
                            // HttpRequestMethod stored the response stream per thread, so it must
                            // be read on this same thread.
                            InputStream inputStream = HttpUtils.getInputStream();
                            String resp = HttpUtils.readMyInputStream(inputStream);
                            JSONObject result = JsonHelperUtils.JSONAnalysisObject(resp);
                            if (result != null) {

                                // A missing or non-numeric ServerVersion makes parseInt throw, and
                                // a missing UpdateAddress makes getString throw; both land in the
                                // catch below and are reported as 550.
                                serverVersion = Integer.parseInt(result.optString("ServerVersion"));
                                updateAddress = result.getString("UpdateAddress");
                                xerr.log("serverVersion="+serverVersion+", updateAddress="+updateAddress);
                                message.obj = "数据请求成功";
                                message.what = 500;

                                updateChecked=true;

                            } else {

                                message.obj = "result invalid";
                                message.what = 550;
                            }
                        } else {

                            // formatError reads this thread's status code; for example, -4 puts
                            // the cannot-find-server text in place of the *.
                            message.obj = HttpUtils.formatError("err0:" + "错误(1035181028)\\n系统更新失败: *");
                            message.what = 550;
                        }

                    } catch (Exception e) {

                        xerr.log(e);
                        // String.valueOf turns a null exception message into "null" before it
                        // replaces the *.
                        message.obj = "err01:" + "错误(1035181028)\\n系统更新失败: *".replace("*", String.valueOf(e.getMessage()));
                        message.what = 550;
                    }
                    handler.sendMessage(message);

                } catch (Exception e1) {

                    // Anything thrown outside the inner catch, including by sendMessage, is only
                    // passed to xerr.save, and no message reaches the handler.
                    xerr.save(e1);
                }
            }
        };
        thread.start();
    }

    public static void handleMessage(Context context, Message message, Handler handler) {

        // Every code other than 500 is shown through xerr.alert with the message text, including a
        // 550 whose text is empty.
        if (message.what != 500) {
            xerr.alert(context, (String)message.obj);
        }
        else { // 检查升级
            // Example: local 12 and server 13 opens the dialog, while local 13 against server 13
            // posts 600 instead.
            if (localVersion < serverVersion) {
                checkVersion(context, handler);
            }
            else{
                Message message1 = handler.obtainMessage();
                message1.what=600;
                message1.obj="";
                handler.sendMessage(message1);
                return;
            }
        }
    }

    /**
     * 检查版本
     */
    private static void checkVersion(final Context context, final Handler handler) {

        try {

            // The positive button posts 700, starts UpdateService with serverVersion and
            // updateAddress as extras, then dismisses. The negative button posts 550 with empty
            // text.
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle("软件升级").setMessage("发现新版本, 是否现在更新?")
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 创建intent
                            Intent intent = new Intent(context, UpdateService.class);
                            xerr.log(String.valueOf(serverVersion));
                            // 给intent设置数据
                            intent.putExtra("serverVersion", serverVersion);
                            xerr.log(updateAddress);
                            intent.putExtra("updateAddress", updateAddress);
                            // 通知主线程, 显示更新帧
                            Message message = handler.obtainMessage();
                            message.what = 700;
                            message.obj = "升级中";
                            handler.sendMessage(message);// 这里没等更新成功就进行dismiss, 只是一个过程的显示而已
                            // 执行更新
                            context.startService(intent);
                            // 隐藏
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 隐藏
                            Message message = handler.obtainMessage();
                            message.what = 550;
                            message.obj = "";
                            handler.sendMessage(message);
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
            // The window is resized after show() from SystemConfig.diawidth and diaheight, which
            // are 640 × 320 unless changed.
            @SuppressWarnings("deprecation")
            WindowManager.LayoutParams _lp = dialog.getWindow().getAttributes();
            _lp.width = SystemConfig.diawidth;
            _lp.height = SystemConfig.diaheight;
            dialog.getWindow().setAttributes(_lp);

        } catch (Exception e) {

            // Any failure while building or showing the dialog is reported with xerr.alert, and no
            // handler message is sent.
            xerr.alert(context, e);
        }
    }

}
