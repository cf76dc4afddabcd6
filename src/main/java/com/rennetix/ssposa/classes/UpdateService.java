/*
 * Downloads an APK from the URL in the start intent on a background thread, checks that its
 * package name and signing certificates match the running app, then opens the system installer for
 * it. onStartCommand reads the extras, picks the target file, posts a first notification and
 * starts updateRunnable. The runnable calls downloadUpdateFile and then isSignedAsThisApp, and
 * reports the outcome to updateHandler as DOWNLOAD_COMPLETE or DOWNLOAD_FAIL. Update_Notifi must
 * run before the download, because downloadUpdateFile reuses the updateNotification field it
 * builds to show progress under notification id 0.
 */
package com.rennetix.ssposa.classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.rennetix.ssposa.MainActivity;
import com.rennetix.ssposa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateService extends Service {

    /**
     * Message codes read by updateHandler; the runnable starts with DOWNLOAD_COMPLETE and switches
     * to DOWNLOAD_FAIL only in its catch block.
     */
    private static final int DOWNLOAD_COMPLETE = 0;
    private static final int DOWNLOAD_FAIL = 1;

    /**
     * Used only to name the saved file; with no extra it defaults to 1, giving "ssposa-r1.apk".
     */
    private int serverVersion = 0;
    private String updateAddress = null;
    private File updateDir = null;
    private File updateFile = null;

    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    RemoteViews contentView;
    /**
     * Progress threshold in percent, raised by 10 on each progress notification in
     * downloadUpdateFile.
     */
    int downloadCount = 0;
    int currentSize = 0;
    long totalSize = 0;
    /**
     * Content length reported by the server, or -1 when none is sent; it is the divisor for the
     * percentage.
     */
    int updateTotalSize = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serverVersion = intent.getIntExtra("serverVersion", 1);
        updateAddress = intent.getStringExtra("updateAddress");

        // Only when storage is mounted are updateDir and updateFile assigned; otherwise they stay
        // null on a first start, the runnable throws on updateDir.exists(), and the catch block
        // reports DOWNLOAD_FAIL.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            updateDir = new File("sdcard/Rennetix/ssposa/");
            updateFile = new File("sdcard/Rennetix/ssposa/", "ssposa-r" + serverVersion + ".apk");
        }

        updateIntent = new Intent(this, MainActivity.class);    //跳转Activity
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

        updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Update_Notifi("ssposa", "开始下载", "软件更新", "开始下载", updatePendingIntent);

        // The network work runs off the main thread, where Android would throw
        // NetworkOnMainThreadException.
        new Thread(new updateRunnable()).start();
        // Not restarted after its process is killed: a restart would bring no intent to read.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri updateUri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N//24
                    ) {
                        updateUri = FileProvider.getUriForFile(UpdateService.this,
                                "com.rennetix.ssposa.fileprovider",
                                updateFile);
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // 给目标应用一个临时授权
                        install.setDataAndType(updateUri, "application/vnd.android.package-archive");
                    } else
                        install.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
                    PendingIntent updatePendingIntent =
                            PendingIntent.getActivity(UpdateService.this, 0, install, 0);
                    Update_Notifi("ssposa", "示例自助下载", "软件更新", "下载完成,点击安装", updatePendingIntent);

                    stopSelf();
                    // Assumes MainActivity.myDialog is non-null when a download completes.
                    MainActivity.myDialog.dismiss();
                    startActivity(install);

                    updateNotificationManager.cancel(1);
                    break;
                case DOWNLOAD_FAIL:
                    //下载失败
                    Toast.makeText(UpdateService.this, "下载失败！", Toast.LENGTH_SHORT).show();
                    // UpdateService.this selects the field intent that opens MainActivity, not the
                    // local install intent from the other case.
                    Update_Notifi("ssposa", "开始下载", "软件更新", "下载失败", UpdateService.this.updatePendingIntent);
                    stopSelf();
                    break;
                default:
                    stopSelf();
                    break;
            }
        }
    };

    class updateRunnable implements Runnable {
        @Override
        public void run() {
            // One message is obtained up front and sent in either outcome; if the download returns
            // 0 bytes without throwing, no message is sent and neither handler branch runs.
            Message message = updateHandler.obtainMessage();
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!updateDir.exists())
                    updateDir.mkdirs();
                if (!updateFile.exists())
                    updateFile.createNewFile();

                long downloadSize = downloadUpdateFile(updateAddress, updateFile);
                if (downloadSize > 0) {
                    // A file that fails the signature check is deleted, and the throw routes to
                    // the catch so the handler shows failure instead of installing it.
                    if (!isSignedAsThisApp(updateFile)) {
                        updateFile.delete();
                        throw new Exception("fail!");
                    }
                    updateHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = DOWNLOAD_FAIL;
                updateHandler.sendMessage(message);
            }
        }
    }

    /**
     * Returns true only if the archive has this app's package name, has at least one signature,
     * and its set of signatures equals the installed app's set; any exception yields false.
     */
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0)
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null)
                return false;
            // Set comparison ignores order, but every certificate must match: archive {A} against
            // installed {A, B} gives false.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the response into saveFile in 4096-byte chunks, overwriting it, and returns the
     * number of bytes written, kept in totalSize. Only 404 is rejected here; for other error
     * statuses, getInputStream throws an IOException.
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "ssposa");
            // A positive currentSize asks the server for bytes from that offset onward.
            if (currentSize > 0) {
                httpConnection.setRequestProperty("Range", "bytes=" + currentSize + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            updateTotalSize = httpConnection.getContentLength();
            // Reset on each call because it is both the running count and the return value.
            totalSize = 0;
            if (httpConnection.getResponseCode() == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            fos = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[4096];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                //为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
                if ((downloadCount == 0)
                        || (int) (totalSize * 100 / updateTotalSize) - 20 >= downloadCount) {
                    downloadCount += 10;
                    // Replaces the layout on the notification built by Update_Notifi, so
                    // updateNotification must already be set.
                    updateNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
                    updateNotification.contentView.setTextViewText(R.id.notificationTitle, "正在下载");
                    updateNotification.contentView.setTextViewText(R.id.notificationPercent, (int) (totalSize * 100 / updateTotalSize) + "%");
                    updateNotification.contentView.setProgressBar(R.id.notificationProgress, 100, downloadCount, false);
                    updateNotificationManager.notify(0, updateNotification);
                }
            }
        } finally {
            // Runs on success and failure alike; an exception thrown while closing replaces any
            // exception already in flight.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }


    /**
     * 更新通知
     *
     * @param channelid     频道ID
     * @param channelName   频道名字
     * @param title         显示标题
     * @param content       显示内容
     * @param pendingIntent 点击后动作
     */
    private void Update_Notifi(String channelid, String channelName, String title, String content, PendingIntent pendingIntent) {
        // From API 26 every notification needs a channel; all calls here pass the channel id
        // "ssposa".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelid, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (channelName.equals("下载完成"))
                notificationChannel.enableVibration(true);
            else
                notificationChannel.enableVibration(false);
            updateNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder bd = new Notification.Builder(this, channelid);
            bd.setCategory(NotificationCompat.CATEGORY_MESSAGE)   //设置通知类别，比如说电话,提示,提醒
                    .setSmallIcon(R.drawable.ic_launcher)   //创建小图标
                    .setContentTitle(title)   //标题
                    .setContentText(content)    //内容
                    .setContentIntent(pendingIntent)  //点击后动作
                    .setAutoCancel(true);    //点击后是否消失
            // The start and failure notifications pass "开始下载", so reposting them under id 0 does
            // not alert again; the completion notification passes another name and does alert.
            if (channelName.equals("开始下载")) {
                bd.setOnlyAlertOnce(true);
            } else {
                bd.setOnlyAlertOnce(false);
            }
            // Kept in the field so downloadUpdateFile can attach its progress view; both branches
            // post under id 0, replacing the previous notification.
            updateNotification = bd.build();  //取得Notification对象
            updateNotificationManager.notify(0, updateNotification);  //显点通知栏(id,notifiction)
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)     //标题
                    .setContentText(content)      //通知内容
                    .setContentIntent(pendingIntent)   //点击后动作
                    .setSmallIcon(R.drawable.ic_launcher);
            updateNotification = mBuilder.build();
            updateNotificationManager.notify(0, updateNotification);
        }
    }
}
