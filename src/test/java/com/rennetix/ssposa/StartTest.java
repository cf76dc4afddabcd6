/*
 * With no posid saved, MainActivity shows the version and the saved server as ip:port with an
 * empty posid field. It then tries to log in by itself and fails.
 */
package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginScreenShowsVersionAndSavedSettingsThenLogsInByItself() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        Host.context().getSharedPreferences("config", 0).edit().putString("serverip", "127.0.0.10")
                .putInt("serverport", 7281).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech engine's start is completed by hand with SUCCESS. Chinese was made available
        // first, and the test expects it to be the chosen language.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("当前版本:1.0", Host.text(activity, R.id.login_version));
        assertEquals("127.0.0.10:7281", Host.text(activity, R.id.login_et_serverip));
        assertEquals("", Host.text(activity, R.id.login_et_posid));
        Host.runUntil(() -> "本机号或服务器地址异常！！！".equals(ShadowToast.getTextOfLatestToast()), 500);
        assertEquals(Locale.CHINESE, speech.getCurrentLanguage());
        // The spoken text is worded differently from the toast.
        assertEquals("收银机号或服务器地址异常", speech.getLastSpokenText());
    }
}
