/*
 * Parses a JSON pallet response into the shared static list of pallet articles and shows them in a
 * ListView through ArtAdapter. parseJson clears and refills that same list, so it must run before
 * an adapter shows it. Each row lets the user pick an expiry date or remove the article. Both
 * actions find the row's position through the ListView and hand the Art to the hosting TopPallet,
 * so the adapter's Context must be that activity.
 */
package com.alralia.pickperfector;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PalletArt {
    /**
     * Shared by parseJson and any adapter built over it; parseJson replaces its contents in place
     * on every call.
     */
    static List<Art> arts = new ArrayList<Art>();	// Articles

    /**
     * Returns an empty string on success. When the response has no art key it returns a fixed
     * message and arts stays empty. When parsing fails it returns the exception message plus the
     * JSON of the last article reached, and arts keeps the articles added before the failure.
     */
    public static String parseJson(String rx)
    {
        // Holds the JSON text of the article being parsed, so the error message can show which
        // entry failed.
        String artJson="";
        arts.clear();
        try {
            JSONObject json = new JSONObject(rx);
            if(!json.has("art")) {
                return ("Палето е празно!");
            }

            JSONArray jArray = json.getJSONArray("art");

            for (int i = 0; i < jArray.length(); i++) {
                artJson = jArray.getJSONObject(i).toString();
                JSONObject j = jArray.getJSONObject(i);
                PalletArt.Art art = new PalletArt.Art();
                // getString throws when a key is missing, which ends the loop and is reported
                // through the catch.
                art.setIdSch(j.getString("IdSch"));
                art.setDate(j.getString("ExpDate"));
                art.setHtml(j.getString("Html"));
                arts.add(art);
            }
        }
        catch (Exception e) {
            return (e.getMessage()+"<br>"+artJson);
        }
        return("");
    }

    static public class ArtAdapter extends ArrayAdapter<PalletArt.Art> {
        private Context context;
        private int layoutResourceId;
        private List<PalletArt.Art> data = null;

        /**
         * data must be the same list that backs the super class, because getView and the click
         * handlers index into it by ListView position.
         */
        public ArtAdapter(Context context, int layoutResourceId, List<PalletArt.Art> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            PalletArt.Art item = data.get(position);

            if(row == null)
            {
                // The inflater comes from the Activity, so context must be an Activity.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.tv_Html=row.findViewById(R.id.tv_Html);
                // Tapping the text, the date button or the date text all open the same date picker
                // for this row.
                holder.tv_Html.setOnClickListener(v->{ setPalletDate(v); });
                holder.btn_pickDate=row.findViewById(R.id.btn_Date);
                holder.btn_pickDate.setOnClickListener(v->{ setPalletDate(v); });
                holder.tv_Date=row.findViewById(R.id.tv_Date);
                holder.tv_Date.setOnClickListener(v->{ setPalletDate(v); });
                holder.btn_Remove = row.findViewById(R.id.btn_Remove);
                holder.btn_Remove.setTag(position);
                holder.btn_Remove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The row view is the direct child of the ListView
                        View vwParentRow = (View)v.getParent();
                        ListView listView = (ListView)vwParentRow.getParent();
                        // The position is looked up at click time rather than captured when the
                        // row was created, because recycled rows are reused for other positions.
                        final int positionToRemove = listView.getPositionForView(vwParentRow);

                        final PalletArt.Art theArt = data.get(positionToRemove);
                        // Shows the article's HTML and date and asks for confirmation; only a
                        // positive answer passes the article to the hosting TopPallet for
                        // deletion.
                        Global.myDialog(context,"Премахване",theArt.getHtml()+"<br>"+theArt.getDate()+"<p>Искате ли да <b>премахнете</b> този артикул?",
                                new Global.OnDialogResult() {
                                    @Override
                                    public void OnDialogResult(boolean res) {
                                        if (res)
                                            ((TopPallet)context).deleteArt(theArt);
                                    }
                                });
                    }
                });

                // Storing the holder on the row lets a recycled convertView skip the findViewById
                // lookups and listener setup.
                row.setTag(holder);
            } else {
                holder = (PalletArt.ArtAdapter.ViewHolder) row.getTag();
            }

            // Binding runs for both new and recycled rows, so every row shows the current item's
            // HTML and date.
            holder.tv_Html.setText(HtmlCompat.fromHtml(item.getHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            holder.tv_Date.setText(item.getDate());

            return row;
        }
        //-----------------------------------------------------------------------
        private void setPalletDate(View v) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The row view is the direct child of the ListView
            View vwParentRow = (View)v.getParent();
            ListView listView = (ListView)vwParentRow.getParent();
            final int position = listView.getPositionForView(vwParentRow);

            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    Calendar calendar = Calendar.getInstance();
                    // monthOfYear is zero-based, as Calendar expects, and the MM pattern prints it
                    // one-based, so index 0 prints as 01; the current time of day left in the
                    // Calendar is dropped by the format.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String selectedDate = sdf.format(calendar.getTime());
                    PalletArt.Art art = data.get(position);
                    art.setDate(selectedDate);
                    ((TopPallet)context).setExpDate(art);
                }
            }, year, month, day);
            datePickerDialog.show();
            // Button colours are set after show, because the dialog's buttons exist only once it
            // has been shown.
            datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        }
        //-----------------------------------------------------------------------
        class ViewHolder
        {
            TextView tv_Html;
            Button   btn_pickDate;
            TextView tv_Date;   //TextView to display the selected date
            Button   btn_Remove;
        }
        //-----------------------------------------------------------------------
    }

    /**
     * One article on the pallet: its IdSch key, its expiry date text and the HTML shown in its
     * row; clone gives a field-by-field copy.
     */
    public static class Art implements Cloneable {
        private String idSch;
        private String date;
        private String html;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String getHtml() {
            return html;
        }
        public void setHtml(String html) {
            this.html = html;
        }

        public String getIdSch() {
            return idSch;
        }
        public void setIdSch(String idSch) {
            this.idSch = idSch;
        }

        public String getDate() {
            return date;
        }
        public void setDate(String date) {
            this.date = date;
        }
    }
}
