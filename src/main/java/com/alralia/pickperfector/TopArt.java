/*
 * Parses a JSON article response into the shared static list arts, can reorder that list
 * numerically by article id, and renders each article's HTML in a ListView through ArtAdapter.
 * parseJson fills only id, name, razf and html, so the other Art fields, including its Barcode
 * list, keep their defaults after parsing. Barcode pairs a code with a box coefficient, which
 * barcodeGetBox turns into a per-scan count. parseJson reports problems through Global.messageBox
 * rather than returning them.
 */
package com.alralia.pickperfector;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopArt {
    /**
     * parseJson replaces this list in place, and resortArts reorders the same list.
     */
    static List<TopArt.Art> arts = new ArrayList<TopArt.Art>();	// Articles
    static int currentInx=-1;

    /**
     * Sorts by the numeric value of the id, so id 9 comes before id 10, which a string comparison
     * would reverse. An id that is not an integer makes parseInt throw NumberFormatException.
     */
    static public void resortArts() {
        Collections.sort(TopArt.arts, new Comparator<TopArt.Art>() {
            @Override
            public int compare(TopArt.Art a1, TopArt.Art a2) {
                return Integer.compare(Integer.parseInt(a1.getId()), Integer.parseInt(a2.getId()));
            }
        });
    }

    /**
     * Clears arts first. If the response carries a message key, that message is shown as an error
     * and arts stays empty. A missing art key or field throws inside the try and is shown with the
     * JSON of the last article reached, leaving the articles parsed before it in arts.
     */
    public static void parseJson(Activity activity, Context context, String rx)
    {
        String artJson="";
        arts.clear();
        try {
            JSONObject json = new JSONObject(rx);
            if (json.has("message")) {
                Global.messageBox(activity, context, "Error parseJson:01",json.getString("message"));
                return;
            }
            JSONArray jArray = json.getJSONArray("art");

            for (int i = 0; i < jArray.length(); i++) {
                artJson = jArray.getJSONObject(i).toString();
                JSONObject j = jArray.getJSONObject(i);
                TopArt.Art art = new TopArt.Art();
                art.setId(j.getString("IdArt"));
                art.setName(j.getString("NameBgl"));
                // getDouble also accepts numeric strings; a non-numeric value throws and is
                // reported by the catch.
                art.setRazf(j.getDouble("Razf"));
                art.setHtml(j.getString("Html"));
                arts.add(art);
            }
        }
        catch (Exception e) {
            Global.messageBox(activity, context, "Error parseJson:02",e.getMessage()+"<br>"+artJson);
        }
    }
    static public class Art implements Cloneable {
        private String id;
        /**
         * parseJson adds no barcodes, so this list is empty for parsed articles until it is
         * populated.
         */
        public List<Barcode> barcodes = new ArrayList<Barcode>();
        private String address;
        private String name;
        private double quantity;
        private double price;
        private double razf;
        private String vendor;
        private String mere1;
        private String mere2;
        private String lotId;
        private String lotName;
        private String idsch;
        private double nal;
        private boolean shift;
        private String html;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public String getIdsch() {
            return idsch;
        }
        public void setIdsch(String val) {
            this.idsch = val;
        }
        public String getLotId() {
            return lotId;
        }
        public void setLotId(String val) {
            this.lotId = val;
        }
        public String getLotName() {
            return lotName;
        }
        public void setLotName(String val) {
            this.lotName = val;
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getAddress() {
            return address;
        }
        public void setAddress(String a) {
            this.address= a;
        }
        public String getName() {
            return name;
        }
        public void setName(String n) {
            this.name= n;
        }
        public double getQuantity() {
            return quantity;
        }
        public void setQuantity(double q) {
            this.quantity= q;
        }
        public double getPrice() {
            return price;
        }
        public void setPrice(double p) {
            this.price= p;
        }
        public double getRazf() {
            return razf;
        }
        public void setRazf(double r) {
            this.razf= r;
        }
        public String getVendor() {
            return vendor;
        }
        public void setVendor(String v) {
            this.vendor= v;
        }
        public String getMere1() {
            return mere1; }
        public void setMere1(String val) {
            this.mere1= val;
        }
        public String getMere2() {
            return mere2;
        }
        public void setMere2(String val) {
            this.mere2= val;
        }
        public double getNal() {
            return nal;
        }
        public void setNal(double n) {
            this.nal= n;
        }
        public String getHtml() {
            return this.html;
        }
        public void setHtml(String h) {
            this.html= h;
        }
        /**
         * Returns how many units one scan of barcode v counts for: the box coefficient truncated
         * to int when positive, 1 when zero or negative, and -1 when no code matches. For example,
         * box 2.7 gives 2 and box 0 gives 1. The first matching code wins, and v must not be null.
         */
        public int barcodeGetBox(String v) {
            for (Barcode barcode: barcodes) {
                if(v.equals(barcode.getCode())) {
                    if(barcode.box>0)
                        return (int)barcode.box;
                    else
                        return 1;

                }
            }
            return -1;
        }

        /**
         * Builds HTML with each barcode's code in bold, then " x ", then its box coefficient
         * formatted by Global.doubleToStr, and "; " after each entry. It returns an empty string
         * when there are no barcodes.
         */
        public String barcodeToString() {
            StringBuilder sb= new StringBuilder();
            for (Barcode barcode: barcodes) {
                sb.append("<b>").append(barcode.getCode()).append("</b> x ");
                sb.append(Global.doubleToStr(barcode.getBox(), 2, true)).append("; ");
            }
            return sb.toString();
        }
    }
    //-----------------------------------------------------------------------
    static public class ArtAdapter extends ArrayAdapter<Art> {
        private List<TopArt.Art> data = null;
        private Context context;
        private int layoutResourceId;

        /**
         * data must be the list that backs the super class, since getView reads items from it by
         * position.
         */
        public ArtAdapter(Context context, int layoutResourceId, List<TopArt.Art> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ViewHolder holder;
            TopArt.Art item = data.get(position);

            if(row == null)
            {
                // The inflater comes from the Activity, so context must be an Activity.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.tv_Html=row.findViewById(R.id.tv_Html);

                // Storing the holder on the row lets a recycled convertView skip the findViewById
                // lookup.
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // Runs on every call, so recycled rows show the HTML of the item at this position.
            holder.tv_Html.setText(HtmlCompat.fromHtml(item.getHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            return row;
        }
        class ViewHolder {
            TextView tv_Html;
        }
    }
    //-----------------------------------------------------------------------
    static public class Barcode {
        private String code;
        /**
         * Values of zero or below count as 1 in barcodeGetBox.
         */
        private double box;  // Box coefficient

        public void setCode(String code) {
            this.code = code;
        }
        public String getCode() {
            return code;
        }
        public double getBox() {
            return box;
        }
        public void setBox(double box) {
            this.box = box;
        }
    }
    //-----------------------------------------------------------------------
}
