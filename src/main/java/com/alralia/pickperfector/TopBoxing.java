/*
 * Loads a list of articles with quantities from the JSON in the "data" intent extra, shows one
 * editable row per article, and sends the result to the server once a code is scanned. onCreate
 * registers the scan launcher and then calls analizRx, which sets carmen and ime and calls
 * addViews for each article. Each row's text watcher writes the typed count back into its Art, so
 * valueList always holds what is on screen. A scanned "Carmen:" code hands those counts to
 * sendValues, and a 10-character code goes to sendIdDoc after a confirmation. Both send on a
 * worker thread and finish the activity when the success dialog's OK is pressed.
 */
package com.alralia.pickperfector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopBoxing extends AppCompatActivity {
    private LinearLayout linearLayout;
    /**
     * Art objects in the order their rows were added; sendValues walks this list, so its order
     * sets the order of entries in the request.
     */
    private List<Art> valueList;
    private List<TextView> labelList;
    ActivityResultLauncher<Intent> scanResultLauncher;
    /**
     * Aliases of this, so anonymous classes and worker threads can hand the activity to the Global
     * helpers without writing TopBoxing.this.
     */
    Activity ACTIVITY = this;
    Context CONTEXT = this;
    /**
     * Both are set by analizRx from the intent JSON. carmen is shown as HTML in the header and
     * sent with every request; ime is inserted into the on-screen messages.
     */
    String carmen, ime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_boxing);
        linearLayout = findViewById(R.id.linearLayout);
        labelList = new ArrayList<>();
        valueList = new ArrayList<>();
        View btn_Finish = findViewById(R.id.btn_Finish);
        btn_Finish.setOnClickListener(v->{
            finish();
        });
        View iv_Add = findViewById(R.id.iv_Add);
        iv_Add.setOnClickListener(v->{
            scanBarcode();
        });

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why it sits in onCreate rather than in scanBarcode.
        scanResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                ScanIntentResult intentResult = ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());
                // parseActivityResult gives null contents when the scanner came back without a
                // code.
                if (intentResult.getContents() == null) {
                    Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
                } else {
                    String idDoc = intentResult.getContents();
                    // "Carmen:" codes confirm the boxing, 10-character codes are invoice numbers
                    if (idDoc.startsWith("Carmen:")){
                        // substring(7) drops the 7-character "Carmen:" prefix, so "Carmen:ABC"
                        // sends "ABC" as the qr argument.
                        sendValues(idDoc.substring(7));
                    }else {
                        if (idDoc.length()==10){
                            // Only a positive answer (b true) sends the invoice number; a negative
                            // answer returns without any request.
                            Global.myDialog(CONTEXT, "Внимание", "<b>"+ime+"</b> иска ли да върнете цялата стока от фактура № <b>" + idDoc + "</b> ?", new Global.OnDialogResult() {
                                @Override
                                public void OnDialogResult(boolean b) {
                                    if (!b) return;
                                    sendIdDoc(idDoc);
                                    Toast.makeText(CONTEXT, "Invoice: " + idDoc, Toast.LENGTH_LONG).show();
                                }
                            });
                            Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
                        }else Toast.makeText(CONTEXT, "Непознат баркод", Toast.LENGTH_LONG).show();
                    }
                }
            }else Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
        });

        String rx = getIntent().getStringExtra("data");
        // analizRx both parses the extra and builds the rows. On failure the activity closes
        // before the header is set, since carmen would still be null.
        if (!analizRx(rx)){
            finish();
            return;
        }

        TextView tv_CarmenName = findViewById(R.id.tv_CarmenName);
        // This must come after analizRx, which is what assigns carmen.
        tv_CarmenName.setText(HtmlCompat.fromHtml(carmen, HtmlCompat.FROM_HTML_MODE_LEGACY));

    }
    /**
     * Inflates one row with attachToRoot false and adds it to linearLayout explicitly. The row's
     * label, count field and remainder text are all bound to the same Art, which is then recorded
     * in valueList.
     */
    private void addViews(Art art) {
        View boxingView = LayoutInflater.from(this).inflate(R.layout.boxing_row, linearLayout, false);
        TextView labelView = boxingView.findViewById(R.id.labelTextView);
        EditText valueEditText = boxingView.findViewById(R.id.valueEditText);
        TextView tv_Text = boxingView.findViewById(R.id.tv_Text);
        labelView.setText(HtmlCompat.fromHtml(art.name, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // A signed number keyboard, and the key listener accepts only digits and '-', so negative
        // counts can be typed.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // post delays the select-all until the current focus event has been handled,
                    // so typing replaces the whole old count.
                    valueEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            valueEditText.setSelection(0, valueEditText.getText().length());
                        }
                    });
                }
            }
        });
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The raw text is stored even when it is not a number, for example "" or "-";
                // sendValues rejects such values later.
                art.kol = s.toString();
                String kol = "";
                if (isNumeric(art.kol)) {
                    // Remainder is the original count minus the typed one: oldKol 10 with "3"
                    // typed shows 7, and with "-2" typed shows 12. Text that is not numeric shows
                    // the full oldKol.
                    kol = String.valueOf(art.oldKol - Integer.parseInt(art.kol));
                }else kol = String.valueOf(art.oldKol);
                String Ret = "<font color='red'>"+ime+"</font> ще дължи <big><font color='red'>"+kol+"</font></big> бр.";
                tv_Text.setText(HtmlCompat.fromHtml(Ret, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher is attached before setText, so this call fires onTextChanged once and fills
        // the remainder line before the user edits anything.
        valueEditText.setText(art.kol);
        linearLayout.addView(boxingView);
        labelList.add(labelView);
        valueList.add(art);


    }
    /**
     * True for anything Integer.parseInt accepts. Null and empty strings return false.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Builds "id:kol;" pairs; for example ids 5 and 8 with counts 3 and 0 give "5:3;8:0;". The
     * first count that is not numeric shows a message and returns without sending anything. An
     * empty valueList sends an empty arts string.
     */
    private void sendValues(String qr) {
        String finalArts = "";
        for (Art art:valueList) {
            if (!isNumeric(art.kol)){
                Global.messageBox(
                        ACTIVITY,
                        CONTEXT,
                        "Грешка",
                        "Моля, въведете брой за<br>" + art.name
                );
                return;
            }else finalArts +=art.id+":"+art.kol+";";
        }
        // An effectively final copy, so the anonymous Runnable can capture the accumulated string.
        String finalArts1 = finalArts;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                    HashMap<String, String> pars = new HashMap<String, String>();
                    pars.put("subCommand", "setBoxing");
                    pars.put("carmen", carmen);
                    pars.put("arts", finalArts1);
                    // The blocking network call runs on this worker thread. The scanned code
                    // travels as the second postPars argument, next to the subCommand, carmen and
                    // arts parameters.
                    final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("doBoxing", qr, pars));
                    waitDlg.hide();
                    // Any reply that contains "error" in any letter case counts as a failure and
                    // is shown raw. Any other reply is rendered as HTML in a dialog.
                    if (!rx.toLowerCase().contains("error")) {
                        ACTIVITY.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CONTEXT);
                                builder.setTitle("Готово");
                                builder.setMessage(Html.fromHtml(rx));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity closes only after the user acknowledges the
                                        // server's reply.
                                        TopBoxing.this.finish();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        });
                    } else {
                        Global.messageBox(
                                ACTIVITY,
                                CONTEXT,
                                "Грешка TB102 ",
                                rx
                        );
                    }
                }
            }).start();
    }
    /**
     * Same request-and-dialog pattern as sendValues, using the "setIdDocStatus" command with the
     * invoice number and carmen; no article counts are sent.
     */
    private void sendIdDoc(String idDoc) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg waitDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> pars = new HashMap<String, String>();
                pars.put("carmen", carmen);
                final String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("setIdDocStatus",idDoc, pars));
                waitDlg.hide();
                if (!rx.toLowerCase().contains("error")) {
                    ACTIVITY.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CONTEXT);
                            builder.setTitle("Резултат");
                            builder.setMessage(Html.fromHtml(rx));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TopBoxing.this.finish();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                } else {
                    Global.messageBox(
                            ACTIVITY,
                            CONTEXT,
                            "Грешка TB104",
                            rx
                    );
                }
            }
        }).start();
    }
    /**
     * Needs "art", "carmen" and "ime", and each article needs "id", "name" and "kol". Any
     * exception, such as malformed JSON, a missing key or a kol that is not an integer, shows
     * TB101 and returns false. Rows added before the failing article stay on screen.
     */
    private boolean analizRx(String rx) {
        try {
            JSONObject jObj = new JSONObject(rx);
            if (rx.isEmpty() || !jObj.has("art")) {
                Global.messageBox(
                        ACTIVITY,
                        CONTEXT,
                        "Грешка TB103 ",
                        "Няма данни"
                );
                Global.myToast(ACTIVITY, CONTEXT, "Грешка TB103 - Няма данни");
                return false;
            }else {
                carmen = jObj.getString("carmen");
                ime = jObj.getString("ime");
                JSONArray jsonArray = jObj.getJSONArray("art");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jArt = jsonArray.getJSONObject(i);
                    Art art = new Art();
                    art.id = jArt.getString("id");
                    art.name = jArt.getString("name");
                    art.kol = jArt.getString("kol");
                    // oldKol fixes the starting count, so the remainder shown by addViews is
                    // always measured against the server's value and not against earlier edits.
                    art.oldKol = Integer.parseInt(art.kol);
                    addViews(art);
                }
            }
        } catch (Exception e) {
            Global.messageBox(
                    ACTIVITY,
                    CONTEXT,
                    "Грешка TB101",
                    e.getMessage()
            );
            Global.myToast(ACTIVITY, CONTEXT, "Грешка TB101" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the scan intent with ScanContract but launches it through the StartActivityForResult
     * launcher. That is why the callback parses the result itself with
     * ScanIntentResult.parseActivityResult.
     */
    private void scanBarcode() {
        ScanOptions options = new ScanOptions();
        options.setPrompt("(c)2023-2025 Sample Works, made by Alex Example");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        options.setCaptureActivity(Capture.class);
        scanResultLauncher.launch(new ScanContract().createIntent(CONTEXT, options));
    }
    /**
     * State of one row: kol is the current text of the count field, and oldKol is the integer
     * count it started with.
     */
    class Art{
        private String id;
        private String name;
        private String kol;
        private int oldKol;
    }
}
