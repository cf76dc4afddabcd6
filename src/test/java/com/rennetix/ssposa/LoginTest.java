/*
 * Robolectric tests of the login screen against a PosServer that is started for each test with the
 * sample data file and stopped after it. One test logs in without a printer, accepts the prompt to
 * continue, and checks the sale screen's shop name, POS id and two bags. The other checks a
 * malformed server address and POS ids that the server rejects.
 */
package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import com.rennetix.ssposa.classes.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import posserver.PosServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private PosServer pos;

    @Before
    public void noPrinter() throws Exception {
        // The tests never fix a port; they read the one in use from pos.port().
        pos = PosServer.start(0, new File("stubs/posserver/posdata.json"));
        // Each test gets a new, empty temporary directory as the serialport.dir property.
        System.setProperty("serialport.dir", Files.createTempDirectory("dev").toString());
    }

    @After
    public void stop() {
        pos.stop();
    }

    @Test
    public void withoutPrinterAsksThenLogsInToTheSaleScreen() {
        // The typed address below has no port, so the login takes it from this saved serverport
        // setting.
        Host.context().getSharedPreferences("config", 0).edit().putInt("serverport", pos.port()).commit();
        MainActivity main = Host.loginScreen();
        Host.login(main, "101", "http://127.0.0.1");
        assertEquals("打印机初始化异常,无法打印小票,是否继续？", Host.alert());
        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent sale = Host.started(main, SaleActivity.class);
        assertEquals(2, SystemConfig.bags.length());
        SaleActivity screen = Robolectric.buildActivity(SaleActivity.class, sale).setup().get();
        assertEquals("示例便利店", Host.text(screen, R.id.tv_shop));
        assertEquals("101", Host.text(screen, R.id.tv_posid));
    }

    @Test
    public void refusesShortAddressAndUnknownPosId() {
        MainActivity main = Host.loginScreen();
        Host.login(main, "101", "127.0.1");
        assertEquals("本机号或服务器地址异常！！！", ShadowToast.getTextOfLatestToast());

        Host.login(main, "999", "127.0.0.1:" + pos.port());
        // The first alert is accepted before the server's answer about the POS id is awaited.
        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil(() -> Host.alert().equals("收银机号与后台不一致！无法继续！"));
        // The host:port address has been split and stored even though the POS id was refused.
        assertEquals("127.0.0.1", SystemConfig.serverip);
        assertEquals(pos.port(), SystemConfig.serverport);

        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        Host.login(main, "305", "127.0.0.1:" + pos.port());
        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        Host.runUntil(() -> Host.alert().equals("收银机号与后台不一致！无法继续！"));
    }
}
