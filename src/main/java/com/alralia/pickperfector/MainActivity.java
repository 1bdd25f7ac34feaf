/*
 * Shows the list of articles fetched from the server and drives all picking work from it: tapping
 * a row opens a quantity dialog, and menu items refresh, filter, open pallets, change the
 * warehouse ID or start the barcode scanner. Each server request runs on its own thread behind a
 * Global.WaitDlg. Any reply that contains "error" in any letter case is shown as a message instead
 * of being used. The reloadListLastChoice filter, the flagSetArtAddress article waiting for a
 * scan, and lastCommandThread (which reloadArtList joins) are shared between handlers. onCreate
 * must call Init before onResume touches lv_DocList, because Init looks up the list view and
 * registers the scan launcher.
 */
package com.alralia.pickperfector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Both fields hold this activity; the anonymous listeners and worker threads use them to reach
     * it.
     */
    public Activity ACTIVITY = this;
    public Context CONTEXT = this;

    ListView lv_DocList;

    Toolbar toolbar;

    SwipeRefreshLayout pullToRefresh;

    //Запуск активностей пале та пакування
    ActivityResultLauncher<Intent> myActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Pallet and boxing screens are started through this launcher; the callback
                    // reads the result code without acting on it.
                    result.getResultCode();
                }
            });

    /**
     * Registered in Init, which onCreate calls, so barcodeScanner works only after onCreate has
     * run.
     */
    private ActivityResultLauncher<Intent> scanResultLauncher;

    /**
     * Article that should get the address from the next scan; the address icon in pickingArt sets
     * it, and the scan callback takes it and clears it on every result, including a cancel.
     */
    private TopArt.Art flagSetArtAddress;

    /**
     * Sent as "Barcode" in every getList request. The Refresh menu empties it, the Status menu
     * sets a status string, and a plain scan sets the scanned code; pull-to-refresh reuses
     * whatever value was last set.
     */
    String reloadListLastChoice = "";

    /** The last command sent by runCommand; reloadArtList waits for it to end. */
    private Thread lastCommandThread;

    //=========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Перевіряємо потрібні доступи
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                    Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE};
            List<String> permissionsNeeded = new ArrayList<>();
            for (String p : permissions){
                // Collects only the permissions not yet granted, so the request below asks for
                // just those.
                int result = PermissionHelper.checkPermission(MainActivity.this, p);
                //Збираємо доступи, яких ще не надано
                if (result != PackageManager.PERMISSION_GRANTED){
                    permissionsNeeded.add(p);
                }
            }
            // Only the first missing permission is named in the toast, but all of them are
            // requested. finish() only schedules the close, so the rest of onCreate still runs.
            if (permissionsNeeded.size() > 0){
                Toast.makeText(CONTEXT, "permissionNeeded: " + permissionsNeeded.get(0),
                        Toast.LENGTH_LONG).show();
                PermissionHelper.requestPermission(MainActivity.this, permissionsNeeded.toArray(new String[0]), 0);
                ACTIVITY.finish();
            }
        }

        //Ідентифікатор пристрою
        Global.DEVICE_ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //Демострація на тулбар
        try {
            // Shown in the toolbar title, e.g. "Perf v.1.2"; "v.??" is used when the package info
            // can't be read.
            Global.APP_VERSION = "v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Global.APP_VERSION = "v.??";
        }
        toolbar = findViewById(R.id.materialToolbar);
        toolbar.setTitle("Perf " + Global.APP_VERSION);
        setSupportActionBar(toolbar);

        //Завантаження налаштувань
        Global.loadSettings(CONTEXT);

        //Отримуємо ім'я користувача
        getUsername();

        //Загальна ініціалізація програми
        Init();
    }

    //---------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the foreground empties the shared list and binds a new adapter to it.
        // Coming back from the pallet or boxing screen therefore shows an empty list until the
        // next reload.
        TopArt.arts.clear();
        TopArt.ArtAdapter adapter = new TopArt.ArtAdapter(this, R.layout.art_list_row, TopArt.arts);
        lv_DocList.setAdapter(adapter);

        lv_DocList.invalidateViews();
    }

    //---------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //---------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh clears the filter first, so getList is sent with an empty Barcode value.
        if(id == R.id.menu_Refresh){
            reloadListLastChoice = "";
            reloadArtList();
            return true;
        }

        if(id == R.id.menu_Barcode){
            barcodeScanner();
            return true;
        }

        // Asks for the list filtered by this status string instead of a barcode.
        if(id == R.id.menu_Status){
            reloadListLastChoice = "Наредено";
            reloadArtList();
            return true;
        }

        if(id == R.id.menu_Pallet){
            viewPalletManualy();
            return true;
        }

        if(id == R.id.menu_Skld){
            changeSklad();
            return true;
        }

        //Переносимо кантролю вище
        return super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------
    private void boxing(String bi){
        //Запит пакування за кодом з етикетки
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the label code as doBoxing's second argument with subCommand getBoxing,
                // and passes the whole reply unchanged to TopBoxing as the "data" extra.
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> values = new HashMap();
                values.put("subCommand", "getBoxing");
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(),
                        Internet.postPars("doBoxing", bi, values));
                wDlg.hide();

                // A reply such as "Error: not found" matches after lowercasing and is shown in a
                // message box; no screen is opened.
                if (!rx.toLowerCase().contains("error")) {
                    //Переходимо на нову активність
                    Intent intent = new Intent(ACTIVITY, TopBoxing.class);
                    intent.putExtra("data", rx);
                    myActivityResultLauncher.launch(intent);
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Внимание", rx);
                }
            }
        });
        thread.start();
    }

    //---------------------------------------------------------
    private void viewPalletManualy(){
        // Opens a pallet by typed number. Only four-digit values from 1000 to 9999 are accepted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Въведи номер на пале");
        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = input.getText().toString();
                try {
                    // Parsing only checks the range; the typed text itself is used below. Empty or
                    // non-numeric input, or a value such as "0123" (which parses to 123), closes
                    // the dialog with no message.
                    int palletNumber = Integer.parseInt(s);
                    if (palletNumber < 1000 || palletNumber > 9999){
                        //не є чотирьох значимим числом
                        dialog.cancel();
                        return;
                    }
                } catch (NumberFormatException e){
                    //не є число
                    dialog.cancel();
                    return;
                }

                //Переходимо на нову активність
                Intent intent = new Intent(ACTIVITY, TopPallet.class);
                // Gives "1234" as "#1234", the same form a scanned "L#1234" label produces after
                // its first character is removed.
                intent.putExtra("palletName", "#" + s);
                myActivityResultLauncher.launch(intent);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    //---------------------------------------------------------
    private void changeSklad(){
        // Changes the stored warehouse ID. The field is prefilled with the current
        // Global.UserInfo.g_IdSkld.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Въведи ID на склад");
        // Set up the input
        final EditText input = new EditText(this);
        input.setText(Global.UserInfo.g_IdSkld);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = input.getText().toString();
                int idSkld;
                try {
                    // Only three-digit values from 100 to 999 are accepted; anything else closes
                    // the dialog silently and keeps the old ID.
                    idSkld = Integer.parseInt(s);
                    if (idSkld < 100 || idSkld > 999){
                        //не є тризначим числом
                        dialog.cancel();
                        return;
                    }
                } catch (NumberFormatException e){
                    //не є число
                    dialog.cancel();
                    return;
                }

                // Stores the parsed number, not the typed text, so "0123" would be rejected while
                // " 123" can't be typed. The new value is written out at once with saveSettings.
                Global.UserInfo.g_IdSkld = String.valueOf(idSkld);
                Global.saveSettings(CONTEXT);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    //---------------------------------------------------------
    private void barcodeScanner(){
        // The intent is built by ScanContract but launched through the plain
        // StartActivityForResult launcher. The callback in Init therefore parses the result itself
        // with ScanIntentResult.parseActivityResult.
        ScanOptions options = new ScanOptions();
        options.setPrompt("(c)2023-2025 Example Trade, made by Petrenko");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        // Uses the app's own Capture screen, with orientation locked and a beep on each scan.
        options.setCaptureActivity(Capture.class);
        ScanContract scanContract = new ScanContract();
        Intent scanIntent = scanContract.createIntent(CONTEXT, options);
        scanResultLauncher.launch(scanIntent);
    }

    //---------------------------------------------------------
    private void Init(){
        // register contract and callback as usual
        scanResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Takes the pending article and clears the field before checking the result. A
                    // cancelled or failed scan therefore still drops a pending address assignment.
                    TopArt.Art addressArt = flagSetArtAddress;
                    flagSetArtAddress = null;

                    if(result.getResultCode() == Activity.RESULT_OK){
                        ScanIntentResult intentResult = ScanIntentResult.parseActivityResult(result.getResultCode(),
                                result.getData());
                        // Null contents with RESULT_OK means the scanner screen closed without
                        // reading a code.
                        if(intentResult.getContents() == null){
                            //Отмена во время сканирования
                            Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
                        } else {
                            String res = intentResult.getContents();
                            // Prefixes are checked in order. "L#1234" opens pallet "#1234". "L^"
                            // plus an address asks which pallet is at that address. The address
                            // prefix assigns an address only while an article is pending; with
                            // none pending, that code falls through to a list search. The boxing
                            // label prefix is 7 characters long and is cut off before boxing.
                            if (res.startsWith("L#")){
                                //Переходимо на нову активність
                                res = res.substring(1);
                                Intent intent = new Intent(ACTIVITY, TopPallet.class);
                                intent.putExtra("palletName", res);
                                myActivityResultLauncher.launch(intent);
                            } else if (res.startsWith("L^")){
                                //Отримуємо пале за адресою
                                res = res.substring(2);
                                getPalletFromAddress(res);
                            } else if (res.startsWith("Petrenko:") && addressArt != null){
                                setArtAddress(addressArt, res.replace("Petrenko:", ""));
                            } else if (res.startsWith("Carmen:")) {
                                //Етикетка пакування
                                boxing(res.substring(7));
                            } else {
                                // Any other code becomes the list filter, so the list shows what
                                // the server matches for that barcode.
                                reloadListLastChoice = res; //Пошук за штрихкодом
                                reloadArtList();
                            }
                        }
                    } else {
                        Toast.makeText(CONTEXT, "Opps...", Toast.LENGTH_LONG).show();
                    }
                });

        lv_DocList = findViewById(R.id.lv_Art);
        lv_DocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the tapped position in TopArt.currentInx and redraws the rows before
                // opening the quantity dialog for that article.
                TopArt.currentInx = position;
                lv_DocList.invalidateViews();
                pickingArt(TopArt.arts.get(position));
            }
        });

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadArtList();
                // Turns the spinner off at once, because the reload runs on its own thread and
                // shows its own wait dialog.
                pullToRefresh.setRefreshing(false);
            }
        });

    }

    //---------------------------------------------------------
    private void setArtAddress(TopArt.Art art, String address){
        // Posts the article ID and scanned address to setArtAddress. The server reply is shown
        // whether or not it reports an error; only the dialog title differs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> values = new HashMap();
                values.put("Art", art.getId());
                values.put("Address", address);
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(),
                        Internet.postPars("setArtAddress", null, values));
                wDlg.hide();

                if (!rx.toLowerCase().contains("error")) {
                    Global.messageBox(ACTIVITY, CONTEXT, "", rx);
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка MA104", rx);
                }
            }
        });
        thread.start();
    }

    //---------------------------------------------------------
    private void getPalletFromAddress(String address){
        // Asks the server which pallet is at the scanned address and only shows the reply; nothing
        // else changes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> values = new HashMap();
                values.put("Address", address);
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(),
                        Internet.postPars("getPalletFromAddress", null, values));
                wDlg.hide();

                if (!rx.toLowerCase().contains("error")) {
                    Global.messageBox(ACTIVITY, CONTEXT, "", rx);
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка MA105", rx);
                }
            }
        });
        thread.start();
    }

    //---------------------------------------------------------
    private void getUsername(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs from onCreate. On success the reply becomes the toolbar subtitle and the
                // stored user name; on failure both use DEVICE_ID.
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(), Internet.postPars("getUser",
                        null, null));
                wDlg.hide();

                if (!rx.toLowerCase().contains("error")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.setSubtitle(rx);
                            // The user name is set on the UI thread together with the subtitle, so
                            // it is filled only after this runnable runs.
                            Global.UserInfo.g_UserName = rx;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.setSubtitle(Global.DEVICE_ID);
                        }
                    });
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка MA100 ", rx);
                    Global.UserInfo.g_UserName = Global.DEVICE_ID;
                }
            }
        });
        thread.start();
    }

    //---------------------------------------------------------
    private void reloadArtList(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for the last command, so the list shows what it changed.
                try {
                    // The join runs on this worker thread, not the UI thread. When a dialog button
                    // calls runCommand and then reloadArtList, the getList request starts only
                    // after that command's reply has arrived.
                    if (lastCommandThread != null) lastCommandThread.join();
                } catch (InterruptedException ignored) {
                }
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> values = new HashMap();
                values.put("Barcode", reloadListLastChoice);
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(),
                        Internet.postPars("getList", null, values));
                wDlg.hide();

                if (!rx.toLowerCase().contains("error")) {
                    // Resets the selection, since positions in the new list don't match the old
                    // rows, then refills TopArt.arts from the reply.
                    TopArt.currentInx = -1;
                    TopArt.parseJson(ACTIVITY, CONTEXT, rx);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is bound on the UI thread over the refilled shared
                            // list.
                            TopArt.ArtAdapter adapter = new TopArt.ArtAdapter(CONTEXT,
                                    R.layout.art_list_row, TopArt.arts);
                            lv_DocList.setAdapter(adapter);

                            lv_DocList.invalidateViews();
                        }
                    });
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Внимание", rx);
                }
            }
        });
        thread.start();
    }


    //---------------------------------------------------------
    //Відправка команди на сервер
    private void runCommand(String command, String IdArt, String NewKol, String NewStatus){
        // Posts IdArt, NewKol and NewStatus under the given command name and shows the server
        // reply as a result or as an error.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Global.WaitDlg wDlg = new Global.WaitDlg(ACTIVITY, CONTEXT);
                HashMap<String, String> values = new HashMap();
                values.put("IdArt", IdArt);
                values.put("NewKol", NewKol);
                values.put("NewStatus", NewStatus);
                String rx = Internet.getDataFromURL(Global.getMAIN_URL(),
                        Internet.postPars(command, null, values));
                wDlg.hide();

                if (!rx.toLowerCase().contains("error")) {
                    Global.messageBox(ACTIVITY, CONTEXT, "Резултат", rx);
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка MA102", rx);
                }
            }
        });
        // Stored before start() so that a reloadArtList called right after this returns will wait
        // on this thread.
        lastCommandThread = thread;
        thread.start();
    }

    //-----------------------------------------------------------------------------------
    //Диалог для выбора количества
    void pickingArt(TopArt.Art art){
        // Quantity dialog for one article. Every button closes it and then reloads the list, so
        // the list reflects whatever command was sent.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CONTEXT);
        LayoutInflater inflater = ACTIVITY.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_art_picking, null);
        TextView tv_Carmen = dialogView.findViewById(R.id.tv_CarmenName);
        EditText et_QuantityBox = dialogView.findViewById(R.id.et_QuantityBox);
        EditText et_QuantityBroj = dialogView.findViewById(R.id.et_QuantityBroj);
        tv_Carmen.setText(art.getName());
        TextView tv_Note = dialogView.findViewById(R.id.tv_Note);
        // The article note is rendered from HTML in legacy mode, so the server can send markup in
        // it.
        tv_Note.setText(HtmlCompat.fromHtml(art.getHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        dialogView.findViewById(R.id.btn_Finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int broj = 0;
                int boxes = 0;
                try {
                    boxes = Integer.parseInt(et_QuantityBox.getText().toString());
                } catch (Exception ignored){
                }
                try {
                    broj = Integer.parseInt(et_QuantityBroj.getText().toString());
                } catch (Exception ignored){
                }
                // Quantity is boxes times the article's per-box amount plus loose units; an empty
                // or non-numeric field counts as 0. For example, 3 boxes with getRazf 12 and 5
                // units gives 41. The cast to int drops any fractional part.
                int quantity = (int) (boxes * art.getRazf() + broj);
                if (quantity > 0) {
                    // Sends the "Init" command with the quantity and a fixed status string. Zero
                    // or a negative total is rejected with a message, but the dialog still closes
                    // and the list still reloads.
                    runCommand("Init", art.getId(), String.valueOf(quantity), "Ревизия");
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка", "Некоректно количество");
                }
                alertDialog.dismiss();
                reloadArtList();
            }
        });

        CheckBox cb_Picking = dialogView.findViewById(R.id.cb_PickAll);
        // Starts unchecked each time the dialog opens; when checked, the "Push" command below
        // carries the longer status string.
        cb_Picking.setChecked(false);

        dialogView.findViewById(R.id.btn_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int broj = 0;
                int boxes = 0;
                try {
                    boxes = Integer.parseInt(et_QuantityBox.getText().toString());
                } catch (Exception ignored){
                }
                try {
                    broj = Integer.parseInt(et_QuantityBroj.getText().toString());
                } catch (Exception ignored){
                }
                int quantity = (int) (boxes * art.getRazf() + broj);
                if(quantity > 0){
                    if (cb_Picking.isChecked()){
                        // Both branches send the same quantity; only the status string depends on
                        // the checkbox.
                        runCommand("Push", art.getId(), String.valueOf(quantity), "Наредено Всичко");
                    } else {
                        runCommand("Push", art.getId(), String.valueOf(quantity), "Наредено");
                    }
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка", "Некоректно количество");
                }
                alertDialog.dismiss();
                reloadArtList();
            }
        });

        dialogView.findViewById(R.id.btn_Special).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int broj = 0;
                int boxes = 0;
                try {
                    boxes = Integer.parseInt(et_QuantityBox.getText().toString());
                } catch (Exception ignored){
                }
                try {
                    broj = Integer.parseInt(et_QuantityBroj.getText().toString());
                } catch (Exception ignored){
                }
                int quantity = (int) (boxes * art.getRazf() + broj);
                if(quantity > 0){
                    // The "Special" command sends an empty status, so only the quantity matters to
                    // it.
                    runCommand("Special", art.getId(), String.valueOf(quantity), "");
                } else {
                    Global.messageBox(ACTIVITY, CONTEXT, "Грешка", "Некоректно количество");
                }
                alertDialog.dismiss();
                reloadArtList();
            }
        });


        dialogView.findViewById(R.id.btn_StatusSvalen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status-only change: the quantity is always sent as "0".
                runCommand("setStatus", art.getId(), "0", "Свалено");
                alertDialog.dismiss();
                reloadArtList();
            }
        });

        dialogView.findViewById(R.id.btn_StatusKacheno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the button above, with a different status string.
                runCommand("setStatus", art.getId(), "0", "Качено");
                alertDialog.dismiss();
                reloadArtList();
            }
        });

        dialogView.findViewById(R.id.iv_SetAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this article so the next scan result is used as its address, then opens
                // the scanner. The list reload below runs at once and doesn't wait for the scan.
                flagSetArtAddress = art;
                barcodeScanner();
                alertDialog.dismiss();
                reloadArtList();
            }
        });

        alertDialog.show();
    }

}
