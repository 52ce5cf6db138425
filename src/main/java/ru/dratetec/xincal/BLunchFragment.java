/*
 * Shows one menu group as a list of sub-group rows, lets the user pick one dish per row from a
 * dialog, and folds those picks into the shared order list. onActivityCreated loads the menu
 * items, keeps those of the group named by the "position" argument, and turns each run of equal
 * bl_group values into a row in subgrlist. Tapping a row opens a dialog of that row's dishes. The
 * pick or the cancel goes through imgUpdate, which rewrites the row and notifies the host through
 * onBLListener. udateZakazArray merges the picks into GlobalParam.datazakaz, writes the list to a
 * cache file and opens ResMenuActivity. The methods share list, subgrlist and the key* scratch
 * fields, so onActivityCreated must run before any of the others.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * The host activity must implement onBLListener; onAttach casts it and onDetach and imgUpdate call
 * it.
 */
public class BLunchFragment extends ListFragment {

	// Container Activity
	onBLListener someBLListener;

	/**
	 * Map keys for item and order maps; the same strings are read from GlobalParam.dataitem and
	 * GlobalParam.datazakaz, so a changed key no longer matches maps built elsewhere.
	 */
	private static final String KEY_ITEMDESCR = "item_descr";
	private static final String KEY_IMG = "img";
	private static final String KEY_ITEMIMG = "item_img";
	private static final String KEY_ITEMID = "item_id";

	private static final String KEY_ITEMBL = "bl_name";
	private static final String KEY_ITEMGROUP = "item_group";
	private static final String KEY_ITEMPRICE = "item_price";

	private static final String KEY_ITEMBLG = "bl_group";
	private static final String KEY_ITEMBLN = "sub_name";
	private static final String KEY_ITEMBLB = "bl_bool";

	private static final String KEY_ITEMRATING = "item_rating";
	private static final String KEY_ITEMCHID = "keychid";
	private static final String KEY_ITEMCHOOSE = "ch_item";
	private static final String KEY_ITEMNAME = "item_name";
	private static final String KEY_KOLVO = "item_kolvo";

	private static final String KEY_LAYBACKGROUND = "lay_background";
	/**
	 * The key ends in a space; every order map is read with this exact string, so trimming it
	 * makes get return null and the following toString throw.
	 */
	private static final String KEY_SUM = "item_sum ";

	String str;
	int i = 0;
	int position;
	Map<String, Object> n;
	int keyimgdial;
	String keybln, keyid, keydescr, keygroup, keyprice, keyrating, keyimg,
			keyname, keyblg, keyblb, keyitch, keychid;
	Uri sdfile;
	String laybackground;
	private Timer myTimer;
	ViewGroup fragroot;
	
	String sDown,sUp,sMove;
	float x,y;
	ClickableButtonListAdapter sa;
	
	/**
	 * ZAKAZLIST gets a one-line header only when absent, while ZAKAZLISTARRAY is rewritten with
	 * the whole serialized order on each save.
	 */
	final String ZAKAZLIST = "zakazlist";
	final String ZAKAZLISTARRAY = "zakazlistarray";
	final int DIALOG_BLSUGROUP = 1;
	String XMLgroup = "", XMLtestgroup, XMLitem, XMLresult,strzakaz;
	final String MENUITEMFILE = "menuitemresult";
	static final String KEY_ZAKAZLENGTH = "zakazln";

	/**
	 * list holds this group's items in menu order; subgrlist holds one row per sub-group and is
	 * the adapter's own backing list, so it is edited in place and then notified.
	 */
	ArrayList<Map<String, Object>> addlist, list, subgrlist, gm;

	/**
	 * Flag key of an order entry: an entry whose value is "1" is never incremented by
	 * udateZakazArray, so the same dish is appended as a new entry instead.
	 */
	private static final String KEY_ORDERTRUE = "keyordertrue";
	
    /**
     * Stores the group number under "position"; getPosition falls back to 0 when it is absent, and
     * 0 makes onActivityCreated take every item.
     */
    public static BLunchFragment newInstance(int pos) {  
    	BLunchFragment details = new BLunchFragment();  

        Bundle args = new Bundle();  
        args.putInt("position", pos);  
        args.putBoolean("BLFRAG", true);  
        
        details.setArguments(args);  
        return details;  
    }  
	
    int getPosition() {  
        return getArguments().getInt("position", 0);  
    }  

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is not retained, so after a configuration change all fields are rebuilt
		// here.
		setRetainInstance(false);

		// Parsed menu items are cached in GlobalParam; only a fragment that finds the cache null
		// reads the file and stores the result back.
		gm = GlobalParam.dataitem;
		
		if (gm==null) {
			// парсинг результата
			XMLResaltParser xp = new XMLResaltParser();
			
			try {
				// Only the first line of the file is read, so the stored text must be on one line;
				// if reading fails, the trace is printed and XMLitem goes to the parser with its
				// earlier value, null at first.
				BufferedReader fr1 = new BufferedReader(new InputStreamReader(
						getActivity().openFileInput(MENUITEMFILE)));
				XMLitem = fr1.readLine();
				fr1.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			gm = xp.resultItemParser(XMLitem);
			GlobalParam.dataitem=gm;
		}
		// создаем пустой список
		list = new ArrayList<Map<String, Object>>();
		File sdPath = Environment.getExternalStorageDirectory();
		File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
		// Every item must carry all ten keys read here; a missing one makes toString throw
		// NullPointerException.
		for (int i = 0; i < gm.size(); i++) {
			keyimg = gm.get(i).get("item_img").toString();
			keyid = gm.get(i).get("item_id").toString();
			keyname = gm.get(i).get("item_name").toString();
			keydescr = gm.get(i).get("item_descr").toString();
			keygroup = gm.get(i).get("item_group").toString();
			keyprice = gm.get(i).get("item_price").toString();
			keyrating = gm.get(i).get("item_rating").toString();
			keyblg = gm.get(i).get("bl_group").toString();
			keyblb = gm.get(i).get("bl_bool").toString();
			keybln = gm.get(i).get("sub_name").toString();

			n = new HashMap<String, Object>();

			n.put(KEY_LAYBACKGROUND, laybackground);
			n.put(KEY_IMG, sdPath1 + "/" + keyimg);
			n.put(KEY_ITEMID, keyid);
			n.put(KEY_ITEMNAME, keyname);
			n.put(KEY_ITEMDESCR, keydescr);
			n.put(KEY_ITEMIMG, keyimg);
			n.put(KEY_ITEMGROUP, keygroup);
			n.put(KEY_ITEMPRICE, keyprice);
			n.put(KEY_ITEMRATING, keyrating);
			n.put(KEY_ITEMBLG, keyblg);
			n.put(KEY_ITEMBLB, keyblb);
			n.put(KEY_ITEMBLN, keybln);
			// item_group must parse as an int. With position 3, items whose group is "3" are kept;
			// with position 0, the second check also adds each item whatever its group.
			if (Integer.parseInt(keygroup) == getPosition()) {
				list.add(n);		
			}
			if (getPosition()==0) {
				list.add(n);
			}	  				
		}

		// бизнес ланчи
		keybln = list.get(0).get(KEY_ITEMNAME).toString();
		// list must hold at least one item or get(0) throws. Its first item decides the layout:
		// bl_group "0" marks it as a header whose name and price go to tv_blnm and tv_blpr.
		keyprice = list.get(0).get(KEY_ITEMPRICE).toString();
		keyblg = list.get(0).get(KEY_ITEMBLG).toString();
		subgrlist = new ArrayList<Map<String, Object>>();
		if (keyblg.equals("0")) {
			TextView tnbn = (TextView) getActivity().findViewById(R.id.tv_blnm);
			TextView tnbp = (TextView) getActivity().findViewById(R.id.tv_blpr);
			LinearLayout ll = (LinearLayout) getActivity().findViewById(
					R.id.ll_bl);
			// The header views are looked up in the host activity; if ll_bl is absent, the header
			// is not shown but the rows are still built.
			if (ll != null) {
				ll.setVisibility(View.VISIBLE);
				tnbn.setText(keybln);
				tnbp.setText(keyprice);
				tnbn.setVisibility(View.VISIBLE);
				tnbp.setVisibility(View.VISIBLE);
			}
			// Starts at 1 so the header never becomes a row. A row opens where bl_group differs
			// from the previous item: the sequence 0,1,1,2 gives rows for 1 and 2. Items of one
			// sub-group must be adjacent, or that sub-group gets a second row.
			for (int j = 1; j < list.size(); j++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				keyblg = list.get(j).get(KEY_ITEMBLG).toString();
				keyblb = list.get(j).get(KEY_ITEMBLB).toString();
				keybln = list.get(j).get(KEY_ITEMBLN).toString();
				m.put(KEY_ITEMBLG, keyblg);
				m.put(KEY_ITEMBLN, keybln);
				m.put(KEY_ITEMBLB, keyblb);
				m.put(KEY_ITEMCHID, "nochoose");

				if (!keyblg.equals(list.get(j - 1).get(KEY_ITEMBLG).toString())) {
					// bl_bool picks the default row text; any other value leaves keyitch as set
					// for an earlier row, or null if none was set.
					if (keyblb.equals("0")) {
						keyitch = getResources().getString(R.string.bl_in);
					}
					if (keyblb.equals("1")) {
						keyitch = getResources().getString(R.string.bl_noin);
					}
					m.put(KEY_ITEMCHOOSE, keyitch);
					subgrlist.add(m);
				}
			}
		} else {
			// Without a header the first item always opens a row: the sequence 3,3,5 gives rows
			// for 3 and 5. Every row starts with the chosen id "nochoose".
			for (int j = 0; j < list.size(); j++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				keyblg = list.get(j).get(KEY_ITEMBLG).toString();
				keyblb = list.get(j).get(KEY_ITEMBLB).toString();
				keybln = list.get(j).get(KEY_ITEMBLN).toString();
				m.put(KEY_ITEMBLG, keyblg);
				m.put(KEY_ITEMBLN, keybln);
				m.put(KEY_ITEMBLB, keyblb);
				m.put(KEY_ITEMCHID, "nochoose");
				if (j == 0) {
					if (keyblb.equals("0")) {
						keyitch = getResources().getString(R.string.bl_in);
					}
					if (keyblb.equals("1")) {
						keyitch = getResources().getString(R.string.bl_noin);
					}
					m.put(KEY_ITEMCHOOSE, keyitch);
					subgrlist.add(m);
				} else if (!keyblg.equals(list.get(j - 1).get(KEY_ITEMBLG)
						.toString())) {
					if (keyblb.equals("0")) {
						keyitch = getResources().getString(R.string.bl_in);
					}
					if (keyblb.equals("1")) {
						keyitch = getResources().getString(R.string.bl_noin);
					}
					m.put(KEY_ITEMCHOOSE, keyitch);
					subgrlist.add(m);
				}
			}
		}
		
		// upload data
		String[] from = new String[] { KEY_ITEMBLN, KEY_ITEMCHOOSE };
		// Each row shows the sub-group name and its choice text, which imgUpdate later replaces
		// with the picked dish name.
		sa = new ClickableButtonListAdapter(getActivity(),
				subgrlist, R.layout.bl_list_normal, from,
				new int[] { R.id.item_name, R.id.item_desk });
		sa.setViewBinder(new MyViewBinder());
		setListAdapter(sa);
	}
	
 	
	/**
	 * Reads the stored result and device id, then adds one unit of the header item when a bl_bool
	 * "0" row has a pick, and one unit of each picked dish. It then saves and opens
	 * ResMenuActivity, or tells the host nothing was added.
	 */
	public void udateZakazArray() {
		// Result local
		presult = getActivity().getSharedPreferences(PRESULT, Activity.MODE_PRIVATE);
		// "2" is used when no result was stored yet.
		sharedResult = presult.getString(KEY_PRESULT, "2");
		prefs5 = getActivity().getSharedPreferences(PREFS2,	Activity.MODE_PRIVATE);
		// The device id from the PREFS file goes into the header line of the order file.
		webDevId5 = prefs5.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		File fz = new File(getActivity().getCacheDir(), ZAKAZLIST);
		File fza = new File(getActivity().getCacheDir(), ZAKAZLISTARRAY);
		StringBuilder strz = new StringBuilder();
		StringBuilder strza = new StringBuilder();
		
		SharedPreferences prefs10 = getActivity().getSharedPreferences(PREFS2, Activity.MODE_PRIVATE);
		prefs10.getString(KEY_ZAKAZLENGTH, "0");
		
		// The header "0;<device id>;<result>;" is written only when the file does not exist; later
		// calls leave it as it is.
		if (!fz.exists()) {
			try {
				// пишем данные
				BufferedWriter bwz = new BufferedWriter(new FileWriter(fz));
				strz.append(0).append(";").append(webDevId5).append(";")
						.append(sharedResult).append(";");
				bwz.write(strz.toString());
				bwz.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File sdPath = Environment.getExternalStorageDirectory();
		File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
		// When GlobalParam.datazakaz is non-null this is the same list, so set and add below
		// change the shared list at once, even when nothing is saved at the end.
		ArrayList<Map<String, Object>> globallist = GlobalParam.datazakaz;
		
		Boolean blzg=false;
		Boolean nofindzg;
		// blzg becomes true when at least one bl_bool "0" row has a picked dish; only then is the
		// header item, list index 0, counted.
		for (int zg=0;zg<subgrlist.size();zg++) {
			keyblb = subgrlist.get(zg).get(KEY_ITEMBLB).toString();
			keyid = subgrlist.get(zg).get(KEY_ITEMCHID).toString();
			if (keyblb.equals("0")) {
				if(!keyid.equals("nochoose")){
					blzg=true;
				}
			}
		}
		nofindzg=true;
		Boolean blitems=false;

		if (blzg) {
			if (globallist == null) {
				globallist = new ArrayList<Map<String, Object>>(); 
			} else {				
				// Every order entry must hold all the keys read below, including the flag and the
				// spaced sum key, or toString throws.
				for (int j=0;j<globallist.size();j++) {
					String gkeyimg = globallist.get(j).get(KEY_ITEMIMG).toString();
					String gkeyname = globallist.get(j).get(KEY_ITEMNAME).toString();
					String gkeydescr = globallist.get(j).get(KEY_ITEMDESCR).toString();
					String gkeygroup = globallist.get(j).get(KEY_ITEMGROUP).toString();
					String gkeyprice = globallist.get(j).get(KEY_ITEMPRICE).toString();
					String gkeyrating = globallist.get(j).get(KEY_ITEMRATING).toString();
					String gkeyid = globallist.get(j).get(KEY_ITEMID).toString();
					String gkeykolvo = globallist.get(j).get(KEY_KOLVO).toString();
					String glaybackground = globallist.get(j).get(KEY_LAYBACKGROUND).toString();
					globallist.get(j).get(KEY_SUM).toString();
					keyblg = globallist.get(j).get(KEY_ITEMBLG).toString();
					keyblb = globallist.get(j).get(KEY_ITEMBLB).toString();
					keybln = globallist.get(j).get(KEY_ITEMBLN).toString();
					String keyodertrue = globallist.get(j).get(KEY_ORDERTRUE).toString();

					// Matches the header item's id. Example: price "150.50" and quantity "1" give
					// a count of 2 and 301.00 rounded up at two places; doubleValue makes the
					// stored sum "301.0".
					if (gkeyid.equals(list.get(0).get(KEY_ITEMID).toString())) {
						int gcountsum = Integer.parseInt(gkeykolvo) + 1;
						String gkeysum2 = String.valueOf(new BigDecimal(
								gkeyprice).multiply(new BigDecimal(gcountsum))
								.setScale(2, RoundingMode.UP).doubleValue());
						String gitemcount2 = String.valueOf(gcountsum);
						HashMap<String, Object> s1 = new HashMap<String, Object>();
						s1.put(KEY_IMG, sdPath1 + "/" + gkeyimg);
						s1.put(KEY_ITEMID, gkeyid);
						s1.put(KEY_ITEMNAME, gkeyname);
						s1.put(KEY_ITEMDESCR, gkeydescr);
						s1.put(KEY_ITEMIMG, gkeyimg);
						s1.put(KEY_ITEMGROUP, gkeygroup);
						s1.put(KEY_ITEMPRICE, gkeyprice);
						s1.put(KEY_KOLVO, gitemcount2);
						s1.put(KEY_SUM, gkeysum2);
						s1.put(KEY_LAYBACKGROUND, glaybackground);
						s1.put(KEY_ITEMRATING, gkeyrating);
						s1.put(KEY_ITEMBLG, keyblg);
						s1.put(KEY_ITEMBLN, keybln);
						s1.put(KEY_ITEMBLB, keyblb);
						s1.put(KEY_ORDERTRUE, keyodertrue);
						nofindzg=false;
						globallist.set(j, s1);
					}							
				}
			}
			// Appended only when the first item really is a header. A globallist that was null
			// lands here too, since its scan was skipped.
			if (nofindzg&&(list.get(0).get(KEY_ITEMBLG).toString().equals("0"))) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put(KEY_IMG, sdPath1 + "/" + list.get(0).get(KEY_ITEMIMG).toString());
				m.put(KEY_ITEMID, list.get(0).get(KEY_ITEMID).toString());
				m.put(KEY_ITEMNAME, list.get(0).get(KEY_ITEMNAME).toString());
				m.put(KEY_ITEMDESCR, list.get(0).get(KEY_ITEMDESCR).toString());
				m.put(KEY_ITEMIMG, list.get(0).get(KEY_ITEMIMG).toString());
				m.put(KEY_ITEMGROUP, list.get(0).get(KEY_ITEMGROUP).toString());
				m.put(KEY_ITEMPRICE, list.get(0).get(KEY_ITEMPRICE).toString());
				m.put(KEY_KOLVO, "1");
				m.put(KEY_SUM, list.get(0).get(KEY_ITEMPRICE).toString());
				m.put(KEY_LAYBACKGROUND, " ");
				m.put(KEY_ITEMRATING, list.get(0).get(KEY_ITEMRATING).toString());
				m.put(KEY_ITEMBLG, list.get(0).get(KEY_ITEMBLG).toString());
				m.put(KEY_ITEMBLN, list.get(0).get(KEY_ITEMBLN).toString());
				m.put(KEY_ITEMBLB, list.get(0).get(KEY_ITEMBLB).toString());
				m.put(KEY_ORDERTRUE, "0");
				globallist.add(m);
			}

		}	
		// Each row with a picked id adds one unit of that dish; nofindzg is reset per row.
		for (int blz=0;blz<subgrlist.size();blz++) {
   			keyid = subgrlist.get(blz).get(KEY_ITEMCHID).toString();
   			nofindzg=true;
 			if(!keyid.equals("nochoose")){
    			String rempos = keyid;
    			if (globallist == null) {
    				globallist = new ArrayList<Map<String, Object>>(); 
    			} else {				
    				for (int j=0;j<globallist.size();j++) {
						String gkeyimg = globallist.get(j).get(KEY_ITEMIMG).toString();
						String gkeyname = globallist.get(j).get(KEY_ITEMNAME).toString();
						String gkeydescr = globallist.get(j).get(KEY_ITEMDESCR).toString();
						String gkeygroup = globallist.get(j).get(KEY_ITEMGROUP).toString();
						String gkeyprice = globallist.get(j).get(KEY_ITEMPRICE).toString();
						String gkeyrating = globallist.get(j).get(KEY_ITEMRATING).toString();
						String gkeyid = globallist.get(j).get(KEY_ITEMID).toString();
						String gkeykolvo = globallist.get(j).get(KEY_KOLVO).toString();
						String glaybackground = globallist.get(j).get(KEY_LAYBACKGROUND).toString();
						globallist.get(j).get(KEY_SUM).toString();
						keyblg = globallist.get(j).get(KEY_ITEMBLG).toString();
						keyblb = globallist.get(j).get(KEY_ITEMBLB).toString();
						keybln = globallist.get(j).get(KEY_ITEMBLN).toString();
						String keyodertrue = globallist.get(j).get(KEY_ORDERTRUE).toString();

						if (gkeyid.equals(rempos)) {
							// Every unflagged entry with this id is incremented. A flagged one is
							// skipped and leaves nofindzg true, so the dish is appended below as a
							// fresh entry.
							if (!keyodertrue.equals("1")) {
								int gcountsum = Integer.parseInt(gkeykolvo) + 1;
								String gkeysum2 = String.valueOf(new BigDecimal(
										gkeyprice).multiply(new BigDecimal(gcountsum))
										.setScale(2, RoundingMode.UP).doubleValue());
								String gitemcount2 = String.valueOf(gcountsum);
								HashMap<String, Object> s1 = new HashMap<String, Object>();
								s1.put(KEY_IMG, sdPath1 + "/" + gkeyimg);
								s1.put(KEY_ITEMID, gkeyid);
								s1.put(KEY_ITEMNAME, gkeyname);
								s1.put(KEY_ITEMDESCR, gkeydescr);
								s1.put(KEY_ITEMIMG, gkeyimg);
								s1.put(KEY_ITEMGROUP, gkeygroup);
								s1.put(KEY_ITEMPRICE, gkeyprice);
								s1.put(KEY_KOLVO, gitemcount2);
								s1.put(KEY_SUM, gkeysum2);
								s1.put(KEY_LAYBACKGROUND, glaybackground);
								s1.put(KEY_ITEMRATING, gkeyrating);
								s1.put(KEY_ITEMBLG, keyblg);
								s1.put(KEY_ITEMBLN, keybln);
								s1.put(KEY_ITEMBLB, keyblb);
								s1.put(KEY_ORDERTRUE, keyodertrue);
								nofindzg=false;
								blitems=true;
								globallist.set(j, s1);
							}
						}							
    				}
    			}
				// No unflagged entry was found, so the dish is looked up by id among this group's
				// items and appended with quantity 1.
				if (nofindzg) {
					for (int i = 0; i < list.size(); i++) {
						String keyimg = list.get(i).get(KEY_ITEMIMG).toString();
						String keyname = list.get(i).get(KEY_ITEMNAME).toString();
						String keydescr = list.get(i).get(KEY_ITEMDESCR).toString();
						String keygroup = list.get(i).get(KEY_ITEMGROUP).toString();
						String keyprice = list.get(i).get(KEY_ITEMPRICE).toString();
						String keyrating = list.get(i).get(KEY_ITEMRATING).toString();
						String keyid = list.get(i).get(KEY_ITEMID).toString();
						keyblg = list.get(i).get(KEY_ITEMBLG).toString();
						keyblb = list.get(i).get(KEY_ITEMBLB).toString();
						keybln = list.get(i).get(KEY_ITEMBLN).toString();

						// The sum of one unit is the price at two places rounded up; "99.5"
						// becomes 99.50 and, after doubleValue, "99.5".
						String keysum2 = String.valueOf(new BigDecimal(
								keyprice).setScale(2,
								RoundingMode.UP).doubleValue());

						String itemcount2 = "1";// важный момент

						// A rating of exactly "-1.00" is copied into lay_background; any other
						// rating gives an empty string.
						if (keyrating.equals("-1.00")) {
							laybackground = "-1.00";
						} else {
							laybackground = "";
						}
						HashMap<String, Object> m = new HashMap<String, Object>();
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
						// Setting i to list.size() ends the loop at the first match, so at most
						// one entry is appended per row.
						if (keyid.equals(rempos)) {
							i = list.size();
							blitems=true;
							globallist.add(m);
						}


					}				    					        					
				}

			}
		}

		// blitems is set only when a picked dish was incremented or appended; only then is the
		// list saved and the next screen opened.
		if ((globallist!=null)&&blitems){
			GlobalParam.datazakaz = globallist;
			
		// записываем в строке
		for (int i = 0; i < GlobalParam.datazakaz.size(); i++) {

			String gkeyimg = GlobalParam.datazakaz.get(i).get(KEY_ITEMIMG).toString();
			String gkeyname = GlobalParam.datazakaz.get(i).get(KEY_ITEMNAME).toString();
			String gkeydescr = GlobalParam.datazakaz.get(i).get(KEY_ITEMDESCR).toString();
			String gkeygroup = GlobalParam.datazakaz.get(i).get(KEY_ITEMGROUP).toString();
			String gkeyprice = GlobalParam.datazakaz.get(i).get(KEY_ITEMPRICE).toString();
			String gkeyrating = GlobalParam.datazakaz.get(i).get(KEY_ITEMRATING).toString();
			String gkeyid = GlobalParam.datazakaz.get(i).get(KEY_ITEMID).toString();
			String gkeykolvo = GlobalParam.datazakaz.get(i).get(KEY_KOLVO).toString();
			String glaybackground = GlobalParam.datazakaz.get(i).get(KEY_LAYBACKGROUND).toString();
			String gkeysum3 = GlobalParam.datazakaz.get(i).get(KEY_SUM).toString();// важно!
			String keyblg = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLG).toString();
			String keyblb = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLB).toString();
			String keybln = GlobalParam.datazakaz.get(i).get(KEY_ITEMBLN).toString();
			
			String keyodertrue = GlobalParam.datazakaz.get(i).get(KEY_ORDERTRUE).toString();

			// Each entry becomes 14 fields joined by ">:<" and ended by ">;<": id, group, image,
			// name, description, price, quantity, sum, rating, background, bl_group, bl_bool,
			// sub_name, flag. Readers must split in this order.
			strza.append(gkeyid).append(">:<").append(gkeygroup).append(">:<")
					.append(gkeyimg).append(">:<").append(gkeyname).append(">:<")
					.append(gkeydescr).append(">:<").append(gkeyprice).append(">:<")
					.append(gkeykolvo).append(">:<").append(gkeysum3).append(">:<")
					.append(gkeyrating).append(">:<").append(glaybackground).append(">:<")
					.append(keyblg).append(">:<").append(keyblb).append(">:<")
					.append(keybln).append(">:<")
					.append(keyodertrue).append(">;<");

		}
		try {
			// пишем в файл история заказов
			BufferedWriter bwza = new BufferedWriter(new FileWriter(fza));
			bwza.write(strza.toString());
			bwza.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		SharedPreferences.Editor savelnzakaz = getActivity().getSharedPreferences(PREFS2, Activity.MODE_PRIVATE).edit();
		// Stores the entry count under "new_zakazlength" in the PREFS file; commit writes it
		// synchronously.
		savelnzakaz.putInt("new_zakazlength", globallist.size());
		savelnzakaz.commit();
		
		Intent intent5 = new Intent(getActivity(), ResMenuActivity.class);
		// Started with request code 0 and a right-to-left slide animation.
		startActivityForResult(intent5, 0);
		getActivity().overridePendingTransition(R.anim.anim_rigth_to_left1,
				R.anim.anim_rigth_to_left2);
		} else {
			// 0 tells the host to hide its add-to-order item before the toast.
			someBLListener.blEvent(0);
			Toast.makeText(getActivity(), R.string.toast_npostoorder, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout params are not applied. ListFragment
		// needs a ListView with id android.R.id.list in this layout to bind the adapter.
		final View v = inflater.inflate(R.layout.blunchfragment_normal, null);  
		return v;
	}

	/**
	 * Updates the rows whose group equals tblg. A null tblitid resets them to their default text
	 * and "nochoose"; otherwise they get the dish id tblitid and show tblitn.
	 */
	public void imgUpdate(String tblg, String tblitid, String tblitn) {
		if (tblitid==null) {
			for (int ji = 0; ji < subgrlist.size(); ji++) {
				HashMap<String, Object> m2 = new HashMap<String, Object>();
				keyblg = subgrlist.get(ji).get(KEY_ITEMBLG).toString();
				keyblb = subgrlist.get(ji).get(KEY_ITEMBLB).toString();
				keybln = subgrlist.get(ji).get(KEY_ITEMBLN).toString();
				keyitch = subgrlist.get(ji).get(KEY_ITEMCHOOSE).toString();
				keychid = subgrlist.get(ji).get(KEY_ITEMCHID).toString();


				m2.put(KEY_ITEMBLG, keyblg);
				m2.put(KEY_ITEMBLN, keybln);
				m2.put(KEY_ITEMBLB, keyblb);
				// Rows of other groups keep their old maps, since set happens only inside this
				// check.
				if (keyblg.equals(tblg)) {
						if (keyblb.equals("0")) {
							keyitch = getResources().getString(R.string.bl_in);
						}
						if (keyblb.equals("1")) {
							keyitch = getResources().getString(R.string.bl_noin);
						}
						m2.put(KEY_ITEMCHOOSE, keyitch);
						m2.put(KEY_ITEMCHID, "nochoose");

					subgrlist.set(ji, m2);
				}
			}			
		} else {
		for (int j = 0; j < subgrlist.size(); j++) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			keyblg = subgrlist.get(j).get(KEY_ITEMBLG).toString();
			keyblb = subgrlist.get(j).get(KEY_ITEMBLB).toString();
			keybln = subgrlist.get(j).get(KEY_ITEMBLN).toString();
			keyitch = subgrlist.get(j).get(KEY_ITEMCHOOSE).toString();


			m.put(KEY_ITEMBLG, keyblg);
			m.put(KEY_ITEMBLN, keybln);
			m.put(KEY_ITEMBLB, keyblb);
			// blEvent(1) is sent once per matching row, so the host hears once for each row of
			// that group.
			if (keyblg.equals(tblg)) {
					keyitch = tblitn;
					m.put(KEY_ITEMCHOOSE, keyitch);
					m.put(KEY_ITEMCHID, tblitid);

				subgrlist.set(j, m);
				someBLListener.blEvent(1);
			}
		}}
		// The adapter wraps subgrlist itself, so this redraws the replaced maps.
		sa.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes subgrlist directly; the Dialog returned is null and is ignored.
		onCreateDialog(position);
	}


	/**
	 * Builds and shows its own AlertDialog and returns null; id is a row index in subgrlist, not a
	 * managed dialog id.
	 */
	protected Dialog onCreateDialog(int id) {
		File sdPath = Environment.getExternalStorageDirectory();
		File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
		// The row's bl_group selects which items of list appear in the dialog.
		Map<String, Object> gfv = subgrlist.get(id);
		String sdc = gfv.get(KEY_ITEMBLG).toString();

		String keyblsgn = gfv.get(KEY_ITEMBLN).toString();

		// создаем пустой список
		final ArrayList<Map<String, Object>> sublist = new ArrayList<Map<String, Object>>();
		// Index 0 is looked at too: with a lunch header it is the lunch itself, whose bl_group "0"
		// matches no sub-group row; without one it is the first sub-group's first dish.
		for (int j = 0; j < list.size(); j++) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			keyblg = list.get(j).get(KEY_ITEMBLG).toString();
			keyblb = list.get(j).get(KEY_ITEMBLB).toString();
			keybln = list.get(j).get(KEY_ITEMBLN).toString();
			keyid = list.get(j).get(KEY_ITEMID).toString();
			keyname = list.get(j).get(KEY_ITEMNAME).toString();
			keyprice = list.get(j).get(KEY_ITEMPRICE).toString();
			keyimg = list.get(j).get(KEY_ITEMIMG).toString();
			keydescr = list.get(j).get(KEY_ITEMDESCR).toString();
			// A price of "0.00" is shown blank.
			if (keyprice.equals("0.00")){
				keyprice="";
			}

			m.put(KEY_ITEMBLG, keyblg);
			m.put(KEY_ITEMBLN, keybln);
			m.put(KEY_ITEMID, keyid);
			m.put(KEY_ITEMNAME, keyname);
			m.put(KEY_ITEMPRICE, keyprice);
			// Here item_img holds the full path, whereas in list it is the bare file name.
			m.put(KEY_ITEMIMG, sdPath1 + "/" + keyimg);
			m.put(KEY_ITEMDESCR, keydescr);

			if (sdc.equals(keyblg)) {
				sublist.add(m);
			}
		}

		// upload data
		String[] from = new String[] { KEY_ITEMIMG, KEY_ITEMNAME, KEY_ITEMDESCR, KEY_ITEMPRICE };
		// This local adapter shadows the field sa; the row adapter is untouched.
		SimpleAdapter sa = new SimpleAdapter(getActivity(), sublist,
				R.layout.blsubgroup_list_normal, from, new int[] { R.id.dImg, R.id.dItem_name,
						R.id.dItem_descr, R.id.blsubgprice	});
		// bl_group must be numeric here, or parseInt throws.
		keyimgdial = Integer.parseInt(sdc);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(keyblsgn);
		adb.setAdapter(sa, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes sublist in adapter order, so the picked map gives the group, id
				// and name passed on.
				keyblg = sublist.get(which).get(KEY_ITEMBLG).toString();
				keyid = sublist.get(which).get(KEY_ITEMID).toString();
				keyname = sublist.get(which).get(KEY_ITEMNAME).toString();
				imgUpdate(keyblg, keyid, keyname);
			}
		});
		adb.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reads sublist.get(0), which every sub-group row has; it then
						// clears that sub-group's choice.
						keyblg = sublist.get(0).get(KEY_ITEMBLG).toString();
						imgUpdate(keyblg,null,null);
 						dialog.dismiss();
					}
				});
		
		adb.create().show();
		
		return null;
	}

	/**
	 * Handles only the mImg image view: a path containing "/menuimgdir/ ", i.e. an image name
	 * starting with a space, shows the noimg drawable. Returning false leaves SimpleAdapter's
	 * default binding in place. data is cast to String and throws on any other type.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			String stringval = (String) data;
			boolean a = false;
			switch (view.getId()) {
			case R.id.mImg:
				ImageView imv = (ImageView) view;
				if (stringval.contains("/menuimgdir/ ")) {
						imv.setImageDrawable(getResources().getDrawable(R.drawable.noimg));
						a = true;
					}
				break;
			default:
				break;
			}
			return a;
		}
	}

	// Tags every row view and its children with the row's group
	public class ClickableButtonListAdapter extends SimpleAdapter {

		public ClickableButtonListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view =  super.getView(position, convertView, parent);
			// Rows are HashMaps with String values, so the unchecked cast holds for subgrlist.
			HashMap<String ,String> hm = (HashMap<String, String>) getItem(position);
			String cat = hm.get(KEY_ITEMBLG);
			setViewTag(view, cat);
			return view;
		}

		/**
		 * Recursive so that a click on any child view can read the row's group from its own tag.
		 */
		private void setViewTag(View view, Object tag) {
			// save your custom data into the tag
			view.setTag(tag);

			// now, propagate the same tag to all the children
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					setViewTag(((ViewGroup)view).getChildAt(i), tag);
				}
			}
		}
	}

	//to Activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here with a new
			// ClassCastException whose message is the activity's toString.
			someBLListener = (onBLListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// 0 is sent to the host whenever this fragment leaves it, so the host hides its add-to-order
		// item.
		someBLListener.blEvent(0);
	}
	
	/**
	 * Host callback: this class sends 1 after a dish is picked, and 0 on detach or when nothing
	 * was added to the order.
	 */
	public interface onBLListener {
		public void blEvent(int inordercard);
	}
	
	// sharedpreference tags
	private SharedPreferences prefs;
	private SharedPreferences prefs2;
	static final String KEY_PRESULT = "sharedOrder";
	/**
	 * Preference file holding the stored result that udateZakazArray writes into the order header.
	 */
	private static final String PRESULT = "PRESULT";
	private SharedPreferences presult;
	/**
	 * Static, so the last value read is shared by every instance of this fragment.
	 */
	private static String sharedResult;
	static final String KEY_WEBDEVID = "webDevId";
	private SharedPreferences prefs5;
	/**
	 * The "PREFS" file holds the device id and the saved order length.
	 */
	private static final String PREFS2 = "PREFS";
	private static final String PREFS3 = "IMAGEKEY";
	private String sharedId;
	static final String KEY_XMLGROUP = "xmlGroup";
	private static final String NOTHING_RESULT = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
	private String webDevId5;
	static final String KEY_XMLITEM = "xmlItem";
	static final String KEY_ID = "sharedId";
}
