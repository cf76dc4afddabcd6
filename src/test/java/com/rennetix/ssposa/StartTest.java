package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenShowsVersionAndSavedSettingsThenLogsInByItself() {
        Host.context().getSharedPreferences("config", 0).edit().putString("serverip", "127.0.0.10")
                .putInt("serverport", 7281).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("当前版本:1.0", Host.text(activity, R.id.login_version));
        assertEquals("127.0.0.10:7281", Host.text(activity, R.id.login_et_serverip));
        assertEquals("", Host.text(activity, R.id.login_et_posid));
        Host.runUntil(() -> "本机号或服务器地址异常！！！".equals(ShadowToast.getTextOfLatestToast()), 500);
    }
}
