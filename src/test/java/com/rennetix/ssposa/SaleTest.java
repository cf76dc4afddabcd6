package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import posserver.PosServer;

@RunWith(RobolectricTestRunner.class)
public class SaleTest {

    private static final String WATER = "6901234567892";
    private static final String BREAD = "6902345678901";

    private PosServer pos;
    private File printer;

    @Before
    public void serialPrinter() throws Exception {
        File dev = Files.createTempDirectory("dev").toFile();
        printer = new File(dev, "ttyS1");
        printer.createNewFile();
        System.setProperty("serialport.dir", dev.getPath());
        pos = PosServer.start(0, new File("stubs/posserver/posdata.json"));
    }

    @After
    public void stop() {
        pos.stop();
    }

    private SaleActivity open() {
        return Host.openSale(pos, "串口", "/dev/ttyS1", "38400");
    }

    private static void authorise(String staffCode) {
        Host.scan(Host.dialogWith(R.id.diaget_input).findViewById(R.id.diaget_input), staffCode);
    }

    private static void doubleTapRow(SaleActivity screen, int position) {
        Host.runUntil(() -> screen.listView.getChildAt(position) != null, 50);
        shadowOf(screen.listView).performItemClick(position);
        shadowOf(screen.listView).performItemClick(position);
    }

    /** Waits until a print holding the mark has reached the printer with its cut; all it was sent. */
    private String printed(String mark) throws Exception {
        Host.runUntil(() -> {
            try {
                String text = new String(Files.readAllBytes(printer.toPath()), "GBK");
                return text.contains(mark) && text.endsWith("\u001dV\u0001");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return new String(Files.readAllBytes(printer.toPath()), "GBK");
    }

    @Test
    public void scannedCodesAddRowsWithTotalAndPieceCount() {
        SaleActivity screen = open();
        Host.addRow(screen, WATER);
        Host.addRow(screen, BREAD);
        assertEquals("10.5", Host.text(screen, R.id.tv_hj));
        assertEquals("2", Host.text(screen, R.id.tv_px));

        Host.scan(screen.edinput, "1234567");
        assertEquals("1234567输入条码位数太短！", ShadowToast.getTextOfLatestToast());
        Host.scan(screen.edinput, "99999999");
        Host.runUntil(() -> Host.alert().equals("商品不存在:99999999"));
        assertEquals(2, screen.listsale.size());
    }

    @Test
    public void numberPadSendsTheCodeLikeAScan() {
        SaleActivity screen = open();
        screen.findViewById(R.id.btn_input).performClick();
        Dialog pad = Host.dialogWith(R.id.num_commit);
        for (int key : new int[]{R.id.num_1, R.id.num_0, R.id.num_0, R.id.num_0, R.id.num_0, R.id.num_0, R.id.num_0,
                R.id.num_2, R.id.num_9, R.id.num_del}) {
            pad.findViewById(key).performClick();
        }
        assertEquals("10000002", Host.text(pad.getWindow().getDecorView(), R.id.num_input));
        pad.findViewById(R.id.num_commit).performClick();
        Host.runUntil(() -> screen.listsale.size() == 1);
        assertEquals("全麦面包", screen.listsale.get(0).get("名称"));
    }

    @Test
    public void memberCardShowsMaskedMemberAndRedrawsAtMemberPrices() {
        SaleActivity screen = open();
        Host.addRow(screen, WATER);
        Host.addRow(screen, BREAD);
        screen.findViewById(R.id.btn_vip).performClick();
        Dialog vip = Host.dialogWith(R.id.diagbtn_commit);
        ((TextView) vip.findViewById(R.id.diaget_input)).setText("8888");
        vip.findViewById(R.id.diagbtn_commit).performClick();
        assertEquals("错误！8888会员卡长度不足5位!!!", Host.alert());

        ((TextView) vip.findViewById(R.id.diaget_input)).setText("88880001");
        vip.findViewById(R.id.diagbtn_commit).performClick();
        Host.runUntil(() -> Host.text(screen, R.id.tv_vipcode).length() > 0);
        assertEquals("你好: **明 会员卡:88880001 积分:1200.0", Host.text(screen, R.id.tv_vipcode));
        assertEquals("9.3", Host.text(screen, R.id.tv_hj));
        assertEquals("1.8", screen.listsale.get(0).get("实售价"));
    }

    @Test
    public void chosenShoppingBagIsSentAsACode() {
        SaleActivity screen = open();
        screen.findViewById(R.id.btn_shopbag).performClick();
        Dialog bags = Host.dialogWith(R.id.bag_list);
        ListView list = bags.findViewById(R.id.bag_list);
        Host.runUntil(() -> list.getChildAt(1) != null, 50);
        assertEquals("大号购物袋", Host.text(list.getChildAt(1), R.id.bag_name));
        shadowOf(list).performItemClick(1);
        bags.findViewById(R.id.bag_commit).performClick();
        Host.runUntil(() -> screen.listsale.size() == 1);
        assertEquals("90000002", screen.listsale.get(0).get("编码"));
        assertEquals("0.5", Host.text(screen, R.id.tv_hj));
    }

    @Test
    public void doubleTapOnARowChangesItsQuantityAfterAuthorisation() {
        SaleActivity screen = open();
        Host.addRow(screen, WATER);
        doubleTapRow(screen, 0);
        Dialog qty = Host.dialogWith(R.id.diaget_linecode);
        assertEquals("矿泉水550ml", Host.text(qty.getWindow().getDecorView(), R.id.diaget_code));
        ((TextView) qty.findViewById(R.id.diaget_input)).setText("3");
        qty.findViewById(R.id.diagbtn_commit).performClick();
        authorise("A1001");
        Host.runUntil(() -> "3".equals(screen.listsale.get(0).get("数量")));
        assertEquals("6.0", Host.text(screen, R.id.tv_hj));
        assertEquals("3", Host.text(screen, R.id.tv_px));
    }

    @Test
    public void cancelNeedsAValidStaffCodeThenResetsTheScreen() {
        SaleActivity screen = open();
        Host.addRow(screen, WATER);
        screen.findViewById(R.id.btn_cancle).performClick();
        authorise("12345");
        assertEquals("错误！授权码格式不对！", Host.alert());
        screen.findViewById(R.id.btn_cancle).performClick();
        authorise("A9999");
        Host.runUntil(() -> Host.alert().equals("授权码无效！"));
        assertEquals(1, screen.listsale.size());

        screen.findViewById(R.id.btn_cancle).performClick();
        authorise("A1001");
        Host.runUntil(() -> screen._receipt.isEmpty());
        assertEquals("   0.0", Host.text(screen, R.id.tv_hj));
        assertEquals(0, screen.listsale.size());
    }

    @Test
    public void paidSaleIsFinishedAndPrintedThenReprinted() throws Exception {
        SaleActivity screen = open();
        String receipt = screen._receipt;
        Host.addRow(screen, WATER);
        screen.findViewById(R.id.btn_pay).performClick();
        Dialog pay = Host.dialogWith(R.id.pay_input);
        assertEquals("付款金额：2.0元", Host.text(pay.getWindow().getDecorView(), R.id.pay_info));
        Host.scan(pay.findViewById(R.id.pay_input), "PAYCODE-UNPAID");
        Host.runUntil(() -> Host.alert().equals("付款失败！！！"));

        Host.pay(screen, "PAYCODE-APPROVED");
        String text = printed("合计:2.0");
        assertTrue(text.startsWith("\u001ba\u0001示例便利店\n小票号:" + receipt));
        assertTrue(text.contains("矿泉水550ml 1.0 x 2.0 = 2.0"));
        assertEquals("", screen._receipt);

        while (System.currentTimeMillis() - screen.time_pur < 2000) {
            Thread.sleep(50);
        }
        screen.findViewById(R.id.btn_pay).performClick();
        authorise("A1001");
        Dialog list = Host.dialogWith(R.id.sale_list);
        assertEquals(receipt, Host.text(((ListView) list.findViewById(R.id.sale_list)).getAdapter()
                .getView(0, null, null), R.id.list_receipt));
        list.findViewById(R.id.bag_commit).performClick();
        assertTrue(printed("(重打)").substring(text.length()).startsWith("\u001ba\u0001示例便利店\n(重打)\n小票号:" + receipt));
    }

    /** The sale screen with an idle countdown of 2 s, with or without a receipt. */
    private SaleActivity openWithShortIdle() throws Exception {
        pos.stop();
        File data = File.createTempFile("posdata", ".json");
        Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/posserver/posdata.json").toPath()),
                StandardCharsets.UTF_8).replace("\"exitticks\": 180", "\"exitticks\": 2").getBytes(StandardCharsets.UTF_8));
        pos = PosServer.start(0, data);
        SaleActivity screen = open();
        screen._screen = 2;
        return screen;
    }

    @Test
    public void idleCancelsTheOpenReceiptThenShowsTheWebScreen() throws Exception {
        SaleActivity screen = openWithShortIdle();
        Host.addRow(screen, WATER);
        Host.runUntil(() -> Host.text(screen, R.id.tv_time).equals("1"));
        Host.runUntil(() -> screen._receipt.isEmpty());
        Intent web = Host.started(screen, WebScreen.class);
        assertEquals("http://127.0.0.1:7280/screen", web.getStringExtra("url"));

        WebScreen webScreen = Robolectric.buildActivity(WebScreen.class, web).setup().get();
        WebView page = (WebView) ((ViewGroup) webScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:7280/screen", shadowOf(page).getLastLoadedUrl());
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(webScreen.isFinishing());
    }

    @Test
    public void idleCancelThatFailsIsTriedAgainOnlyAfterAFullCountdown() throws Exception {
        SaleActivity screen = openWithShortIdle();
        Host.addRow(screen, WATER);
        pos.stop();
        Host.runUntil(() -> Host.alert().contains("CANCELTRADECERTIFY"));
        long end = System.currentTimeMillis() + 1500;
        Host.runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && Host.text(d.getWindow().getDecorView(), android.R.id.message).contains("CANCELTRADECERTIFY")).count());
        screen.onPause();
    }

    @Test
    public void doubleTapOnThePosIdAsksForShiftHandover() {
        SaleActivity screen = open();
        screen.findViewById(R.id.tv_posid).performClick();
        screen.findViewById(R.id.tv_posid).performClick();
        assertEquals("是否要交班退出？", Host.alert());
        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }
}
