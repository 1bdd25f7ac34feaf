/*
 * Drives MainActivity against the stub warehouse server and checks what the user sees: the
 * toolbar, the article list, the picking dialog and the alerts. Each test starts through
 * startMain, then uses private helpers. refresh chooses a menu item and waits for a row count, and
 * pick opens the picking dialog on the first article. press joins the two with an alert check, and
 * answer fills a number dialog. The expected strings depend on the data the stub server is started
 * with.
 */
package com.alralia.pickperfector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsWithUserName() {
        MainActivity main = startMain();
        // The subtitle holds the user name the server returns for DEVICE.
        assertEquals("Perf v.1.0", main.toolbar.getTitle().toString());
        assertEquals("Иван Петров", main.toolbar.getSubtitle().toString());
        assertEquals(5, main.toolbar.getMenu().size());
    }

    @Test
    public void startWithoutPermissionsFinishes() {
        // Built without startMain, so no permission is granted and the toast names the first
        // missing one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("permissionNeeded: android.permission.READ_PHONE_STATE", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownDeviceShowsItsIdAndMA100() {
        // Overwrites the id that startServer set, so the stub doesn't know this device; the
        // subtitle then shows the raw id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "stranger");
        MainActivity main = startMain();
        assertEquals("stranger", main.toolbar.getSubtitle().toString());
        // The trailing space in the title is part of the match, since alerts compares titles with
        // equals.
        alert("Грешка MA100 ", "unknown device stranger");
    }

    @Test
    public void refreshListsEveryArticle() {
        MainActivity main = startMain();
        refresh(main, R.id.menu_Refresh, 3);
        // getView with no recycled view builds the row as the list would; its text begins with the
        // article name, then a status line.
        TextView row = (TextView) main.lv_DocList.getAdapter().getView(0, null, main.lv_DocList);
        assertTrue(row.getText().toString().startsWith("Минерална вода 1.5 л\nСтатус: Нова"));
    }

    @Test
    public void statusListsPickedAndPullRepeatsIt() throws Exception {
        MainActivity main = startMain();
        refresh(main, R.id.menu_Status, 1);
        assertEquals("12", TopArt.arts.get(0).getId());
        // After pause and resume the list is empty, so only the pull-to-refresh listener fills it
        // again.
        mainController.pause().resume();
        assertEquals(0, main.lv_DocList.getCount());
        // SwipeRefreshLayout has no public call that runs its listener as a pull does, so the test
        // reads the private mListener field and calls onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.pullToRefresh)).onRefresh();
        settle();
        assertEquals(1, main.lv_DocList.getCount());
        assertEquals("12", TopArt.arts.get(0).getId());
    }

    @Test
    public void scansAreDispatchedByPrefix() {
        MainActivity main = startMain();
        // L# opens a pallet, and L^ places the pallet scanned before it. Carmen: opens boxing with
        // the customer data, and digits look up one article. A null scan only toasts, and an
        // unknown code gives a parse error.
        scanWith(main, "L#1001");
        assertEquals("#1001", startedIntent(main, TopPallet.class).getStringExtra("palletName"));
        scanWith(main, "L^A-01-2");
        alert("", "Пале #1001 на адрес A-01-2");
        scanWith(main, "Carmen:BX2001");
        settle();
        assertTrue(startedIntent(main, TopBoxing.class).getStringExtra("data").contains("\"carmen\":\"Кармен Маркет ООД\""));
        scanWith(main, "3800013000013");
        settle();
        assertEquals(1, main.lv_DocList.getCount());
        assertEquals("13", TopArt.arts.get(0).getId());
        scanWith(main, null);
        assertEquals("Opps...", ShadowToast.getTextOfLatestToast());
        scanWith(main, "0000");
        alert("Error parseJson:01", "Няма артикули за 0000");
    }

    @Test
    public void addressIconScanSetsTheArticlesAddress() {
        MainActivity main = startMain();
        refresh(main, R.id.menu_Refresh, 3);
        // The address icon opens the scanner; the part after the colon becomes the article's
        // address.
        pick(main, "", "").findViewById(R.id.iv_SetAddress).performClick();
        scan(main, "Petrenko:B-02-3");
        alert("", "Адрес на Минерална вода 1.5 л: B-02-3");
    }

    @Test
    public void palletNumberFrom1000To9999OpensThePallet() {
        MainActivity main = startMain();
        // Answers below 1000, above 9999 or not numeric start nothing; a valid number is passed on
        // prefixed with #.
        for (String n : new String[]{"999", "10000", "12ab"}) {
            answer(main, R.id.menu_Pallet, n);
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        answer(main, R.id.menu_Pallet, "1234");
        assertEquals("#1234", startedIntent(main, TopPallet.class).getStringExtra("palletName"));
    }

    @Test
    public void warehouseIdFrom100To999IsKeptAndUsed() {
        MainActivity main = startMain();
        // answer returns the prefilled text, so each call also checks the id kept before it.
        assertEquals("101", answer(main, R.id.menu_Skld, "102"));
        // With warehouse 102 the stub returns two articles, the first with id 21.
        refresh(main, R.id.menu_Refresh, 2);
        assertEquals("21", TopArt.arts.get(0).getId());
        // 99 is out of range, so the dialog keeps 102.
        assertEquals("102", answer(main, R.id.menu_Skld, "99"));
        assertEquals("102", Global.UserInfo.g_IdSkld);
        // Clearing the in-memory id and starting again shows that 102 comes back from the saved
        // settings.
        Global.UserInfo.g_IdSkld = "";
        assertEquals("102", answer(startMain(), R.id.menu_Skld, ""));
    }

    @Test
    public void pickingButtonsSendTheirCommands() throws Exception {
        MainActivity main = startMain();
        refresh(main, R.id.menu_Refresh, 3);
        // The server's reply appears in a Резултат alert with the article's new totals; each later
        // step checks how these totals build up.
        pick(main, "3", "5").findViewById(R.id.btn_Ok).performClick();
        alert("Резултат", "статус Наредено, наредено 23,");
        // Menu item 0 clicks nothing; this only waits for the list that the command reloaded.
        refresh(main, 0, 3);
        Dialog d = pick(main, "1", "");
        ((CheckBox) d.findViewById(R.id.cb_PickAll)).setChecked(true);
        d.findViewById(R.id.btn_Ok).performClick();
        alert("Резултат", "статус Наредено Всичко, наредено 29,");
        press(main, "2", "1", R.id.btn_Finish, "статус Ревизия, наредено 29, ревизия 13,");
        press(main, "", "4", R.id.btn_Special, "статус Ревизия, наредено 29, ревизия 13, специално 4");
        // The status buttons take empty fields. After Качено with 9 and 9, the totals are
        // unchanged, so these buttons don't add the typed quantities.
        press(main, "", "", R.id.btn_StatusSvalen, "статус Свалено,");
        press(main, "9", "9", R.id.btn_StatusKacheno, "статус Качено, наредено 29, ревизия 13, специално 4");
        refresh(main, 0, 3);
        Dialog last = pick(main, "", "2");
        // Counted before the click, so holding the server shows exactly one more wait dialog.
        int waits = waitDialogs();
        // While this block holds the server's monitor, its reply is held back, so the test can
        // look at the app mid-request. Calling settle in here would never return, since the worker
        // can't end.
        synchronized (server) { // the server answers nothing while this is held
            last.findViewById(R.id.btn_Ok).performClick();
            // Gives the worker time to post the wait dialog; idle() shows it without waiting for
            // workers.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(waits + 1, waitDialogs()); // the list waits for the command's reply
        }
        // Once the block ends, the reply arrives and the reloaded list shows the new total in the
        // row.
        alert("Резултат", "наредено 31,");
        TextView row = (TextView) main.lv_DocList.getAdapter().getView(0, null, main.lv_DocList);
        assertTrue(row.getText().toString().contains("наредено: 31,"));
    }

    /** Once the list is back, picks the first article with these fields and presses the button. */
    private static void press(MainActivity main, String boxes, String units, int button, String result) {
        refresh(main, 0, 3);
        pick(main, boxes, units).findViewById(button).performClick();
        alert("Резултат", result);
    }

    @Test
    public void zeroOrNegativeQuantityIsRefused() {
        MainActivity main = startMain();
        refresh(main, R.id.menu_Refresh, 3);
        for (int button : new int[]{R.id.btn_Ok, R.id.btn_Finish, R.id.btn_Special}) {
            // -1 boxes with 5 units is refused by each quantity button, and the row's totals stay
            // at 0.
            pick(main, "-1", "5").findViewById(button).performClick();
            refresh(main, 0, 3);
        }
        assertEquals(3, alerts("Грешка", "Некоректно количество").size());
        TextView row = (TextView) main.lv_DocList.getAdapter().getView(0, null, main.lv_DocList);
        assertTrue(row.getText().toString().contains("наредено: 0, ревизия: 0, специално: 0"));
    }

    @Test
    public void badJsonShowsParseError() {
        MainActivity main = startMain();
        // Calls the parser directly with an article that has no NameBgl. The alert quotes the JSON
        // error and the offending object, and the list ends empty.
        TopArt.parseJson(main, main, "{\"art\":[{\"IdArt\":\"1\"}]}");
        alert("Error parseJson:02", "No value for NameBgl\n{\"IdArt\":\"1\"}");
        assertEquals(0, TopArt.arts.size());
    }

    @Test
    public void articleHelpers() {
        TopArt.arts.clear();
        for (String id : new String[]{"10", "9", "2"}) {
            TopArt.Art a = new TopArt.Art();
            a.setId(id);
            TopArt.arts.add(a);
        }
        // Ids sort as numbers: 2, 9, 10. As text, "10" would come before "2".
        TopArt.resortArts();
        assertEquals("2", TopArt.arts.get(0).getId());
        assertEquals("10", TopArt.arts.get(2).getId());

        TopArt.Art art = new TopArt.Art();
        String[] codes = {"A", "B"};
        double[] boxes = {2.75, 0};
        for (int i = 0; i < 2; i++) {
            TopArt.Barcode b = new TopArt.Barcode();
            b.setCode(codes[i]);
            b.setBox(boxes[i]);
            art.barcodes.add(b);
        }
        // A box of 2.75 gives 2, so the box count is truncated. A box of 0 gives 1, and an unknown
        // code gives -1.
        assertEquals(2, art.barcodeGetBox("A"));
        assertEquals(1, art.barcodeGetBox("B"));
        assertEquals(-1, art.barcodeGetBox("C"));
        assertEquals("<b>A</b> x 2.75; <b>B</b> x 0; ", art.barcodeToString());
        // Without trimZeros the scale stays, so 12.5 with 2 decimals is "12.50".
        assertEquals("12.50", Global.doubleToStr(12.5, 2, false));
    }

    private static void scanWith(MainActivity main, String text) {
        shadowOf(main).clickMenuItem(R.id.menu_Barcode);
        scan(main, text);
    }

    private static Intent startedIntent(MainActivity main, Class<?> type) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Chooses the menu item (0: none) and waits for the list to hold that many rows. */
    private static void refresh(MainActivity main, int menuItem, int rows) {
        if (menuItem != 0) shadowOf(main).clickMenuItem(menuItem);
        settle();
        assertEquals(rows, main.lv_DocList.getCount());
    }

    /** Taps the first article and fills the picking dialog's box and unit fields. */
    private static Dialog pick(MainActivity main, String boxes, String units) {
        // performItemClick with a null view still calls the item listener for position 0.
        main.lv_DocList.performItemClick(null, 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(TopArt.arts.get(0).getName(), ((TextView) d.findViewById(R.id.tv_CarmenName)).getText().toString());
        ((EditText) d.findViewById(R.id.et_QuantityBox)).setText(boxes);
        ((EditText) d.findViewById(R.id.et_QuantityBroj)).setText(units);
        return d;
    }

    /** Types the answer into the menu item's number dialog and presses OK; returns the prefilled text. */
    private static String answer(MainActivity main, int menuItem, String text) {
        shadowOf(main).clickMenuItem(menuItem);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The number dialog's whole view is its EditText.
        EditText input = (EditText) shadowOf(d).getView();
        String prefilled = input.getText().toString();
        input.setText(text);
        // settle after OK, so any request the answer sends has finished before the caller checks.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return prefilled;
    }
}
