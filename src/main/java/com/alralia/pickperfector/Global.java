/*
 * Holds app-wide static state and the dialog helpers that worker threads call. loadSettings fills
 * the warehouse id and the server address from the "settings" preferences, and saveSettings writes
 * them back. Internet.postPars reads DEVICE_ID and g_IdSkld into every request, so the settings
 * must be loaded before any request is built. messageBox, myToast and WaitDlg move to the UI
 * thread through the given Activity. myDialog builds its dialog directly, so its caller must
 * already be on the UI thread.
 */
package com.alralia.pickperfector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * App-wide state (device, version, user, settings) and the dialogs that worker threads show.
 */
public class Global {
    /**
     * Sent as DeviceId in every request body by Internet.postPars.
     */
    public static String DEVICE_ID = "";
    public static String APP_VERSION = "";
    /**
     * Default server address: this machine, on the warehouse server's default port.
     */
    static final String DEFAULT_URL = "http://127.0.0.1:8765/";
    /**
     * Replaced by loadSettings from the "MainUrl" key, and written back by saveSettings; tests
     * point it at their stub server through that same key.
     */
    private static String MAIN_URL = DEFAULT_URL;

    /**
     * g_IdSkld goes into every request as IdSkld.
     */
    public static class UserInfo {
        public static String g_IdSkld = "";
        public static String g_UserName = "";
    }

    public static String getMAIN_URL() {
        return MAIN_URL;
    }

    /**
     * Reads the warehouse id and the server address from the app's settings.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The fallback "101" applies only when the key is missing; a stored empty string is kept
        // as it is.
        UserInfo.g_IdSkld = sp.getString("IdSkld", "101");
        MAIN_URL = sp.getString("MainUrl", DEFAULT_URL);
    }

    public static void saveSettings(Context context) {
        // apply() writes to disk in the background, but the in-memory preferences show the new
        // values at once.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("IdSkld", UserInfo.g_IdSkld)
                .putString("MainUrl", MAIN_URL)
                .apply();
    }

    /**
     * Formats v with the given number of decimals; with trimZeros, trailing zeros and a trailing
     * point are dropped, so 12.0 gives "12" and 2.50 gives "2.5".
     */
    public static String doubleToStr(double v, int decimals, boolean trimZeros) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 rounded HALF_UP to two
        // decimals gives 2.68. new BigDecimal(double) would see 2.67499… and give 2.67.
        BigDecimal bd = BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP);
        // stripTrailingZeros turns 12.00 into 1.2E+1, and toPlainString brings it back to "12".
        // Without trimZeros, 12.5 with 2 decimals stays "12.50".
        return trimZeros ? bd.stripTrailingZeros().toPlainString() : bd.toPlainString();
    }

    /**
     * An alert with the HTML text and OK; callable from any thread.
     */
    public static void messageBox(Activity activity, Context context, String title, String html) {
        // When called from a worker thread, this posts the dialog and returns before it is shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null listener on OK just dismisses the alert.
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void myToast(Activity activity, Context context, String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public interface OnDialogResult {
        void OnDialogResult(boolean res);
    }

    /**
     * A yes/no alert with the HTML text: yes gives true, no gives false.
     */
    public static void myDialog(Context context, String title, String html, OnDialogResult result) {
        // Unlike messageBox, there is no UI-thread hop here. Each button's callback runs on the UI
        // thread. Closing the dialog with back or an outside tap calls neither branch.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("Да", (dialog, which) -> result.OnDialogResult(true))
                .setNegativeButton("Не", (dialog, which) -> result.OnDialogResult(false))
                .show();
    }

    /**
     * The wait layout, shown while a request runs. Its callers are worker threads, so the dialog
     * is shown and dismissed on the UI thread, in that order.
     */
    public static class WaitDlg {
        private final Activity activity;
        /**
         * Assigned inside the posted runnable. When the constructor and hide are both called from
         * a worker thread, hide's dismissal is queued behind that runnable, so dismiss sees the
         * dialog set.
         */
        private AlertDialog dialog;

        public WaitDlg(Activity activity, Context context) {
            this.activity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable, so back can't close it; it stays until hide runs.
                    dialog = new AlertDialog.Builder(context)
                            .setView(R.layout.wait)
                            .setCancelable(false)
                            .show();
                }
            });
        }

        public void hide() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }
}
