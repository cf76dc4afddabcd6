package com.rennetix.ssposa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import posserver.PosServer;

/**
 * The host's part in the tests: runs the main looper while the app's own threads work, and reads
 * what the screens show.
 */
class Host {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs due main-looper work (and, with stepMillis > 0, moves the clock) until done holds. */
    static void runUntil(BooleanSupplier done, long stepMillis) {
        // A wall-clock limit of 20 s for the whole wait. Passing it fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (stepMillis > 0) {
                // idleFor moves the fake clock, so delayed posts run. idle() runs only work that
                // is already due.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMillis));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // Gives the app's background threads real time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void runUntil(BooleanSupplier done) {
        runUntil(done, 0);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the newest alert, or "" when the newest dialog is not a showing alert. */
    static String alert() {
        Dialog d = dialog();
        // Dialogs may be AndroidX or platform alerts, so both kinds are accepted.
        if (!(d instanceof AlertDialog || d instanceof android.app.AlertDialog) || !d.isShowing()) {
            return "";
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void clickAlert(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which))
                .performClick();
        // Runs the work the click posted, such as dismissal and follow-up steps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A scanner: the code, then Enter. */
    static void scan(TextView field, String code) {
        field.setText(code);
        // A full key press, down then up, as a scanner sends it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Lets time pass until the activity starts another of the given class; returns its intent. */
    static Intent started(Activity from, Class<?> cls) {
        runUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(cls.getName());
        }, 100);
        // The get call removes the intent, unlike peek, so a later call sees the next start.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The login screen, after its automatic login with the saved settings has run. */
    static MainActivity loginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the automatic-login dialog to close, then runs 2.1 s of delayed main-looper
        // work.
        runUntil(() -> !MainActivity.myDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        return main;
    }

    static void login(MainActivity main, String posid, String server) {
        ((EditText) main.findViewById(R.id.login_et_posid)).setText(posid);
        ((EditText) main.findViewById(R.id.login_et_serverip)).setText(server);
        main.findViewById(R.id.login_sign_in).performClick();
    }

    /** Logs in to the server with the printer configured; the sale screen, its receipt open. */
    static SaleActivity openSale(PosServer pos, String printtype, String printname, String baud) {
        // Saved before the login screen is built, because it reads these settings as it starts.
        save("", "", printtype, printname, baud);
        MainActivity main = loginScreen();
        login(main, "101", "127.0.0.1:" + pos.port());
        Intent sale = started(main, SaleActivity.class);
        SaleActivity screen = Robolectric.buildActivity(SaleActivity.class, sale).setup().get();
        // Waits until the sale screen holds a receipt number.
        runUntil(() -> screen._receipt.length() > 1);
        return screen;
    }

    /** Runs until the newest dialog is a shown one holding the view id. */
    static Dialog dialogWith(int id) {
        runUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null, 50);
        return dialog();
    }

    static void addRow(SaleActivity screen, String code) {
        int rows = screen.listsale.size();
        scan(screen.edinput, code);
        // Waits for exactly one new row. A scan that adds no row ends in the 20 s timeout.
        runUntil(() -> screen.listsale.size() == rows + 1);
    }

    /** Pays the open receipt with a pay code that the billing stand-in approves. */
    static void pay(SaleActivity screen, String payCode) {
        screen.findViewById(R.id.btn_pay).performClick();
        Dialog pay = dialogWith(R.id.pay_input);
        // Approved before the scan, so the server already knows the code when the app asks.
        PosServer.approvePayCode(payCode);
        scan(pay.findViewById(R.id.pay_input), payCode);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void save(String posid, String server, String printtype, String printname, String baud) {
        // Mode 0 is private. commit() writes before returning, so the activity built next reads
        // these values.
        context().getSharedPreferences("config", 0).edit().putString("posid", posid).putString("serverip", server)
                .putString("printtype", printtype).putString("printname", printname).putString("printbaud", baud)
                .commit();
    }
}
