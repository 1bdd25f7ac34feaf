/*
 * Base for the app's Robolectric tests: each test gets a stub server and fresh settings, then
 * drives activities through helpers that wait for worker threads and the main looper. startServer
 * writes the server address under the same "settings" key that Global.loadSettings reads, before
 * any activity is built. scan and startNext each consume the next intent started for a result, so
 * they must be called in the order the app starts activities. alerts, requests and waitDialogs
 * inspect the dialogs Robolectric recorded as shown.
 */
package com.alralia.pickperfector;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.WarehouseServer;

/**
 * Runs the app as its users do: the device's id and permissions, the server address setting
 * pointed at the warehouse server from stubs/ (started here on a free port, or the one given
 * with -DserverUrl=...), scans handed back as the scanner returns them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The ANDROID_ID every test device reports. MainActivityTest expects the stub to know this id
     * and to answer MA100 for any other.
     */
    static final String DEVICE = "pp-device-01";
    WarehouseServer server;
    ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        // With -DserverUrl set, no stub is started and server stays null, so stopServer has
        // nothing to stop.
        String url = System.getProperty("serverUrl");
        if (url == null) {
            // Port 0 asks for any free port; url() gives the address to reach it.
            server = WarehouseServer.start(0, "stubs/warehouse.txt");
            url = server.url();
        }
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the address is stored before any activity starts.
        app.getSharedPreferences("settings", 0).edit().putString("MainUrl", url).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    MainActivity startMain() {
        // Without these grants MainActivity finishes with a permission toast, as
        // startWithoutPermissionsFinishes shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        // setup() runs create, start, postCreate, resume and visible; settle then waits for the
        // requests started along the way.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        settle();
        return main;
    }

    /** Starts the activity that a launcher of the given one asked for. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivityForResult removes the intent from the queue, so each started
        // activity can be taken only once. If nothing was started it returns null, and this line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) fail("started " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands text back to the scanner that the activity opened; null cancels the scan. */
    static void scan(Activity activity, String text) {
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!scanner.getComponent().getClassName().equals(Capture.class.getName())) fail("started " + scanner);
        // A cancel still carries an extra, with a null SCAN_RESULT; RESULT_OK carries the text
        // under the key the scanner library uses.
        shadowOf(activity).receiveResult(scanner, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    /**
     * Runs the main looper whenever the app's worker threads (new Thread(...), so "Thread-N") have
     * all ended, until neither has work left. Workers only post to it, so it never starts while
     * they refill a shown list.
     */
    static void settle() {
        // Each pass either idles the looper or sleeps 10 ms, so workers get about ten seconds in
        // all before the test fails.
        for (int i = 0; i < 1000; i++) {
            if (!workersAlive()) {
                // Stops only when no worker is alive and the looper has nothing due. idle() can
                // start new workers, so the loop checks both again after it.
                if (shadowOf(Looper.getMainLooper()).isIdle()) return;
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    private static boolean workersAlive() {
        // Matches the default names of unnamed Threads; threads given other names are not waited
        // for.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+"));
    }

    /** The showing alerts with this title whose message contains the text, once the app settled. */
    static List<AlertDialog> alerts(String title, String text) {
        settle();
        List<AlertDialog> found = new ArrayList<>();
        // getShownDialogs also lists dismissed dialogs, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    && message((AlertDialog) d).contains(text)) found.add((AlertDialog) d);
        }
        return found;
    }

    static AlertDialog alert(String title, String text) {
        List<AlertDialog> found = alerts(title, text);
        if (found.isEmpty()) fail("no alert " + title + ": " + text);
        // Returns the last match in the recorded list.
        return found.get(found.size() - 1);
    }

    /** How many requests the app has sent: each shows the wait dialog. */
    static int requests() {
        settle();
        return waitDialogs();
    }

    /** How many wait dialogs have been shown so far, without waiting for the app. */
    static int waitDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A wait dialog is recognised by the loader view of R.layout.wait. Dismissed ones
            // still count, so the number only grows.
            if (d.findViewById(R.id.loader) != null) n++;
        }
        return n;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String message(AlertDialog d) {
        // A null message gives "", and contains("") then matches every alert with the title, so
        // tests can check the title alone.
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? "" : m.toString();
    }
}
