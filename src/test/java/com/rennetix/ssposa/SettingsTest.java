/*
 * Tests SettingsActivity as opened from MainActivity. One test follows the intent started by the
 * config button and checks that up navigation returns to MainActivity. It then checks that two
 * clicks in a row bring up the exit question. The other test seeds the static SystemConfig fields
 * and checks the form. It submits two bad inputs and one good one, then checks SystemConfig and
 * the "config" preferences, and it leaves those statics and the serialport.dir property changed.
 */
package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.rennetix.ssposa.classes.SystemConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void configButtonOpensSettingsAndDoubleTapAsksToExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runUntil(() -> !MainActivity.myDialog.isShowing());
        main.findViewById(R.id.login_config).performClick();
        Intent opened = Host.started(main, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertEquals(MainActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));

        // A second click right after the first leads to the exit question, which is read as the
        // message of the latest alert.
        main.findViewById(R.id.login_config).performClick();
        main.findViewById(R.id.login_config).performClick();
        assertEquals("是否要退出本程序？", Host.alert());
    }

    @Test
    public void saveChecksInputSplitsHostPortAndWritesConfig() throws Exception {
        File dev = Files.createTempDirectory("dev").toFile();
        new File(dev, "ttyS1").createNewFile();
        // An empty ttyS1 file sits in a temporary folder named by serialport.dir, and ttyS1 is
        // later expected as the saved printname.
        System.setProperty("serialport.dir", dev.getPath());
        SystemConfig.posid = "101";
        SystemConfig.serverip = "127.0.0.10";
        SystemConfig.serverport = 7281;
        SystemConfig.printtype = "串口";
        SystemConfig.printname = "ttyS1";
        SystemConfig.printbaud = "";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText posid = settings.findViewById(R.id.set_posid);
        EditText server = settings.findViewById(R.id.set_serverip);
        assertEquals("101", posid.getText().toString());
        assertEquals("127.0.0.10:7281", server.getText().toString());

        posid.setText("12");
        settings.findViewById(R.id.set_commit).performClick();
        assertEquals("本机号或服务器地址异常！！！", ShadowToast.getTextOfLatestToast());
        posid.setText("102");
        server.setText("127.0.0.1:80a");
        settings.findViewById(R.id.set_commit).performClick();
        // Port 80a is refused too: a second toast appears and the screen stays open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(settings.isFinishing());

        posid.setText("102");
        server.setText("127.0.0.1:8080");
        settings.findViewById(R.id.set_commit).performClick();
        assertEquals("127.0.0.1", SystemConfig.serverip);
        assertEquals(8080, SystemConfig.serverport);
        SharedPreferences config = settings.getSharedPreferences("config", 0);
        assertEquals("102", config.getString("posid", ""));
        assertEquals(8080, config.getInt("serverport", 0));
        assertEquals("ttyS1", config.getString("printname", ""));
        assertEquals("38400", config.getString("printbaud", ""));
    }
}
