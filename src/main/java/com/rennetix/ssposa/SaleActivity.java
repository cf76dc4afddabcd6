/*
 * Runs a self-checkout sale screen. Barcode scans and the dialogs for keyed codes, members, bags,
 * quantity changes, staff authorisation, payment and reprints each build a JSONObject and pass it
 * to HttpUtils.getHttpInfo with myhandler as the reply target. myhandler reads the reply's retflag
 * and its message code, then moves the sale on: it creates the receipt, appends or redraws lines,
 * applies a member, opens payment, totals, fetches the print text and prints. The fields _receipt,
 * lscode, lsmethod, _lineno and _amount carry a pending action across these round trips, for
 * example a scan that arrives before any receipt exists. A Timer counts down idle seconds and
 * posts to a UI-thread handler; the countdown cancels an idle receipt or, when no receipt is open,
 * may switch to a web screen.
 */
package com.rennetix.ssposa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rennetix.ssposa.bluetooth.PrintDataService;
import com.rennetix.ssposa.classes.HttpUtils;
import com.rennetix.ssposa.classes.SystemConfig;
import com.rennetix.ssposa.classes.TextSpeech;
import com.rennetix.ssposa.classes.xerr;
import com.rennetix.ssposa.printservice.HS650Service;
import com.rennetix.ssposa.usbprint.USBPrinter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import serialportlibrary.SerialPortManager;

public class SaleActivity extends AppCompatActivity {
    /**
     * Terminal id from the launching intent; it is shown in tv_posid and double-tapping that view
     * offers to end the shift.
     */
    String _posid="";
    String _servername="";
    /**
     * Current receipt (flow) number. An empty string means no sale is open, and most paths test
     * that before sending a request; case 201 of myhandler fills it and reSetDisplay clears it.
     */
    String _receipt="";
    String _serverip="";
    String _errmsg="请求失败！";
    String lsvipcode="";
    /**
     * Last code entered: a barcode, a member card, a bag code or the code of the tapped list row.
     * It survives receipt creation, so case 201 can send the code that triggered it.
     */
    String  lscode="";
    /**
     * Name of the action waiting on a reply: either the action to run once a new receipt exists
     * (VIPCERTIFY, BARCODECERTIFY) or the action to run once staff authorisation succeeds
     * (CANCELTRADECERTIFY, SALESLIST, MODIFYQTY).
     */
    String  lsmethod="";
    /**
     * Scratch string reused for the masked member name, the payment status, the print text and the
     * receipt chosen for reprint.
     */
    String  lstemp="";
    String lsvipname="";
    /**
     * Code of the bag last selected in the bag dialog; reSetDisplay clears it between sales.
     */
    String lsbagcode="";
    /**
     * Print text kept in a field so the runprint Runnable, which takes no arguments, can read it.
     */
    String  lsprintext="";
    /**
     * Printer transport; SetPrint switches on these exact strings, and it is loaded from
     * SystemConfig.printtype in InitLay.
     */
    String _printType="串口";
    String _printname="";
    int _serverport=7280;
    int _exitticks=SystemConfig.exitticks;//订单后无操作时间后退
    int _screen=60;//无订单后无操作时间后退
    /**
     * Idle countdown in seconds. The timer task decrements it and THandle shows it; any value
     * above _exitticks is shown as blank.
     */
    int _second=0;
    /**
     * Tap counter used for double-tap detection on the terminal id and on list rows. A worker
     * thread resets it 500 ms after the first tap.
     */
    int _dblclk=0;
    /**
     * Line number of the list row last tapped; amountModify refuses to send while it is 0.
     */
    int _lineno=0;
    int litmp=0;
    /**
     * Piece count shown in tv_px: one per line when lines are appended, recomputed from quantities
     * when the list is redrawn.
     */
    int lipx=0;
    /**
     * Counts FINISHCERTIFY attempts so myhandler can retry a failed total a limited number of
     * times; it is reset when a receipt or a payment dialog starts.
     */
    int lireply=0;
    /**
     * Set only for corpid 500900. It adds "debug":"true" to the payment and total requests and
     * shortens both idle timeouts.
     */
    Boolean  lfbug=false;
    /**
     * Progress dialog reused for start-up, payment, totalling and printing; myhandler dismisses
     * whichever one is showing when any reply arrives.
     */
    ProgressDialog myDialog = null;
    /**
     * Rows for the main list, keyed by the display labels that the SimpleAdapter maps to view ids.
     */
    public ArrayList<HashMap<String, String>> listsale = new ArrayList<HashMap<String, String>>();
    public SerialPortManager mSerialPortManager;
    private PrintDataService printdataservice;
    private USBPrinter usbPrinter;
    /**
     * Null whenever the sale has no lines; SetPayClick uses this, together with the row count, to
     * decide between requesting payment and reprint.
     */
    SimpleAdapter myadapter=null;
    SimpleAdapter bagAdapter=null;
    EditText edinput;

    ListView listView;
    ListView listViewBag;
    ListView listViewSale;//重打小票
    Button btncacel;
    Button btninput;
    Button btnvip;
    Button btnbag;
    Button btnpay;
    /**
     * Original background of the cancel button, saved so it can be restored after the button has
     * been greyed out while no receipt is open.
     */
    Drawable drawable;
    TextView tvshop;
    TextView tvposid;
    TextView tvhj;
    TextView tvpxs;
    TextView tvvipcode;
    TextView tvtime;
    JSONObject jsonData;
    private Dialog mInputDialog;
    private Dialog mVipDialog;
    private Dialog mModiDialog;
    private Dialog mPurDialog;
    private Dialog mBagDialog;
    private Dialog mPayDialog;
    private Dialog mListDialog;
    Timer timerA;
    TimerTask task;
    /**
     * Running sale total, summed from each line's sum_sell and shown rounded to one decimal place.
     */
    double ldhj=0;
    /**
     * New quantity kept while MODIFYQTY waits for staff authorisation; case 205 passes it to
     * amountModify.
     */
    double _amount=0.0;
    double ldinteg=0;
    double ldtmp=0;
    double ldamount=0;
    /**
     * Moment of the last user action. Handlers often set it up to 3000 ms in the future, which
     * holds the countdown off longer, because the timer only counts once more than 3000 ms have
     * passed since this value.
     */
    long time_begin;
    long  time_now;
    /**
     * Moment of the last successful staff authorisation. A reprint request within 2000 ms of it
     * skips asking again.
     */
    long time_pur;
    private HS650Service hs650service =null;
    private TextSpeech textSpeech;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);
        this.setTitle("云帆自助收银系统");
        // This progress dialog stays up until myhandler dismisses it on the first reply, which is
        // usually the new receipt requested from onResume.
        myDialog = ProgressDialog.show(this, "正在初始化信息", "请稍侯...", true);
        textSpeech=new TextSpeech(this);
        InitLay();
    }


    private void InitLay(){
        Intent intent = getIntent();
        // Terminal id and server address come from the launching intent; the port falls back to
        // 7280 when the extra is missing.
        _posid = intent.getStringExtra("posid");
        _serverip = intent.getStringExtra("serverip");
        _serverport = intent.getIntExtra("serverport",7280);
        _servername = SystemConfig.ShopName;
        _printType= SystemConfig.printtype;
        _printname= SystemConfig.printname;
        mSerialPortManager= SystemConfig.mSerialPortManager;
        usbPrinter= SystemConfig.usbPrinter;
        printdataservice= SystemConfig.printdataservice;
        hs650service=SystemConfig.hs650service;
        // For this one corpid the idle limits become 60 seconds with a receipt and 30 seconds
        // without, and payment and total requests carry the debug flag.
        if(SystemConfig.corpid.equals("500900")){
            lfbug=true;
            _exitticks=60;
            _screen=30;
        }
        // The countdown starts full, so the first tick after a start-up with an open receipt
        // counts down from _exitticks.
        this._second=this._exitticks;

        //商店
        tvshop = findViewById(R.id.tv_shop);

        tvshop.setText(_servername);
        //收款机号
        tvposid = findViewById(R.id.tv_posid);
        tvposid.setText(_posid);
        SetPosidClick();

        tvpxs=findViewById(R.id.tv_px);
        //条码输入框
        edinput=findViewById(R.id.ed_input);
        // Turns off the on-screen keyboard; scanners that act as a keyboard still type into the
        // field, and the Enter key reaches SetInputKeyDown.
        edinput.setInputType(InputType.TYPE_NULL);//禁用系统键盘
        SetInputKeyDown();

        //清单列表
        listView=findViewById(R.id.listView);
        setLVclicked();
        //总计
        tvhj=findViewById(R.id.tv_hj);
        //取消
        btncacel=findViewById(R.id.btn_cancle);
        SetCacelClick();
        // Saved before anything greys the button, so later code can bring back the enabled look
        // with setBackgroundDrawable.
        drawable=btncacel.getBackground();
        //手工输入
        btninput=findViewById(R.id.btn_input);
        SetInputClick();
        //会员登录
        btnvip=findViewById(R.id.btn_vip);
        SetVipClick();
        //购物袋
        btnbag=findViewById(R.id.btn_shopbag);
        SetBagClick();
        //会员号
        tvvipcode=findViewById(R.id.tv_vipcode);
        tvtime=findViewById(R.id.tv_time);
        // Both clocks start now. Because of this, a reprint within 2000 ms of opening the screen
        // also skips staff authorisation.
        time_begin=System.currentTimeMillis();
        time_pur=System.currentTimeMillis();

        //结算
        btnpay=findViewById(R.id.btn_pay);
        SetPayClick();
    }

    /**
     * Builds the once-per-second tick that onResume schedules, after a 5000 ms delay. It runs on
     * the Timer thread, so it never touches views itself; it only changes _second and posts
     * message 2 to THandle, which redraws the countdown on the UI thread. With an open receipt,
     * idle time leads to cancleReceipt. Without one, the count runs from _screen and then either
     * restarts or opens WebScreen.
     */
    private  TimerTask createTask(){

        task =new TimerTask() {
            @Override
            public void run() {
                // Message 2 is the only code that THandle and onTouchEvent use for a countdown
                // refresh.
                Message message=new Message();
                message.what=2;
                time_now=System.currentTimeMillis();
                // An open receipt is one whose number is longer than one character.
                if(_receipt!=null && _receipt.length()>1){
                    // The count only runs once more than 3000 ms have passed since time_begin. A
                    // time_begin set to now+2000 therefore delays counting by 5 seconds in total.
                    if(time_now-time_begin>3000){
                        _second--;
                        // With an open receipt, reaching zero cancels the receipt. With the
                        // default _exitticks of 180, that is about 3 minutes of idleness after the
                        // grace period; a cancel that fails is tried again a full countdown later.
                        if(_second<=0){
                            _second=_exitticks+1;
                            cancleReceipt();
                        }else{
                            THandle.sendMessage(message);
                        }
                    }else{
                        // Within the grace period the count is held one above _exitticks, so
                        // THandle shows a blank timer instead of a number.
                        _second=_exitticks+1;
                        THandle.sendMessage(message);
                    }
                }else{
                    // No receipt is open. Within the grace period the count is loaded with _screen
                    // below, so the web-screen delay restarts after every action.
                    if(time_now-time_begin>3000){
                        _second--;
                        if(_second<=0){
                            // Without the web screen the count reloads above _exitticks, and the
                            // timer goes blank until the next activity.
                            if(!SystemConfig.lfwebscreen){
                                _second=_exitticks+1;
                                THandle.sendMessage(message);
                            }else{
                                //进入webscreen
                                if(mListDialog!= null && mListDialog.isShowing()){mListDialog.dismiss();}
                                Intent i = new Intent(getApplicationContext(), WebScreen.class);
                                i.putExtra("url", SystemConfig.screenurl);
                                startActivity(i);
                            }
                        }else{
                            THandle.sendMessage(message);
                        }
                    }else{
                        // Reloading on every grace tick means the _screen countdown only begins
                        // once the 3000 ms grace has passed.
                        _second=_screen;
                        THandle.sendMessage(message);
                    }
                }
            }
        };
        return task;
    }

    /**
     * Bound to the thread that builds the activity (the UI thread), so updates posted from the
     * Timer thread reach tvtime safely. It does not read msg.what; every message redraws the
     * countdown.
     */
    private Handler THandle=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // Values above _exitticks are used to hide the timer during the grace period; for
            // example, with _exitticks at 180, a value of 181 shows blank and 180 shows "180".
            if(_second>_exitticks){
                tvtime.setText("");
            }else{
                tvtime.setText(""+_second);
            }

        }
    };

    /**
     * A finger lift anywhere the activity receives touches restarts the idle timer and discards
     * queued redraws. A single redraw is then posted after 3000 ms, matching the timer task's
     * grace period.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // A null event is reported as handled, so nothing further is done with it.
        if(null==event){
            return true;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                time_begin=System.currentTimeMillis();
                // Drops pending countdown redraws so that a stale value is not shown after the
                // reset.
                THandle.removeMessages(2);
                _second=_exitticks;
                THandle.sendEmptyMessageDelayed(2,3000);
        }

        return true;
    }

    /**
     * Restarts the tick timer that onPause cancels, then sets the cancel button to match the
     * receipt state. When no receipt is open, it asks for a new one at once, so every return to
     * this screen without a sale starts a fresh receipt.
     */
    @Override
    protected void onResume(){
        super.onResume();
        // Keeps the soft keyboard hidden; input comes from the scanner or the in-app number pad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        THandle.removeMessages(2);

        _second=_exitticks;
        tvtime.setText("");
        // onPause cancels the timer and sets it to null, so each resume schedules a new task after
        // a 5000 ms delay.
        if(null==timerA){
            timerA = new Timer();
            timerA.schedule(createTask(), 5000, 1000);
        }
        // An open receipt enables the cancel button with its saved background and shows the
        // countdown after 3000 ms.
        if(this._receipt!=null && this._receipt.length()>1) {
            _second = this._exitticks;
            btncacel.setBackgroundDrawable(drawable);
            btncacel.setClickable(true);
            THandle.sendEmptyMessageDelayed(2, 3000);
        }else{
            // Without a receipt the cancel button is greyed and made unclickable until case 201
            // turns it back on.
            btncacel.setBackgroundColor(6908265);
            btncacel.setClickable(false);
            // InitReceipt requests the receipt on a worker thread but joins it, so the UI thread
            // waits here until that thread has finished.
            InitReceipt();
        }
    }

    @Override
    protected void onDestroy() {
        // Each cancel is wrapped in its own try, because onPause may already have set the timer
        // and the task to null.
        try{timerA.cancel();}  catch (Exception e){
        }
        try{task.cancel();} catch (Exception e){
        }
        // Printer links are closed only when printing is turned on, and each link only if it was
        // set up in SystemConfig.
        if(SystemConfig.lfprint){
            if(null!= mSerialPortManager){
                mSerialPortManager.closeSerialPort();
            };
            if(null!= usbPrinter){
                usbPrinter.close();
            };
            if(null!= printdataservice){
                // disconnect is called only when connect() returns true.
                if(printdataservice.connect()){
                    printdataservice.disconnect();
                }
            };
            if(null!= hs650service){
                if(HS650Service.lfbind){
                    hs650service.onClose();
                }
            };

        }
        super.onDestroy();
    }

    /**
     * Stops the countdown while another activity, such as WebScreen, is in front; onResume builds
     * a new timer and a new task.
     */
    @Override
    protected void onPause() {
        super.onPause();
        task.cancel();
        task =null;
        timerA.cancel();
        timerA = null;

    }

    /**
     * The back key is consumed, so customers cannot leave the sale screen with it; the shift
     * dialog behind a double-tap on the terminal id is the exit path.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        //监控/拦截/屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        // Every other key is reported as not handled, and super.onKeyDown is not called.
        return false;
    }
//注销
    private void SetCacelClick() {
        // Cancel is ignored while the code-input or member dialog is showing. Otherwise the
        // receipt is cancelled at once, or, if SystemConfig.cancelauth is set, only after a staff
        // code; case 205 then calls cancleReceipt because lsmethod is CANCELTRADECERTIFY.
        btncacel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds 2000 ms, so the countdown is held off for 5 seconds after the tap.
                time_begin = System.currentTimeMillis()+2000;
                if (mInputDialog!= null && mInputDialog.isShowing()) {
                    return;
                }
                if(mVipDialog!= null && mVipDialog.isShowing()){
                    return;
                }

                //求取消的是否要授权
                if (!SystemConfig.cancelauth){
                    cancleReceipt();
                }else{
                    lsmethod = "CANCELTRADECERTIFY";
                    createPurDialog();
                }
            }
        });

    }

    /**
     * Asks the server to void the open receipt. The reply under 204 resets the screen only if both
     * total and pay_total come back as 0. The idle countdown also calls this when _second reaches
     * zero.
     */
    private void cancleReceipt(){
        // Without a receipt number nothing is sent; the user is told there is nothing to cancel.
        if (_receipt ==null || _receipt == ""){
            xerr.alert(SaleActivity.this, "小票号为空！无需取消交易!!!");
            return;
        }
        try{
            jsonData = new JSONObject();
            jsonData.put("flow_no", _receipt);
            // Only the receipt number is sent.
            HttpUtils.getHttpInfo("CANCELTRADECERTIFY", myhandler, jsonData);
        }catch (Exception e){
            textSpeech.speak("取消交易失败请联系导购");
            xerr.alert(SaleActivity.this, _receipt+"小票无法取消交易!"+e);
        }

    }

    /**
     * A second tap on the terminal id within 500 ms of the first opens the shift-end dialog. A
     * first tap starts a worker thread that resets _dblclk after 500 ms, so slower taps never
     * reach 2.
     */
    private void SetPosidClick() {
        tvposid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin=System.currentTimeMillis();
                _dblclk++;
                // Reaching 2 means two taps landed before the reset thread fired.
                if (_dblclk==2){//双击
                    _dblclk = 0;
                    textSpeech.speak("是否要交班退出");
                    AlertDialog dialog = new AlertDialog.Builder(SaleActivity.this)
                            .setTitle("交班")
                            .setMessage("是否要交班退出？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                //确定按钮响应事件
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //finish当前活动
                                    finish();
                                    //finish全部活动
                                    MainActivity.instance.finish();
                                    // After finishing this activity and MainActivity, the process
                                    // is killed so nothing of the app keeps running.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                //取消按钮响应事件
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

                    // The size from SystemConfig is applied after show(), once the dialog's window
                    // has been set up.
                    dialog.show();
                    WindowManager.LayoutParams layoutParams = dialog.getWindow()
                            .getAttributes();
                    layoutParams.width = SystemConfig.diawidth;
                    layoutParams.height = SystemConfig.diaheight;
                    dialog.getWindow().setAttributes(layoutParams);
                }else{
                    // A first tap arms the 500 ms reset window described above.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                _dblclk=0;
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Selects a row of the sale list and records its line number, item code, name and quantity. A
     * second tap within 500 ms opens the quantity dialog for that row.
     */
    public void setLVclicked() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                time_begin=System.currentTimeMillis()+2000;
                // Only rows on screen have child views. Null children are skipped, and every
                // visible row is reset to white before the tapped row is marked yellow.
                for (int j = 0; j < adapterView.getCount(); j++) {
                    View v = adapterView.getChildAt(j);
                    if (v != null) {
                        v.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
                view.setBackgroundColor(Color.parseColor("#ffff66"));

                _lineno=0;
                String info = ((TextView) view.findViewById(R.id.tv_line_no)).getText().toString();
                // Integer.parseInt throws if the row text is not a whole number; the same applies
                // to Double.parseDouble on the quantity below.
                _lineno=Integer.parseInt(info);
                String name = ((TextView) view.findViewById(R.id.tv_name)).getText().toString();
                String amountstr = ((TextView) view.findViewById(R.id.tv_amount)).getText().toString();
                double amount = Double.parseDouble(amountstr);
                TextView tvcode=view.findViewById(R.id.tv_code);
                lscode=tvcode.getText().toString();
                // Same double-tap counter and 500 ms reset thread as the terminal id, shared
                // through _dblclk.
                _dblclk++;
                if (_dblclk == 2) {//双击
                    _dblclk = 0;
                    // Rows with no name or a zero quantity open no dialog.
                    if (name == null || name == "" || amount == 0 ) return;
                    createModiDialog(name, amount);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                _dblclk = 0;
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Builds a fresh quantity dialog for each double-tap, prefilled with the current quantity.
     * Commit either sends the change at once or routes it through staff authorisation when
     * SystemConfig.modi_amount is set. The new quantity waits in _amount. _lineno and lscode,
     * taken from the tapped row, are read only at send time, so they must still hold that row when
     * an authorisation reply arrives.
     */
    private void createModiDialog(String name,double amount){
        time_begin=System.currentTimeMillis()+2000;
        // A new Dialog is created every time; reSetDisplay only drops the reference and does not
        // dismiss it.
        mModiDialog = new Dialog(SaleActivity.this);
        mModiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mModiDialog.setContentView(R.layout.dialog_input);

        TextView title = mModiDialog.findViewById(R.id.diaget_title);
        title.setText("修改商品数量");
        LinearLayout llcode=mModiDialog.findViewById(R.id.diaget_linecode);
        llcode.setVisibility(View.VISIBLE);
        TextView tvcode=mModiDialog.findViewById(R.id.diaget_code);
        tvcode.setText(name);
        EditText input = mModiDialog.findViewById(R.id.diaget_input);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);//键盘样式
        // A quantity of 2 shows as "2.0", because the double is turned into text directly.
        input.setText(""+amount);
        input.requestFocus();

        Button btnCacel = mModiDialog.findViewById(R.id.diagbtn_cacel);
        Button btnCommit = mModiDialog.findViewById(R.id.diagbtn_commit);
        btnCacel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModiDialog.dismiss();
                time_begin=System.currentTimeMillis();
            }
        });
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double lamount=0D;
                // Text that does not parse leaves the dialog open and sends nothing.
                try{
                    lamount = Double.parseDouble(input.getText().toString());
                }catch (Exception e){return;}
                // An unchanged quantity just closes the dialog without a request.
                if(amount==lamount){
                    mModiDialog.dismiss();
                    time_begin=System.currentTimeMillis();
                    return;
                }
                _amount=lamount;
                // When modi_amount is set, case 205 later calls amountModify(_amount) because
                // lsmethod is MODIFYQTY.
                if(!SystemConfig.modi_amount){
                    amountModify(_amount);
                }else{
                    lsmethod="MODIFYQTY";
                    createPurDialog();
                }
                mModiDialog.dismiss();
                time_begin=System.currentTimeMillis();
            }
        });
        if(mModiDialog!= null){
            mModiDialog.show();
        }
        // Focus goes back to the hidden scan field so the next scan is not lost.
        edinput.requestFocus();
    }

    /**
     * Sends the new quantity for one line of the open receipt. The reply under 206 redraws the
     * whole list from the server's line list. Either guard stops the request with an alert and
     * sends nothing.
     */
    private void amountModify(Double _amount){
        if (_lineno == 0) {
            xerr.alert(SaleActivity.this, "错误！行号异常!!!");
            return;
        }

        if (_receipt ==null || _receipt == "") {
            xerr.alert(SaleActivity.this, "错误！小票号异常!!!");
            return;
        }

        try {
            jsonData = new JSONObject();
            jsonData.put("flow_no", _receipt);
            jsonData.put("line_no", _lineno);
            jsonData.put("code", lscode);
            jsonData.put("qty", _amount);
            // lscode is sent as the line's item code, so anything that overwrites lscode before
            // this call changes the code sent.
            HttpUtils.getHttpInfo("MODIFYQTY", myhandler, jsonData);
        } catch (Exception e) {
            xerr.alert(SaleActivity.this, "数量修改调用失败:" + e);
        }
    }

    /**
     * Handles Enter from the scan field, where a keyboard-style scanner ends each code.
     */
    private void SetInputKeyDown() {
        edinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                time_begin=System.currentTimeMillis();
                // Events without a KeyEvent, or with another key, return false so default handling
                // goes on.
                if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                    // Enter arrives as a down and an up event; the down is consumed and ignored,
                    // so each scan is processed once, on the up.
                    if(keyEvent.getAction() != KeyEvent.ACTION_UP){
                        return true;
                    }else{
                        keyCodeEnterEvent();
                        return true;
                    }
                }else{
                    return false;
                }

            }
        });
    }

    /**
     * Single entry point for a barcode, from the scanner or from the number-pad dialog. Codes of
     * seven characters or fewer are rejected; "1234567" is refused and "12345678" is accepted.
     * Without a receipt the code is kept in lscode and a receipt is requested; case 201 then sends
     * it through codeSend.
     */
    private void keyCodeEnterEvent(){
        lscode=edinput.getText().toString().trim();
        // trim() removes surrounding blanks before the length check.
        if(lscode==null || lscode.length()<=7){
            Toast toast = Toast.makeText(getApplicationContext(), lscode+"输入条码位数太短！", Toast.LENGTH_SHORT);
            toast.show();
        }else{
            // lsmethod is set before InitReceipt so that case 201 knows to send the kept code as a
            // barcode.
            if(_receipt==null || _receipt==""){
                lsmethod="BARCODECERTIFY";
                InitReceipt();
            }else{
                codeSend(lscode);
            }
        }
        // The field is cleared whether or not the code was accepted, ready for the next scan.
        edinput.setText("");
        edinput.requestFocus();
    }

    /**
     * Adds one unit of the scanned item to the open receipt. The reply under 202 appends the
     * returned line and raises the total.
     */
    private void codeSend(String code){
        try {
            jsonData = new JSONObject();
            jsonData.put("flow_no", _receipt);
            jsonData.put("barcode", code);
            // Each scan always sends quantity 1; a larger count needs repeated scans or the
            // quantity dialog.
            jsonData.put("amount", 1);
            HttpUtils.getHttpInfo("BARCODECERTIFY", myhandler, jsonData);
        } catch (Exception e) {
            xerr.alert(SaleActivity.this, code+"商品输入异常:" + e);
        }

    }

        /**
         * Worker used by InitReceipt to send the new-receipt request with an empty payload. The
         * run then sleeps 1000 ms before ending; since InitReceipt joins this thread, that sleep
         * is time the UI thread spends waiting.
         */
        class MyRunnable implements Runnable {

        @Override
        public void run() {
            System.out.println(Thread.currentThread().getName() + " start");
            try {
                // jsonData is the shared request field, replaced here with an empty object.
                jsonData = new JSONObject();
                HttpUtils.getHttpInfo("POSCERTIFY", myhandler, jsonData);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println(Thread.currentThread().getName() + " end");
        }
    }

    /**
     * Starts a new receipt when none is open. It resets the total-retry counter, starts MyRunnable
     * and waits for it with join, so the call returns only after the request has been handed off
     * and the 1000 ms sleep has passed. The receipt number itself arrives later in case 201.
     */
    private void InitReceipt(){
        time_begin=System.currentTimeMillis();
        lireply=0;
        // With a receipt already open, only focus is restored and no request is sent.
        if (this._receipt==null || this._receipt=="") {
            textSpeech.speak("欢迎惠顾请稍候");
            long start = System.currentTimeMillis();
            MyRunnable myRunnable = new MyRunnable();
            Thread thread0 = new Thread(myRunnable, "thread-0");
            thread0.start();
            try {
                // join blocks the calling thread, normally the UI thread, for as long as
                // MyRunnable runs.
                thread0.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long end = System.currentTimeMillis();
            System.out.println("runtime: " + (end - start));
        }
        edinput.requestFocus();
    }

    /**
     * The manual-entry button opens the number-pad dialog unless it is already showing, and holds
     * the countdown off for 6 seconds.
     */
    private void SetInputClick() {
        btninput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin=System.currentTimeMillis()+3000;
                if (mInputDialog != null && mInputDialog.isShowing()) {
                    return;
                }else{
                    createInputDialog();
                }
            }
        });
    }
//输入条码
    private void createInputDialog() {
        // The number-pad dialog is built on first use and then reused, so its listeners and the
        // typed text survive between openings. Each digit button appends its own label to the
        // shown code. Commit feeds the code into edinput and runs keyCodeEnterEvent, the same path
        // a scan takes, including the rule that codes must be longer than seven characters.
        textSpeech.speak("请输入商品条码");

        if(mInputDialog==null) {
            mInputDialog = new Dialog(SaleActivity.this);
            mInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mInputDialog.setContentView(R.layout.dialog_number);

            TextView title = mInputDialog.findViewById(R.id.num_title);
            title.setText("请输入商品条码或编码");
            final TextView tv_code= mInputDialog.findViewById(R.id.num_input);
            Button commit=mInputDialog.findViewById(R.id.num_commit);
            Button cancel=mInputDialog.findViewById(R.id.num_cacel);
            Button del=mInputDialog.findViewById(R.id.num_del);

            // Each digit appends the button's own label text, so the layout labels decide what is
            // typed; the current text is trimmed first.
            final Button btn0 = mInputDialog.findViewById(R.id.num_0);
            btn0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn0.getText().toString());
                }
            });
            final Button btn1 = mInputDialog.findViewById(R.id.num_1);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn1.getText().toString());
                }
            });
            final Button btn2 = mInputDialog.findViewById(R.id.num_2);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn2.getText().toString());
                }
            });
            final Button btn3= mInputDialog.findViewById(R.id.num_3);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn3.getText().toString());
                }
            });
            final Button btn4 = mInputDialog.findViewById(R.id.num_4);
            btn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn4.getText().toString());
                }
            });
            final Button btn5 = mInputDialog.findViewById(R.id.num_5);
            btn5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn5.getText().toString());
                }
            });
            final Button btn6 = mInputDialog.findViewById(R.id.num_6);
            btn6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn6.getText().toString());
                }
            });
            final Button btn7 = mInputDialog.findViewById(R.id.num_7);
            btn7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn7.getText().toString());
                }
            });
            final Button btn8 = mInputDialog.findViewById(R.id.num_8);
            btn8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn8.getText().toString());
                }
            });
            final Button btn9 = mInputDialog.findViewById(R.id.num_9);
            btn9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lscode = tv_code.getText().toString().trim();
                    tv_code.setText(lscode+btn9.getText().toString());
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    time_begin=System.currentTimeMillis();
                    tv_code.setText("");
                    mInputDialog.dismiss();
                    time_begin=System.currentTimeMillis();
                }
            });
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed code is copied into the scan field because keyCodeEnterEvent reads
                    // it from there.
                    edinput.setText(tv_code.getText().toString());
                    tv_code.setText("");
                    keyCodeEnterEvent();
                    mInputDialog.dismiss();
                    time_begin = System.currentTimeMillis();
                }
            });
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = tv_code.getText().toString().trim();
                    // Delete removes the last character and does nothing on empty text.
                    if (!TextUtils.isEmpty(code)) {
                        tv_code.setText(code.substring(0, code.length() - 1));
                    }
                    time_begin = System.currentTimeMillis();
                }
            });
        }
        if (mInputDialog != null) {
            mInputDialog.show();
        }
        edinput.requestFocus();
    }

    /**
     * Opens the bag picker. An empty SystemConfig.bags shows an alert, but the dialog is still
     * opened afterwards with an empty list.
     */
    private void SetBagClick() {
        btnbag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin = System.currentTimeMillis()+2000;
                if(SystemConfig.bags.length()<1){
                    xerr.alert(SaleActivity.this, "暂无购物袋可用！");
                }
                // A dialog already on screen is not opened a second time.
                if (mBagDialog!= null && mBagDialog.isShowing()) {
                    return;
                }
                createBagDialog();
            }
        });
    }

    /**
     * The bag picker is built once from SystemConfig.bags, so bags added to that array later do
     * not appear. Tapping a row stores its code in lsbagcode. Commit sends that code as a barcode,
     * or, without a receipt, requests one first, and case 201 then sends it. lsbagcode is not
     * cleared when the dialog is reopened, only by reSetDisplay.
     */
    private  void createBagDialog(){
        textSpeech.speak("请选择购物袋后按确定返回");

        // lscode is cleared on every opening so a previous barcode is not taken for a bag.
        lscode="";
        // All the setup below runs only on first use.
        if(mBagDialog==null) {
            mBagDialog = new Dialog(SaleActivity.this);
            mBagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mBagDialog.setContentView(R.layout.dialog_bags);

            TextView title = mBagDialog.findViewById(R.id.bag_title);
            title.setText("请选择购物袋");
            listViewBag = mBagDialog.findViewById(R.id.bag_list);
            // Each bag's code, name and price become one row; a JSON error stops filling the list
            // and is reported by the catch.
            ArrayList<HashMap<String, String>> listsaleBag = new ArrayList<HashMap<String, String>>();
            try {
                for (int i = 0; i < SystemConfig.bags.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("编码", SystemConfig.bags.getJSONObject(i).optString("code"));
                    map.put("名称", SystemConfig.bags.getJSONObject(i).optString("name"));
                    map.put("零售价", SystemConfig.bags.getJSONObject(i).optString("price"));
                    listsaleBag.add(map);
                }
                bagAdapter = new SimpleAdapter(SaleActivity.this, listsaleBag, R.layout.dialog_bags_list,
                        new String[]{"编码", "名称", "零售价"},
                        new int[]{R.id.bag_code, R.id.bag_name, R.id.bag_price});
                listViewBag.setAdapter(bagAdapter);
            } catch (Exception e) {
                xerr.alert(SaleActivity.this, e);
            }

            // Only rows on screen have views; the tapped row is marked yellow and the others
            // white.
            listViewBag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    for (int j = 0; j < adapterView.getCount(); j++) {
                        View m = adapterView.getChildAt(j);
                        // rows scrolled out of view have no child view
                        if (m == null) {
                            continue;
                        }
                        if (i == j) {
                            m.setBackgroundColor(Color.parseColor("#ffff66"));
                        }else{
                            m.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                    TextView tvcode=view.findViewById(R.id.bag_code);
                    lscode=tvcode.getText().toString();
                    // Keeps the selection apart from lscode, which other actions overwrite.
                    lsbagcode = lscode;
                }
            });

            Button btnCacel = mBagDialog.findViewById(R.id.bag_cacel);
            Button btnCommit = mBagDialog.findViewById(R.id.bag_commit);
            btnCacel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBagDialog.dismiss();
                    time_begin=System.currentTimeMillis();
                }
            });
            btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds 2000 ms, holding the countdown off for 5 seconds after commit.
                    time_begin=System.currentTimeMillis()+2000;
                    // A bag must have been selected, with a code of at least 5 characters. If no
                    // receipt exists it is sent after creation.
                    if (lsbagcode != null && lsbagcode.length()>=5){
                        lscode = lsbagcode;
                        if(_receipt!=null && _receipt!=""){
                            codeSend(lscode);
                        }else{
                            lsmethod = "BARCODECERTIFY";
                            InitReceipt();
                        }
                        mBagDialog.dismiss();
                    }else{
                        xerr.alert(SaleActivity.this, "你还未选择购物袋！请点取消返回！");
                    }
                }
            });
        }
        if(mBagDialog!= null){
            mBagDialog.show();
        }
        edinput.requestFocus();
    }

    /**
     * The member button opens the member-card dialog unless it is already showing, and holds the
     * countdown off for 6 seconds.
     */
    private void SetVipClick() {
        btnvip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin = System.currentTimeMillis()+3000;
                if(mVipDialog!= null && mVipDialog.isShowing()){
                    return;
                }
                createVipDialog();
            }
        });
    }

    /**
     * The member dialog is built once and reused. A card number of at least 5 characters, entered
     * by Enter or by commit, goes to vipInput; shorter input is cleared with an alert. Once the
     * dialog is shown, a worker thread waits 300 ms and then toggles the soft keyboard on the UI
     * thread, after the dialog window exists.
     */
    private void createVipDialog(){
        textSpeech.speak("请输入或扫描你的会员卡号");

        // Fetched on every call and captured by the delayed keyboard toggle below.
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Listeners attached here capture this dialog's input field, so they are set up only once.
        if (mVipDialog == null) {
            mVipDialog = new Dialog(SaleActivity.this);
            mVipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mVipDialog.setContentView(R.layout.dialog_input);

            TextView title = mVipDialog.findViewById(R.id.diaget_title);
            title.setText("请输入会员卡");
            final EditText input = mVipDialog.findViewById(R.id.diaget_input);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    time_begin=System.currentTimeMillis()+2000;
                    if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                        if(keyEvent.getAction() != KeyEvent.ACTION_UP){
                            return true;
                        }else{
                            lscode=input.getText().toString();
                            // Card numbers shorter than 5 characters, for example "1234", are
                            // rejected and the field is cleared.
                            if(lscode==null || lscode.length()<5){
                                xerr.alert(SaleActivity.this, "错误！"+lscode+"会员卡长度不足5位!!!");
                                input.setText("");
                                return false;
                            }else{
                                vipInput(lscode);
                                input.setText("");
                                mVipDialog.dismiss();
                                return true;
                            }
                        }
                    }else{
                        return false;
                    }
                }
            });

            Button btnCacel = mVipDialog.findViewById(R.id.diagbtn_cacel);
            Button btnCommit = mVipDialog.findViewById(R.id.diagbtn_commit);
            btnCacel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.setText("");
                    mVipDialog.dismiss();
                    time_begin=System.currentTimeMillis();
                }
            });
            // Same check and action as the Enter path, for users who tap commit.
            btnCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    time_begin=System.currentTimeMillis()+2000;
                    lscode=input.getText().toString();
                    if(lscode==null || lscode.length()<5){
                        xerr.alert(SaleActivity.this, "错误！"+lscode+"会员卡长度不足5位!!!");
                        input.setText("");
                        return;
                    }else{
                        vipInput(lscode);
                        input.setText("");
                        mVipDialog.dismiss();
                    }
                }
            });
        }
        if (mVipDialog != null) {
            mVipDialog.show();
            // The 300 ms pause gives the dialog time to show before the keyboard toggle runs
            // through runOnUiThread.
            new Thread(new Runnable(){
                public void run(){
                    SystemClock.sleep(300);
                    runOnUiThread(new Runnable(){
                        public void run(){
                            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    });
                }
            }
            ).start();

        }
        edinput.requestFocus();
    }

    /**
     * Applies a member card to the open receipt; the reply under 203 shows the member and redraws
     * the list. Without a receipt it records VIPCERTIFY and requests one, and case 201 calls this
     * method again with the kept code.
     */
    private void vipInput(String code){
        time_begin=System.currentTimeMillis()+2000;
        // The emptiness test uses !=, a reference comparison, not equals.
        if(_receipt!=null && _receipt!=""){
            try {
                jsonData = new JSONObject();
                jsonData.put("flow_no", _receipt);
                jsonData.put("vipno", code);
                HttpUtils.getHttpInfo("VIPCERTIFY", myhandler,jsonData);
            } catch (Exception e) {
                xerr.alert(SaleActivity.this, "会员卡调用失败:"+ e);
            }

            // Only reached when a receipt is open; the dialog may already have been dismissed by
            // its caller.
            mVipDialog.dismiss();
        }else{
            // The card stays in lscode, which case 201 reads once the receipt exists.
            lsmethod="VIPCERTIFY";
            InitReceipt();
        }
    }

    /**
     * Asks staff to scan an authorisation code. Whatever lsmethod holds when the code is accepted
     * decides what case 205 runs next, so each caller sets lsmethod before calling here. The
     * dialog is built once and has no visible buttons, so it closes only through Enter or
     * reSetDisplay.
     */
    private void createPurDialog(){
        textSpeech.speak("请联系导购扫描授权码");
        time_begin=System.currentTimeMillis()+3000;

        // Setup and listeners are attached only on first use; later calls just show the same
        // dialog.
        if(null==mPurDialog) {
            mPurDialog = new Dialog(SaleActivity.this);
            mPurDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPurDialog.setContentView(R.layout.dialog_input);

            TextView title = mPurDialog.findViewById(R.id.diaget_title);
            title.setText("请导购扫描授权码");
            EditText input = mPurDialog.findViewById(R.id.diaget_input);
            input.setInputType(InputType.TYPE_CLASS_TEXT);//键盘样式
            // The field cannot take focus from touch, so the staff scanner's keystrokes are the
            // expected input.
            input.setFocusableInTouchMode(false);

            input.requestFocus();
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    time_begin=System.currentTimeMillis()+2000;
                    if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                        if(keyEvent.getAction() != KeyEvent.ACTION_UP){
                            return true;
                        }else{
                            // The dialog closes after any Enter, even when purInput rejects the
                            // code.
                            purInput(input.getText().toString());
                            input.setText("");
                            mPurDialog.dismiss();
                            return true;
                        }
                    }else{
                        return false;
                    }
                }
            });

            Button btnCacel = mPurDialog.findViewById(R.id.diagbtn_cacel);
            Button btnCommit = mPurDialog.findViewById(R.id.diagbtn_commit);
            // Both buttons are hidden, leaving no way to dismiss by touch.
            btnCacel.setVisibility(View.GONE);
            btnCommit.setVisibility(View.GONE);
        }
        if(mPurDialog!= null){
            mPurDialog.show();
        }

        edinput.requestFocus();
    }

    /**
     * Checks the scanned authorisation code and sends it for verification. It must be at least 5
     * characters and contain "A" or ":"; "A1234" passes, while "12345" fails the format check. A
     * good reply arrives under 205.
     */
    private void purInput(String code){
        if(code==null || code.length()<5){
            xerr.alert(SaleActivity.this, "错误！授权码不足5位！");
            return;
        }else{
            if(code.indexOf("A")<0 && code.indexOf(":")<0) {
                xerr.alert(SaleActivity.this, "错误！授权码格式不对！");
                return;
            }else{
                try {
                    jsonData = new JSONObject();
                    // The raw code is sent as operatorinfo; its meaning is left to the server.
                    jsonData.put("operatorinfo", code);
                    HttpUtils.getHttpInfo("CHECKPUR", myhandler,jsonData);
                } catch (Exception e) {
                    xerr.alert(SaleActivity.this, "授权调用失败，系统异常"+e);
                }
            }
        }
    }

    /**
     * Rebuilds the whole sale list from the reply's "list" array after a member or quantity
     * change. The total and piece count are recomputed from every line, not adjusted.
     */
    private void reDrawList(JSONObject json){
        // When the list is empty nothing is redrawn, so a reply to a change on an empty sale
        // leaves the screen as it is.
        if (listsale.size()>0) {
            listsale.clear();
            ldhj = 0;
            lipx=0;
            litmp=0;
            // A missing "list" array gives null here, and the loop's length call then lands in the
            // catch.
            JSONArray jsonArray = json.optJSONArray("list");
            try {
                for (int j = 0; j < jsonArray.length(); j++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("行号", jsonArray.getJSONObject(j).optString("line_no"));
                    map.put("编码", jsonArray.getJSONObject(j).optString("code"));
                    map.put("条码", jsonArray.getJSONObject(j).optString("barcode"));
                    map.put("名称", jsonArray.getJSONObject(j).optString("name"));
                    map.put("数量", jsonArray.getJSONObject(j).optString("amount"));
                    map.put("零售价", jsonArray.getJSONObject(j).optString("unitprice"));
                    map.put("实售价", jsonArray.getJSONObject(j).optString("sale_price"));
                    map.put("金额", jsonArray.getJSONObject(j).optString("sum_sell"));
                    // optDouble returns NaN for a missing or non-numeric sum_sell, which would
                    // make the total NaN.
                    ldhj = ldhj + jsonArray.getJSONObject(j).optDouble("sum_sell");
                    // A line with isplu "0" counts as many pieces as the whole part of its
                    // quantity: "2.5" counts 2 and "3" counts 3. Any other line, or a quantity
                    // that does not parse, counts 1.
                    if ("0".equals(jsonArray.getJSONObject(j).optString("isplu"))) {
                        try {
                            String amt=jsonArray.getJSONObject(j).optString("amount");
                            litmp=Double.valueOf(amt).intValue();
                        }catch (Exception e){
                            litmp=1;
                        }
                    }else {
                        litmp=1;
                    }
                    // This differs from case 202, which adds exactly 1 per appended line.
                    lipx = lipx + litmp;
                    listsale.add(map);
                }
                myadapter = new SimpleAdapter(SaleActivity.this, listsale, R.layout.activity_salecomm_list,
                        new String[]{"行号", "编码", "条码", "名称", "数量", "零售价","实售价", "金额"},
                        new int[]{R.id.tv_line_no, R.id.tv_code, R.id.tv_barcode, R.id.tv_name, R.id.tv_amount, R.id.tv_price, R.id.tv_sale_price, R.id.tv_sum_sell});
                listView.setAdapter(myadapter);
                // Scrolls to the last row so the newest line stays visible.
                listView.setSelection(myadapter.getCount() - 1);
                edinput.setText("");
                // The summed double is rounded half up to one decimal: 12.35 shows as 12.4, and
                // 0.1+0.2 shows as 0.3.
                BigDecimal bnhj=BigDecimal.valueOf(ldhj).setScale(1,BigDecimal.ROUND_HALF_UP);
                tvhj.setText(""+bnhj);
                tvpxs.setText(""+lipx);
            } catch (Exception e) {
                xerr.alert(SaleActivity.this, e);
            }
        }
    }

    /**
     * Returns the screen to an empty state after a cancel or after printing starts. It clears the
     * receipt, codes and list, greys the cancel button, closes any open dialogs and removes the
     * member line. The countdown is reloaded with _screen so the web-screen delay starts over.
     */
    private void reSetDisplay(){
        _receipt="";
        lscode="";
        lsbagcode="";
        listsale.clear();
        myadapter=null;
        listView.setAdapter(null);
        // Same grey colour value as onResume uses when no receipt is open.
        btncacel.setBackgroundColor(6908265);
        btncacel.setClickable(false);
        tvhj.setText("   0.0");
        tvpxs.setText("0");
        if(mVipDialog!= null && mVipDialog.isShowing()){
            mVipDialog.dismiss();
        }
        if(mInputDialog!= null && mInputDialog.isShowing()){
            mInputDialog.dismiss();
        }
        if(mPurDialog!= null && mPurDialog.isShowing()){
            mPurDialog.dismiss();
        }
        // The quantity dialog is not dismissed here, only forgotten; a new one is built on the
        // next double-tap.
        if(mModiDialog!= null){
            mModiDialog=null;
        }
        if(mBagDialog!= null && mBagDialog.isShowing()){
            mBagDialog.dismiss();
        }
        if(mPayDialog!= null && mPayDialog.isShowing()){
            mPayDialog.dismiss();
        }
        this.lsvipcode="";
        tvvipcode.setText("");

        edinput.requestFocus();
        Message message=new Message();
        // Loading _screen and sending message 2 at once refreshes the timer display on the UI
        // thread.
        _second=_screen;
        message.what=2;
        THandle.sendMessage(message);
    }

    /**
     * The pay button has two roles. With an open receipt that has at least one line, it asks the
     * server for the amount due, and case 207 opens the payment dialog. With no receipt it becomes
     * the reprint button. An open receipt with no lines does nothing.
     */
    public void SetPayClick() {
        btnpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin=System.currentTimeMillis()+2000;
                // myadapter is non-null only after a line has been added or redrawn, so both
                // checks must pass.
                if(_receipt.length()>=2 && null!= myadapter && myadapter.getCount()>=1){
                    try{
                        jsonData =new JSONObject();
                        jsonData.put("flow_no",_receipt);
                        HttpUtils.getHttpInfo("PAYREQUESTCERTIFY", myhandler,jsonData);
                    }catch(Exception e){
                        xerr.alert(SaleActivity.this,"授权调用失败:"+e);
                    }
                }else{
                    // Reprint: lsmethod is set so that case 205 calls SaleListPrint after staff
                    // authorise.
                    if(_receipt.length()<2){
                        lsmethod = "SALESLIST";
                        // An authorisation within the last 2000 ms is honoured without asking
                        // again; for example, tapping pay 1.5 seconds after a successful staff
                        // scan opens the list at once.
                        if(System.currentTimeMillis()-time_pur<2000){
                            SaleListPrint();
                        }else{
                            createPurDialog();
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests the list of today's receipts with an empty payload; the reply under 211 builds the
     * reprint picker.
     */
    private void SaleListPrint(){
        try{
            jsonData =new JSONObject();
            HttpUtils.getHttpInfo("SALESLIST", myhandler,jsonData);
        }catch(Exception e){
            xerr.alert(SaleActivity.this,"调用重打小票失败:"+e);
        }
    }

    /**
     * Builds a new picker of receipts to reprint on every call. It reuses the bag dialog layout
     * with its sale_list view made visible. The first receipt is preselected, and commit sends
     * MAKEPRINTFILE marked as a reprint; the print text then arrives under 210.
     */
    private void createSaleListDialog(JSONObject json){
        JSONArray jsonArray = json.optJSONArray("saleslist");
        // An empty list only gives a spoken prompt and a toast; no dialog is opened.
        if(jsonArray.length()<1){
            textSpeech.speak("没有可重打的小票");
            Toast toast = Toast.makeText(getApplicationContext(), "今天没有可重打的小票号！",
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        lstemp="";
        mListDialog = new Dialog(SaleActivity.this);
        mListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same layout as the bag picker, so the title and the cancel and commit ids are shared.
        mListDialog.setContentView(R.layout.dialog_bags);

        TextView title = mListDialog.findViewById(R.id.bag_title);
        title.setText("请选择要重打的小票号");
        listViewSale = mListDialog.findViewById(R.id.sale_list);
        listViewSale.setVisibility(View.VISIBLE);
        ArrayList<HashMap<String, String>> listsale = new ArrayList<HashMap<String, String>>();
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                HashMap<String, String> map = new HashMap<String, String>();
                String selldate=jsonArray.getJSONObject(j).optString("SELLDATE");
                // The sale time is trimmed to its middle part: a "yyyy-MM-dd HH:mm:ss" value loses
                // its first 5 characters and keeps the next 11, giving "MM-dd HH:mm".
                if(selldate.length()>5){
                    selldate=selldate.substring(5);
                }
                if(selldate.length()>11){
                    selldate=selldate.substring(0,11);
                }
                map.put("销售时间", selldate);

                map.put("小票号", jsonArray.getJSONObject(j).optString("RECEIPT"));
                map.put("金额", jsonArray.getJSONObject(j).optString("total"));

                listsale.add(map);
            }
            SimpleAdapter bagAdapter = new SimpleAdapter(SaleActivity.this, listsale, R.layout.dialog_sale_list,
                    new String[]{"销售时间", "小票号", "金额"},
                    new int[]{R.id.list_selldate, R.id.list_receipt, R.id.list_total});
            listViewSale.setAdapter(bagAdapter);
            // Preselects the first receipt, so commit works without a tap.
            lstemp =((HashMap<String ,String>) bagAdapter.getItem(0)).get("小票号");//默认第一条
        } catch (Exception e) {
            xerr.alert(SaleActivity.this, e);
        }

        if(mListDialog!= null){
            mListDialog.show();
            // Posted so it runs after the list has laid out its rows; before that getChildAt(0)
            // has nothing to return.
            listViewSale.post(new Runnable() {
                @Override
                public void run() {
                    View m = listViewSale.getChildAt(0);
                    m.setBackgroundResource(R.color.yellow);
                }
            });
        }

        // Selection loop over the on-screen rows: the tapped row is marked yellow and its receipt
        // number stored in lstemp, and the others turn white.
        listViewSale.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                for (int j = 0; j < adapterView.getCount(); j++) {
                    View m = adapterView.getChildAt(j);
                    // The loop stops at the first row without a view; rows after it are not
                    // recoloured.
                    if (m == null) return;
                    if (i == j) {
                        m.setBackgroundColor(Color.parseColor("#ffff66"));
                        TextView tvcode=view.findViewById(R.id.list_receipt);
                        lstemp=tvcode.getText().toString();
                    }else{
                        m.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }
        });

        Button btnCacel = mListDialog.findViewById(R.id.bag_cacel);
        Button btnCommit = mListDialog.findViewById(R.id.bag_commit);
        btnCacel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListDialog.dismiss();
                time_begin=System.currentTimeMillis();
            }
        });
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_begin=System.currentTimeMillis()+2000;
                // A selected receipt number needs at least 5 characters before the reprint is
                // requested.
                if (lstemp != null && lstemp.length()>=5){
                    try {
                        jsonData = new JSONObject();
                        jsonData.put("receipt", lstemp);
                        // PrnType carries the reprint marker; GetPrint's MAKEPRINTFILE request for
                        // a new sale sends no PrnType.
                        jsonData.put("PrnType", "重打");
                        HttpUtils.getHttpInfo("MAKEPRINTFILE", myhandler,
                                jsonData);
                    } catch (Exception e) {
                        mListDialog.dismiss();
                        textSpeech.speak("重打小票失败");
                        xerr.alert(SaleActivity.this, "重打小票失败:"+e);
                    }
                    // The picker closes once the request has been handed to HttpUtils, before any
                    // reply.
                    mListDialog.dismiss();
                }else{
                    xerr.alert(SaleActivity.this, "你还未选择要重打的小票号！");
                }
            }
        });
    }

    /**
     * Opens a new payment dialog showing the amount due from case 207 and waits for the customer's
     * payment code from the scanner. A code of two or more characters is sent with the receipt
     * number and total; case 208 then reads the trade status. The dialog closes after each send,
     * so a failed payment needs the pay button again.
     */
    private void createPayDialog(double total){
        textSpeech.speak("请扫描您的付款码本次需付款"+total+"元");
        // Clearing the reference first means a new dialog, capturing this call's total, is built
        // on every call.
        mPayDialog = null;
        // Resets the total-retry counter before this payment starts.
        lireply=0;
        time_begin=System.currentTimeMillis()+3000;
        String lsinfo="付款金额："+total+"元";

        if(mPayDialog==null){
            mPayDialog = new Dialog(SaleActivity.this);
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(R.layout.dialog_pay);
            TextView txinfo = mPayDialog.findViewById(R.id.pay_info);
            txinfo.setText(lsinfo);
            final EditText input = mPayDialog.findViewById(R.id.pay_input);
            input.setFocusable(true);
            input.requestFocus();
            // The keyboard is off because the payment code is expected to come from the scanner,
            // ending with Enter.
            input.setInputType(InputType.TYPE_NULL);//禁用系统键盘

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    time_begin=System.currentTimeMillis()+3000;
                    if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                        if(keyEvent.getAction() != KeyEvent.ACTION_UP){
                            return true;
                        }else{
                            String payCode =input.getText().toString();
                            // A code shorter than 2 characters keeps the dialog open and sends
                            // nothing.
                            if(payCode==null || payCode.length()<2){
                                xerr.alert(SaleActivity.this, "获取扫描码失败，系统异常！");
                                return false;
                             } else {
                                textSpeech.speak("付款处理中请稍候");
                                // This progress dialog is dismissed by myhandler when the payment
                                // reply arrives.
                                myDialog = ProgressDialog.show(SaleActivity.this, "付款处理中！", "请稍侯...", true);
                                try{
                                    jsonData =new JSONObject();
                                    jsonData.put("flow_no",_receipt);
                                    jsonData.put("total",total);
                                    jsonData.put("ScanPayNo",payCode);
                                    // Only the corpid 500900 setup sets lfbug, adding the debug
                                    // field to the payment request.
                                    if(lfbug){
                                        jsonData.put("debug","true");
                                    }
                                    HttpUtils.getHttpInfo("PAYCERTIFY",myhandler,jsonData);
                                }catch(Exception e){
                                    textSpeech.speak("付款失败请联系导购");
                                    xerr.alert(SaleActivity.this,"付款失败，系统异常！"+e);
                                }
                            }
                            input.setText("");
                            // Closes the dialog after the request has been sent, or after a JSON
                            // error has been reported.
                            mPayDialog.dismiss();
                            return true;
                        }
                    }else{
                        return false;
                    }
                }
            });

            Button   btnCacel= mPayDialog.findViewById(R.id.pay_cacel);
            btnCacel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPayDialog.dismiss();
                    time_begin=System.currentTimeMillis();
                }
            });
        }
        if(mPayDialog!= null){
            mPayDialog.show();
        }
        edinput.requestFocus();
    }

    /**
     * Asks the server to complete the paid receipt, under a progress dialog. lireply counts calls:
     * a failed reply under 209 calls this again after 300 ms while lireply is below 3, so there
     * are at most three attempts (lireply 1, 2 and 3). A success leads to GetPrint.
     */
    private void SetTotal(){
        // myDialog must already exist here; it is set in onCreate and replaced before each long
        // step.
        if (myDialog.isShowing()) {
            myDialog.dismiss();
        }
        textSpeech.speak("已付款成功正在总计小票请稍候");
        myDialog = ProgressDialog.show(SaleActivity.this, "付款完成,正在总计小票！", "请稍侯...",
                true);
        time_begin=System.currentTimeMillis()+2000;
        try {
            jsonData = new JSONObject();
            jsonData.put("flow_no", _receipt);
            if(lfbug){
                jsonData.put("debug","true");
            }
            // Counted before sending, so the handler's lireply<3 test allows the first and second
            // failures to retry and stops after the third.
            lireply++;
            HttpUtils.getHttpInfo("FINISHCERTIFY", myhandler, jsonData);
        } catch (Exception e) {
            myDialog.dismiss();
            xerr.alert(SaleActivity.this, "总计调用失败:"+e);
        }
    }

    /**
     * Requests the print text for the finished receipt, then clears the screen straight away for
     * the next customer. The text arrives later under 210 and is printed by SetPrint.
     */
    private void GetPrint(){
        if (myDialog.isShowing()) {
            myDialog.dismiss();
        }
        myDialog = ProgressDialog.show(SaleActivity.this, "总计完成,正在打印小票！", "请稍侯...", true);
        time_begin=System.currentTimeMillis()+2000;
        try{
            jsonData =new JSONObject();
            // The receipt number is copied into the request before reSetDisplay clears _receipt,
            // so this ordering is needed.
            jsonData.put("receipt",_receipt);
            HttpUtils.getHttpInfo("MAKEPRINTFILE", myhandler,jsonData);
            // Runs right after the request is handed off, not after the print reply, so the 210
            // step must not rely on _receipt.
            reSetDisplay();
        }catch(Exception e){
            myDialog.dismiss();
            textSpeech.speak("打印小票失败");
            xerr.alert(SaleActivity.this,"小票调用失败:"+e);
        }
    }

    /**
     * Prints receipt text on a worker thread through the printer type chosen in SystemConfig:
     * serial, USB, Bluetooth, or a print service where only HS650 is handled. A second worker
     * waits 1000 ms and then calls textSpeech.speak on the UI thread. An unknown printer type or
     * name prints nothing.
     */
    private void SetPrint(String lstext){
        // Nothing is printed, and no closing prompt is spoken, when printing is turned off.
        if(!SystemConfig.lfprint){
            return;
        }
        // Stored for runprint, which reads the field when it runs.
        lsprintext=lstext;
        time_begin=System.currentTimeMillis()+2000;
        // Printer I/O runs off the UI thread, so slow devices and the 100 ms pauses do not block
        // the screen.
        new Thread (new Runnable() {
            @Override
            public void run() {
                // ESC/POS: cut paper
                byte[] order = {29, 86, 1};
                // ESC/POS: center alignment
                byte[] i_order = {27, 97, 1};
                switch (_printType){
                    case "串口":
                        try{
                            mSerialPortManager.sendBytes(i_order);
                            // The serial printer is sent the text encoded as GBK, which handles
                            // the Chinese receipt text.
                            byte[] s1 = lstext.getBytes("GBK");
                            mSerialPortManager.sendBytes(s1);
                            // A 100 ms pause between the text and the cut command, repeated for
                            // each transport below.
                            Thread.sleep(100);
                            mSerialPortManager.sendBytes(order);
                        }catch(Exception e){
                            xerr.alert(SaleActivity.this,"打印失败:"+e);
                        }
                        break;
                    case "USB":
                        try{
                            usbPrinter.setAlign(1);
                            usbPrinter.printTextNewLine(lstext);
                            Thread.sleep(100);
                            usbPrinter.cutPager();
                        }catch(Exception e){
                            xerr.alert(SaleActivity.this,"打印失败:"+e);
                        }
                        break;
                    case "蓝牙":
                        try{
                            printdataservice.send(lstext);
                            Thread.sleep(100);
                            printdataservice.cutpaper();
                        }catch(Exception e){
                            xerr.alert(SaleActivity.this,"打印失败:"+e);
                        }
                        break;
                    // For the print-interface type, _printname picks the service; only HS650 is
                    // handled.
                    case "打印接口":
                        switch (_printname){
                            case "HS650":
                                // This worker thread gets its own Looper so runprint can be posted
                                // to it. quitSafely lets Looper.loop() return once runprint has run,
                                // so the thread ends.
                                Looper.prepare();
                                new Handler().post(runprint);
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                                break;
                        }
                }
            }
        }).start();

        // Separate thread so the 1000 ms wait does not hold up the printing thread.
        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(1000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textSpeech.speak("谢谢欢迎再次光临");
                    }
                });
            }
        }).start();
    }

    /**
     * Prints lsprintext through the HS650 service and then cuts the paper with argument 0.
     * SetPrint posts it to a Looper made on its printing thread.
     */
    final Runnable runprint = new Runnable() {
        @Override
        public void run(){
            try{
                hs650service.send(lsprintext);
                Thread.sleep(100);
                hs650service.cutpaper(0);
            }catch(Exception e){
                xerr.alert(SaleActivity.this,"打印失败11:"+e.toString());
                e.printStackTrace();
            }
        }
    };


    /**
     * Central reply handler for every request sent with HttpUtils.getHttpInfo. Each reply brings a
     * JSONObject in msg.obj and a code in msg.what. retflag 0 means success; any other value goes
     * to the error path, which has two recoveries: a failed total is retried and a payment request
     * for an already completed receipt goes straight to printing. Successful replies go through
     * the switch, which holds the sale's state machine. Any exception ends in one alert through
     * the outer catch.
     */
    private Handler myhandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Every reply closes the current progress dialog first, so no step is left showing
                // a spinner.
                if (myDialog != null && myDialog.isShowing()){
                    myDialog.dismiss();
                }

                // A reply whose obj is not a JSONObject fails this cast and goes to the outer
                // catch.
                JSONObject json = (JSONObject) msg.obj;
                int    liret = json.optInt("retflag");//0：成功
                // A missing retflag counts as 0 under optInt, so such a reply is treated as a
                // success.
                if (liret != 0) {
                    // A failed total (209) is retried after 300 ms while fewer than three attempts
                    // have been made; the sleep runs on the UI thread.
                    if (msg.what==209 && lireply<3){
                        Thread.sleep(300);
                        SetTotal();
                        return;
                    } else if (msg.what == 207 && (json.optString("retmsg")).contains("该小票已完成交易")){
                        xerr.alert(SaleActivity.this,"该小票已完成交易,正在打印小票！");
                        GetPrint();
                        return ;
                    }
                    xerr.alert(SaleActivity.this, json.optString("retmsg"));
                    edinput.requestFocus();
                    return;
                }
                switch (msg.what){
                    case 201://初始化小票
                        // Receipt numbers shorter than 3 characters are taken as a failed creation
                        // and cleared, so the screen stays without a sale.
                        _receipt = json.optString("receipt");
                        if (_receipt == null || _receipt.length()<3){
                            _receipt="";
                            textSpeech.speak("初始小票失败请联系导购");
                            xerr.alert(SaleActivity.this, "初始小票失败！无法继续!!!");
                            edinput.requestFocus();
                            return;
                        }
                        btncacel.setBackgroundDrawable(drawable);
                        btncacel.setClickable(true);
                        ldhj=0;
                        lipx=0;
                        // The code that triggered receipt creation is sent now, but only if it has
                        // at least the 5 characters that member cards and bags need.
                        if (lscode != null && lscode.length() >= 5) {
                            if (lsmethod == "VIPCERTIFY") {
                                vipInput(lscode);
                            } else if (lsmethod == "BARCODECERTIFY") {
                                codeSend(lscode);
                            }
                        }
                        // A new receipt starts with an empty list; lines added by the codeSend
                        // above arrive in later replies.
                        listsale.clear();
                        myadapter = null;
                        break;
                    case 202://返回商品
                        // Each item reply appends one row, rebuilds the adapter over the whole
                        // list and adds the line amount to the running total.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("行号", json.optString("line_no"));
                        map.put("编码", json.optString("code"));
                        map.put("条码", json.optString("barcode"));
                        map.put("名称", json.optString("name"));
                        map.put("数量", json.optString("amount"));
                        map.put("零售价", json.optString("unitprice"));
                        map.put("实售价", json.optString("sale_price"));
                        map.put("金额", json.optString("sum_sell"));
                        // The total is increased, not recomputed, so it stays correct only while
                        // every line arrives through this case or reDrawList.
                        ldhj = ldhj + json.optDouble("sum_sell");
                        listsale.add(map);
                        myadapter = new SimpleAdapter(SaleActivity.this, listsale, R.layout.activity_salecomm_list,
                                new String[]{"行号", "编码", "条码", "名称", "数量", "零售价","实售价", "金额"},
                                new int[]{R.id.tv_line_no, R.id.tv_code, R.id.tv_barcode, R.id.tv_name, R.id.tv_amount, R.id.tv_price, R.id.tv_sale_price, R.id.tv_sum_sell});
                        listView.setAdapter(myadapter);
                        listView.setSelection(myadapter.getCount() - 1);
                        edinput.setText("");
                        BigDecimal bnhj=BigDecimal.valueOf(ldhj).setScale(1,BigDecimal.ROUND_HALF_UP);
                        tvhj.setText(""+bnhj);
                        // One piece per appended line, whatever its quantity; reDrawList recounts
                        // by quantity.
                        lipx++;
                        tvpxs.setText(""+lipx);
                        break;
                    case 203://会员
                        // Prefixed with "" so a missing field gives an empty string; a card number
                        // of one character or none is treated as a bad card.
                        lsvipcode = "" + json.optString("card_face");
                        lsvipname = "" + json.optString("name");
                        ldinteg = json.optDouble("integral_all");

                        if (lsvipcode.length() > 1) {
                            // The name is masked to its last character behind up to three stars:
                            // "ABCD" becomes "***D", "AB" becomes "*B", and names of five or more
                            // characters still get three. An empty name makes substring throw, and
                            // the outer catch reports it.
                            lstemp=lsvipname.substring(lsvipname.length()-1);
                            litmp=(lsvipname.length()-1)<=2?(lsvipname.length()-1):3;
                            // A char array of litmp zero characters, with each one replaced,
                            // yields litmp stars.
                            lsvipname = new String(new char[litmp]).replace( "\0" , "*" ) + lstemp;
                            textSpeech.speak("您好尊贵的会员");
                            tvvipcode.setText("你好: "+ lsvipname + " 会员卡:" + lsvipcode +" 积分:"+ldinteg);
                            reDrawList(json);
                        } else {
                            textSpeech.speak("会员卡号异常请联系导购");
                            xerr.alert(SaleActivity.this, "会员卡号异常！");
                        }
                        break;
                    case 204://撤销小票
                        // getInt throws when total or pay_total is missing, which ends in the
                        // outer catch, unlike the opt reads elsewhere.
                        int total=json.getInt("total");
                        if (total==0 && json.getInt("pay_total")==0) {
                            reSetDisplay();
                        } else {
                            xerr.alert(SaleActivity.this, "取消交易失败！请联系导购！");
                            return;
                        }
                        break;
                    case 205://授权码
                        // A good authorisation closes the staff dialog and records its time, so a
                        // reprint within 2000 ms skips asking again.
                        mPurDialog.dismiss();
                        // The next step depends on which action set lsmethod before the staff
                        // dialog opened; any other value does nothing more.
                        time_pur=System.currentTimeMillis();
                        //用于授权方法的调用
                        switch (lsmethod){
                            case "CANCELTRADECERTIFY":
                                cancleReceipt();
                                break;
                            case "SALESLIST"://调用重打小票记录
                                SaleListPrint();
                                break;
                            case "MODIFYQTY":
                                amountModify(_amount);
                                break;
                        }
                        break;
                    case 206://修改数量
                        reDrawList(json);
                        break;
                    case 207://付款
                        // Only a positive amount due opens payment; 0 or below is reported as a
                        // receipt-amount error.
                        ldtmp=json.getDouble("Total");
                        if (ldtmp >0){
                            createPayDialog(ldtmp);
                        }else{
                            textSpeech.speak("小票金额异常请联系导购");
                            xerr.alert(SaleActivity.this, "小票金额异常！！！");
                            return;
                        }
                        break;
                    case 208://付款结果
                        lstemp=json.optString("trade_status","");
                        // Only TRADE_SUCCESS and TRADE_FINISHED count as paid; any other status,
                        // including a missing one, is reported as a failed payment.
                        if(lstemp.equals("TRADE_SUCCESS")|| lstemp.equals("TRADE_FINISHED")){
                            SetTotal();
                        }else{
                            textSpeech.speak("付款失败请联系导购");
                            xerr.alert(SaleActivity.this,"付款失败！！！");
                            return;
                        }
                        break;
                    case 209://小票成功
                        // A successful total moves on to printing; failures were handled above
                        // with up to three attempts.
                        GetPrint();
                        break;
                    case 210://格式小票打印
                        lstemp=json.optString("PrintFileInfo");
                        // Print text of ten characters or fewer is treated as a failed fetch and
                        // not printed.
                        if (lstemp.length() > 10){
                            SetPrint(lstemp);
                        }else{
                            textSpeech.speak("获取打印小票失败请联系导购");
                            xerr.alert(SaleActivity.this,"获取小票失败！！！");
                            return;
                        }
                        break;
                    case 211://重打小票
                        // The list of today's receipts, from SaleListPrint, opens the reprint
                        // picker.
                        createSaleListDialog(json);
                        break;
                    default:
                        // Any other code shows the reply's "error" field, so new request types
                        // need their own case here.
                        _errmsg = json.optString("error");
                        xerr.alert(SaleActivity.this, _errmsg, null);
                        break;
                }

            }catch (Exception e){
                // Covers casts, JSON reads, parsing and UI errors from every case above with one
                // alert.
                xerr.alert(SaleActivity.this,e);
            }
            // Reached after each case that breaks or after the catch; cases that return early skip
            // this refocus.
            edinput.requestFocus();
        }
    };

}
