/*
 * Shows the articles on one pallet, identified by the "palletName" intent extra, and changes them
 * through scanned codes. Every action, whether loading, adding, deleting, setting a date or
 * setting an address, posts the "getPallet" command with IdPallet and an optional subCommand on a
 * worker thread. Every reply that is not an error goes to analizRx, which updates palletPlace and
 * refills the static PalletArt.arts list through PalletArt.parseJson. refreshArtList then rebuilds
 * the ListView on the UI thread. palletName is state shared by all requests and is replaced when a
 * pallet code is scanned.
 */
package com.alralia.pickperfector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TopPallet extends AppCompatActivity {
    ListView lv_Art;
    TextView tv_PalletName, tv_PalletPlace;
    ActivityResultLauncher<Intent> scanResultLauncher;
    Activity ACTIVITY = this;
    Context CONTEXT = this;
    /**
     * palletName goes into every request as IdPallet. palletPlace is only displayed, and is
     * refreshed from replies that carry "place".
     */
    String palletName, palletPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_palet);
        lv_Art = findViewById(R.id.lv_Art);
        // The pallet name goes into the view that has the tv_CarmenName id in the dialog_palet
        // layout.
        tv_PalletName = findViewById(R.id.tv_CarmenName);
        tv_PalletPlace = findViewById(R.id.tv_PalletPlace);
        View btn_Finish = findViewById(R.id.btn_Finish);
        btn_Finish.setOnClickListener(v->{
            finish();
        });
        View iv_Add = findViewById(R.id.iv_Add);
        iv_Add.setOnClickListener(v->{
            scanBarcode();
        });

        scanResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                ScanIntentResult intentResult = ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());
                if (intentResult.getContents() == null) {
                    Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
                } else {
                    String barcode = intentResult.getContents();
                    // "L#" opens another pallet, "L^" sets the pallet address, anything else is an article
                    if (barcode.startsWith("L#")){
                        // substring(1) removes only the leading character, so "L#12" sets
                        // palletName to "#12". The list is then reloaded for that pallet.
                        palletName = barcode.substring(1);
                        getPalletArtList();
                    }else if (barcode.startsWith("L^")){
                        // substring(2) removes both prefix characters, so "L^A3" sends "A3" as the
                        // address.
                        setPalletAddress(barcode.substring(2));
                    } else addArt(barcode);
                }
            } else Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
        });
        palletName = getIntent().getStringExtra("palletName");
        // Loads the list once on start; later loads happen only after scans or row actions.
        getPalletArtList();
    }
    /**
     * Called on worker threads. "place" is optional, and palletPlace keeps its previous value when
     * the reply has none. A reply that is not JSON is reported by PalletArt.parseJson below.
     */
    private void analizRx(String rx) {
        try {
            JSONObject jobj = new JSONObject(rx);
            if (jobj.has("place")) palletPlace = jobj.getString("place");
        } catch (JSONException ignored) {
        }
        // An empty string from parseJson means success; any other value is the message shown to
        // the user.
        String err = PalletArt.parseJson(rx);
        if (!err.isEmpty()) {
            Global.messageBox(
                    ACTIVITY,
                    CONTEXT,
                    "Грешка TP101",
                    err
            );
        }
        // Runs even when parsing failed, so the list shows whatever PalletArt.arts holds at that
        // point.
        refreshArtList();
    }
    /**
     * Sends the scanned code with subCommand "addArt". The reply is the pallet's updated content,
     * which replaces the list.
     */
    private void addArt(String barcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("IdPallet", palletName);
                pars.put("subCommand", "addArt");
                pars.put("barcode", barcode);
                // All pallet actions use the "getPallet" command with null as the second postPars
                // argument; only subCommand and its extra parameters differ.
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getPallet",null, pars));
                waitDlg.hide();
                // A reply containing "error" in any letter case is shown raw and leaves the list
                // unchanged.
                if (!rx.toLowerCase().contains("error")) {
                        analizRx(rx);
                   } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TP102",
                            rx
                    );
                }
            }
        }).start();
    }
    /**
     * Public, and identifies the row to remove only by art.getIdSch(); the refreshed list comes
     * from the reply.
     */
    public void deleteArt(PalletArt.Art art) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("IdPallet", palletName);
                pars.put("subCommand", "delArt");
                pars.put("IdSch",art.getIdSch());
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getPallet",null, pars));
                waitDlg.hide();
                if (!rx.toLowerCase().contains("error")) {
                    analizRx(rx);
                } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TP103",
                            rx
                    );
                }
            }
        }).start();
    }
    /**
     * Sends whatever art.getDate() currently returns as ExpDate, so the caller must set the date
     * on art before calling.
     */
    public void setExpDate(PalletArt.Art art) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("IdPallet", palletName);
                pars.put("subCommand", "setExpDate");
                pars.put("IdSch", art.getIdSch());
                pars.put("ExpDate", art.getDate());
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getPallet",null, pars));
                waitDlg.hide();
                if (!rx.toLowerCase().contains("error")) {
                    analizRx(rx);
                } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TP104",
                            rx
                    );
                }
            }
        }).start();
    }
    /**
     * Receives the address with the "L^" prefix already removed. A reply carrying "place" updates
     * the header through analizRx.
     */
    private void setPalletAddress(String barcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("IdPallet", palletName);
                pars.put("subCommand", "setAddress");
                pars.put("Address", barcode);
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getPallet",null, pars));
                waitDlg.hide();
                if (!rx.toLowerCase().contains("error")) {
                    analizRx(rx);
                } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TP105 ",
                            rx
                    );
                }
            }
        }).start();

    }
    /**
     * Sends no subCommand, so the request only fetches the pallet; the scan handler also uses it
     * to switch pallets.
     */
    private void getPalletArtList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("IdPallet", palletName);
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getPallet",null, pars));
                waitDlg.hide();
                if (!rx.toLowerCase().contains("error")) {
                    analizRx(rx);
                } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TP103 ",
                            rx
                    );
                }
            }
        }).start();
    }
    /**
     * Same scanner setup as the boxing screen: custom Capture activity, beep, locked orientation,
     * with the result handled in the launcher's callback.
     */
    private void scanBarcode() {
        ScanOptions options = new ScanOptions();
        options.setPrompt("(c)2023-2024 Sample Works, made by Alex Example");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        options.setCaptureActivity(Capture.class);
        scanResultLauncher.launch(new ScanContract().createIntent(CONTEXT, options));
    }
    public void refreshArtList(){
        // Callers are worker threads, so the view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter over the static PalletArt.arts list is built on every refresh
                // instead of notifying the old one.
                PalletArt.ArtAdapter artAdapter = new PalletArt.ArtAdapter(CONTEXT, R.layout.art_pallet_list_row, PalletArt.arts);
                lv_Art.setAdapter(artAdapter);
                lv_Art.invalidateViews();
                tv_PalletName.setText(palletName);
                tv_PalletPlace.setText(palletPlace);
            }
        });
    }
}
