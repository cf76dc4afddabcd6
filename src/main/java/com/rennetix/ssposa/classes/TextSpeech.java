/*
 * Wraps Android TextToSpeech for Chinese speech. Engine setup finishes asynchronously in onInit,
 * and until it succeeds with Chinese available, speak does nothing. A missing language pack shows
 * a toast. Each speak call flushes whatever is still queued.
 */
package com.rennetix.ssposa.classes;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class TextSpeech implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private Context context=null;
    /**
     * Stays false until onInit confirms the engine and the Chinese language, and also stays false
     * if construction throws.
     */
    private boolean lfdo=false;

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.CHINESE);
            if (result == TextToSpeech.ERROR || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                Toast.makeText(context, "无法转语音,语言包不支持中文！", Toast.LENGTH_SHORT).show();
                lfdo=false;
            }else{

                lfdo=true;
            }
        }
    }

    public TextSpeech(Context context){

        this.context=context;

        try{
            tts = new TextToSpeech(context, this);

        }catch (Exception e1) {

            lfdo=false;
        }
    }

    public void speak(String s) {

        if(lfdo){
            tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
