/*
 * Login screen of a self-service checkout. It loads the saved POS id, server address and printer
 * settings into SystemConfig, lets the user edit the id and address, sets up the configured
 * printer (serial, Bluetooth, USB or the HS650 print interface), asks the server for configuration
 * and then opens SaleActivity. The usual path is login button → doEnter → printer setup →
 * questAlert → questConfig → READCONFIG reply on joinHandler → jump. A second handler, passed to
 * AutoUpdate.checkUpdate, gets update-check results and schedules doEnter after liTimes ms, so
 * login also starts on its own. The flag lb_config holds doEnter back while the settings screen
 * opens, and the static myDialog is the one progress dialog that each step dismisses before it
 * shows another.
 */
package com.rennetix.ssposa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rennetix.ssposa.bluetooth.BluetoothService;
import com.rennetix.ssposa.bluetooth.PrintDataService;
import com.rennetix.ssposa.classes.AutoUpdate;
import com.rennetix.ssposa.classes.HttpUtils;
import com.rennetix.ssposa.classes.JsonHelperUtils;
import com.rennetix.ssposa.classes.SystemConfig;
import com.rennetix.ssposa.classes.TextSpeech;
import com.rennetix.ssposa.classes.ToastUtil;
import com.rennetix.ssposa.classes.xerr;
import com.rennetix.ssposa.printservice.HS650Service;
import com.rennetix.ssposa.usbprint.USBPrinter;

import org.json.JSONObject;

import serialportlibrary.SerialPortFinder;

/**
 * Most methods call myDialog.isShowing() without a null check, so myDialog must be created before
 * any of them runs; onCreate does this first.
 */
public class MainActivity extends AppCompatActivity {
    SharedPreferences.Editor editor = null;
    /**
     * Working copies of the connection and printer settings; getSystemConfig fills them from
     * SystemConfig, the login button overwrites id, address and port, and doEnter, questConfig and
     * jump read them.
     */
    String _posid = "",
            _serverip = "",
            _errmsg = "",
            _printtype = "",
            _printname = "",
            _printbaud = "";
    /**
     * 7280 is the default port: getSystemConfig leaves it out of the shown address, and the login
     * button keeps the previous value when the typed address has no port.
     */
    int _serverport = 7280;
    private EditText et_posid, et_serverip;
    private TextView tv_version;
    private Button bt_login;
    public static ProgressDialog myDialog = null;
    public static MainActivity instance = null;
    private USBPrinter usbPrinter;
    private PrintDataService printdataservice;             //蓝牙打印机;
    private SerialPortFinder serialPortFinder;
    private BluetoothService bluetoothservice;
    private BluetoothDevice bluedevice;
    /**
     * Counts taps on the config button. One tap opens the settings screen after 500 ms; a second
     * tap within that time shows the exit dialog instead.
     */
    int _dblclk = 0;                //双击退出
    private SharedPreferences config;
    private HS650Service hs650service;
    private TextSpeech textSpeech;
    private Button bt_config;
    private Dialog mConfigDialog;
    /**
     * Both must be true before AutoUpdate.handleMessage is called; otherwise the update is skipped
     * and login goes on.
     */
    private boolean lb_permission = false, lb_InstallPermission = false;
    /**
     * True while the settings screen is being opened; doEnter returns at once while it is set,
     * which stops the delayed login retries.
     */
    private boolean lb_config = false;
    /**
     * Delay in ms before handler retries doEnter.
     */
    private int liTimes = 2000;
    private int exitticks = 180;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setTitle("示例自助收银系统");
        // Shown before anything else because the update reply on handler dismisses it; it stays up
        // until that reply arrives.
        myDialog = ProgressDialog.show(MainActivity.this, "正在读取配置信息", "请稍侯...", true);
        instance = this;
        requestPermission();
        // Must run before onStart, since getSystemConfig copies the SystemConfig values loaded
        // here.
        getControlAndXml();
        setConfigButton();
        setLoginButton();
        textSpeech = new TextSpeech(this);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //隐藏软键盘,不占用输入框
        // Runs on every start; its reply comes back on handler, which then runs the update or
        // starts doEnter after liTimes ms.
        AutoUpdate.checkUpdate(this, "", handler);
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ChooseServer Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.rennetix.ssposa/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);


        // Runs on every start, including the return from the settings screen, and clears lb_config
        // so the delayed doEnter can run again.
        getSystemConfig(); //读取签存信息
        lb_config=false;

   }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "MainUpdate Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.rennetix.ssposa/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    private void getControlAndXml() {
        et_posid = findViewById(R.id.login_et_posid);
        et_serverip = findViewById(R.id.login_et_serverip);
        tv_version = findViewById(R.id.login_version);
        tv_version.setText("当前版本:" + AutoUpdate.getVersionName(MainActivity.this));
        //-------------------------------------读取配置文件---------------------------------------
        config = getSharedPreferences("config", 0);
        SystemConfig.posid = config.getString("posid", "");
        SystemConfig.serverip = config.getString("serverip", "");
        SystemConfig.serverport = config.getInt("serverport", 7280);
        SystemConfig.printtype = config.getString("printtype", "串口");
        SystemConfig.printname = config.getString("printname", "/dev/ttyS1");
        SystemConfig.printbaud = config.getString("printbaud", "");
        // Dialogs are 80% of the display width and 80% of that high; a 1280-pixel-wide display
        // gives 1024 × 819.
        SystemConfig.diawidth = (int) (MainActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
        SystemConfig.diaheight = (int) (SystemConfig.diawidth * 0.8);
        // No printer counts as ready until doEnter or hs650_runnable sets one up.
        SystemConfig.lfprint = false;
    }


    private void getSystemConfig() {
        _posid = SystemConfig.posid;
        _serverip = SystemConfig.serverip;
        _serverport = SystemConfig.serverport;
        _printtype = SystemConfig.printtype;
        _printname = SystemConfig.printname;
        _printbaud = SystemConfig.printbaud;
        // The id is shown only if longer than 2 characters and the address only if longer than 9,
        // close to the limits doEnter checks (at least 3 and 9).
        if (_posid.length() > 2) {
            et_posid.setText(_posid);
        }
        if (_serverip.length() > 9) {
            if (_serverport == 7280)
                et_serverip.setText(_serverip);
            else
                et_serverip.setText(_serverip + ":" + _serverport);
        }
    }

    //设置打开设置的按钮
    private void setConfigButton() {
        bt_config = findViewById(R.id.login_config);
        bt_config.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap sets the count to 1 and starts the waiting thread; a second tap
                // makes it 2, resets it to 0 and opens the exit dialog, so the thread then finds 0
                // and stops.
                _dblclk++;
                if (_dblclk == 2) {
                    _dblclk = 0;
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(_errmsg)
                            .setMessage("是否要退出本程序？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MainActivity.this.finish();
                                    // finish alone would leave the process running; killing it
                                    // ends every activity and service in it.
                                    android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.show();
                    // The dialog is resized to the SystemConfig size after show, which creates its
                    // window.
                    WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
                    layoutParams.width = SystemConfig.diawidth;
                    layoutParams.height = SystemConfig.diaheight;
                    alertDialog.getWindow().setAttributes(layoutParams);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                if (_dblclk == 0 ) {
                                    return;
                                }
                                _dblclk=0;
                                 // Settings do not open while the config dialog or a progress
                                 // dialog is up, so printer setup or a server request cannot be
                                 // cut short by one tap.
                                 if (mConfigDialog != null  && mConfigDialog.isShowing()) {
                                    return;
                                }
                                if ( myDialog.isShowing()) {
                                    return ;
                                }
                                // removeMessages only drops messages with these codes; the delayed
                                // doEnter runnables posted by handler are not such messages, so
                                // lb_config is what makes them return.
                                lb_config=true;
                                handler.removeMessages(HANDLESOMETHING);
                                handler.removeMessages(UPDATE_CURRENT);
                                handler.removeMessages(MESSAGE2);
                                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            }
        });
    }


    private GoogleApiClient client;

    private void setLoginButton() {
        bt_login = findViewById(R.id.login_sign_in);
        bt_login.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared so a manual login works after coming back from settings.
                        lb_config=false;
                        myDialog = ProgressDialog.show(MainActivity.this, "正在获取配置信息", "请稍侯...", true);
                        _posid = et_posid.getText().toString().trim();
                        _serverip = et_serverip.getText().toString().trim();
                        // "ip:port", as getSystemConfig shows it, is split as Settings does.
                        int x = _serverip.lastIndexOf(":");
                        if (x > 0 && _serverip.substring(x + 1).matches("[0-9]{1,5}")) {
                            _serverport = Integer.parseInt(_serverip.substring(x + 1));
                            _serverip = _serverip.substring(0, x);
                        }
                        doEnter();
                    }
                });
    }

    void doEnter() {
        // Delayed retries can arrive while the settings screen opens; they are dropped here.
        if (lb_config) {
            return ;
        }
        // Id shorter than 3 or address shorter than 9 characters stops login with a spoken and a
        // shown warning.
        if (_posid == null || _posid.length() < 3
                || _serverip == null || _serverip.length() < 9) {
            if (myDialog.isShowing()) {
                myDialog.dismiss();
            }
            textSpeech.speak("收银机号或服务器地址异常");
            Toast.makeText(MainActivity.this, "本机号或服务器地址异常！！！", Toast.LENGTH_SHORT).show();
            return;
        }

        // A printer type under 2 or a name under 3 characters skips setup and only records the
        // error for questAlert to show.
        if (_printtype == null || _printtype.length() < 2
                || _printname == null || _printname.length() < 3) {
            _errmsg = "打印机配置异常！";
        } else if (!SystemConfig.lfprint) {
            if (myDialog.isShowing()) {
                myDialog.dismiss();
            }
            if (lb_config) {
              return ;
            }
            textSpeech.speak("正在初始化打印机请稍候");
            myDialog = ProgressDialog.show(MainActivity.this, "正在初始化打印机", "请稍侯...", true);
            myDialog.show();

            {
                // Type names: "串口" is serial, "蓝牙" Bluetooth, "USB", and "打印接口" a print interface
                // chosen by printer name.
                switch (_printtype) {
                    case "串口":
                        serialPortFinder = new SerialPortFinder();
                        SettingsActivity.initSerialPrint(_printname, _printbaud, serialPortFinder);
                        break;
                    case "蓝牙":
                        bluetoothservice = new BluetoothService(this);
                        SystemConfig.lfprint = false;
                        // Bluetooth looks the device up by name; any failure shows a toast and
                        // leaves lfprint false, so questAlert asks whether to go on.
                        if ((bluedevice = bluetoothservice.getDevicebyName(_printname)) == null) {
                            Toast.makeText(this, "蓝牙地址配对异常！", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // A previous service that still connects is disconnected and dropped
                        // before a new one is made for the found device.
                        if (printdataservice != null) {
                            if (printdataservice.connect()) {
                                printdataservice.disconnect();  //连接前重新启动下
                                printdataservice=null;
                            }
                        }
                        printdataservice = new PrintDataService(this, bluedevice);
                        if (!printdataservice.connect()) {
                            Toast.makeText(this, "蓝牙配对设备连接失败！", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Only a successful connection publishes the service through SystemConfig
                        // and marks the printer ready.
                        SystemConfig.printdataservice = printdataservice;
                        SystemConfig.lfprint = true;
                        break;
                    case "USB":
                        // The previous USB singleton is closed before initPrinter reopens it under
                        // the configured name.
                        if (usbPrinter != null)
                            usbPrinter.getInstance().close();
                        SystemConfig.lfprint = false;
                        usbPrinter = USBPrinter.getInstance(); //初始化单例
                        usbPrinter.initPrinter(this, _printname);//打开USB打印服务
                        break;
                    case "打印接口":
                        switch (_printname) { //根据打印机名称选择
                            case "HS650":
                                // The first HS650 use binds on a background thread and returns;
                                // hs650_runnable then sends HANDLESOMETHING to joinHandler, whose
                                // questAlert continues the flow. Once bound, setup is skipped and
                                // login goes on.
                                if (hs650service == null || !hs650service.lfbind) { //第一次打开时绑定服务
                                    new Thread(hs650_runnable).start();
                                    return;
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        Log.i("Return Status", _printname + "---" + _printtype.equals("USB") + "---" + SystemConfig.lfprint);
        // A USB printer that is not ready at once gets a second try: MESSAGE2 makes joinHandler
        // call Usb_init after KEEP_TRYING ms, and Usb_init then calls questAlert.
        if (  _printtype.equals("USB") && !SystemConfig.lfprint) {
            Message message = new Message();
            message.obj = new JSONObject();
            message.what = MESSAGE2;
            joinHandler.sendMessage(message);
            return;
        }
        questAlert();
    }


    //-----------------------USB:Usb_init()--------------------------
    private final static int KEEP_TRYING = 200;

    /**
     * Runs on the main thread through joinHandler, so its two 100 ms sleeps block the screen for
     * about 200 ms.
     */
    void Usb_init() {
        try {
            if (usbPrinter != null)
                usbPrinter.getInstance().close();
            // The printer counts as not ready while it is reopened.
            SystemConfig.lfprint = false;
            Thread.sleep(100);
            usbPrinter = USBPrinter.getInstance(); //初始化单例
            usbPrinter.initPrinter(MainActivity.this, _printname);//打开USB打印服务
            Thread.sleep(100);
        } catch (Exception e) {
            SystemConfig.lfprint = false;
        } finally {
            // In finally, so the login flow goes on even when reopening the printer throws.
            questAlert();
        }
    }

    //-----------------------USB:Usb_init()END--------------------------
    void questAlert() {
        // With no ready printer the user picks: "是" goes on without receipts through questConfig,
        // "否" stays on the login screen. A printer that is ready goes straight to questConfig.
        if (!SystemConfig.lfprint) {
            // A more specific message set earlier, such as the printer config error, is kept.
            if ("".equals(_errmsg))
                _errmsg = "打印机初始化失败";
            if (myDialog.isShowing()) {
                myDialog.dismiss();
            }
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(_errmsg)
                    .setMessage("打印机初始化异常,无法打印小票,是否继续？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            questConfig();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
            WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
            layoutParams.width = SystemConfig.diawidth;
            layoutParams.height = SystemConfig.diaheight;
            alertDialog.getWindow().setAttributes(layoutParams);
        } else {
            questConfig();
        }
    }

    //系统延时(1秒=1000,最少0.5秒,最多10秒)
    private void mysleep(int ms) {
        try {
            // The wait is clamped to 500–10000 ms, so 200 waits 500 and 15000 waits 10000; it
            // checks every 100 ms, so it can end up to 100 ms past the limit.
            if (ms < 500) ms = 500;
            if (ms > 10000) ms = 10000;
            long start = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - start > ms) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Message codes. HANDLESOMETHING means different things on the two handlers: on handler it
     * comes from the update check, on joinHandler from hs650_runnable.
     */
    final static int HANDLESOMETHING = 500;
    final static int MESSAGE2 = 550;   //USB口初始化---正常初始化USB口
    final static int UPDATE_CURRENT = 600;
    final static int UPDATE_DOWNLOADING = 700;



    private void requestPermission() {
        // Below Android N both flags are set without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            lb_permission = true;
            lb_InstallPermission = true;
        } else {
            // Both READ and WRITE_EXTERNAL_STORAGE must be granted; WRITE is checked again in the
            // HANDLESOMETHING branch of handler.
            if (ActivityCompat.checkSelfPermission(MainActivity.this.getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED
                    && ActivityCompat.checkSelfPermission(MainActivity.this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                lb_permission = true;
            } else {
                // The request is sent with code 0, and lb_permission stays false here; the
                // HANDLESOMETHING branch of handler checks the grant again later.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
            // From Android O, installing downloaded packages needs the unknown-sources grant; if
            // it is missing, that settings screen opens with code 10086, and onActivityResult
            // reads the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean b = getPackageManager().canRequestPackageInstalls();
                if (!b) {
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    startActivityForResult(intent, 10086);
                } else {
                    lb_InstallPermission = true;
                }
            } else {
                lb_InstallPermission = true;
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The unknown-sources settings screen returns no RESULT_OK, so the grant itself is checked.
        if (requestCode == 10086) {
            if (getPackageManager().canRequestPackageInstalls()) {                   //检测到应用后台解锁,刷新状态
                 //权限授权用于应用下载安装
                lb_InstallPermission = true;
            }
        }

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Every message first dismisses the progress dialog shown in onCreate or by an
                // earlier step.
                if (myDialog.isShowing()) {
                    myDialog.dismiss();
                }
                // The payload is cast to String; any other type throws, and the catch below shows
                // the error and still retries login.
                String str = (String) msg.obj;
                switch (msg.what) {
                    case HANDLESOMETHING:
                        if (!lb_permission) {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(getApplicationContext(), "你没有对本程序进入写卡授权,无法升级!!!", Toast.LENGTH_SHORT).show();
                            } else {
                                lb_permission = true;
                            }
                        }

                        if ( !lb_InstallPermission) {
                            Toast.makeText(getApplicationContext(), "未授权'应用内安装',无法升级!!!", Toast.LENGTH_SHORT).show();
                        }

                        // Without both grants the toasts above explain why, and login starts after
                        // liTimes ms instead of the update.
                        if (lb_permission && lb_InstallPermission) {
                            AutoUpdate.handleMessage(MainActivity.this, msg, handler);
                          } else {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    doEnter();
                                }
                            }, liTimes);
                        }

                        break;
                    case UPDATE_DOWNLOADING:
                        if (myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                        myDialog = ProgressDialog.show(MainActivity.this, "升级下载中", "请稍侯...", true);
                        break;
                    default:
                        // Text longer than one character is shown before login starts after
                        // liTimes ms.
                        if (str != null && str.length() > 1) {
                            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                        }
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                doEnter();
                            }
                        }, liTimes);
                        break;
                }
            } catch (Exception e) {
                xerr.alert(MainActivity.this, e);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doEnter();
                    }
                }, liTimes);
            }
        }
    };

    private Handler joinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The payload is read as a JSONObject; what 200 is handled as success, and other
                // codes except MESSAGE2 and HANDLESOMETHING as errors whose text is under "error".
                JSONObject jsonObject = (JSONObject) msg.obj;
                switch (msg.what) {
                    case MESSAGE2:
                        joinHandler.postDelayed(new Runnable() {
                            public void run() {
                                Usb_init();
                            }
                        }, KEEP_TRYING);
                        break;
                    case 200:
                        String androidposlist = jsonObject.optString("androidposlist");
                        // The POS id must be a whole entry of the list. For example, id "101"
                        // matches "100,101,102," and "100,101" but not "7101,".
                        if (androidposlist == null
                                 || !("," + androidposlist + ",").contains("," + _posid + ",")) {
                            if (myDialog.isShowing()) {
                                myDialog.dismiss();
                            }
                            xerr.alert(MainActivity.this, "收银机号与后台不一致！无法继续！", null);
                            return;
                        }
                        // Server settings go into SystemConfig. Cancel-auth, price-cut auth and
                        // the web screen are on unless the value is exactly "false"; member-card
                        // pay and price edit are on only for exactly "true"; "wfacepay" picks
                        // WeChat ("微信") or Alipay ("支付宝") face pay.
                        SystemConfig.exitticks = jsonObject.optInt("exitticks");//签退超时
                        SystemConfig.ShopName = jsonObject.optString("ShopName");//门店名称
                        SystemConfig.corpid = jsonObject.optString("corpid");
                        SystemConfig.cancelauth = !(jsonObject.optString("sspos_cancelauth").equals("false"));//是否取消实名认证
                        SystemConfig.wxfacepay = jsonObject.optString("wfacepay").equals("微信");//是否启动微信刷脸付
                        SystemConfig.alifacepay =jsonObject.optString("wfacepay").equals("支付宝");//是否启动支付宝刷脸付
                        SystemConfig.membercardpay = jsonObject.optString("sspos_hykzf").equals("true");//是否启动会员支付
                        SystemConfig.priceset = jsonObject.optString("sspos_xgjg").equals("true");//是否允许修改价格
                        SystemConfig.screenurl = jsonObject.optString("linedisplay_url");//前端展示地址
                        SystemConfig.modi_amount=!(jsonObject.optString("sspos_jjsq").equals("false"));//是否允许减价授权
                        // getString throws when "bags" is missing; the catch then shows the error
                        // and the flow stops before jump.
                        SystemConfig.bags = JsonHelperUtils.JSONAnalysisArray(jsonObject.getString("bags"));
                        SystemConfig.lfwebscreen = !(jsonObject.optString("sspos_webscreen").equals("false"));//是否允许WEB端界面展示
                         textSpeech.speak("系统初始化成功欢迎使用");
                        Toast.makeText(MainActivity.this, "系统初始化成功，欢迎使用!", Toast.LENGTH_SHORT).show();
                        // The jump waits 500 ms after the welcome speech and toast start.
                        joinHandler.postDelayed(new Runnable() {
                            public void run() {
                                jump();
                            }
                        }, 500);
                        break;
                    case HANDLESOMETHING:
                        // hs650_runnable has finished, whatever its result; questAlert now checks
                        // lfprint.
                        questAlert();
                        break;
                    default:
                        _errmsg = jsonObject.optString("error");
                        if (myDialog.isShowing()) {
                            myDialog.dismiss();
                        }
                        xerr.alert(MainActivity.this, _errmsg, null);
                        break;
                }
            } catch (Exception e) {
                if (myDialog.isShowing()) {
                    myDialog.dismiss();
                }
                xerr.alert(MainActivity.this, e);
            }
        }
    };

    /**
     * The address and id the user typed are written to SystemConfig before the request, and the
     * READCONFIG reply comes back on joinHandler.
     */
    void questConfig() {
        if (myDialog.isShowing()) {
            myDialog.dismiss();
        }
        myDialog = ProgressDialog.show(MainActivity.this, "连接中", "请稍侯...", true);
        SystemConfig.serverip = _serverip;
        SystemConfig.serverport = _serverport;
        SystemConfig.posid = _posid;
        try {
            JSONObject jo = new JSONObject();
            HttpUtils.getHttpInfo("READCONFIG", joinHandler, jo);
        } catch (Exception e) {
            xerr.alert(MainActivity.this, "读取后台配置信息失败！" + e);
        }
    }


    //跳转
    void jump() {
        // The sale screen gets the id, address and port the server accepted.
        Intent intent = new Intent(MainActivity.this, SaleActivity.class);
        intent.putExtra("posid", _posid);
        intent.putExtra("serverip", _serverip);
        intent.putExtra("serverport", _serverport);
        if (myDialog.isShowing()) {
            myDialog.dismiss();
        }
        startActivity(intent);
    }

    final Runnable hs650_runnable = new Runnable() {
        @Override
        public void run() {
            // The message is built first and sent in finally, so joinHandler always gets
            // HANDLESOMETHING and calls questAlert, even if binding or setup throws.
            Message message = new Message();
            message.obj = new JSONObject();
            message.what = HANDLESOMETHING;
            try {
                hs650service = new HS650Service(MainActivity.this);   //重新初始化打印机
                if (!hs650service.lfbind) {
                    ToastUtil.showShort(MainActivity.this, "服务绑定失败！无法使用该打印机！");
                }
                Thread.sleep(100);
                // The else branch runs when init succeeds and also when the service is not bound,
                // so the baud is then set either way.
                if (hs650service.lfbind && !hs650service.init()) {
                    ToastUtil.showShort(MainActivity.this, _printname + "打印机初始化失败！");
                } else {
                    // A baud shorter than 3 characters falls back to 115200.
                    if (_printbaud == null || _printbaud.length() < 3)
                        _printbaud = "115200";    //默认115200
                    // Only after the baud is set is the service published through SystemConfig for
                    // printing.
                    if (!hs650service.setBaud(_printbaud)) {
                        SystemConfig.lfprint = false;
                        ToastUtil.showShort(MainActivity.this, _printname + "打印机波特率设置失败！");
                    } else
                        SystemConfig.hs650service = hs650service;
                }
            } catch (Exception e) {
                SystemConfig.lfprint = false;
            } finally {
                joinHandler.sendMessage(message);
            }
        }
    };
}
