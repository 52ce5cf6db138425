/*
 * Shows one line of the current order in a read-only dialog with title, description, picture and
 * either the rating or a "new position" label. The order comes from GlobalParam.datazakaz or, when
 * that is null, from the cache file zakazlistarray written by ImgDialog, split into records on
 * ">;<" and fields on ">:<". The entry whose id matches the "item_id" argument is found with the
 * same search as in ImgDialog, and tapping the picture closes the dialog.
 */
package ru.dratetec.xincal;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImgZakazDialog extends DialogFragment implements View.OnClickListener {

    final String MENUITEMFILE = "menuitemresult";
    final String FILENAME = "zakaz";
    final String ZAKAZLISTARRAY = "zakazlistarray";
    String XMLitem;
    String keyid;
    String keyimg;
    String keyimg2;
    String keyname;
    String keydescr;
    String keyrating;
    String laybackground;

    String strzakaza;
    Uri img;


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
    private static final String KEY_SUM = "item_sum ";
    /**
     * Filled with the same stored sum as KEY_SUM when the order is read from the file.
     */
    private static final String KEY_SUMWOR = "item_sumwor ";
    ArrayList<Map<String, Object>> gm;
    int keyitem;
    private static final String KEY_IMG = "img";

    private static final String KEY_MENUITEM = "menuitem";
    private static final String KEY_MENUITEMS = "menuitems";

    ArrayList<Map<String, Object>> globallist;
    Map<String, Object> n;
    private static final String KEY_ORDERTRUE= "keyordertrue";
    private static final String KEY_ZAKAZSUM = "zakaz_sum";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.imgzakazdialog, null);

        // получаем путь к SD
        File sdPath = Environment.getExternalStorageDirectory();
        File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");

        // читаем данные
        globallist = GlobalParam.datazakaz;
        // With no order held in memory, the list is rebuilt from the cache file; if the file is
        // absent gm stays empty.
        if (globallist == null) {
            File sdPathz = Environment.getExternalStorageDirectory();
            sdPath1 = new File(sdPathz.getAbsolutePath() + "/menuimgdir");
            gm = new ArrayList<>();
            File fza = new File(getActivity().getCacheDir(), ZAKAZLISTARRAY);
            if (fza.exists()) {
                try {
                    BufferedReader br1 = new BufferedReader(new FileReader(fza));
                    // The writer adds no line breaks, so the whole order sits on the first line.
                    strzakaza = br1.readLine();
                    br1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                gm = new ArrayList<>();
                // split drops trailing empty strings, so the final ">;<" adds no empty record.
                // Example: "5>:<...>;<7>:<...>;<" gives two records.
                String[] mzakaza = strzakaza.split(">;<");
                String[] mzakazai;
                for (int i=0; i<mzakaza.length; i++){
                    mzakazai = mzakaza[i].split(">:<");
                    n = new HashMap<>();
                    // Field positions follow the write order in ImgDialog: index 8 is the rating
                    // and 9 the background.
                    n.put(KEY_IMG, sdPath1 + "/" + mzakazai[2]);
                    n.put(KEY_ITEMID, mzakazai[0]);
                    n.put(KEY_ITEMNAME, mzakazai[3]);
                    n.put(KEY_ITEMDESCR, mzakazai[4]);
                    n.put(KEY_ITEMIMG, mzakazai[2]);
                    n.put(KEY_ITEMGROUP, mzakazai[1]);
                    n.put(KEY_ITEMPRICE, mzakazai[5]);
                    n.put(KEY_KOLVO, mzakazai[6]);
                    n.put(KEY_SUM, mzakazai[7]);
                    n.put(KEY_SUMWOR, mzakazai[7]);
                    n.put(KEY_LAYBACKGROUND, mzakazai[9]);
                    n.put(KEY_ITEMRATING, mzakazai[8]);
                    n.put(KEY_ITEMBLG, mzakazai[10]);
                    n.put(KEY_ITEMBLB, mzakazai[11]);
                    n.put(KEY_ITEMBLN, mzakazai[12]);
                    n.put(KEY_ORDERTRUE, mzakazai[13]);
                    gm.add(n);
                }
            }
        } else {
            // Uses the shared list directly and only reads it.
            gm = globallist;
        }
        // The id must be present in gm, because the search below has no other stop.
        keyitem = getArguments().getInt(KEY_ITEMID, 0);

        int i = 0;
        // Loads each line's fields until its id matches, so the fields keep the matched line's
        // values.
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

        Bitmap bmp = BitmapFactory.decodeFile(sdPath1 + "/" + keyimg);
        RatingBar rb = (RatingBar) v.findViewById(R.id.ratingbar_dialog);
        ImageView iv = (ImageView) v.findViewById(R.id.imgDialogView);
        // An exact text rating of "-1.00" shows the new-item label and hides the rating bar.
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

        // A single space in the image field selects the placeholder drawable.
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
        return v;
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
        dismiss();
    }
}
