/*
 * Tests the pallet screen opened by an L# scan: its name, place and article rows, date picking,
 * removal, rescans on the screen itself, and how errors in the server's reply are shown. open goes
 * through MainActivity, so the screen starts with the intent the app builds. PalletArt.parseJson
 * is also called directly to check the strings it returns.
 */
package com.alralia.pickperfector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

public class TopPalletTest extends AppTestBase {
    private TopPallet open(String label) {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_Barcode);
        scan(main, label);
        // startNext comes before settle because the pallet request begins when the screen is set
        // up; settle waits for it.
        TopPallet pallet = startNext(main, TopPallet.class);
        settle();
        return pallet;
    }

    private static View row(TopPallet pallet, int i) {
        // getChildAt counts only the rows laid out, so indexes refer to visible rows.
        return pallet.lv_Art.getChildAt(i);
    }

    @Test
    public void opensWithNamePlaceAndRows() {
        TopPallet pallet = open("L#1001");
        assertEquals("#1001", pallet.tv_PalletName.getText().toString());
        assertEquals("A-01-2", pallet.tv_PalletPlace.getText().toString());
        assertEquals(2, pallet.lv_Art.getCount());
        assertEquals("Минерална вода 1.5 л 3800011000011", text(row(pallet, 0), R.id.tv_Html));
        assertEquals("2027-03-31", text(row(pallet, 0), R.id.tv_Date));
    }

    @Test
    public void emptyPalletShowsTP101() {
        // The stub holds #4321 with no articles.
        TopPallet pallet = open("L#4321");
        assertEquals(0, pallet.lv_Art.getCount());
        alert("Грешка TP101", "Палето е празно!");
    }

    @Test
    public void replyThatIsNotJsonShowsTP101() throws Exception {
        // A one-off server that answers 200 with no body, so the reply is not JSON.
        HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        blank.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        blank.start();
        // Written before open, so the app uses this address instead of the stub's.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("MainUrl", "http://127.0.0.1:" + blank.getAddress().getPort() + "/").commit();
        TopPallet pallet = open("L#1001");
        alert("Грешка TP101", "");
        assertEquals(0, pallet.lv_Art.getCount());
        blank.stop(0);
    }

    @Test
    public void scansSwitchPalletSetPlaceAndAddArticles() {
        TopPallet pallet = open("L#1001");
        // Rescans are handled on the screen itself. L# switches the pallet, and L^ sets its place.
        // An article code adds a row to the switched pallet, and an unknown code leaves the list
        // as it was.
        pallet.findViewById(R.id.iv_Add).performClick();
        scan(pallet, "L#1002");
        settle();
        assertEquals("#1002", pallet.tv_PalletName.getText().toString());
        pallet.findViewById(R.id.iv_Add).performClick();
        scan(pallet, "L^B-07-1");
        settle();
        assertEquals("B-07-1", pallet.tv_PalletPlace.getText().toString());
        pallet.findViewById(R.id.iv_Add).performClick();
        scan(pallet, "3800013000013");
        settle();
        assertEquals(1, pallet.lv_Art.getCount());
        assertEquals("Бисквити какао 3800013000013", text(row(pallet, 0), R.id.tv_Html));
        pallet.findViewById(R.id.iv_Add).performClick();
        scan(pallet, "999");
        alert("Грешка TP102", "unknown barcode 999");
        assertEquals(1, pallet.lv_Art.getCount());
    }

    @Test
    public void rowDateIsPickedAndSent() {
        TopPallet pallet = open("L#1001");
        // The text, the date and the date button each open a date picker.
        for (int id : new int[]{R.id.tv_Html, R.id.tv_Date, R.id.btn_Date}) {
            row(pallet, 1).findViewById(id).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January and the row shows 2028-01-09; the other row keeps
        // its date.
        picker.updateDate(2028, 0, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2028-01-09", text(row(pallet, 1), R.id.tv_Date));
        assertEquals("2027-03-31", text(row(pallet, 0), R.id.tv_Date));
    }

    @Test
    public void removeAsksFirst() {
        TopPallet pallet = open("L#1001");
        row(pallet, 0).findViewById(R.id.btn_Remove).performClick();
        // No keeps both rows. Yes removes the first row, leaving the second at index 0.
        alert("Премахване", "Искате ли да премахнете").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, pallet.lv_Art.getCount());
        row(pallet, 0).findViewById(R.id.btn_Remove).performClick();
        alert("Премахване", "Минерална вода").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, pallet.lv_Art.getCount());
        assertEquals("Сок портокал 1 л 3800012000012", text(row(pallet, 0), R.id.tv_Html));
    }

    @Test
    public void finishCloses() {
        TopPallet pallet = open("L#1001");
        pallet.findViewById(R.id.btn_Finish).performClick();
        assertTrue(pallet.isFinishing());
    }

    @Test
    public void parseJsonReportsEmptyAndBadReplies() {
        // parseJson returns "" on success and the empty-pallet text when there is no art array.
        // For a bad object it returns the JSON error, then the object after a <br>. The failing
        // cases leave arts empty.
        assertEquals("", PalletArt.parseJson("{\"art\":[{\"IdSch\":\"1\",\"ExpDate\":\"\",\"Html\":\"a\"}]}"));
        assertEquals("Палето е празно!", PalletArt.parseJson("{\"place\":\"\"}"));
        assertEquals("No value for ExpDate<br>{\"IdSch\":\"1\"}", PalletArt.parseJson("{\"art\":[{\"IdSch\":\"1\"}]}"));
        assertEquals(0, PalletArt.arts.size());
    }
}
