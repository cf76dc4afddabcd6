package com.rennetix.ssposa.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts from any thread: the toast is always shown on the main thread.
 */
public class ToastUtil {

    public static void showShort(final Context context, final String msg) {
        // Posting to the main looper lets worker threads call this. The toast appears later, not
        // before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
