/*
 * Tests the boxing screen that a Carmen: scan opens from MainActivity. The screen shows a customer
 * header and one row per returned article, each with a count field and a debt line, and it accepts
 * scans of its own. open goes through the real scan, so the screen gets the server's data. row
 * reads one article row, and scanOn hands a code to the screen's own scanner.
 */
package com.alralia.pickperfector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TopBoxingTest extends AppTestBase {
    private TopBoxing open() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_Barcode);
        scan(main, "Carmen:BX2001");
        settle();
        // settle first, so the customer request has answered and the screen has been started.
        return startNext(main, TopBoxing.class);
    }

    private static View row(TopBoxing boxing, int i) {
        // Rows are the children of linearLayout, in the order the articles arrive.
        return ((LinearLayout) boxing.findViewById(R.id.linearLayout)).getChildAt(i);
    }

    private static void scanOn(TopBoxing boxing, String text) {
        boxing.findViewById(R.id.iv_Add).performClick();
        scan(boxing, text);
    }

    @Test
    public void opensWithCustomerAndRows() {
        TopBoxing boxing = open();
        assertEquals("Кармен Маркет ООД", text(boxing.getWindow().getDecorView(), R.id.tv_CarmenName));
        assertEquals(3, ((LinearLayout) boxing.findViewById(R.id.linearLayout)).getChildCount());
        assertEquals("Сок портокал 1 л", text(row(boxing, 1), R.id.labelTextView));
        assertEquals("3", text(row(boxing, 1), R.id.valueEditText));
        assertEquals("Мария Колева ще дължи 0 бр.", text(row(boxing, 1), R.id.tv_Text));
    }

    @Test
    public void badDataShowsTB103OrTB101AndCloses() {
        // The first case has no article array and gives TB103; the second has a fractional count
        // of 2.5 and gives TB101.
        String[][] cases = {{"{\"carmen\":\"A\",\"ime\":\"B\"}", "Грешка TB103 "},
                {"{\"carmen\":\"A\",\"ime\":\"B\",\"art\":[{\"id\":\"1\",\"name\":\"N\",\"kol\":\"2.5\"}]}", "Грешка TB101"}};
        for (String[] c : cases) {
            Intent intent = new Intent(startMain(), TopBoxing.class).putExtra("data", c[0]);
            // Only create(): the error and the finish both happen during onCreate.
            TopBoxing boxing = Robolectric.buildActivity(TopBoxing.class, intent).create().get();
            // Empty text matches any message under the title; the TB103 title has a trailing
            // space.
            alert(c[1], "");
            assertTrue(boxing.isFinishing());
        }
    }

    @Test
    public void typedCountUpdatesDebt() {
        TopBoxing boxing = open();
        ((EditText) row(boxing, 0).findViewById(R.id.valueEditText)).setText("2");
        assertEquals("Мария Колева ще дължи 3 бр.", text(row(boxing, 0), R.id.tv_Text));
        ((EditText) row(boxing, 0).findViewById(R.id.valueEditText)).setText("12345678901");
        assertEquals("Мария Колева ще дължи 5 бр.", text(row(boxing, 0), R.id.tv_Text));
    }

    @Test
    public void carmenScanSendsEveryRowAndOkCloses() {
        TopBoxing boxing = open();
        ((EditText) row(boxing, 0).findViewById(R.id.valueEditText)).setText("4");
        ((EditText) row(boxing, 2).findViewById(R.id.valueEditText)).setText("0");
        // Scanning the same customer code again sends every row: the typed 4 and 0, and the
        // untouched row's prefilled 3.
        scanOn(boxing, "Carmen:BX2001");
        AlertDialog done = alert("Готово", "Минерална вода 1.5 л: върнати 4 от 5\nСок портокал 1 л: върнати 3 от 3\nБисквити какао: върнати 0 от 2");
        // OK on the summary closes the screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(boxing.isFinishing());
    }

    @Test
    public void nonNumericCountIsRefused() {
        TopBoxing boxing = open();
        ((EditText) row(boxing, 1).findViewById(R.id.valueEditText)).setText("-");
        // Counted before the scan. An equal count afterwards shows that a non-numeric count sends
        // nothing.
        int sent = requests();
        scanOn(boxing, "Carmen:BX2001");
        alert("Грешка", "Моля, въведете брой за\nСок портокал 1 л");
        assertEquals(sent, requests());
    }

    @Test
    public void invoiceAsksFirstAndOtherCodesAreUnknown() {
        TopBoxing boxing = open();
        int sent = requests();
        // An invoice number first asks for confirmation. No sends nothing; Yes sends it, and OK on
        // the result closes the screen.
        scanOn(boxing, "1000004711");
        alert("Внимание", "фактура № 1000004711").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(sent, requests());
        scanOn(boxing, "1000004711");
        alert("Внимание", "Мария Колева иска ли").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert("Резултат", "Стоката по фактура № 1000004711").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(boxing.isFinishing());
        // A code that is neither a customer code nor an invoice number only shows a toast.
        scanOn(boxing, "12345");
        assertEquals("Непознат баркод", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishCloses() {
        TopBoxing boxing = open();
        boxing.findViewById(R.id.btn_Finish).performClick();
        assertTrue(boxing.isFinishing());
    }
}
