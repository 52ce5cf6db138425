/*
 * Shows the current order as a list, taking its rows from the shared list GlobalParam.datazakaz
 * or, when that is null, from a cache file. The cache file holds one line in which records are
 * separated by ">;<" and fields by ">:<". Removal requests come in through udateBasketAdapter,
 * which deletes matching unconfirmed rows and then calls zakazstore. zakazstore writes the list
 * back to GlobalParam, the cache file and preferences, recomputes the total and calls the host
 * activity. The host must implement onDeviderListener, which onAttach checks. MyViewBinder adjusts
 * how single fields are displayed, ClickableButtonListAdapter tags every row view with its item
 * id, and tapping a row opens an image dialog for that id.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResZakazFragment extends ListFragment {
	
	// Константы глобальные
	static final String ZAKAZLIST= "zakazlist";
	/**
	 * Name of the SharedPreferences file that zakazstore writes the order length into and reads
	 * the stored count from.
	 */
	private static final String PREFS2 = "PREFS";
	/**
	 * Preference key holding a count as a string; when it equals the list size after a change,
	 * zakazstore calls uButtonRefresh(1).
	 */
	static final String KEY_ZAKAZLENGTH= "zakazln";
	
	String strzakaz;
	Map<String, Object> item;
	String zakazln;
	StringBuilder strza;
	String strzakaza;
	String[] mzakaz;
	String str;
	final String FILENAME = "zakaz";
	/**
	 * Name of the file in the app cache directory that holds the serialized order;
	 * onActivityCreated reads it, and zakazstore rewrites or deletes it.
	 */
	final String ZAKAZLISTARRAY = "zakazlistarray";
	ClickableButtonListAdapter adapter;
	ArrayList<Map<String, Object>> gm;
	String[] masfiltering;
	int[] mascounter;
	int[] globalcount;
	File sdPath;
	Uri sdfile;
	private SharedPreferences prefs5;
	int counter = 0;
	int i = 0;
	String XMLgroup = "";
	String XMLitem;
	String XMLresult;
	String XMLtestgroup;
	final String MENUITEMFILE = "menuitemresult";
	String[] globalzakazlist;
	// Key
	private static final String KEY_MENUITEMS = "menuitems";
	private static final String KEY_MENUITEM = "menuitem";
	private static final String KEY_ITEMID = "item_id";
	private static final String KEY_ITEMNAME = "item_name";
	private static final String KEY_ITEMIMG = "item_img";
	private static final String KEY_ITEMDESCR = "item_descr";
	private static final String KEY_ITEMGROUP = "item_group";
	private static final String KEY_ITEMPRICE = "item_price";
	private static final String KEY_ITEMRATING = "item_rating";
	private static final String KEY_IMG = "img";
	private static final String KEY_LAYBACKGROUND = "lay_background";
	private static final String KEY_KOLVO = "item_kolvo";
	private static final String KEY_SUM = "item_sum ";
	private static final String KEY_SUMWOR = "item_sumwor ";
	private static final String KEY_ZAKAZSUM = "zakaz_sum";
	private static final String KEY_ITEMBLG = "bl_group";
	private static final String KEY_ITEMBLB = "bl_bool";
	private static final String KEY_ITEMBLN = "sub_name";
	private static final String KEY_ORDERTRUE = "keyordertrue";
	// Глобальные массивы листа заказа
	ArrayList<Map<String, Object>> globallist;
	/**
	 * Rows currently shown. When loaded from GlobalParam this is the same list object as
	 * GlobalParam.datazakaz, so removals change the shared order directly.
	 */
	ArrayList<Map<String, Object>> list;
	String keyid;
	String keyname;
	String keyprice;
	/**
	 * Holds each row's sum string while the total is accumulated.
	 */
	String keysumwor;
	String keyrating;
	String keydescr;
	String keyimg;
	String keygroup;
	String laybackground;
	int position;
	// Сумма заказа
	Double checksum = 0.0;
	// Дилог изображения
	ImgZakazDialog imgd;
	/**
	 * Item id of the tapped row, passed to the image dialog.
	 */
	int keyimgdial;
	// Делитель подмен адаптера
	onDeviderListener someDeviderListener;
	/**
	 * Callbacks into the host activity: zakazstore calls deviderEvent after every store, and calls
	 * uButtonRefresh(1) when the order becomes empty or its length matches the stored count.
	 */
	public interface onDeviderListener {
		public void deviderEvent();
		public void uButtonRefresh(int mn);
	}
	/**
	 * Builds the list here rather than earlier because it needs the activity's cache directory and
	 * the total TextView, which lives in the activity layout and is found with
	 * getActivity().findViewById.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The in-memory order takes precedence; the cache file is read only when
		// GlobalParam.datazakaz is null.
		globallist = GlobalParam.datazakaz;
		// Получения заказа из глобальной
		if (globallist == null) {
			sdPath = Environment.getExternalStorageDirectory();
			sdPath = new File(sdPath.getAbsolutePath() + "/menuimgdir");
			list = new ArrayList<Map<String, Object>>();
			// If the cache file is absent, no adapter is set and list stays empty, so the total
			// loop below adds nothing.
			File fza = new File(getActivity().getCacheDir(), ZAKAZLISTARRAY);
			if(fza.exists()) {
			BufferedReader br1;
			try {
				br1 = new BufferedReader(new FileReader(fza));
				// zakazstore writes the whole order without line breaks, so one readLine returns
				// every record.
				strzakaza = br1.readLine();
				br1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// /////Заказ получили и делим на массив
			list = new ArrayList<Map<String, Object>>();
			// Field indexes within a record are 0 id, 1 group, 2 image file, 3 name, 4
			// description, 5 price, 6 quantity, 7 sum, 8 rating, 9 background, 10 bl group, 11 bl
			// flag, 12 sub name and 13 order flag, the same order zakazstore writes. The trailing
			// ">;<" produces no extra element, because split drops trailing empty strings.
			String[] mzakaza = strzakaza.split(">;<");
			File sdPath = Environment.getExternalStorageDirectory();
			File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
			for (int i = 0; i < mzakaza.length; i++) {
				String[] mzakazai = mzakaza[i].split(">:<");
				item = new HashMap<String, Object>();
				// The image path is the external-storage "menuimgdir" folder plus the file name. A
				// blank name ends in "/menuimgdir/ ", which MyViewBinder shows as the no-image
				// drawable.
				item.put(KEY_IMG, sdPath1 + "/" + mzakazai[2]);
				item.put(KEY_ITEMID, mzakazai[0]);
				item.put(KEY_ITEMNAME, mzakazai[3]);
				item.put(KEY_ITEMDESCR, mzakazai[4]);
				item.put(KEY_ITEMIMG, mzakazai[2]);
				item.put(KEY_ITEMGROUP, mzakazai[1]);
				item.put(KEY_ITEMPRICE, mzakazai[5]);
				item.put(KEY_KOLVO, mzakazai[6]);
				item.put(KEY_SUM, mzakazai[7]);
				// The sum is copied into both KEY_SUM and KEY_SUMWOR; totals are computed only
				// from KEY_SUM.
				item.put(KEY_SUMWOR, mzakazai[7]);
				item.put(KEY_LAYBACKGROUND, mzakazai[9]);
				item.put(KEY_ITEMRATING, mzakazai[8]);
				item.put(KEY_ITEMBLG, mzakazai[10]);
				item.put(KEY_ITEMBLB, mzakazai[11]);
				item.put(KEY_ITEMBLN, mzakazai[12]);
				item.put(KEY_ORDERTRUE, mzakazai[13]);
				list.add(item);
			}
			// ///Заказ готов
			String[] from = new String[] { KEY_IMG, KEY_ITEMNAME, KEY_ITEMPRICE,
					KEY_KOLVO, KEY_SUM, KEY_ITEMDESCR, KEY_ORDERTRUE };
			// The seven keys map position by position onto the seven view ids. KEY_ORDERTRUE
			// therefore reaches button_small_view, whose visibility MyViewBinder sets.
			adapter = new ClickableButtonListAdapter(getActivity(), list,
					R.layout.list_zakaz_item_small, from, new int[] {
							R.id.mImg_zakaz, R.id.item_zakaz_name,
							R.id.zakaz_price, R.id.item_kolvo,
							R.id.item_summ, R.id.item_descr,
							R.id.button_small_view });
			adapter.setViewBinder(new MyViewBinder());
			setListAdapter(adapter);
			}
		} else {
			// The shared list object itself is used, not a copy, so the adapter and GlobalParam
			// see the same rows.
			list = globallist;
			String[] from = new String[] { KEY_IMG, KEY_ITEMNAME, KEY_ITEMPRICE,
					KEY_KOLVO, KEY_SUM, KEY_ITEMDESCR, KEY_ORDERTRUE };
			adapter = new ClickableButtonListAdapter(getActivity(), list,
					R.layout.list_zakaz_item_small, from, new int[] {
							R.id.mImg_zakaz, R.id.item_zakaz_name,
							R.id.zakaz_price, R.id.item_kolvo,
							R.id.item_summ, R.id.item_descr,
							R.id.button_small_view });
		adapter.setViewBinder(new MyViewBinder());
		setListAdapter(adapter);
		}

		// Adds every row's KEY_SUM parsed as a double, for example "120.5" and "80" give 200.5,
		// displayed as the tv_selfsum string, the number and the tv_rub string separated by
		// spaces. checksum is not cleared first, so the sum is added to its current value.
		for (int yj = 0; yj < list.size(); yj++) {
			keysumwor = list.get(yj).get(KEY_SUM).toString();
			checksum = checksum + Double.parseDouble(keysumwor);
		}
		TextView tvcs = (TextView) getActivity().findViewById(R.id.cheksumtv);
		tvcs.setText(getResources().getString(R.string.tv_selfsum) + " " + checksum.toString()+ " " + getResources().getString(R.string.tv_rub));
	}
	/**
	 * Removes the row whose id equals rempos, but only while its order flag is "0". A row with a
	 * blank bl group is removed at once. A grouped row is removed at once only if it is the sole
	 * unconfirmed grouped row; otherwise the user is asked, and delbl removes every unconfirmed
	 * grouped row. The list is read from GlobalParam.datazakaz, so that must hold the order when
	 * this is called.
	 */
	public void udateBasketAdapter (String rempos){
		// The total is cleared because zakazstore adds up all remaining rows afresh after each
		// removal.
		checksum = 0.0;
		list = GlobalParam.datazakaz;
		for(int i = 0; i < list.size(); i++) {
			keyid = list.get(i).get(KEY_ITEMID).toString();
			String keyblg = list.get(i).get(KEY_ITEMBLG).toString();
			String keyordertrue = list.get(i).get(KEY_ORDERTRUE).toString();
		    if(keyid.equals(rempos) && keyordertrue.equals("0")) {
		    	// A single space in the bl group field marks an item that belongs to no group.
		    	if(keyblg.equals(" ")) {
		    		// Each removal is persisted and the screen refreshed immediately through
		    		// zakazstore.
		    		list.remove(i);
		    		zakazstore();
		    	} else {
		    		// Counts unconfirmed rows with any non-blank group, not only the removed row's
		    		// group. For example, two such rows give blc 2, which leads to the
		    		// confirmation dialog.
		    		int blc = 0;
		    		for(int ii = 0; ii<list.size(); ii++) {
		    			String keyblg2 = list.get(ii).get(KEY_ITEMBLG).toString();
		    			String keyordertrue2 = list.get(ii).get(KEY_ORDERTRUE).toString();
		    			if(!keyblg2.equals(" ") && keyordertrue2.equals("0")) {
		    				blc++;
		    			}
		    		}
		    		if(blc==1) {
		    			list.remove(i);
			    		zakazstore();
		    		} else {
		    			// Choosing "no" leaves the list unchanged; choosing "yes" runs delbl.
		    			new AlertDialog.Builder(getActivity())
		    	    			.setTitle(R.string.dg_rembl)
		    	    			.setMessage(R.string.dg_norembl)
		    	    			.setNegativeButton(android.R.string.no, null)
		    	    			.setPositiveButton(android.R.string.yes,  new android.content.DialogInterface.OnClickListener() {
		    	    				public void onClick(DialogInterface arg0, int arg1) {
		    	    					delbl();
		    						
		    	    				}
		    	    			}).create().show();
		    		}
		    	}
		    }
		}
		
	}
	/**
	 * Walks from the last index down to 0, so a removal never shifts an index still to be visited.
	 * Every row with a non-blank group and order flag "0" is removed, and the result is stored
	 * once at the end. For example, [A(" ","0"), B("g","0"), C("g","1")] keeps C because it is
	 * confirmed, removes B and keeps A because it has no group.
	 */
	private void delbl() {		
			int blsz = list.size();
			boolean bl = false;
			while(!bl) {
				String keyblg = list.get(blsz-1).get(KEY_ITEMBLG).toString();
				String keyordertrue = list.get(blsz-1).get(KEY_ORDERTRUE).toString();
				if(!keyblg.equals(" ") && keyordertrue.equals("0")) {
				    list.remove(blsz-1);
				}
				blsz--;
				if (blsz==0) {bl=true;}
			}
			zakazstore();
	}
	/**
	 * Persists list and refreshes the display. An empty list clears the shared order, deletes the
	 * cache file and tells the host uButtonRefresh(1). A non-empty list is published to
	 * GlobalParam and serialized to the cache file.
	 */
	private void zakazstore() {
			//Запись в кеш
			File fza = new File(getActivity().getCacheDir(), ZAKAZLISTARRAY);
			SharedPreferences prefs2 = getActivity().getSharedPreferences(PREFS2, getActivity().MODE_PRIVATE);	
			// Deleting the file when the list is empty means the next onActivityCreated without a
			// shared order finds no file and shows an empty order.
			if (list.size()==0) {
				GlobalParam.datazakaz = null;
				fza.delete();
				someDeviderListener.uButtonRefresh(1);
				SharedPreferences.Editor editor2r = prefs2.edit();
				editor2r.putInt("new_zakazlength", 0);
				editor2r.commit();
			} else {
				GlobalParam.datazakaz = list;
				strza = new StringBuilder();
				for (int i = 0; i < list.size(); i++) {
					String gkeyimg = list.get(i).get(KEY_ITEMIMG)
							.toString();
					String gkeyname = list.get(i).get(KEY_ITEMNAME)
							.toString();
					String gkeydescr = list.get(i).get(KEY_ITEMDESCR)
							.toString();
					String gkeygroup = list.get(i).get(KEY_ITEMGROUP)
							.toString();
					String gkeyprice = list.get(i).get(KEY_ITEMPRICE)
							.toString();
					String gkeyrating = list.get(i).get(KEY_ITEMRATING)
							.toString();
					String gkeyid = list.get(i).get(KEY_ITEMID)
							.toString();
					String gkeykolvo = list.get(i).get(KEY_KOLVO)
							.toString();
					String glaybackground = list.get(i)
							.get(KEY_LAYBACKGROUND).toString();
					String gkeysum3 = list.get(i).get(KEY_SUM)
							.toString();
					String keyblg = list.get(i)
							.get(KEY_ITEMBLG).toString();
					String keyblb = list.get(i)
							.get(KEY_ITEMBLB).toString();
					String keybln = list.get(i)
							.get(KEY_ITEMBLN).toString();
					String keyordertrue = list.get(i)
							.get(KEY_ORDERTRUE).toString();
					
					// Fields are written in the index order that onActivityCreated parses, and
					// each record ends with ">;<". FileWriter replaces the previous file contents.
					strza.append(gkeyid).append(">:<").append(gkeygroup)
							.append(">:<").append(gkeyimg).append(">:<")
							.append(gkeyname).append(">:<").append(gkeydescr)
							.append(">:<").append(gkeyprice).append(">:<")
							.append(gkeykolvo).append(">:<").append(gkeysum3)
							.append(">:<").append(gkeyrating).append(">:<")
							.append(glaybackground).append(">:<").append(keyblg)
							.append(">:<").append(keyblb).append(">:<").append(keybln)
							.append(">:<").append(keyordertrue).append(">;<");
				}
	            try {
					BufferedWriter bwza = new BufferedWriter (new FileWriter(fza));	
					bwza.write(strza.toString());	
					bwza.close();
				} catch (IOException e) {
					e.printStackTrace();
				}									
			}
			//Запись в преференсы	
			SharedPreferences.Editor editor2r = prefs2.edit();
			// Both branches end by storing the current size under "new_zakazlength", so an emptied
			// order is stored as 0.
			editor2r.putInt("new_zakazlength", list.size());
			editor2r.commit();
			// The stored count is a string defaulting to "0", and it is parsed with
			// Integer.parseInt below.
			String zakazln = prefs2.getString(KEY_ZAKAZLENGTH, "0");
			// The adapter was built over the same list object, so removals made above appear after
			// this notification.
			adapter.notifyDataSetChanged();
			// The total is rebuilt from every remaining row. checksum is not cleared here;
			// udateBasketAdapter clears it before its removals.
			for (int yj = 0; yj < list.size(); yj++) {
				keysumwor = list.get(yj).get(KEY_SUM).toString();
				checksum = checksum + Double.parseDouble(keysumwor);
			}
			TextView tvcs = (TextView) getActivity()
					.findViewById(R.id.cheksumtv);
			tvcs.setText(getResources().getString(R.string.tv_selfsum) + " " + checksum.toString() + " " + getResources().getString(R.string.tv_rub));
			// deviderEvent is called after every store, whether the list is empty or not.
			someDeviderListener.deviderEvent();
			// For example, a stored "3" and three remaining rows trigger uButtonRefresh(1). An
			// empty list with a stored "0" triggers it a second time, after the call in the empty
			// branch.
			if(Integer.parseInt(zakazln) == list.size()) {
				someDeviderListener.uButtonRefresh(1);
			}
	}
	/**
	 * Re-reads the shared order when the page is revisited. The adapter keeps the list it was
	 * built with, so changes show only while GlobalParam.datazakaz is that same object.
	 */
	public void sanotifer () {
		// При навигации по странице отслеживаем результат глобальной работы с заказом
		list = GlobalParam.datazakaz;
		adapter.notifyDataSetChanged();
	}
	  /**
	   * The host activity must implement onDeviderListener; otherwise a ClassCastException is
	   * thrown with the activity's toString as its message.
	   */
	  @Override
	    public void onAttach(Activity activity) {
		  super.onAttach(activity);
              try {
            	  someDeviderListener = (onDeviderListener) activity;
                // Инициализация прошла успешно, отправляем ее во фрагмент.
              } catch (ClassCastException e) {
                  // Если указанный класс не поддерживает интерфейс, будет выброшено исключение.
                  throw new ClassCastException(activity.toString());
              }
	  }
	/**
	 * Inflates the fragment layout without a parent, so no container layout parameters are
	 * applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reszakazfragment, null);		
	}
	// Проверка нажатия на айтемы листа
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item id must parse as an int. It is passed to ImgZakazDialog under KEY_ITEMID, and
		// the dialog is shown with the tag "imgd".
		super.onListItemClick(l, v, position, id);
		// Чтено значение из масива по позиции
		String sdc =list.get(position).get(KEY_ITEMID)
                .toString();
		keyimgdial = Integer.parseInt(sdc);
		// Диалог показа изображениа
		Bundle args2 = new Bundle();
		args2.putInt(KEY_ITEMID, keyimgdial);
		imgd = new ImgZakazDialog();
		imgd.setArguments(args2);
		imgd.show(getFragmentManager(), "imgd");
	}

	/*Привязка данных к элементам списка*/
	class MyViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Returning true means this binder has set the view itself; returning false lets
		 * SimpleAdapter bind the value its default way. Every value in the rows is a String, so
		 * the cast holds.
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			String stringval = (String) data;
			switch (view.getId()) {
			// Готовим бар
			case R.id.ratingbar_default:
				RatingBar ratingBar = (RatingBar) view;
				float ratingValue = Float.parseFloat(stringval);
				ratingBar.setRating(ratingValue);
				// "-1.00" marks an item without a rating, so the bar is hidden.
				if (stringval.equals("-1.00")) {
					ratingBar.setVisibility(View.GONE);
				} else {
					ratingBar.setVisibility(View.VISIBLE);
				}
				return true;
				// Скрытие параметра "НОВИНКА"
			case R.id.item_new:
				TextView tvnp = (TextView) view;
				// The same "-1.00" sentinel works the other way here: the "new" label is shown
				// only when there is no rating.
				if (stringval.equals("-1.00")) {
					tvnp.setVisibility(View.VISIBLE);
				} else {
					tvnp.setVisibility(View.GONE);
				}
				return true;
				// Видимость кнопки
			case R.id.button_small_view:
				// An order flag of "1" hides the button; any other value shows it.
				if (stringval.equals("1")) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				return true;

			// ставит параметр отсутсвия изображения
			case R.id.mImg_zakaz:
				ImageView imv = (ImageView) view;
				// A path with a blank image name gets the noimg drawable. For any other path,
				// false is returned so that SimpleAdapter loads the image from the path.
				if (stringval.contains("/menuimgdir/ ")) {
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.noimg));
					return true; // true because the data was bound to the view
				}
				return false;
			}
			return false;
		}
	}

    // Клиск-обсервер адаптер
	public class ClickableButtonListAdapter extends SimpleAdapter {

		/**
		 * Passes everything to SimpleAdapter unchanged; only getView differs.
		 */
		public ClickableButtonListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// After normal binding, the row and each of its descendants get the row's item id as
			// their tag, so any child view carries the id of the item it belongs to.
			View view = super.getView(position, convertView, parent);
			// Set tag on view (and all of its children if it is a ViewGroup).
			setViewTag(view, ((HashMap<String, Object>)getItem(position)).get(KEY_ITEMID));
			return view;
		}
		
        // Recursive helper method to set tag of view and its descendants (if any).
        private void setViewTag(View view, Object tag) {
                // Tags depth-first: first this view, then each child recursively, so nested groups
                // are covered at any depth.
                view.setTag(tag);
                if (view instanceof ViewGroup) {
                        for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
                                setViewTag(((ViewGroup)view).getChildAt(i), tag);
                        }
                }
        }
	}
}
