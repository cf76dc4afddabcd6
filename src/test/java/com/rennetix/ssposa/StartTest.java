package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenShowsVersionAndLogsInByItself() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("当前版本:1.0", ((TextView) activity.findViewById(R.id.login_version)).getText().toString());
        long end = System.currentTimeMillis() + 10000;
        while (!"本机号或服务器地址异常！！！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("本机号或服务器地址异常！！！", ShadowToast.getTextOfLatestToast());
    }
}
