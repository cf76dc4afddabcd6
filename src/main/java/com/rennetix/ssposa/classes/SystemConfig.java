package com.rennetix.ssposa.classes;

import com.zalmevik.hs650service.aidl.HS650Api;
import com.rennetix.ssposa.bluetooth.PrintDataService;
import com.rennetix.ssposa.printservice.HS650Service;
import com.rennetix.ssposa.usbprint.USBPrinter;

import org.json.JSONArray;

import serialportlibrary.SerialPortManager;

/**
 * Process-wide mutable settings read and written from several threads, holding these defaults
 * until configuration is loaded.
 */
public class SystemConfig{



    //alipayapi  支付宝支付的开关
    public static boolean alifacepay = false;
    //wxfacepay  微信支付的开关
    public static boolean wxfacepay=false;
    //lfprint 打印机打印的开关
    public static boolean lfprint = false;


    //cancelauth 开关
    public static boolean cancelauth=false;

    //membercardpay 会员卡是否能在vipcertify接口开启此功能的开关
    public static boolean membercardpay=false;

    //modi_amount 默认修改数量有效
    public static boolean modi_amount=true;

    //barctrl 加在全局变量里
    public static boolean barctrl = true;

    //购物车状态确认时,能否修改价格的开关
    public static boolean priceset=false;

    //lfwebscreen 是否使用web方式更新收银的开关
    public static boolean lfwebscreen = true;
    //screenurl  web 方式更新收银屏幕,收银屏幕的网址url
    public static String screenurl="";

    //历史购物车  bags 读取配置信息后, 线程返回时,用于储存
    public static JSONArray bags=null;

    public static SerialPortManager mSerialPortManager; //串口管理

    //UART 热敏参数
    public static String  printbaud = "38400";
    //USB 热敏参数
    public static USBPrinter usbPrinter = null;         // USB 接口

    //UART 打印机
    public static String printname="/dev/ttyS1";    //打印机名字
    public static String printtype="串口";          //打印机类型
    public static PrintDataService printdataservice=null;  //打印服务

    public static HS650Api hs650ApiHandler=null;    //HS650 接口
    public static HS650Service hs650service=null;   //HS650 服务


    public static int exitticks=180;                //用户界面退出休眠的时长(秒)

    public static String corpid="";                 //公司识别编号
    public static String ShopName="";               //需要打印的店名(仅配置文件)
    public static String posid="";                  //收银设备ID

    public static String serverip = "";             //云平台服务器IP
    /**
     * getHttpUrl appends this port only when serverip carries none.
     */
    public static int serverport = 7280;            //云平台服务器端口

    /**
     * Pixel sizes that AutoUpdate applies to its upgrade dialog.
     */
    public static int diawidth=640;                 //对话框宽度
    public static int diaheight=320;                //对话框高度
}
