/*
 * Settings screen for a self-service till: it shows the machine id, server address and printer
 * choice held in SystemConfig, lets the user test-print on serial, USB, Bluetooth or the HS650
 * interface, and on commit writes everything back to SystemConfig and the "config" preferences.
 * onCreate fills the device lists first, then getControlAndConfig loads the saved values, wires
 * the buttons and calls printSelect to hook both spinners. The fields _oldname, _oldbaud and
 * _lfoldinit record the last printer known to be open. testPrint and setConfig compare the current
 * choice against them to decide whether to reopen the port or clear SystemConfig.lfprint. Open
 * port handles are shared through SystemConfig and this class's static fields.
 */
package com.rennetix.ssposa;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rennetix.ssposa.bluetooth.BluetoothService;
import com.rennetix.ssposa.bluetooth.PrintDataService;
import com.rennetix.ssposa.classes.SystemConfig;
import com.rennetix.ssposa.classes.xerr;
import com.rennetix.ssposa.printservice.HS650Service;
import com.rennetix.ssposa.usbprint.USBPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import serialportlibrary.Device;
import serialportlibrary.SerialPortFinder;
import serialportlibrary.SerialPortManager;

public class SettingsActivity extends AppCompatActivity {
    private EditText posid;
    private EditText serverip;
    private Spinner printtype;
    private Spinner printname;
    private LinearLayout llbaud;
    private EditText printbaud;
    private Button set_print;
    private Button set_cacel;
    private Button set_commit;
    private ArrayAdapter<String> ada_printtype;
    private ArrayAdapter<String> ada_printname;

    /**
     * Type labels for serial, USB, Bluetooth and the printer interface; the same literals are
     * switch keys in printSelect, testPrint and the commit check, so a label changed here must
     * change everywhere.
     */
    private String[] arrModel={"串口","USB","蓝牙","打印接口"};
    /**
     * Points at whichever device list the type spinner last chose, and feeds the name spinner's
     * adapter.
     */
    private String[] arrName=null;
    private String[] arrSerial=null;
    private String[] arrUsb=null;
    private String[] arrBlueTooth=null;
    /**
     * Only one interface printer is offered, and the name switches in printSelect and testPrint
     * match it by this exact string.
     */
    private String[] arrPrinter={"HS650"};

    private String _posid="";
    private String _serverip="";
    private String _printtype="";
    private String _printname="";
    private String _printbaud="";
    /**
     * _oldname, _oldbaud and _lfoldinit start as a snapshot of SystemConfig and are updated only
     * after a successful USB init or test print; matching them means the open port can be kept.
     */
    private String _oldname="";
    private String _oldbaud="";
    private String _errmsg="";
    /**
     * Test receipt text, built in testPrint on the UI thread and read by the background print
     * thread.
     */
    private String ls_test = "";
    /**
     * Default server port; an address using it is shown and saved without a ":port" suffix.
     */
    private int _serverport=7280;

    private static UsbManager usbManager;
    private SerialPortFinder serialPortFinder;
    /**
     * Public and static because the static initSerialPrint assigns mSerialPortManager, and the USB
     * listener compares SystemConfig.usbPrinter with SettingsActivity.usbPrinter.
     */
    public static SerialPortManager mSerialPortManager;
    public static USBPrinter usbPrinter;
    private PrintDataService printdataservice;
    private BluetoothService bluetoothservice;
    private HS650Service hs650service;
    private BluetoothDevice bluedevice;
    private SharedPreferences config;
    private SharedPreferences.Editor editor = null;
    private boolean _lfoldinit=false;
    /**
     * Set by testPrint when name and baud are unchanged and the last init succeeded, so the
     * existing connection is reused instead of reopened.
     */
    private boolean _lfopen=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("自助收银机配置");
        // Device lists are built before the spinners get their listeners, which read arrSerial,
        // arrUsb and arrBlueTooth.
        getDeviceList();
        getControlAndConfig();
    }

    private void getControlAndConfig(){
        posid=findViewById(R.id.set_posid);
        serverip=findViewById(R.id.set_serverip);
        printtype=findViewById(R.id.set_printtype);
        printname=findViewById(R.id.set_printname);
        llbaud=findViewById(R.id.set_llbaud);
        printbaud=findViewById(R.id.set_printbaud);
        set_print=findViewById(R.id.set_print);
        set_cacel=findViewById(R.id.set_cacel);
        set_commit=findViewById(R.id.set_commit);
        // Must run before the checks below, which test the values it copies from SystemConfig.
        getSystemConfig();              //获得系统配置
        if(_posid!=null && _posid.length()>1){
            posid.setText(_posid);
        }
        if(_serverip!=null && _serverip.length()>9){
            if(_serverport==7280)
                serverip.setText(_serverip);
            else
                serverip.setText(_serverip+":"+_serverport);
        }
        posid.requestFocus();
        ada_printtype= new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrModel);
        ada_printtype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printtype.setAdapter(ada_printtype);
        // With no saved type the serial label is preselected.
        if(_printtype==null)
            _printtype="串口";
        int index=ada_printtype.getPosition(_printtype);
        printtype.setSelection(index);
        // Snapshot of the live printer setup, so later comparisons can tell whether the user
        // changed name or baud.
        _oldname=SystemConfig.printname;
        _lfoldinit=SystemConfig.lfprint;
        _oldbaud=SystemConfig.printbaud;
        // With no saved name, serial defaults to /dev/ttyS1; the name spinner selects it only if
        // that exact string is in its list.
        if(_printname==null || _printname.length()<2){
            if("串口".equals(_printtype))
                _printname="/dev/ttyS1";
            else
                _printname="";
        }
        printSelect();      /*********** 打印机选择逻辑 ***************/
        set_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name shorter than 2 characters counts as no printer, which also covers the
                // single empty entry used for missing lists.
                if(_printname==null || _printname.length()<2) {
                    Toast.makeText(SettingsActivity.this, "尚未选择打印机名，无法打印！", Toast.LENGTH_SHORT).show();
                } else {
                    testPrint();        //打印
                }
            }
        });
        set_cacel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        set_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commit needs an id of at least 3 characters and an address of at least 9,
                // otherwise nothing is saved and the screen stays open.
                _posid=posid.getText().toString().trim();
                _serverip=serverip.getText().toString().trim();
                if (_posid==null || _posid.length()<3 || _serverip==null || _serverip.length()<9) {
                    Toast.makeText(SettingsActivity.this, "本机号或服务器地址异常！！！", Toast.LENGTH_SHORT).show();
                } else {
                    _printtype = printtype.getSelectedItem().toString();
                    // An empty serial or USB list leaves the spinner with no child views, so the
                    // name is forced empty and caught by the check below.
                    if(printname.getChildCount()<1) {
                        _printname = "";
                    } else {
                        _printname = printname.getSelectedItem().toString();
                    }
                    _printbaud = printbaud.getText().toString();
                    if(_printname==null || _printname.length()<2){
                        Toast.makeText(SettingsActivity.this, "打印机配置异常！！！", Toast.LENGTH_SHORT).show();
                    } else if (_printtype.equals("串口") && ( _printbaud == null || _printbaud.length() < 3)) {
                        Toast.makeText(SettingsActivity.this, "串口打印设备尚未设置波特率！！！", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            setConfig();
                        } catch (NumberFormatException e) {     // the part after ':' is no port
                            Toast.makeText(SettingsActivity.this, "本机号或服务器地址异常！！！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reached only after setConfig returns, so the screen closes only when the
                        // configuration was stored.
                        goBack();
                    }
                }
            }
        });
    }

    /**
     * Type changes swap the list shown by the name spinner; name changes open a USB printer at
     * once or bind the HS650 service.
     */
    private void printSelect() {
        printtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _printtype = printtype.getSelectedItem().toString().trim();
                // The baud row is hidden by default and shown only for serial here, or for HS650
                // by the name listener.
                llbaud.setVisibility(View.GONE);
                switch (_printtype){
                    case "串口":
                        llbaud.setVisibility(View.VISIBLE);
                        arrName=arrSerial;
                        // 38400 is filled in only when no earlier baud was recorded; otherwise the
                        // loaded _printbaud is shown unchanged.
                        if(_oldbaud==null || _oldbaud.length()<3)
                            _printbaud="38400";
                        printbaud.setText(_printbaud);
                        break;
                    case "USB":
                        arrName=arrUsb;
                        break;
                    case "蓝牙":
                        arrName=arrBlueTooth;
                        break;
                    case "打印接口":
                        arrName=arrPrinter;
                        break;
                }
                // A missing list is replaced by one empty entry so the adapter always has an item;
                // that empty name then fails every length check.
                if(arrName==null)
                    arrName=new String[]{""};
                ada_printname = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_spinner_item, arrName);
                ada_printname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                printname.setAdapter(ada_printname);
                // Reselects the previous name only when it exists in the new list; getPosition
                // returns -1 otherwise and the first entry stays.
                int index=ada_printname.getPosition(_printname);
                if(index>=0)
                    printname.setSelection(index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        printname.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs on each selection, so _printname always follows the spinner even when the
                // list was just swapped.
                _printname = printname.getSelectedItem().toString().trim();
                try {
                    switch (_printtype){
                        case "USB":          //usb初始化
                            // The current USB printer is closed before a new one is set up for the
                            // chosen device.
                            if (usbPrinter != null){
                                usbPrinter.getInstance().close();
                                usbPrinter = null;
                            }
                            // Success is judged only through SystemConfig.lfprint and
                            // SystemConfig.usbPrinter afterwards, so clearing the flag first keeps
                            // a stale true from passing the check.
                            SystemConfig.lfprint = false;
                            usbPrinter = USBPrinter.getInstance();
                            Thread.sleep(100);
                            usbPrinter.initPrinter(SettingsActivity.this, _printname);
                            // On success the device is recorded as the last opened, so testPrint
                            // later skips reinitialising it.
                            if(SystemConfig.usbPrinter == SettingsActivity.usbPrinter && SystemConfig.lfprint) {
                                Toast.makeText(SettingsActivity.this,"端口初始化成功,设备已连接!",Toast.LENGTH_SHORT).show();
                                _oldname = _printname;
                                _lfoldinit = true;
                                _oldbaud = _printbaud;
                            } else {
                                Toast.makeText(SettingsActivity.this,"端口初始化失败！",Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "打印接口":        //打印接口
                            switch (_printname) {
                                case "HS650":          //打印机
                                    llbaud.setVisibility(View.VISIBLE);
                                    // HS650 defaults to 115200 when no earlier baud was recorded.
                                    if (_oldbaud == null || _oldbaud.length() < 3)
                                        _printbaud = "115200";
                                    printbaud.setText(_printbaud);
                                    // A service that is already bound is reused; otherwise a new
                                    // one is created and its lfbind flag tells whether binding
                                    // worked.
                                    if (hs650service != null && hs650service.lfbind) {
                                    } else {
                                        hs650service = new HS650Service(SettingsActivity.this); //服务绑定
                                        if (!hs650service.lfbind) {   //服务是否绑定成功？
                                            Toast.makeText(SettingsActivity.this, "服务绑定失败！无法使用该打印机！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }catch(Exception e){
                    // Any failure while opening is reported in a dialog instead of ending the
                    // activity.
                    xerr.alert(SettingsActivity.this,"初始化失败："+e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies both settings and the shared open handles, so this screen closes or reuses the same
     * serial, USB and Bluetooth connections held in SystemConfig.
     */
    private void getSystemConfig() {
        _posid=SystemConfig.posid;
        _serverip=SystemConfig.serverip;
        _serverport = SystemConfig.serverport;
        _printtype=SystemConfig.printtype;
        _printname=SystemConfig.printname;
        _printbaud=SystemConfig.printbaud;

        // The static mSerialPortManager and usbPrinter are overwritten here, so they always start
        // from the SystemConfig handles.
        mSerialPortManager=SystemConfig.mSerialPortManager;
        usbPrinter=SystemConfig.usbPrinter;
        printdataservice=SystemConfig.printdataservice;
    }

    private void setConfig() {
        if(_serverip.contains(":")){              //IP地址拆分
            int x= _serverip.indexOf(":");
            if((x+1)<_serverip.length())
                _serverport=Integer.parseInt(_serverip.substring(x+1,_serverip.length()));
            else
                _serverport=7280;
            _serverip= _serverip.substring(0,x);
        }
        SystemConfig.posid = _posid;
        SystemConfig.serverip = _serverip;
        SystemConfig.serverport = _serverport;
        SystemConfig.printtype = _printtype;
        // When name and baud match the last successfully opened printer, lfprint keeps its value;
        // any change clears it so the old connection is not taken as ready for the new settings.
        if (_printname.equals(_oldname) && _lfoldinit && _printbaud.equals(_oldbaud)) {

        } else {
            SystemConfig.lfprint=false;
        }

        SystemConfig.printname = _printname;
        SystemConfig.printbaud = _printbaud;
        // Handles opened or replaced on this screen, for example by a test print, are handed back
        // to SystemConfig.
        SystemConfig.mSerialPortManager = mSerialPortManager;
        SystemConfig.usbPrinter = usbPrinter;
        SystemConfig.printdataservice = printdataservice;
        SystemConfig.hs650service = hs650service;
        // The values are stored under the "config" preferences keys; apply writes them to disk
        // asynchronously.
        config = getSharedPreferences("config", MODE_PRIVATE);
        editor = config.edit();
        editor.putString("posid", _posid);
        editor.putString("serverip",_serverip);
        editor.putInt("serverport",_serverport);
        editor.putString("printtype", _printtype);
        editor.putString("printname", _printname);
        editor.putString("printbaud",_printbaud);
        editor.apply();
    }

    /**
     * Each array grows by one slot per device through Arrays.copyOf; with no serial or USB devices
     * the result is an empty array rather than null, so printSelect's null fallback does not apply
     * to those two.
     */
    private void getDeviceList(){         //取得接口设备列表
        serialPortFinder=new SerialPortFinder();
        ArrayList<Device> devices = serialPortFinder.getDevices();
        arrSerial=new String[0];
        for(int i=0;i<devices.size();i++){
            String sp=devices.get(i).getName();
            arrSerial=Arrays.copyOf(arrSerial,arrSerial.length+1);
            arrSerial[arrSerial.length-1] = sp;
        }
        usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> it=usbManager.getDeviceList().values().iterator();
        arrUsb=new String[0];
        while(it.hasNext()){
            UsbDevice usb=it.next();
            // USB entries are "deviceName;vendorId", with the vendor id in decimal.
            String ac=usb.getDeviceName()+";"+usb.getVendorId();
            arrUsb=Arrays.copyOf(arrUsb,arrUsb.length+1);
            arrUsb[arrUsb.length-1] = ac;
        }
        bluetoothservice=new BluetoothService(this);
        int bcount=bluetoothservice.bondNameList.size();
        // Bonded names are offered only when at least one exists and isOpen returns true;
        // otherwise a single empty entry is used.
        if(bcount>0 && bluetoothservice.isOpen()) {
            arrBlueTooth=bluetoothservice.bondNameList.toArray(new String[bcount]);
        } else {
            arrBlueTooth=new String[]{""};
        }
    }

    /**
     * Calls onBackPressed and then finish, so the activity ends even if the back handling does not
     * close it.
     */
    private void goBack(){
        onBackPressed();
        finish();
    }

    private void testPrint() {
        _printbaud=printbaud.getText().toString().trim();
        // With _lfopen true nothing is reopened, and the outcome depends only on
        // SystemConfig.lfprint as left by the earlier init.
        if (_printname.equals(_oldname) && _lfoldinit && _printbaud.equals(_oldbaud)) {
            _lfopen=true;
        } else {
            _lfopen=false;
        }
        try {
            switch (_printtype){
                case "串口":
                    // The serial port is closed first, and initSerialPrint sets lfprint true only
                    // when the new port opens.
                    if(!_lfopen) {
                        if (mSerialPortManager != null) {
                            mSerialPortManager.closeSerialPort();
                        }
                        SystemConfig.lfprint = false;
                        initSerialPrint(_printname, _printbaud, serialPortFinder);        //串口初始化
                    }
                    break;
                case "USB":          //usb初始化
                    if(!_lfopen) {
                        if (usbPrinter != null) {
                            usbPrinter.getInstance().close();
                        }
                        SystemConfig.lfprint = false;
                        usbPrinter = USBPrinter.getInstance();
                        usbPrinter.initPrinter(SettingsActivity.this, _printname);
                    }
                    break;
                case "蓝牙":
                    if(!_lfopen) {
                        SystemConfig.lfprint = false;
                        bluedevice = bluetoothservice.getDevicebyName(_printname);
                        if (bluedevice == null) {
                            xerr.alert(SettingsActivity.this, "蓝牙配对设备地址异常！");
                            return;
                        }
                        if (printdataservice != null) {
                            if (printdataservice.connect()) {
                                printdataservice.disconnect();
                                printdataservice = null;
                            }
                        }
                        // A fresh PrintDataService is built for the chosen bonded device, and
                        // lfprint becomes true only when connect succeeds.
                        printdataservice = new PrintDataService(this, bluedevice);
                        if (printdataservice.connect())        //连接配对设备
                        {
                            SystemConfig.lfprint = true;
                        } else {
                            xerr.alert(SettingsActivity.this, "蓝牙配对设备连接失败！");
                            return;
                        }
                    }
                    break;
                case "打印接口":
                    if(!_lfopen) {
                        SystemConfig.lfprint = false;
                        switch (_printname) {
                            case "HS650":
                                // init must succeed before setBaud is tried, and a failed setBaud
                                // leaves lfprint false.
                                if (!hs650service.init()) {
                                    xerr.alert(this, "打印机初始化失败！");
                                    return;
                                }
                                if(!hs650service.setBaud(_printbaud)){
                                    SystemConfig.lfprint = false;
                                    return;
                                }
                                // The restart notice is shown when the baud differs from the one in
                                // use: the saved one, or 115200 when none was saved.
                                if (!_printbaud.equals(_oldbaud.length() < 3 ? "115200" : _oldbaud)) {
                                    Toast.makeText(this, "波特率修改后,必须重启程序才会生效！！！", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                    break;
            }
        }catch (Exception e) {
            xerr.alert(this,"初始化失败："+e);
            _lfoldinit=false;
            return;
        }
        // The result is read from SystemConfig.lfprint, which each branch above clears or sets.
        if(!SystemConfig.lfprint){
            _lfoldinit=false;
            xerr.alert(this,"初始化失败！无法打印！");
        } else {        //打印机初始化并测试
            _oldname=_printname;
            _lfoldinit=true;
            _oldbaud=_printbaud;
            // The trailing blank lines feed the text past the cutter before the cut command.
            ls_test = "\n你好!\n欢迎使用示例自助收银系统!\n打印接口:"+_printtype+"\n接口名称:"+_printname+"\n\n\n\n\n";
            // Sending runs on a background thread, so slow printer I/O does not block the UI
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These are ESC/POS sequences: GS V with mode 1 for the cut and ESC a with
                    // value 1 for centring.
                    byte[] cutbuf = new byte[]{0x1D, 0x56, 1};             //切纸命令
                    byte[] alginCtl=new byte[]{0x1B, 0x61, 1};             //居中对齐命令
                    switch (_printtype){
                        case "串口":
                            try {
                                mSerialPortManager.sendBytes(alginCtl);   //居中对齐
                                // The receipt is encoded as GBK because the serial path sends raw
                                // bytes to the printer.
                                byte[] printbuf= ls_test.getBytes("GBK");
                                mSerialPortManager.sendBytes(printbuf);   //传输打印数据
                                mSerialPortManager.sendBytes(cutbuf);//切纸
                            }catch (Exception e){
                                xerr.alert(SettingsActivity.this,"打印失败:"+e);
                            }
                            break;
                        case "USB":
                            try {
                                usbPrinter.setAlign(1);           //打印数据：居中对齐
                                usbPrinter.printTextNewLine(ls_test); //传送打印数据
                                Thread.sleep(100);
                                usbPrinter.cutPager();       //切纸
                            }catch (Exception e){
                                xerr.alert(SettingsActivity.this,"打印失败:"+e);
                            }
                            break;
                        case "蓝牙":
                            try {
                                printdataservice.send(ls_test);//蓝牙测试
                                printdataservice.cutpaper();
                            }catch (Exception e){
                                xerr.alert(SettingsActivity.this,"打印失败:"+e);
                            }
                            break;
                        case "打印接口":
                            switch (_printname){
                                case "HS650":
                                    try {
                                        hs650service.send(ls_test);
                                        hs650service.cutpaper(2);
                                    }catch (Exception e){
                                        xerr.alert(SettingsActivity.this,"打印失败:"+e);
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }).start();
        }
    }

    /**
     * Static so it can be called without an instance; lfprint is cleared first and set true only
     * when the named port opens, and no listed ports means a silent return.
     */
    public static void initSerialPrint(String serialname, String baud, SerialPortFinder serialPortfinder) {
        SystemConfig.lfprint=false;
        File device = null;
        ArrayList<Device> devices = serialPortfinder.getDevices();   //检查串口合法性
        if(devices.size()<1)
            return;
        // Drops everything up to and including "dev/", so "/dev/ttyS1" becomes "ttyS1" and can be
        // matched against the finder's names.
        if(serialname.contains("dev/")){
            int x= serialname.indexOf("dev/");
            serialname= serialname.substring(x+4,serialname.length());
        }
        // A non-numeric baud throws NumberFormatException here; testPrint catches it in its
        // general handler.
        int ibaud=Integer.parseInt(baud);
        for (int i = 0; i < devices.size(); ++i) {
            // Only the first port whose name matches is opened; no match leaves lfprint false.
            if (devices.get(i).getName().compareTo(serialname) == 0) {
                device = devices.get(i).getFile();
                // A new manager replaces the static field even if the open below fails.
                mSerialPortManager =new SerialPortManager();
                try{
                    if(mSerialPortManager.openSerialPort(device,ibaud)){
                        SystemConfig.mSerialPortManager = mSerialPortManager;
                        SystemConfig.printbaud=baud;
                        SystemConfig.lfprint=true;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
