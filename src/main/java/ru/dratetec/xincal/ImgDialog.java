/*
 * Shows one menu item in a dialog and lets the user add it to the order. onCreateView reads the
 * first line of the private file menuitemresult and parses it with XMLResaltParser into gm. It
 * then finds the entry whose id equals the "item_id" argument and fills the title, description,
 * picture from menuimgdir on external storage, and either the rating or a "new position" label.
 * The add button calls udateZakazArray, which uses gm, rebuilds GlobalParam.datazakaz, writes it
 * to the cache file zakazlistarray, stores the line count in prefs, notifies the host activity and
 * closes the dialog.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImgDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Name of the app-private file whose first line holds the menu data as one XML string.
     */
    final String MENUITEMFILE = "menuitemresult";
    final String ZAKAZLISTARRAY = "zakazlistarray";
    final String ZAKAZLIST = "zakazlist";
    /**
     * Stays null if the menu file cannot be read, and is passed to the parser as is.
     */
    String XMLitem;
    String keyid;
    String keyimg;
    String keyimg2;
    String keyname;
    String keydescr;
    String keyrating;
    String laybackground;
    Uri img;
    /**
     * Set in onAttach from the host activity and called after each order update.
     */
    onDeviderListener someDeviderListener;

    private static final String KEY_ITEMID = "item_id";
    private static final String KEY_ITEMNAME = "item_name";
    private static final String KEY_ITEMPRICE = "item_price";
    private static final String KEY_ITEMGROUP = "item_group";
    private static final String KEY_ITEMIMG = "item_img";
    private static final String KEY_ITEMDESCR = "item_descr";
    private static final String KEY_ITEMRATING = "item_rating";
    private static final String KEY_LAYBACKGROUND = "lay_background";
    private static final String KEY_ITEMBLG = "bl_group";
    private static final String KEY_ITEMBLB = "bl_bool";
    private static final String KEY_ITEMBLN = "sub_name";
    private static final String KEY_KOLVO = "item_kolvo";
    /**
     * The trailing space is part of the key, so every map reader and writer must use this exact
     * string.
     */
    private static final String KEY_SUM = "item_sum ";
    /**
     * Parsed menu, filled in onCreateView and read again by udateZakazArray to build a new order
     * line.
     */
    ArrayList<Map<String, Object>> gm;
    /**
     * Id of the item to show, taken from the arguments with 0 as default.
     */
    int keyitem;
    private static final String KEY_IMG = "img";
    /**
     * Order lines whose value is "1" are never incremented; lines added here get "0".
     */
    private static final String KEY_ORDERTRUE= "keyordertrue";
    private static final String PRESULT = "PRESULT";

    static final String KEY_WEBDEVID = "webDevId";
    private static final String PREFS2 = "PREFS";
    static final String KEY_PRESULT = "sharedOrder";
    private static String sharedResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.imgdialog, null);

        // создаем парсер
        XMLResaltParser xp = new XMLResaltParser();

        try {
            // Only the first line is read, so the whole menu must be stored on a single line.
            BufferedReader br = new BufferedReader(new InputStreamReader(getActivity().openFileInput(MENUITEMFILE)));
            XMLitem = br.readLine();
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // получаем путь к SD
        File sdPath = Environment.getExternalStorageDirectory();
        File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");

        // читаем данные

        gm = xp.resultItemParser(XMLitem);

        // The chosen id must exist in gm, because the search below has no other stop.
        keyitem = getArguments().getInt(KEY_ITEMID, 0);

        int i = 0;
        // Linear search that loads each entry's fields until its id matches, so the fields keep
        // the values of the matched entry. Example: ids 5, 7, 9 and keyitem 7 stop after the
        // second entry with i at 2.
        do {
            keyid = gm.get(i).get(KEY_ITEMID).toString();
            keyimg = gm.get(i).get(KEY_ITEMIMG).toString();
            keyname = gm.get(i).get(KEY_ITEMNAME).toString();
            keydescr = gm.get(i).get(KEY_ITEMDESCR).toString();
            keyrating = gm.get(i).get(KEY_ITEMRATING).toString();
            i++;
        } while (Integer.parseInt(keyid) != keyitem);

        TextView tv = (TextView) v.findViewById(R.id.imgDialidText);
        TextView tv2 = (TextView) v.findViewById(R.id.new_item_in_dialog);

        // Decoded even when there is no image; BitmapFactory returns null when the file cannot be
        // decoded.
        Bitmap bmp = BitmapFactory.decodeFile(sdPath1 + "/" + keyimg);
        RatingBar rb = (RatingBar) v.findViewById(R.id.ratingbar_dialog);
        ImageView iv = (ImageView) v.findViewById(R.id.imgDialogView);
        // An exact text rating of "-1.00" marks a new item: the label is shown and the rating bar
        // hidden. "-1" or "-1.0" would not match.
        if (keyrating.equals("-1.00")) {
            laybackground = getResources().getString(R.string.dialog_newposition);
            tv2.setVisibility(View.VISIBLE);
            rb.setVisibility(View.GONE);
        } else {
            laybackground = "";
            rb.setVisibility(View.VISIBLE);
            tv2.setVisibility(View.GONE);
        }

        getDialog().setTitle(keyname);

        // A single space in the image field means the item has no picture, so the placeholder
        // drawable is used.
        if (!keyimg.equals(" ")) {
            iv.setImageBitmap(bmp);
        } else {
            iv.setImageDrawable(getResources().getDrawable(R.drawable.noimg));
        }
        tv.setText(keydescr);
        tv2.setText(laybackground);
        rb.setRating(Float.parseFloat(keyrating));
        // Tapping the picture closes the dialog through onClick.
        v.findViewById(R.id.imgDialogView).setOnClickListener(this);

        Button button3 = (Button) v.findViewById(R.id.but_inordercard);

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is passed as text because order lines store their ids as strings.
                udateZakazArray(String.valueOf(keyitem));
            }
        });
        return v;
    }

    // Обновление массива с заказом
    public void udateZakazArray(String rempos) {

        // Builds a new order list from the current one: an open line with the same id gets one
        // more unit, otherwise one line for the item is copied from gm. The new list replaces
        // GlobalParam.datazakaz and is saved to this file.
        File fza = new File(getActivity().getCacheDir(), "zakazlistarray");
        StringBuilder strza = new StringBuilder();
        StringBuilder strz = new StringBuilder();

        ArrayList<Map<String, Object>> globallist2 = new ArrayList<>();
        File sdPath = Environment.getExternalStorageDirectory();
        File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");

        // Read only; a fresh list, globallist2, is built and later replaces the shared one.
        ArrayList<Map<String, Object>> globallist = GlobalParam.datazakaz;
        // Stays true unless an existing order line was incremented, which triggers adding a new
        // line below.
        Boolean nofind = true;
        // Блок проверки наличия файла zakazlist и создание нового
        File fz = new File(getActivity().getCacheDir(), "zakazlist");
        // The header file is written only once; an existing file is left untouched.
        if (!fz.exists()) {
            SharedPreferences presult = getActivity().getSharedPreferences(PRESULT, Activity.MODE_PRIVATE);
            // "2" is used when no value was stored.
            String sharedResult = presult.getString(KEY_PRESULT, "2");
            SharedPreferences prefs5 = getActivity().getSharedPreferences(PREFS2, Activity.MODE_PRIVATE);
            String webDevId5 = prefs5.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            try {
                BufferedWriter bwz = new BufferedWriter(new FileWriter(fz));
                // Header format is "0;", the device id and the stored result, each followed by
                // ";".
                strz.append(0).append(";").append(webDevId5).append(";").append(sharedResult).append(";");
                bwz.write(strz.toString());
                bwz.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Блок обновления arraylist заказа
        if (globallist == null) {
            globallist = new ArrayList<>();
        } else {
            // Every line is copied into a new map, with the image path rebuilt from the current
            // storage directory.
            for (int j = 0; j < globallist.size(); j++) {
                String gkeyimg = globallist.get(j).get(KEY_ITEMIMG).toString();
                String gkeyname = globallist.get(j).get(KEY_ITEMNAME).toString();
                String gkeydescr = globallist.get(j).get(KEY_ITEMDESCR).toString();
                String gkeygroup = globallist.get(j).get(KEY_ITEMGROUP).toString();
                String gkeyprice = globallist.get(j).get(KEY_ITEMPRICE).toString();
                String gkeyrating = globallist.get(j).get(KEY_ITEMRATING).toString();
                String gkeyid = globallist.get(j).get(KEY_ITEMID).toString();
                String gkeykolvo = globallist.get(j).get(KEY_KOLVO).toString();
                String glaybackground = globallist.get(j).get(KEY_LAYBACKGROUND).toString();
                String gkeysum3 = globallist.get(j).get(KEY_SUM).toString();
                String keyblg = globallist.get(j).get(KEY_ITEMBLG).toString();
                String keyblb = globallist.get(j).get(KEY_ITEMBLB).toString();
                String keybln = globallist.get(j).get(KEY_ITEMBLN).toString();
                String keyodertrue = globallist.get(j).get(KEY_ORDERTRUE).toString();
                HashMap<String, Object> s;

                // Each line with the same id and a flag other than "1" is incremented; flagged
                // lines are copied unchanged, so the item then gets a separate new line.
                if (gkeyid.equals(rempos) && !keyodertrue.equals("1")) {
                    // Example: a stored count of "2" becomes 3.
                    int gcountsum = Integer.parseInt(gkeykolvo) + 1;
                    // Sum is price times the new count, rounded up to two places. Example: price
                    // 3.333, count 2, gives 6.666, which becomes 6.67.
                    String gkeysum2 = String.valueOf(new BigDecimal(gkeyprice).multiply(new BigDecimal(gcountsum)).
                            setScale(2, RoundingMode.UP).doubleValue());
                    String gitemcount2 = String.valueOf(gcountsum);
                    s = new HashMap<>();
                    s.put(KEY_IMG, sdPath1 + "/" + gkeyimg);
                    s.put(KEY_ITEMID, gkeyid);
                    s.put(KEY_ITEMNAME, gkeyname);
                    s.put(KEY_ITEMDESCR, gkeydescr);
                    s.put(KEY_ITEMIMG, gkeyimg);
                    s.put(KEY_ITEMGROUP, gkeygroup);
                    s.put(KEY_ITEMPRICE, gkeyprice);
                    s.put(KEY_KOLVO, gitemcount2);
                    s.put(KEY_SUM, gkeysum2);
                    s.put(KEY_LAYBACKGROUND, glaybackground);
                    s.put(KEY_ITEMRATING, gkeyrating);
                    s.put(KEY_ITEMBLG, keyblg);
                    s.put(KEY_ITEMBLN, keybln);
                    s.put(KEY_ITEMBLB, keyblb);
                    s.put(KEY_ORDERTRUE, keyodertrue);
                    nofind = false;
                } else {
                    // Non-matching lines keep their count and sum unchanged.
                    s = new HashMap<>();
                    s.put(KEY_IMG, sdPath1 + "/" + gkeyimg);
                    s.put(KEY_ITEMID, gkeyid);
                    s.put(KEY_ITEMNAME, gkeyname);
                    s.put(KEY_ITEMDESCR, gkeydescr);
                    s.put(KEY_ITEMIMG, gkeyimg);
                    s.put(KEY_ITEMGROUP, gkeygroup);
                    s.put(KEY_ITEMPRICE, gkeyprice);
                    s.put(KEY_KOLVO, gkeykolvo);
                    s.put(KEY_SUM, gkeysum3);
                    s.put(KEY_LAYBACKGROUND, glaybackground);
                    s.put(KEY_ITEMRATING, gkeyrating);
                    s.put(KEY_ITEMBLG, keyblg);
                    s.put(KEY_ITEMBLN, keybln);
                    s.put(KEY_ITEMBLB, keyblb);
                    s.put(KEY_ORDERTRUE, keyodertrue);
                }
                globallist2.add(s);
            }
        }
        // Добавляем позицию если ее не было
        if (nofind){
            // Builds a map for every menu entry but adds only the one whose id equals rempos, with
            // count 1 and flag "0". If no entry matches, the order list stays as copied.
            for (int i = 0; i < gm.size(); i++) {
                String keyimg = gm.get(i).get(KEY_ITEMIMG).toString();
                String keyname = gm.get(i).get(KEY_ITEMNAME).toString();
                String keydescr = gm.get(i).get(KEY_ITEMDESCR).toString();
                String keygroup = gm.get(i).get(KEY_ITEMGROUP).toString();
                String keyprice = gm.get(i).get(KEY_ITEMPRICE).toString();
                String keyrating = gm.get(i).get(KEY_ITEMRATING).toString();
                String keyid = gm.get(i).get(KEY_ITEMID).toString();
                String keyblg = gm.get(i).get(KEY_ITEMBLG).toString();
                String keyblb = gm.get(i).get(KEY_ITEMBLB).toString();
                String keybln = gm.get(i).get(KEY_ITEMBLN).toString();
                // The sum of one unit is the price rounded up to two places; doubleValue drops
                // trailing zeros, so "2.50" is stored as "2.5" and "2.501" as "2.51".
                String keysum2 = String.valueOf(new BigDecimal(keyprice).setScale(2, RoundingMode.UP).doubleValue());
                String itemcount2 = "1";

                // Unlike onCreateView, the order line stores the marker "-1.00" itself rather than
                // the label text; this also overwrites the field.
                if (keyrating.equals("-1.00")) {
                    laybackground = "-1.00";
                } else {
                    laybackground = "";
                }
                HashMap<String, Object> m = new HashMap<>();
                m.put(KEY_IMG, sdPath1 + "/" + keyimg);
                m.put(KEY_ITEMID, keyid);
                m.put(KEY_ITEMNAME, keyname);
                m.put(KEY_ITEMDESCR, keydescr);
                m.put(KEY_ITEMIMG, keyimg);
                m.put(KEY_ITEMGROUP, keygroup);
                m.put(KEY_ITEMPRICE, keyprice);
                m.put(KEY_KOLVO, itemcount2);
                m.put(KEY_SUM, keysum2);
                m.put(KEY_LAYBACKGROUND, laybackground);
                m.put(KEY_ITEMRATING, keyrating);
                m.put(KEY_ITEMBLG, keyblg);
                m.put(KEY_ITEMBLN, keybln);
                m.put(KEY_ITEMBLB, keyblb);
                m.put(KEY_ORDERTRUE, "0");
                if (keyid.equals(rempos)){
                    // Ends the loop after the first match, so at most one line is added.
                    i = gm.size();
                    globallist2.add(m);
                }
            }
        }
        GlobalParam.datazakaz = globallist2;
        //Записываем во временный файл массив заказа
        for (int i=0; i<GlobalParam.datazakaz.size(); i++){
            String gkeyimg = GlobalParam.datazakaz.get(i).get(KEY_ITEMIMG).toString();
            String gkeyname = GlobalParam.datazakaz.get(i).get(KEY_ITEMNAME).toString();
            String gkeydescr = GlobalParam.datazakaz.get(i).get(KEY_ITEMDESCR).toString();
            String gkeygroup = GlobalParam.datazakaz.get(i).get(KEY_ITEMGROUP).toString();
            String gkeyprice = GlobalParam.datazakaz.get(i).get(KEY_ITEMPRICE).toString();
            String gkeyrating = GlobalParam.datazakaz.get(i).get(KEY_ITEMRATING).toString();
            String gkeyid = GlobalParam.datazakaz.get(i).get(KEY_ITEMID).toString();
            String gkeykolvo = GlobalParam.datazakaz.get(i).get(KEY_KOLVO).toString();
            String glaybackground = GlobalParam.datazakaz.get(i).get(KEY_LAYBACKGROUND).toString();
            String gkeysum3 = GlobalParam.datazakaz.get(i).get(KEY_SUM).toString();
            String keyblg = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLG).toString();
            String keyblb = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLB).toString();
            String keybln = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLN).toString();
            String keyordertrue = GlobalParam.datazakaz.get(i).get(KEY_ORDERTRUE).toString();
            strza.append(gkeyid).append(">:<").append(gkeygroup).append(">:<").append(gkeyimg).append(">:<")
                    .append(gkeyname).append(">:<").append(gkeydescr).append(">:<").append(gkeyprice).append(">:<")
                    .append(gkeykolvo).append(">:<").append(gkeysum3).append(">:<").append(gkeyrating).append(">:<")
                    .append(glaybackground).append(">:<").append(keyblg).append(">:<").append(keyblb).append(">:<")
                    .append(keybln).append(">:<").append(keyordertrue).append(">;<");
        }
        try {
            // FileWriter replaces the whole file, so it always holds the complete current order.
            BufferedWriter bwza = new BufferedWriter(new FileWriter(fza));
            bwza.write(strza.toString());
            bwza.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Обновляем строку количества пунктов в корзине
        SharedPreferences prefs6 = getActivity().getSharedPreferences("PREFS", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs6.edit();
        // Stores the number of order lines, not the total quantity, in the same prefs file as
        // PREFS2.
        editor.putInt("new_zakazlength", globallist2.size());
        // commit writes before the listener is called, so the host reads the new count.
        editor.commit();
        // Requires onAttach to have run; the host reacts to the changed order.
        someDeviderListener.deviderEvent();
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement onDeviderListener; otherwise a ClassCastException
            // carrying the activity's text is thrown.
            someDeviderListener = (onDeviderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // Handles taps on the picture by closing the dialog.
        dismiss();
    }

    /**
     * Callback the host activity implements to react after an item is added to the order.
     */
    public interface onDeviderListener {
        public void deviderEvent();
    }
}
