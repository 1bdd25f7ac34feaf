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

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.WarehouseServer;

/**
 * Runs the app as its users do: the device's id and permissions, the server address setting
 * pointed at the warehouse server from stubs/ (started here on a free port, or the one given
 * with -DserverUrl=...), scans handed back as the scanner returns them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String DEVICE = "pp-device-01";
    WarehouseServer server;

    @Before
    public void startServer() throws Exception {
        String url = System.getProperty("serverUrl");
        if (url == null) {
            server = WarehouseServer.start(0, "stubs/warehouse.txt");
            url = server.url();
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit().putString("MainUrl", url).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.toolbar.getSubtitle() != null);
        return main;
    }

    /** Starts the activity that a launcher of the given one asked for. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) fail("started " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands text back to the scanner that the activity opened; null cancels the scan. */
    static void scan(Activity activity, String text) {
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!scanner.getComponent().getClassName().equals(Capture.class.getName())) fail("started " + scanner);
        shadowOf(activity).receiveResult(scanner, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Runs the main looper until the condition holds, while the app's worker threads work. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits for a shown alert with this title whose message contains the text; returns it. */
    static AlertDialog alert(String title, String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())
                        && message((AlertDialog) d).contains(text)) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? "" : m.toString();
    }

    /** The newest dialog, once no wait dialog is showing. */
    static Dialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.loader) == null);
        return ShadowDialog.getLatestDialog();
    }
}
