/*
 * Shows one group of dishes from the menu as a list and keeps the customer's order up to date.
 * onActivityCreated takes the parsed menu from GlobalParam.dataitem, or parses the first line of
 * the internal file menuitemresult and caches the result there. It then keeps only the rows of the
 * group number passed to newInstance and binds them through ClickableButtonListAdapter and
 * MyViewBinder. udateZakazArray rebuilds GlobalParam.datazakaz, either raising a quantity or
 * appending a new row, then writes the whole order to a cache file and stores its length in
 * preferences. Between onResume and onPause a receiver refreshes the list on service responses,
 * and tapping a row opens ImgDialog with the dish id.
 */
package ru.dratetec.xincal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class ResMenuItemFragment extends ListFragment {
    
	String text;
	private Timer myTimer;
	int stopper;
	//Переменные для хранения данных
	String XMLtestgroup, XMLitem, XMLresult, XMLgroup="", laybackground, keyimg, keyid, keyname, keydescr, keygroup, keyprice, keyrating;
	String keyblb, keyblg, keybln;
    //Имена файлов
	final String MENUITEMFILE = "menuitemresult";
	/**
	 * Cache file that udateZakazArray overwrites with the whole serialized order on every call.
	 */
	final String ZAKAZLISTARRAY = "zakazlistarray";
	/**
	 * Preferences file where udateZakazArray stores the order row count under "new_zakazlength".
	 */
	private static final String PREFS2 = "PREFS";
	
	//Массив меню блюд
	 ArrayList<Map<String, Object>> datagm;
    //Массив для установки данных в listview
	ArrayList<Map<String, Object>> list; 
    // переменные для ResMenuItemFragment
  	
  	private static final String KEY_ITEMID = "item_id"; // id блюда
  	private static final String KEY_ITEMNAME = "item_name"; // item_name, item1, item2 etc.
  	private static final String KEY_ITEMDESCR = "item_descr"; // описание блюда
  	private static final String KEY_ITEMIMG = "item_img"; // item_img
  	private static final String KEY_ITEMGROUP = "item_group"; // item_group
  	private static final String KEY_ITEMPRICE = "item_price"; // item_price
  	private static final String KEY_ITEMRATING = "item_rating"; // item_rating
  	private static final String KEY_KOLVO = "item_kolvo"; // количество
  	/**
  	 * The key string ends with a space, so order maps must be read and written through this
  	 * constant rather than a typed literal.
  	 */
  	private static final String KEY_SUM = "item_sum "; // сумма товаров
  	private static final String KEY_LAYBACKGROUND = "lay_background"; // Фон для элемента списка
  	private static final String KEY_ITEMBLG = "bl_group"; // id групп блюд
  	private static final String KEY_ORDERTRUE = "keyordertrue"; //флаг заказа
	private static final String KEY_ITEMBLN = "sub_name"; //имена блюд
	private static final String KEY_ITEMBLB = "bl_bool"; //наличие блюд
	private static final String KEY_IMG = "img"; // item_img
	ClickableButtonListAdapter adapter;
  	int keyimgdial;
  	Uri sdfile;
  	/**
  	 * Reassigned to a fresh HashMap for each menu row, so rows added to list never share one map.
  	 */
  	Map<String, Object> m; // Нужно для распределения данных в listview
  	int position;
  	int index = 0;
  	float touchX; //Касание X Y U
  	float touchY;
  	String sDown, sMove, sUp;
    ViewGroup fragroot;
	/**
	 * Created anew in each onResume and unregistered in onPause.
	 */
	public MyBroadcastReceiver myBroadcastReceiver;
	ImgDialog imgDialog;
    // Принимает сообщение сервиса и обновляет список через imgUpdate()
    public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The list is refreshed only when EXTRA_OUT equals this fixed marker string; any other value
      // is ignored.
      String extraOut = intent.getStringExtra("EXTRA_OUT");
  	  if (extraOut.equals("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
  		  imgUpdate();
  	  }
    }
	}
    // newInstance constructor для создание фрагмента с аргументом
    public static ResMenuItemFragment newInstance(int pos) {
    	// The group number is stored under "position" and read back by getPosition to choose which
    	// menu rows this fragment shows.
    	ResMenuItemFragment details = new ResMenuItemFragment();
        Bundle args = new Bundle();
        args.putInt("position", pos); 
        args.putBoolean("BLFRAG",false);
        details.setArguments(args);
        return details;
    }
    // Получаем данные аргумента 
    int getPosition() {
    	// Falls back to 0 when the argument is missing; group 0 also takes the rows whose bl_group
    	// is a single space.
    	return getArguments().getInt("position", 0);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The fragment is not retained across configuration changes, so the list is rebuilt from
      // GlobalParam.dataitem each time it is recreated.
      setRetainInstance(false);
      
      //Берем массив с меню блюд из глобальной переменной
      datagm = GlobalParam.dataitem;
    // Если глобальная переменная пуста, читаем меню из файла
    if (datagm == null) {
    	    //Делаем парсер xml
     	    XMLResaltParser functionxml_parse = new XMLResaltParser();
     	    //Пытаемся прочитать результат из внутреннего файла
     	    try {
     	    	// Открываем созданный файл
     	      BufferedReader input = new BufferedReader(new InputStreamReader(getActivity().openFileInput(MENUITEMFILE))); 
     	      // Only the first line is read, so the stored menu data must fit on one line; on a
     	      // read failure the error is printed and XMLitem is parsed as it stands.
     	      XMLitem = input.readLine(); 
     	      input.close();
     	    } catch (FileNotFoundException e) {
     	      e.printStackTrace();
     	    } catch (IOException e) {
     	      e.printStackTrace();
     	    }
     	   datagm = functionxml_parse.resultItemParser(XMLitem);
     	   // Caching the parsed menu globally lets later fragments skip the file read and the
     	   // parse.
     	   GlobalParam.dataitem = datagm;
     	}
    //Создаем временный массив для обработки 
    list = new ArrayList<Map<String, Object>>();
    // Папка с картинками на внешнем хранилище
    File sdPath = Environment.getExternalStorageDirectory();
    // Each row's image path is this folder plus "/" plus the image name, e.g. "soup.png" gives
    // ".../menuimgdir/soup.png"; a blank name " " gives ".../menuimgdir/ ", which MyViewBinder
    // replaces with a placeholder.
    sdPath = new File(sdPath.getAbsolutePath() + "/menuimgdir");
    for (int i = 0; i < datagm.size(); i++) {
    	keyimg = datagm.get(i).get(KEY_ITEMIMG).toString();
    	keyid = datagm.get(i).get(KEY_ITEMID).toString();
    	keyname = datagm.get(i).get(KEY_ITEMNAME).toString();
    	keydescr = datagm.get(i).get(KEY_ITEMDESCR).toString();
    	keygroup = datagm.get(i).get(KEY_ITEMGROUP).toString();
    	keyprice = datagm.get(i).get(KEY_ITEMPRICE).toString();
    	keyrating = datagm.get(i).get(KEY_ITEMRATING).toString();
    	keyblg = datagm.get(i).get(KEY_ITEMBLG).toString();
    	keyblg = datagm.get(i).get(KEY_ITEMBLG).toString();
    	keyblb = datagm.get(i).get(KEY_ITEMBLB).toString();
    	keybln = datagm.get(i).get(KEY_ITEMBLN).toString();
        // A rating of "-1.00" marks a new dish: copying it into laybackground shows the item_new
        // label, and MyViewBinder hides the rating bar for the same value.
        if (keyrating.equals("-1.00")) {
        	laybackground = "-1.00";
        } else {
        	laybackground = "";
        }
    	m = new HashMap<String, Object>();
    	m.put(KEY_LAYBACKGROUND, laybackground);
    	m.put(KEY_IMG, sdPath + "/" + keyimg);
    	m.put(KEY_ITEMID, keyid);
    	m.put(KEY_ITEMNAME, keyname);
    	m.put(KEY_ITEMDESCR, keydescr);
    	m.put(KEY_ITEMIMG, keyimg);
    	m.put(KEY_ITEMGROUP, keygroup);
    	m.put(KEY_ITEMPRICE, keyprice);
    	m.put(KEY_ITEMRATING, keyrating);
    	m.put(KEY_ITEMBLG, keyblg);
    	m.put(KEY_ITEMBLN, keybln);
    	m.put(KEY_ITEMBLB, keyblb);
    	//Заносим данные в массив если keygroup равен переданному в фрагмент значению
        if (Integer.parseInt(keygroup) == getPosition())
        list.add(m);
        // In group 0, rows whose bl_group is a single space are also added, so a group-0 row with
        // that bl_group ends up in the list twice.
        if (getPosition() == 0 && keyblg.equals(" "))
        	list.add(m);
    	}
    // Создаем массив 
    String[] from = { KEY_IMG, KEY_ITEMNAME, KEY_ITEMDESCR, KEY_ITEMPRICE, KEY_ITEMRATING, KEY_LAYBACKGROUND }; 
    // Отображать будем в текствью с соответствующим id
    int[] to = { R.id.mImg, R.id.item_name, R.id.item_descr, R.id.item_price, R.id.ratingbar_default, R.id.item_new };
    // Создаем адаптер
    adapter = new ClickableButtonListAdapter(getActivity(), list, R.layout.list_item_small, from, to);
    // Setting the binder before the adapter is attached lets the custom placeholder, rating and
    // new-label handling apply from the first draw.
    adapter.setViewBinder(new MyViewBinder());
    // Указываем адаптер
 setListAdapter(adapter);
 
 }
    // Увеличивает количество позиции rempos в заказе или добавляет ее, затем сохраняет заказ
    public void udateZakazArray(String rempos){
    	// Order update in two passes. The first copies every order row into dataalldel, raising
    	// the quantity of rows whose id equals rempos and whose keyordertrue is not "1". When no
    	// row matched, the second pass looks the id up in this fragment's list and appends it with
    	// quantity 1. The result replaces GlobalParam.datazakaz and is saved.
    	File file3 = new File(getActivity().getCacheDir(), ZAKAZLISTARRAY); //Файл заказа в кэше
 	    StringBuilder textt = new StringBuilder();
 	    ArrayList<Map<String, Object>> dataalldel = new ArrayList<Map<String, Object>>();
 	    File sdPath = Environment.getExternalStorageDirectory();
        sdPath = new File(sdPath.getAbsolutePath() + "/menuimgdir"); //Задаем путь
        // Stays true when the order is null or when every row with this id is already flagged as
        // ordered, which leads to a new row being appended.
        Boolean notFound = true;
    
        //Проверяем массив заказа и обрабатываем
        if (GlobalParam.datazakaz == null)
        	new ArrayList<Map<String, Object>>();
        else {
        
        // Every row is copied into a new map in its original order, so dataalldel ends up as a
        // full replacement for the global order.
        for (int j = 0; j < GlobalParam.datazakaz.size(); j++) {
        	    //Считываем позицию из массива заказа
        		String gkeyimg = GlobalParam.datazakaz.get(j).get(KEY_ITEMIMG).toString();
            	String gkeyname = GlobalParam.datazakaz.get(j).get(KEY_ITEMNAME).toString();
            	String gkeydescr = GlobalParam.datazakaz.get(j).get(KEY_ITEMDESCR).toString();
            	String gkeygroup = GlobalParam.datazakaz.get(j).get(KEY_ITEMGROUP).toString();
            	String gkeyprice = GlobalParam.datazakaz.get(j).get(KEY_ITEMPRICE).toString();
            	String gkeyrating = GlobalParam.datazakaz.get(j).get(KEY_ITEMRATING).toString();
            	String gkeyid = GlobalParam.datazakaz.get(j).get(KEY_ITEMID).toString();
            	String gkeykolvo = GlobalParam.datazakaz.get(j).get(KEY_KOLVO).toString();
            	String glaybackground = GlobalParam.datazakaz.get(j).get(KEY_LAYBACKGROUND).toString();
            	String gkeysum3 = GlobalParam.datazakaz.get(j).get(KEY_SUM).toString();
            	String keyblg = GlobalParam.datazakaz.get(j).get(KEY_ITEMBLG).toString();
            	String keyblb = GlobalParam.datazakaz.get(j).get(KEY_ITEMBLB).toString();
            	String keybln = GlobalParam.datazakaz.get(j).get(KEY_ITEMBLN).toString();
            	String keyodertrue = GlobalParam.datazakaz.get(j).get(KEY_ORDERTRUE).toString();
            	Map<String, Object> m;
            	//Сравниваем полученное значение с переданным
        if (gkeyid.equals(rempos) && !keyodertrue.equals("1")) {    		
    		//делаем увеличение значения +1
    		String gitemcount = gkeykolvo;
    		int gcountsum = Integer.parseInt(gitemcount) + 1;
    		// Sum is the unit price times the new quantity, e.g. price "120.50" with quantity "2"
    		// becomes 3 and 361.50.
    		BigDecimal gkeysum = new BigDecimal (gkeyprice).multiply(new BigDecimal(gcountsum));
			gkeysum = gkeysum.setScale(2, RoundingMode.UP);
    		// Going through doubleValue drops trailing zeros, so 361.50 is stored as "361.5".
    		String gkeysum2 = String.valueOf(gkeysum.doubleValue());
    		String gitemcount2 = String.valueOf(gcountsum);
    		//Добавляем в массив данные с полученным значением
    		 m = new HashMap<String, Object>();
             m.put(KEY_IMG, sdPath + "/" + gkeyimg);
             m.put(KEY_ITEMNAME, gkeyname);
             m.put(KEY_ITEMDESCR, gkeydescr);
             m.put(KEY_ITEMIMG, gkeyimg);
             m.put(KEY_ITEMGROUP, gkeygroup);
             m.put(KEY_ITEMPRICE, gkeyprice);
             m.put(KEY_ITEMID, gkeyid);
             m.put(KEY_KOLVO, gitemcount2);
             m.put(KEY_SUM, gkeysum2);
             m.put(KEY_LAYBACKGROUND, glaybackground);
             m.put(KEY_ITEMRATING, gkeyrating);
             m.put(KEY_ITEMBLG, keyblg);
             m.put(KEY_ITEMBLN, keybln);
             m.put(KEY_ITEMBLB, keyblb);
             m.put(KEY_ORDERTRUE, keyodertrue);
             notFound = false;
    	} else {
    		//Добавляем оригинальную позицию в массив
    		m = new HashMap<String, Object>();
            m.put(KEY_IMG, sdPath + "/" + gkeyimg);
            m.put(KEY_ITEMNAME, gkeyname);
            m.put(KEY_ITEMDESCR, gkeydescr);
            m.put(KEY_ITEMIMG, gkeyimg);
            m.put(KEY_ITEMGROUP, gkeygroup);
            m.put(KEY_ITEMPRICE, gkeyprice);
            m.put(KEY_ITEMID, gkeyid);
            m.put(KEY_KOLVO, gkeykolvo);
            m.put(KEY_SUM, gkeysum3);
            m.put(KEY_LAYBACKGROUND, glaybackground);
            m.put(KEY_ITEMRATING, gkeyrating);
            m.put(KEY_ITEMBLG, keyblg);
            m.put(KEY_ITEMBLN, keybln);
            m.put(KEY_ITEMBLB, keyblb);
            m.put(KEY_ORDERTRUE, keyodertrue);
    	}
    		// Сохраняем массив данных в другой масив
    		dataalldel.add(m);
    	} //конец цикла по добавлению оставшихся данных в массив		
        // The rebuilt copy replaces the global order list.
        GlobalParam.datazakaz = dataalldel;
    }
        // The lookup covers only this fragment's filtered list, so an id from another group adds
        // nothing to the order.
        if (notFound) {
        for (int i = 0; i < list.size(); i++) {
        	//Проходим по всему меню и добавляем позицию, которой еще нет в заказе
        	String keyimg = list.get(i).get(KEY_ITEMIMG).toString();
        	String keyname = list.get(i).get(KEY_ITEMNAME).toString();
        	String keydescr = list.get(i).get(KEY_ITEMDESCR).toString();
        	String keygroup = list.get(i).get(KEY_ITEMGROUP).toString();
        	String keyprice = list.get(i).get(KEY_ITEMPRICE).toString();
        	String keyrating = list.get(i).get(KEY_ITEMRATING).toString();
        	String keyid = list.get(i).get(KEY_ITEMID).toString();
        	String keyblg = list.get(i).get(KEY_ITEMBLG).toString();
        	String keyblb = list.get(i).get(KEY_ITEMBLB).toString();
        	String keybln = list.get(i).get(KEY_ITEMBLN).toString();
        	String keykolvo = "1";
        	// RoundingMode.UP at scale 2 rounds away from zero, e.g. "99.991" becomes 100.00, and
        	// "150" is stored as "150.0".
        	BigDecimal keysum = new BigDecimal (keyprice);
			keysum = keysum.setScale(2, RoundingMode.UP);
    		String keysum2 = String.valueOf(keysum.doubleValue()); 
    		if (keyrating.equals("-1.00")) {
            	laybackground = "-1.00";
            } else {
            	laybackground = "";
            }   		
    		Map<String, Object> m = new HashMap<String, Object>();
            m.put(KEY_IMG, sdPath + "/" + keyimg);
            m.put(KEY_ITEMID, keyid);
            m.put(KEY_ITEMNAME, keyname);
            m.put(KEY_ITEMDESCR, keydescr);
            m.put(KEY_ITEMIMG, keyimg);
            m.put(KEY_ITEMGROUP, keygroup);
            m.put(KEY_ITEMPRICE, keyprice);
            m.put(KEY_KOLVO, keykolvo);
            m.put(KEY_SUM, keysum2);
            m.put(KEY_LAYBACKGROUND, laybackground);
            m.put(KEY_ITEMRATING, keyrating); 
            m.put(KEY_ITEMBLG, keyblg);
            m.put(KEY_ITEMBLN, keybln);
            m.put(KEY_ITEMBLB, keyblb);
            m.put(KEY_ORDERTRUE, "0");
            // Добавляем в заказ только позицию с переданным id
              if (keyid.equals(rempos)) { 	
            	// Pushing i to the end stops the loop after the first matching row, so at most one
            	// new row is appended.
            	i = list.size(); //Если нашли, то выходим из цикла
  	             dataalldel.add(m);
  	            
              } 
        }
        // When the order was null and the id is not in the list, the order becomes an empty list,
        // so the save loop below always has a list.
        GlobalParam.datazakaz = dataalldel;
        }
        //Сохраняем
        for (int xx = 0; xx < GlobalParam.datazakaz.size(); xx++) {
            String gkeyimgsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMIMG).toString();
        	String gkeyblnsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMNAME).toString();
        	String gkeyblbsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMDESCR).toString();
        	String gkeygroupsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMGROUP).toString();
        	String gkeypricesave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMPRICE).toString();
        	String gkeyratingsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMRATING).toString();
        	String gkeyidsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMID).toString();
        	String gitemcountsave = GlobalParam.datazakaz.get(xx).get(KEY_KOLVO).toString();
        	String keylaybackground = GlobalParam.datazakaz.get(xx).get(KEY_LAYBACKGROUND).toString();
        	String gkeysumsave = GlobalParam.datazakaz.get(xx).get(KEY_SUM).toString();
        	String keyblgsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMBLG).toString();
        	String keyblbsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMBLB).toString();
        	String keyblnsave = GlobalParam.datazakaz.get(xx).get(KEY_ITEMBLN).toString();
        	String keyodertruesave = GlobalParam.datazakaz.get(xx).get(KEY_ORDERTRUE).toString();
     // Each row is written as 14 fields joined by ">:<" in a fixed order (id, group, image, name,
     // description, price, quantity, sum, rating, laybackground, bl_group, bl_bool, sub_name,
     // order flag) and ended by ">;<"; whatever reads the file must use the same order.
     textt.append(gkeyidsave).append(">:<").append(gkeygroupsave).append(">:<").append(gkeyimgsave).append(">:<").append(gkeyblnsave).append(">:<").append(gkeyblbsave).append(">:<").append(gkeypricesave).append(">:<").append(gitemcountsave).append(">:<").append(gkeysumsave).append(">:<").append(gkeyratingsave).append(">:<").append(keylaybackground).append(">:<").append(keyblgsave).append(">:<").append(keyblbsave).append(">:<").append(keyblnsave).append(">:<").append(keyodertruesave).append(">;<");
		  }
     // записываем результат в файл кэша
 	    try {
 			// FileWriter is opened without append, so each call overwrites the cache file with the
 			// full order.
 			BufferedWriter r = new BufferedWriter(new FileWriter(file3));
 			r.write(textt.toString());
 			r.close();
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 	   SharedPreferences sPref3 = getActivity().getSharedPreferences(PREFS2, Context.MODE_PRIVATE);
 	   SharedPreferences.Editor ed2 = sPref3.edit();
       // dataalldel is the same list now held in GlobalParam.datazakaz, so this is the order's row
       // count; commit writes it synchronously.
       ed2.putInt("new_zakazlength", dataalldel.size());
       ed2.commit();
    
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    		//Создаем вьюху с листвью
    return inflater.inflate(R.layout.resmenuitemfragment, null);
   
    }
    // Обновляем список
    public void imgUpdate(){
    	// SimpleAdapter rebinds the visible rows, which reloads image files that have appeared in
    	// menuimgdir since the last draw.
    	adapter.notifyDataSetChanged();
    }
  //Обработка нажатия для ListFragment
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    
	// Получаем значение выбранного пункта

	String sdc = list.get(position).get(KEY_ITEMID).toString();
	keyimgdial = Integer.parseInt(sdc);
    Bundle args2 = new Bundle();
    args2.putInt(KEY_ITEMID, keyimgdial);
    imgDialog = new ImgDialog();
    imgDialog.setArguments(args2);
    // The dialog receives the dish id under KEY_ITEMID and is shown with the tag "imgd".
    imgDialog.show(getFragmentManager(), "imgd");
	}
    
    @Override    
    public void onResume() {
        super.onResume();
        // создаем BroadcastReceiver
        myBroadcastReceiver = new MyBroadcastReceiver();
        // создаем фильтр для BroadcastReceiver
        IntentFilter intentFilter = new IntentFilter(
          "ru.dratetec.intentservice.RESPONSE");
        // регистрируем (включаем) BroadcastReceiver
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context, which must also be the context used to unregister
        // it in onPause.
        getActivity().getApplicationContext().registerReceiver(myBroadcastReceiver, intentFilter);
    }

    // Обрабатываем паузу
    @Override    
    public void onPause() {
      // Unregistering in the pause step pairs with the registration in onResume, so no refresh
      // reaches the list while the fragment is paused.
      super.onPause();
      // выключаем Broadcast Receiver
      
      getActivity().getApplicationContext().unregisterReceiver(myBroadcastReceiver);
    }
    // Заглушка картинки, рейтинг и метка новой позиции
    class MyViewBinder implements SimpleAdapter.ViewBinder{
    	@Override 
        public boolean setViewValue(View view, Object data, String textRepresentation) {
    		// Returning true means this binder set the view; false lets SimpleAdapter's default
    		// binding load the image path or text.
    		boolean result = true;
            String stringval = (String) data;
        switch (view.getId()) {
            case R.id.mImg:
                ImageView imv = (ImageView) view;
                // A blank image name leaves the path ending in "/menuimgdir/ ", which gets the
                // bundled noimg picture; every other path falls through to default loading.
                if (stringval.contains("/menuimgdir/ ")) {
                	
                	imv.setImageDrawable(getResources().getDrawable(R.drawable.noimg));
                } else {
                	result = false;
                }
                break;
            case R.id.ratingbar_default:
                RatingBar ratingBar = (RatingBar) view;
                // The rating string is parsed as a float, so "-1.00" gives -1, and the bar is then
                // hidden for that value.
                float ratingValue = Float.parseFloat(stringval);
                ratingBar.setRating(ratingValue);
                if (!stringval.equals("-1.00")) 
                	ratingBar.setVisibility(View.VISIBLE);
                else ratingBar.setVisibility(View.GONE);
                break;
            case R.id.item_new:
            	
                TextView tvnp = (TextView) view;
                // The new-item label shows only for laybackground "-1.00", which onActivityCreated
                // sets for rows with rating "-1.00".
                if (stringval.equals("-1.00")) 
                	tvnp.setVisibility(View.VISIBLE);
                else tvnp.setVisibility(View.GONE);
                
                break;
                
            default:
               result = false;
        }
        return result;
    }
    	 
    }

    /**
     * Adapter that tags each row and all its nested views with the row's item_id, so a click
     * handler on any inner view can read the dish id with getTag.
     */
    public class ClickableButtonListAdapter extends SimpleAdapter {

		public ClickableButtonListAdapter (Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            Map<String, Object> data = (Map<String, Object>) this.getItem(position);
            // Runs after the base binding on every getView call, so recycled views are retagged
            // with the current row's id.
            setViewTag(v, data.get("item_id"));
            return v;
        }

        /**
         * Walks the view tree depth-first, setting the same tag on each view it reaches.
         */
        private void setViewTag(View v, Object id) {
            v.setTag(id);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    setViewTag(((ViewGroup) v).getChildAt(i), id);
                }
            }
        }
        
        
    }
   
 
}
