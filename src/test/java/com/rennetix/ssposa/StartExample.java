/*
 * Prints, rather than asserts, what the login and sale screens show. All setup happens before
 * MainActivity is built. After that the example only completes speech start-up, follows the intent
 * started for SaleActivity and waits for a receipt, then stops both servers.
 */
package com.rennetix.ssposa;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.zalmevik.hs650api.HS650PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import posserver.PosServer;
import updateserver.UpdateServer;

/**
 * The start (README): Robolectric hosts the app as a device would. The host's part only: the POS
 * server, update server and HS650 print service stand-ins, a serial printer device file, the
 * device's saved settings and the speech engine's start; then MainActivity runs by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Port 7280 is fixed, and the data file path is relative to the working directory.
        PosServer pos = PosServer.start(7280, new File("stubs/posserver/posdata.json"));
        File updates = new File("target/updates");
        updates.mkdirs();
        UpdateServer update = new UpdateServer(3000, updates);
        Intent hs650 = new Intent().setPackage("com.zalmevik.hs650api");
        // Binding with an intent for the hs650api package connects to this HS650PrintService
        // object under the given component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(hs650,
                new ComponentName("com.zalmevik.hs650api", "HS650PrintService"), new HS650PrintService());
        File dev = new File("target/start-dev");
        dev.mkdirs();
        new File(dev, "ttyS1").createNewFile();
        System.setProperty("serialport.dir", dev.getPath());
        Host.save("101", "127.0.0.1", "串口", "/dev/ttyS1", "38400");
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not finish the speech engine's start by itself, so the listener is
        // called with SUCCESS here.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("登录界面: " + main.getTitle()
                + " | " + text(main, R.id.login_version)
                + " | 收银机号 " + text(main, R.id.login_et_posid)
                + " | 服务器 " + text(main, R.id.login_et_serverip));
        Intent sale = Host.started(main, SaleActivity.class);
        System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
        SaleActivity screen = Robolectric.buildActivity(SaleActivity.class, sale).setup().get();
        // The receipt counts as present once _receipt is longer than one character.
        Host.runUntil(() -> screen._receipt.length() > 1);
        System.out.println("销售界面: " + text(screen, R.id.tv_shop) + " | 收银机 " + text(screen, R.id.tv_posid)
                + " | 小票 " + screen._receipt);
        update.stop();
        pos.stop();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
