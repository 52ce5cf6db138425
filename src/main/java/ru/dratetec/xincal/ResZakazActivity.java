/*
 * Shows the order basket and drives sending it. ResZakazFragment displays the basket, while this
 * screen keeps the action-bar subtitle, a navigation drawer with an item-count badge, and the
 * upload and registration menu items in step with it. The basket lives in GlobalParam.datazakaz
 * and is rebuilt from the cache files "zakazlistarray" and "zakazlist" whenever it is null.
 * Sending follows one chain: the upload menu item calls confirmZakaz, which shows DeliveryDialog;
 * deliverDialogEvent then locks orientation and calls sendGmailMessage, and SendMailTask's success
 * opens alertNotifer, which clears everything. ResRegZakaz and GetOrderStatus register the basket
 * with a SOAP service and poll its status, sharing counters and the "button_block" flag through
 * the "PREFS" preferences.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Receives callbacks from the RegClientDialog, PinDialog, DeliveryDialog and ResZakazFragment
 * listeners, and handles touches on the root view itself to detect a swipe.
 */
public class ResZakazActivity extends ActionBarActivity implements
		View.OnTouchListener, RegClientDialog.onSomeEventListener, PinDialog.onSomePinListener,ResZakazFragment.onDeviderListener,
		DeliveryDialog.onDeliveryDialogListener{

	static final String KEY_CACHDAY = "cachday";
	static final String KEY_CACHHOUR = "cachhour";
	static final String KEY_CACHYEAR = "cachyear";
	static final String KEY_CLADDRESS = "clAddress";
	static final String KEY_CLMAIL = "clMail";
	static final String KEY_CLNAME = "clName";
	static final String KEY_CLPHONE = "clPhone";
	static final String KEY_WEBDEVID = "webDevId";
	/**
	 * The first line of this cache file holds ';'-separated fields: order number ("0" while none
	 * is registered), client id, table id, and possibly more.
	 */
	static final String ZAKAZLIST = "zakazlist";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Serves as the drawer's row data in deviderLst, but ResRegZakaz.onPreExecute also reassigns
	 * it to hold basket rows.
	 */
	ArrayList<Map<String, Object>> list;
	/**
	 * A scratch map, reassigned for every drawer row or basket record while lists are built.
	 */
	Map<String, Object> n;
	private static final String KEY_DIMG = "dimg";
	private static final String KEY_DINAME = "diname";
	private static final String KEY_ICOUNT = "icount";
	ActionBar actionBar;
	private SharedPreferences presult;
	private SharedPreferences prefs2;
	private SharedPreferences prefs10;
	DialogFragment abgd,hpgd;

	Fragment frag3;
	Fragment frag4;
	FragmentTransaction fTrans;
	FragmentTransaction fTrans2;
	FragmentTransaction fTrans3;
	FragmentTransaction fTrans4;
	ViewGroup _root;
	/**
	 * Holds the last touch coordinates from onTouch, and sDown, sMove and sUp hold text forms of
	 * the same events.
	 */
	float x, y;
	String sDown, sMove, sUp;
	GetOrderStatus gos;
	private static final String KEY_IMG = "img";
	private static final String KEY_ITEMID = "item_id";
	private static final String KEY_ITEMNAME = "item_name";
	private static final String KEY_ITEMDESCR = "item_descr";
	private static final String KEY_ITEMIMG = "item_img";
	private static final String KEY_ITEMGROUP = "item_group";
	private static final String KEY_ITEMPRICE = "item_price";
	private static final String KEY_KOLVO = "item_kolvo";
	/**
	 * The key text ends with a space, as does KEY_SUMWOR's, so lookups only match through these
	 * constants.
	 */
	private static final String KEY_SUM = "item_sum ";
	private static final String KEY_SUMWOR = "item_sumwor ";
	private static final String KEY_LAYBACKGROUND = "lay_background";
	private static final String KEY_ITEMRATING = "item_rating";
	private static final String KEY_ITEMBLG = "bl_group";
	private static final String KEY_ITEMBLB = "bl_bool";
	private static final String KEY_ITEMBLN = "sub_name";
	private static final String KEY_ORDERTRUE = "keyordertrue";
	/**
	 * Names the preference file shared by all the handlers here; GetOrderStatus declares the same
	 * name again.
	 */
	private static final String PREFS2 = "PREFS";
	/**
	 * Set in onCreateOptionsMenu; the receiver and the dialog callbacks call setVisible on it, so
	 * they need the menu to exist already.
	 */
	public MenuItem closeicon;

	ResRegZakaz rg;
	/**
	 * Stored as a String count of registered basket records and compared with the int
	 * "new_zakazlength" to decide whether there is anything left to upload.
	 */
	static final String KEY_ZAKAZLENGTH = "zakazln";
	private static final String PRESULT = "PRESULT";
	String XMLitem;
	int cachhour=11;
	int cachday=6;
	int cachyear=1;
	final String MENUGROUPFILE = "menugroupresult";
	final String MENUITEMFILE = "menuitemresult";
	Boolean blocktablechange = false;
	MenuItem uploadOrder;
	String strzakaz, strzakaz4, strzakazfin, clName, clPhone, clMail, clAddress,
			stradd;
	String zakazln, zakazln2;
	ArrayList<Map<String, Object>> firstlist;

	/**
	 * Created anew in each onResume and unregistered in onPause, so registration stays paired with
	 * the visible lifetime.
	 */
	BroadcastReceiver RCBroadcastReceiver;

	/**
	 * Turns the RC_OUT answer from the registration service into UI and a stored "PIN" state:
	 * "SMS" opens the PIN dialog and stores GET, "OK" stores OK, and "false" stores false. Any
	 * other value changes nothing.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The broadcast must carry RC_OUT, because a missing extra leaves result null and the
			// equals calls below would throw.
			String result = intent.getStringExtra("RC_OUT");

			SharedPreferences prefs100 = getSharedPreferences(PREFS2,
					MODE_PRIVATE);
			// Отображаем полученный статус
			if (result.equals("SMS")) {
				// Asks the user for the code. PinDialog passes it back through somePin.
				DialogFragment pinDialog = new PinDialog();
				pinDialog.show(getSupportFragmentManager().beginTransaction(),
						"pindg");
				// Showing the close icon lets the user reopen the registration dialog from the
				// menu.
				closeicon.setVisible(true);
				SharedPreferences.Editor pin = prefs100.edit();
				pin.putString("PIN", "GET");
				pin.commit();
			}
			if (result.equals("OK")) {
				SharedPreferences.Editor pin = prefs100.edit();
				pin.putString("PIN", "OK");
				pin.commit();
			}
			if (result.equals("false")) {
				closeicon.setVisible(true);
				SharedPreferences.Editor pin = prefs100.edit();
				pin.putString("PIN", "false");
				pin.commit();
			}
		}
	}

	/**
	 * The fragment transaction is committed asynchronously, so the fragment's views may not exist
	 * yet when deviderLst runs right after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.basket);
		_root = (ViewGroup) findViewById(R.id.root);
		_root.setOnTouchListener(this);
		frag3 = new ResZakazFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.frgmZakazItem, frag3);
		fTrans.commit();
		deviderLst();

	}

	/**
	 * Totals KEY_KOLVO over the basket, then sets the subtitle and rebuilds the drawer. The noun
	 * form follows the count: 1 uses bott_item, 2 to 4 use bott_items, and every other count uses
	 * bott_items_2. For example, quantities 2 and 3 give 5, which takes the default case and
	 * bott_items_2; 21 also takes bott_items_2. A count of 0 never shows a noun, because the
	 * empty-basket text replaces the whole subtitle.
	 */
	public void deviderLst() {
		ArrayList<Map<String, Object>> globaldata = GlobalParam.datazakaz;
		String coutItem = "0";
		// Nothing is in memory, so the method falls back to the cache. firstzakazload leaves
		// datazakaz null when "zakazlistarray" is missing, and the count then stays "0".
		if (globaldata == null) {
			File fz = new File(getCacheDir(), ZAKAZLIST);
			if (fz.exists()) {
				try {
					BufferedReader br1 = new BufferedReader(new FileReader(fz));
					strzakaz = br1.readLine();
					br1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String[] mzakaz = strzakaz.split(";");
				String ordernum = mzakaz[0];

				firstzakazload();
				globaldata = GlobalParam.datazakaz;
			} else {
				coutItem = "0";
			}

		}
		if (globaldata != null) {
			int sumcount = 0;
			// Each record's quantity must be an integer string, or parseInt throws and the screen
			// cannot be built.
			for (int i = 0; i < globaldata.size(); i++) {
				sumcount += Integer.parseInt(globaldata.get(i).get(KEY_KOLVO)
						.toString());

			}
			coutItem = String.valueOf(sumcount);
		}
		int countIntItem = Integer.parseInt(coutItem);
		String dishodishes;
		if (countIntItem == 1) {
			dishodishes = getResources().getString(R.string.bott_item);
		} else {
			switch (countIntItem) {
			case 2:
				dishodishes = getResources().getString(R.string.bott_items);
				break;
			case 3:
				dishodishes = getResources().getString(R.string.bott_items);
				break;
			case 4:
				dishodishes = getResources().getString(R.string.bott_items);
				break;
			default:
				dishodishes = getResources().getString(R.string.bott_items_2);
				break;
			}
		}

		if (coutItem.equals("0")) {
			actionBar.setSubtitle(getResources().getString(
					R.string.bt_ordercardempty));
		} else {
			actionBar.setSubtitle(getResources().getString(
					R.string.bott_selected) + " " + countIntItem + " "+dishodishes);

		}
		// Runs on every refresh, so each basket change recreates the drawer toggle, listener and
		// adapter.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle swaps the title between the basket name and the drawer name as the drawer
		// closes and opens.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.arrowleft, R.string.drw_name, R.string.drw_name) {
			public void onDrawerClosed(View view) {
				actionBar.setTitle(R.string.basket);
			}

			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(R.string.drw_name);
			}
		};

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		list = new ArrayList<Map<String, Object>>();

		// The order of these labels fixes the positions selectItem switches on, and it must stay
		// aligned with div.
		String[] dname = new String[] {
				getResources().getString(R.string.start_page),
				getResources().getString(R.string.but_group),
				getResources().getString(R.string.lra_menu),
				getResources().getString(R.string.basket),
				getResources().getString(R.string.contact_info),
				getResources().getString(R.string.delivery),
				getResources().getString(R.string.corp_client),
				getResources().getString(R.string.confirmLicAg),
				getResources().getString(R.string.help_title),
				getResources().getString(R.string.about_nw)};
		// These icon codes are turned into drawables by MyViewBinder2; index i here pairs with
		// dname[i].
		String[] div = new String[] { "1", "2", "3", "4", "5", "6", "7", "8",
				"9","10" };

		for (int ij = 0; ij < dname.length; ij++) {

			n = new HashMap<String, Object>();
			// Only the basket row (index 3) gets the real count. The other rows get "0", which the
			// binder hides.
			if (ij == 3) {
				n.put(KEY_ICOUNT, coutItem);
			} else {
				n.put(KEY_ICOUNT, "0");
			}

			n.put(KEY_DIMG, div[ij]);
			n.put(KEY_DINAME, dname[ij]);

			list.add(n);
		}
		// massive from
		String[] from = { KEY_DIMG, KEY_DINAME, KEY_ICOUNT };
		// list row id
		int[] to = { R.id.dImg, R.id.dItem_name, R.id.dMCount };

		SimpleAdapter sa = new SimpleAdapter(this, list,
				R.layout.drawer_list_item, from, to);
		sa.setViewBinder(new MyViewBinder2());
		mDrawerList.setAdapter(sa);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, final int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * Maps each drawer position to a target: 0 opens the main screen, 1 the menu groups, 2 the
	 * item detail, 3 relaunches this basket with its own animation, 4 opens the contact dialog, 5,
	 * 6, 8 and 9 open AboutActivity with FragmentId 3, 2, 0 and 1, and 7 opens the license page in
	 * a browser.
	 */
	private void selectItem(int position) {
		Intent intent;
		switch (position) {
		case 0:
			intent = new Intent(this, MainActivity.class);
			startActivityForResult(intent, 0);
			 overridePendingTransition(R.anim.anim_rigth_to_left1,
			 R.anim.anim_rigth_to_left2);
			break;
		case 1:
			intent = new Intent(this, ResMenuActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.anim_rigth_to_left1,
					R.anim.anim_rigth_to_left2);
			break;
		case 2:
			intent = new Intent(this, ResItemDetailActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.anim_rigth_to_left1,
					R.anim.anim_rigth_to_left2);
			break;
		case 3:
			intent = new Intent(this, ResZakazActivity.class);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.animation1, R.anim.animation2);
			break;
		case 4:
			ContactDialog cdialog = new ContactDialog();
			FragmentTransaction fTranscon = getSupportFragmentManager().beginTransaction();
			cdialog.show(fTranscon, "conw");
			break;
		case 5:
			Intent intentDeliv = new Intent(getApplicationContext(),
					AboutActivity.class);
			intentDeliv.putExtra("ActivityId", 3);
			intentDeliv.putExtra("FragmentId", 3);
			startActivity(intentDeliv);
			break;
		case 6:
			Intent intentCorp = new Intent(getApplicationContext(),
					AboutActivity.class);
			intentCorp.putExtra("ActivityId", 3);
			intentCorp.putExtra("FragmentId", 2);
			startActivity(intentCorp);
			break;
		case 7:
			Intent intent3 = new Intent();
			intent3.setAction(Intent.ACTION_VIEW);
			intent3.addCategory(Intent.CATEGORY_BROWSABLE);
			intent3.setData(Uri
					.parse("http://www.shop.example/img/license/license.html"));
			startActivity(intent3);
			break;

		case 8:
			Intent intentHelp = new Intent(getApplicationContext(),
					AboutActivity.class);
			intentHelp.putExtra("ActivityId", 3);
			intentHelp.putExtra("FragmentId", 0);
			startActivity(intentHelp);
			break;
		case 9:
			Intent intentAbout = new Intent(getApplicationContext(),
					AboutActivity.class);
			intentAbout.putExtra("ActivityId", 3);
			intentAbout.putExtra("FragmentId", 1);
			startActivity(intentAbout);
			break;

		default:
			break;
		}

		// Runs for every position, including unknown ones, so the tapped row is always marked and
		// the drawer always closes.
		mDrawerList.setItemChecked(position, true);

		mDrawerLayout.closeDrawer(mDrawerList);
	}


	 /**
	  * xx holds the x of the last ACTION_DOWN and xxx the x of the last ACTION_UP or CANCEL.
	  * Together they detect a rightward swipe.
	  */
	 float xx = 0;
	 float xxx =0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		x = event.getX();
		y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			sDown = "Down: " + x + "," + y;
			sMove = "";
			sUp = "";
			xx=x;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			sMove = "";
			sUp = "Up: " + x + "," + y;
			xxx =x;
			break;
		case MotionEvent.ACTION_MOVE:
			sMove = "Move: " + x + "," + y;

			break;
		}

		if (xx + 100 < xxx) {
			Intent intent = new Intent(this, ResMenuActivity.class);
			startActivityForResult(intent, 0);
			 overridePendingTransition(R.anim.anim_rigth_to_left1,
			 R.anim.anim_rigth_to_left2);
		}
		xxx = 0;
		return true;
	}
	   
	/**
	 * Reloads the basket if the in-memory copy was lost, then listens for registration-service
	 * answers until onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (GlobalParam.datazakaz == null) {
			firstzakazload();
		}
		// создаем BroadcastReceiver
		RCBroadcastReceiver = new MyBroadcastReceiver();
		// создаем фильтр для BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter(
				"ru.dratetec.intentservice.RCRESPONSE");
		// регистрируем (включаем) BroadcastReceiver
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(RCBroadcastReceiver, intentFilter);
	}

	// Разбор файла корзины
	String strzakaza;
	final String ZAKAZLISTARRAY = "zakazlistarray";
	ArrayList<Map<String, Object>> secondlist;

	/**
	 * Parses the single line of "zakazlistarray" into basket maps. Records are split on ">;<" and
	 * fields on ">:<". Each record needs at least 14 fields, or indexing throws: 0 id, 1 group, 2
	 * image name, 3 name, 4 description, 5 price, 6 quantity, 7 sum (copied to both sum keys), 8
	 * rating, 9 background, 10 to 12 the bl values, and 13 the order flag. A trailing ">;<" does
	 * not add an empty record, because split drops trailing empty strings. When the file is
	 * missing, datazakaz keeps its value.
	 */
	private void firstzakazload() {

		File fza = new File(getCacheDir(), ZAKAZLISTARRAY);
		if (fza.exists()) {
			try {
				BufferedReader br2 = new BufferedReader(
						new FileReader(fza));
				strzakaza = br2.readLine();
				br2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			secondlist = new ArrayList<Map<String, Object>>();
			String mzakaza[] = strzakaza.split(">;<");
			File sdPath = Environment.getExternalStorageDirectory();
			File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
			for (int i = 0; i < mzakaza.length; i++) {
				String[] mzakazai = mzakaza[i].split(">:<");
				n = new HashMap<String, Object>();
				// The image path is built from the external storage root plus "menuimgdir" and the
				// stored file name.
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
				secondlist.add(n);
			}
			// The global basket is replaced only after every record has parsed.
			GlobalParam.datazakaz = secondlist;

		}

	}

	/**
	 * closeicon and uploadOrder are only available after this runs, and UpdateMenu sets the upload
	 * item's first state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_zakaz, menu);
		uploadOrder = menu.findItem(R.id.action_upload_order);
		closeicon = menu.findItem(R.id.closeicon);
		UpdateMenu();
		return true;
	}
	
	/**
	 * Compares the pending length "new_zakazlength" with the registered length KEY_ZAKAZLENGTH.
	 * Only a larger pending count shows the upload icon with the order title. Equal or smaller
	 * shows the refresh icon with the empty-basket title. For example, 5 against "3" gives upload
	 * and 3 against "3" gives refresh. The stored string must parse as an integer.
	 */
	public void UpdateMenu() {
		SharedPreferences prefs11 = getSharedPreferences(PREFS2, MODE_PRIVATE);
		int zakazln4 = prefs11.getInt("new_zakazlength", 0);
		String zakazln3 = prefs11.getString(KEY_ZAKAZLENGTH, "0");
		if (zakazln4 > Integer.parseInt(zakazln3)) {
			uploadOrder.setIcon(R.drawable.upload).setTitle(R.string.lra_order);
		}
		if (zakazln4 == Integer.parseInt(zakazln3)) {
			uploadOrder.setIcon(R.drawable.refresh).setTitle(
					R.string.bt_ordercardempty);
		}
		if (zakazln4 < Integer.parseInt(zakazln3)) {
			uploadOrder.setIcon(R.drawable.refresh).setTitle(
					R.string.bt_ordercardempty);
		}
	}

	/**
	 * The drawer toggle gets the item first, so the home button opens and closes the drawer;
	 * otherwise the call falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences prefs11 = getSharedPreferences(PREFS2, MODE_PRIVATE);

		switch (item.getItemId()) {
		case R.id.menugroups:

			Intent intent = new Intent(this, ResMenuActivity.class);
			startActivityForResult(intent, 0);
			 overridePendingTransition(R.anim.anim_rigth_to_left1,
			 R.anim.anim_rigth_to_left2);
			break;
		case R.id.action_call_waiter:
			Intent intent1 = new Intent(this, MainActivity.class);
			startActivityForResult(intent1, 0);
			 overridePendingTransition(R.anim.anim_rigth_to_left1,
			 R.anim.anim_rigth_to_left2);
			break;
		// Repeats the UpdateMenu comparison, so tapping the item while it shows refresh does
		// nothing.
		case R.id.action_upload_order:
			SharedPreferences prefs300 = getSharedPreferences(PREFS2,
					Activity.MODE_PRIVATE);
			int zakazln400 = prefs300.getInt("new_zakazlength", 0);
			String zakazln300 = prefs300.getString(KEY_ZAKAZLENGTH, "0");
			if (zakazln400 > Integer.parseInt(zakazln300)) {
				confirmZakaz();
			}
			break;
		// The close icon reopens the client registration dialog, whose answer arrives in
		// someEvent.
		case R.id.closeicon:
			new RegClientDialog().show(getSupportFragmentManager().beginTransaction(), "rcdg");
			break;
		default:
			break;
		}
		return mDrawerToggle.onOptionsItemSelected(item) || super
				.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the drawer indicator match whether the drawer was left open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	
	/**
	 * The clicked view's tag identifies the basket position handed to the fragment. The tag must
	 * be set, and the fragment must sit in frgmZakazItem, or this throws.
	 */
	public void DelItemPosition (View v){
	  ResZakazFragment fragment = (ResZakazFragment)
	 getSupportFragmentManager().findFragmentById(R.id.frgmZakazItem);
	 fragment.udateBasketAdapter(v.getTag().toString());
	}

	
	/**
	 * The dialog's confirmation comes back through deliverDialogEvent, where the actual sending
	 * starts.
	 */
	public void confirmZakaz() {
		DeliveryDialog ddialog = new DeliveryDialog();
		FragmentTransaction fTransdel = getSupportFragmentManager()
				.beginTransaction();
		ddialog.show(fTransdel, "delw");
	}

	/**
	 * An order number of "0" in the first field of "zakazlist" means no order is registered, and
	 * the subtitle says so.
	 */
	private void provZakaz() {
		File fz = new File(getCacheDir(), ZAKAZLIST);

		if (fz.exists()) {
			try {
				BufferedReader br1 = new BufferedReader(new FileReader(fz));
				strzakaz4 = br1.readLine();
				br1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String[] mzakaz2 = strzakaz4.split(";");
			String stgi = mzakaz2[0];

			if (stgi.equals("0")) {
				actionBar.setSubtitle(R.string.tv_nregorder);
			}
		}
	}

	/**
	 * Back always goes to the menu groups screen instead of leaving this one.
	 */
	@Override
	public void onBackPressed() {
		Intent intent2 = new Intent(this, ResMenuActivity.class);
		startActivityForResult(intent2, 0);
		 overridePendingTransition(R.anim.anim_rigth_to_left1,
		 R.anim.anim_rigth_to_left2);
		return;
	}

	/**
	 * Any finish() call here ends the whole process with System.exit(0), so every activity and all
	 * GlobalParam state go with it.
	 */
	public void finish() {
		super.onDestroy();
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	public void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume, because the receiver object is replaced on
		// every resume.
		unregisterReceiver(RCBroadcastReceiver);
	}

	// /Обработчии регистрационного диалога///

	@Override
	public void someEvent(String s) {
		// Удаляем иконку закрытия
		closeicon.setVisible(false);

		// Keeps ten characters after a two-character prefix: "+79991234567" becomes "9991234567",
		// which somePin later reuses. The input must be at least 12 characters long, or substring
		// throws. The full string goes to the service with an empty PIN.
		prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
		presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
		String ss = s.substring(2, 12);
		SharedPreferences.Editor pned = prefs2.edit();
		pned.putString("phonenumber", ss);

		pned.commit();
		Intent intentRegClient = new Intent(this, RegClient.class);
		// The same fallback literal is used in all the lookups here whenever nothing has been
		// stored.
		String webDevId = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

		startService(intentRegClient.putExtra("ClientID", webDevId)// Client
																				// ID
				.putExtra("PhoneN", s)// Phone number
				.putExtra("PIN", ""));

	}

	@Override
	public void somePin(String s) {
		// Удаляем иконку закрытия
		closeicon.setVisible(false);

		// Goes on only when someEvent has stored a number, which is detected by the value
		// differing from the getString fallback.
		prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
		presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
		String ss = prefs2.getString("phonenumber", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (!ss.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")) {
			StringBuilder pnumstr = new StringBuilder();
			// Adds "+7" back to the stored ten digits, so the service gets the same phone form
			// along with the PIN.
			pnumstr.append("+7").append(ss);
			Intent intentRegClient = new Intent(this, RegClient.class);
			String webDevId = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

			startService(intentRegClient.putExtra("ClientID", webDevId)// Client
																					// ID
					.putExtra("PhoneN", pnumstr.toString())// Phone number
					.putExtra("PIN", s));
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////Обновление разделителей корзины/////////////////////
	@Override
	public void deviderEvent() {
		// Called by the fragment after the basket changes, so the count, subtitle and drawer badge
		// stay current.
		deviderLst();
	}
	
	/**
	 * Only b==1 has an effect: the upload item switches to its refresh, nothing-to-send state.
	 */
	@Override
	public void uButtonRefresh(int b) {
		if (b==1){
			
			uploadOrder.setIcon(R.drawable.refresh).setTitle(
					R.string.bt_ordercardempty);
		}
	}

	// Уведомление
	void alertNotifer() {
		// Cannot be cancelled, so the user must confirm. The confirmation clears both cache files,
		// the in-memory basket, the order number and the length counters. It then rebuilds the
		// subtitle (deviderLst finds no file, so the count is 0), undoes the orientation lock set
		// before sending, and swaps in a fresh fragment that shows the empty basket.
		new AlertDialog.Builder(this)
				.setTitle(R.string.tv_ordersend)
				.setMessage(R.string.ad_ordersend)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								File fz = new File(getCacheDir(), ZAKAZLIST);
								File fza = new File(getCacheDir(),
										"zakazlistarray");
								// Deleting a missing file just returns false, so no existence
								// check is needed here.
								fz.delete();
								if (fza.exists()) {
									fza.delete();
								}
								GlobalParam.datazakaz = null;
								GlobalParam.numzakaz = null;

								prefs2 = getSharedPreferences(PREFS2,
										MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs2
										.edit();
								editor.putString(KEY_ZAKAZLENGTH, "0");
								editor.putInt("new_zakazlength", 0);
								editor.commit();
								 uploadOrder.setIcon(R.drawable.refresh)
								.setTitle(R.string.bt_ordercardempty);
								deviderLst();
								unlockScreen();
								frag3 = new ResZakazFragment();
								fTrans = getSupportFragmentManager().beginTransaction();
								fTrans.replace(R.id.frgmZakazItem, frag3);
								fTrans.commit();
							}
						}).create().show();
	}

	public void unlockScreen() {
		unlockScreenOrientation(this);
	}

	/**
	 * Pins the screen to its current orientation, so a rotation during sending does not recreate
	 * the activity. It first infers the device's natural orientation from the reported orientation
	 * and the rotation. For example, a portrait-natural phone at ROTATION_90 reports landscape and
	 * gets LANDSCAPE. A landscape-natural tablet at ROTATION_90 reports portrait and gets
	 * REVERSE_PORTRAIT.
	 */
	public static void lockScreenOrientation(Activity activity) {
		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = activity.getResources()
				.getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Search for the natural position of the device
		if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
				|| (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

			// Natural position is Landscape
			switch (rotation) {
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				break;
			}
		} else {

			// Natural position is Portrait
			switch (rotation) {
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			default:
				break;
			}
		}
	}

	public static void unlockScreenOrientation(Activity activity) {
		// Gives orientation control back to the system, undoing lockScreenOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// /////
	// ////Обработчик диалога доставки//////////
	// ///
	@Override
	public void deliverDialogEvent() {

		// "button_block" must be 0 for sending to start, which blocks a second send until
		// SendMailTask or ResRegZakaz clears it. Sending also needs an active connected network
		// and an existing "zakazlist" file; each missing condition shows its own toast.
		prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
		Integer bbc = prefs2.getInt("button_block", 0);
		if (bbc == 0) {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			if (netInfo != null) {
				if (netInfo.isConnected()) {

					// SendOrder
					File fz = new File(getCacheDir(), ZAKAZLIST);
					if (fz.exists()) {
						// Orientation is locked before the asynchronous send starts. Either
						// alertNotifer or the failure branch of SendMailTask unlocks it.
						lockScreenOrientation(this);
						sendGmailMessage();

						prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
						SharedPreferences.Editor editor15 = prefs2.edit();
						// Also marks the table as not changeable while the send is in progress.
						// Both flags are reset after the send.
						editor15.putInt("button_block", 1);
						editor15.putBoolean("blocktablechange", true);
						editor15.commit();
					} else {
						Toast toastN = Toast.makeText(getApplicationContext(),
								R.string.toast_npostoorder, Toast.LENGTH_SHORT);
						toastN.show();
					}
				} else {
					Toast toastN = Toast.makeText(getApplicationContext(),
							R.string.toast_nocon, Toast.LENGTH_LONG);
					toastN.show();
				}
			} else {
				Toast toastN = Toast.makeText(getApplicationContext(),
						R.string.toast_nocon, Toast.LENGTH_LONG);
				toastN.show();
			}

		}
	}

	// ////////////////////////Сервис РЕГИСТРАЦИИ ЗАКАЗА///////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

	class ResRegZakaz extends AsyncTask<Void, Void, String> {

		/**
		 * ResRegZakaz sends the not-yet-registered basket positions to the order service. On
		 * success it stores the returned order number and marks every record as registered, then
		 * starts a status check. A stopper of 1 means there was nothing to send.
		 */
		private String strzakaz;
		private String strzakaz2;
		int clientid;
		String orderid;
		String tableid;
		String regstr;
		StringBuilder strregitem;
		StringBuilder strwresultorder;
		int zakazln3;
		GetOrderStatus gos;
		int[] mascounter;
		String[] masfiltering;
		int counter, lc, resint, stopper;
		ArrayList<Map<String, Object>> globallist;
		private static final String SOAP_ACTION = "http://service.example/register_order";
		private static final String NAMESPACE = "http://service.example/";
		private final String URL = "http://back.example:50505/Menu/getMenu.asmx?op=register_order";
		private static final String NOTHING_ID = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

		ResRegZakaz() {
			counter = 0;
			lc = 0;
			resint = 0;
			stopper = 0;
		}

		/**
		 * Collects every record whose order flag is "0" into lines of "id;quantity" joined by
		 * newlines. For example, records (12, qty 2, flag 0), (15, 1, 1) and (20, 3, 0) give
		 * "12;2\n20;3" and a count of 2. The header line of "zakazlist" supplies the order, client
		 * and table ids. An order number of "0" becomes an empty orderid, which requests a new
		 * order.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_zakaz);
			pb.setVisibility(1);
			globallist = GlobalParam.datazakaz;
			// Reassigns the activity's shared list field to hold basket rows.
			list = new ArrayList<Map<String, Object>>();
			if (globallist == null) {
				File fza = new File(getCacheDir(), "zakazlistarray");
				if (fza.exists()) {
					try {
						BufferedReader br1 = new BufferedReader(
								new FileReader(fza));
						strzakaza = br1.readLine();
						br1.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					String mzakaza[] = strzakaza.split(">;<");
					File sdPath = Environment.getExternalStorageDirectory();
					File sdPath1 = new File(sdPath.getAbsolutePath()+ "/menuimgdir");

					for (int i = 0; i < mzakaza.length; i++) {
						String[] mzakazai = mzakaza[i].split(">:<");
						n = new HashMap<String, Object>();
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
						list.add(n);
					}
				}
			} else {
				list = globallist;
			}

			strregitem = new StringBuilder();
			Boolean fl = true;
			// This local counter shadows the field of the same name. Only the local one decides
			// stopper below.
			int counter = 0;
			for (int i = 0; i < list.size(); i++) {
				String gkeyid = list.get(i).get(KEY_ITEMID).toString();
				String gkeykolvo = list.get(i).get(KEY_KOLVO).toString();
				String keyordertrue = list.get(i).get(KEY_ORDERTRUE).toString();
				if (keyordertrue.equals("0")) {
					if (fl) {
						strregitem.append(gkeyid + ";" + gkeykolvo);
						fl = false;
					} else {
						strregitem.append("\n" + gkeyid + ";" + gkeykolvo);
					}
					counter = counter + 1;
				}
			}

			File fz = new File(getCacheDir(), ZAKAZLIST);
			if (fz.exists()) {
				try {
					BufferedReader br1 = new BufferedReader(new FileReader(fz));
					strzakaz = br1.readLine();
					br1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String mzakaz[] = strzakaz.split(";");
				if (counter == 0) {
					stopper = 1;
				} else {
					regstr = strregitem.toString();
				}
				if (mzakaz[0].equals("0")) {
					orderid = "";
				} else {
					orderid = mzakaz[0];
				}
				// The client id field must parse as an integer.
				clientid = Integer.parseInt(mzakaz[1]);
				tableid = mzakaz[2];
			}
		}

		/**
		 * First makes a plain GET to the endpoint, and only a 200 response leads on to the SOAP
		 * call. The call sends the order id, client id, table id, the position lines and an empty
		 * result property. The task returns the service's register_orderResult text. It returns
		 * "Error" on a non-200 response or any exception, and "NoPos" when nothing was pending.
		 */
		protected String doInBackground(Void... param) {
			String result = "Error";
			if (stopper != 1) {
				try {
					URL url = new URL(URL);
					HttpURLConnection httpConnection = (HttpURLConnection) url
							.openConnection();

					if (httpConnection.getResponseCode() == 200) {
						SoapSerializationEnvelope envelope;
						try {
							SoapObject request = new SoapObject(NAMESPACE,
									"register_order");
							PropertyInfo pa = new PropertyInfo();
							pa.setName("orderId");
							pa.setValue(orderid);
							PropertyInfo pb = new PropertyInfo();
							pb.setName("clientId");
							pb.setValue(clientid);
							PropertyInfo pc = new PropertyInfo();
							pc.setName("tableId");
							pc.setValue(tableid);
							PropertyInfo pd = new PropertyInfo();
							pd.setName("positions_to_add");
							pd.setValue(regstr);
							PropertyInfo pr = new PropertyInfo();
							pr.setName("register_orderResult");
							pr.setValue("");

							request.addProperty(pa);
							request.addProperty(pb);
							request.addProperty(pc);
							request.addProperty(pd);
							request.addProperty(pr);
							envelope = new SoapSerializationEnvelope(
									SoapEnvelope.VER11);
							// Uses the .NET-style encoding that ksoap2 applies for ASMX services.
							envelope.dotNet = true;
							envelope.setOutputSoapObject(request);
							HttpTransportSE androidHttpTransport = new HttpTransportSE(
									URL);
							androidHttpTransport
									.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
							androidHttpTransport.call(SOAP_ACTION, envelope);
							SoapObject response = (SoapObject) envelope.bodyIn;
							result = response
									.getProperty("register_orderResult")
									.toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						result = "Error";
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				result = "NoPos";
			}

			return result;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Always clears "button_block" first. "Error" gives a no-connection toast and "NoPos"
		 * quietly hides the progress bar. The known service error texts get toasts. Any other text
		 * is parsed as the order number, and a non-zero number commits the registration.
		 */
		@Override
		protected void onPostExecute(String result) {
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_zakaz);
			prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
			SharedPreferences.Editor editor15 = prefs2.edit();
			editor15.putInt("button_block", 0);
			editor15.putBoolean("blocktablechange", false);
			editor15.commit();
			strwresultorder = new StringBuilder();

			if (!result.equals("Error")) {
				if (!result.equals("NoPos")) {
					if (result.equals("error: can't add items to order now")) {
						Toast toast10error = Toast.makeText(
								getApplicationContext(), R.string.toast_naddtootder,
								Toast.LENGTH_SHORT);
						toast10error.show();
						pb.setVisibility(ProgressBar.INVISIBLE);
					}
					if (result.equals("error: Another order exists")
							|| result.equals("error:Another order")) {
						Toast toast10error = Toast.makeText(
								getApplicationContext(), R.string.err_zakaz,
								Toast.LENGTH_SHORT);
						toast10error.show();
						pb.setVisibility(ProgressBar.INVISIBLE);
					} else {
						try {
							// On a parse failure the raw reply is shown. resint stays 0 from the
							// constructor, so the commit below is skipped.
							resint = Integer.parseInt(result);
						} catch (NumberFormatException e) {
							Toast toast10 = Toast.makeText(
									getApplicationContext(), result,
									Toast.LENGTH_LONG);
							toast10.show();
							pb.setVisibility(ProgressBar.INVISIBLE);
						}
						if (resint != 0) {
							File fz = new File(getCacheDir(), ZAKAZLIST);
							try {
								BufferedReader br1 = new BufferedReader(
										new FileReader(fz));
								strzakaz2 = br1.readLine();
								br1.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							String mzakaz2[] = strzakaz2.split(";");
							// Replaces only the first field and keeps the rest, with a ';' after
							// each field. For example, "0;57;4" and result "1234" give
							// "1234;57;4;".
							strwresultorder.append(result + ";");
							for (int j = 1; j < mzakaz2.length; j++) {
								strwresultorder.append(mzakaz2[j] + ";");
							}
							try {
								BufferedWriter bw2 = new BufferedWriter(
										new FileWriter(fz));
								bw2.write(strwresultorder.toString());
								bw2.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// ///Заносим результаты в корзину
							File fza = new File(getCacheDir(), "zakazlistarray");
							if (fza.exists()) {
								try {
									BufferedReader br2 = new BufferedReader(
											new FileReader(fza));
									strzakaza = br2.readLine();
									br2.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								secondlist = new ArrayList<Map<String, Object>>();
								String mzakaza[] = strzakaza.split(">;<");
								StringBuilder strza = new StringBuilder();
								File sdPath = Environment
										.getExternalStorageDirectory();
								File sdPath1 = new File(sdPath
										.getAbsolutePath() + "/menuimgdir");
								for (int i = 0; i < mzakaza.length; i++) {
									String[] mzakazai = mzakaza[i].split(">:<");
									n = new HashMap<String, Object>();
									n.put(KEY_IMG, sdPath1 + "/" + mzakazai[2]);
									n.put(KEY_ITEMID, mzakazai[0]);
									n.put(KEY_ITEMNAME, mzakazai[3]);
									// Registered records also get the "ordered" description in
									// place of their own.
									n.put(KEY_ITEMDESCR, getResources().getString(R.string.tv_dishordered));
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
									// Every record is flagged "1", so the next registration sends
									// only records added later with flag "0".
									n.put(KEY_ORDERTRUE, "1");
									secondlist.add(n);

									// Written back in exactly the format firstzakazload parses.
									// The trailing ">;<" is dropped by split when the file is
									// read.
									strza.append(mzakazai[0] + ">:<"
											+ mzakazai[1] + ">:<" + mzakazai[2]
											+ ">:<" + mzakazai[3] + ">:<"
											+ getResources().getString(R.string.tv_dishordered) + ">:<" + mzakazai[5]
											+ ">:<" + mzakazai[6] + ">:<"
											+ mzakazai[7] + ">:<" + mzakazai[8]
											+ ">:<" + mzakazai[9] + ">:<"
											+ mzakazai[10] + ">:<" + mzakazai[11]
											+ ">:<" + mzakazai[12] + ">:<"
											+ "1" + ">;<");
								}
								try {
									BufferedWriter bwza = new BufferedWriter(
											new FileWriter(fza));
									bwza.write(strza.toString());
									bwza.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								GlobalParam.datazakaz = secondlist;
								frag3 = new ResZakazFragment();
								fTrans = getSupportFragmentManager()
										.beginTransaction();
								fTrans.replace(R.id.frgmZakazItem, frag3);
								fTrans.commit();
							}
							String mzl = Integer.toString(secondlist.size());
							prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
							SharedPreferences.Editor editor2 = prefs2.edit();
							// The registered count becomes the record count and the pending count
							// drops to 0, so UpdateMenu shows refresh until new items arrive.
							editor2.putString(KEY_ZAKAZLENGTH, mzl);
							editor2.putInt("new_zakazlength", 0);
							editor2.commit();

							// ////Сервис обновления статуса
							actionBar.setSubtitle(getResources().getString(R.string.tv_numborder) + " "
									+ result);
							GlobalParam.numzakaz = result;
							// mzakaz2[0] is the order number from before this call. Matching the
							// result means the items were added to the existing order rather than
							// starting a new one.
							if (mzakaz2[0].equals(result)) {
								Toast toast11 = Toast.makeText(
										getApplicationContext(),
										R.string.t_addzakaz, Toast.LENGTH_LONG);
								toast11.show();
							} else {
								Toast toast11 = Toast.makeText(
										getApplicationContext(),
										R.string.tv_delivsuccess, Toast.LENGTH_LONG);
								toast11.show();
							}

							 uploadOrder.setIcon(R.drawable.refresh)
							 .setTitle(R.string.bt_ordercardempty);
							ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = connMgr
									.getActiveNetworkInfo();
							if (netInfo != null) {
								if (netInfo.isConnected()) {
									// A status task handed back as the last non-configuration
									// instance is reused; otherwise a new one is started.
									gos = (GetOrderStatus) getLastNonConfigurationInstance();
									if (gos == null) {
										gos = new GetOrderStatus();
										gos.execute();
									}
								} else {
									Toast toast4 = Toast.makeText(
											getApplicationContext(),
											R.string.toast_nocon, Toast.LENGTH_LONG);
									toast4.show();
								}
							} else {
								Toast toast4 = Toast.makeText(
										getApplicationContext(),
										R.string.toast_nocon, Toast.LENGTH_LONG);
								toast4.show();
							}

						}

					}
				} else {
					pb.setVisibility(ProgressBar.INVISIBLE);
				}
			} else {
				Toast toast2 = Toast.makeText(getApplicationContext(),
						R.string.toast_nocon, Toast.LENGTH_LONG);
				toast2.show();
				pb.setVisibility(ProgressBar.INVISIBLE);
			}
		}
	}

	// //////////////////////////GetOrderStatus//////////////
	// /////////////////////////////////////////////////////////////////////////////
	class GetOrderStatus extends AsyncTask<Void, Void, String> {

		private static final String SOAP_ACTION = "http://service.example/getOrderStatus";
		private static final String NAMESPACE = "http://service.example/";
		/**
		 * GetOrderStatus asks the service for the status of the order in "zakazlist". A closed
		 * status clears all local order and menu data and returns to the main screen.
		 */
		private String strzakaz3;
		String ordernumber;
		private final String URL = "http://back.example:50505/Menu/getMenu.asmx?op=reg_or_auth_client";
		private static final String NOTHING_ID = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
		private static final String PREFS2 = "PREFS";
		final String MENUGROUPFILE = "menugroupresult";
		final String MENUITEMFILE = "menuitemresult";
		public String webDevId5;
		public SharedPreferences prefs5;
		File fc1 = null;

		/**
		 * The order number is the first field of "zakazlist", or "0" when the file is missing.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_zakaz);
			pb.setVisibility(1);
			File fz = new File(getCacheDir(), ZAKAZLIST);

			if (fz.exists()) {

				try {
					BufferedReader br1 = new BufferedReader(new FileReader(fz));
					strzakaz3 = br1.readLine();
					br1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String[] mzakaz3 = strzakaz3.split(";");
				ordernumber = mzakaz3[0];
			} else {
				ordernumber = "0";
			}
		}

		/**
		 * Uses the same reachability probe as ResRegZakaz, then sends the stored web device id and
		 * the order number. The property names are sent exactly as spelled here. The result is the
		 * status text, or "Error" on any failure.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String statusresult = "Error";
			try {
				URL url = new URL(URL);
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();

				if (httpConnection.getResponseCode() == 200) {
					SoapSerializationEnvelope envelope;
					try {
						SoapObject request = new SoapObject(NAMESPACE,"getOrderStatus");
						prefs5 = getSharedPreferences(PREFS2, MODE_PRIVATE);
						webDevId5 = prefs5.getString(KEY_WEBDEVID, NOTHING_ID);
						PropertyInfo pa = new PropertyInfo();
						pa.setName("userId");
						pa.setValue(webDevId5);
						PropertyInfo pb = new PropertyInfo();
						pb.setName("orederNum");
						pb.setValue(ordernumber);
						PropertyInfo pr = new PropertyInfo();
						pr.setName("getOrderStatusResult");
						pr.setValue("");

						request.addProperty(pa);
						request.addProperty(pb);
						request.addProperty(pr);
						envelope = new SoapSerializationEnvelope(
								SoapEnvelope.VER11);
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(
								URL);
						androidHttpTransport
								.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						androidHttpTransport.call(SOAP_ACTION, envelope);
						SoapObject response = (SoapObject) envelope.bodyIn;
						statusresult = response.getProperty(
								"getOrderStatusResult").toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					statusresult = "Error";
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return statusresult;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * "R" and "W" change nothing. "C" or the other one-character code counts as closed: it
		 * deletes the basket caches and both menu files, clears the globals and length counters,
		 * and opens the main screen. "error: order not found" resets the subtitle. When
		 * "zakazlist" is already gone, the task goes straight to the main screen.
		 */
		@Override
		protected void onPostExecute(String statusresult) {

			ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_zakaz);
			pb.setVisibility(ProgressBar.INVISIBLE);
			if (statusresult.equals("Error")) {
				Toast toastNoRes = Toast.makeText(getApplicationContext(),
						R.string.toast_nocon, Toast.LENGTH_LONG);
				toastNoRes.show();
			} else {
				File fz = new File(getCacheDir(), ZAKAZLIST);
				File fza = new File(getCacheDir(), "zakazlistarray");
				// The menu group and item files are also deleted on close, which forces the menu
				// to be reloaded.
				File f13 = new File(getFilesDir(), MENUGROUPFILE);
				File f14 = new File(getFilesDir(), MENUITEMFILE);
				if (fz.exists()) {
					if (statusresult.equals("R")) {
					}
					if (statusresult.equals("W")) {
					}
					if (statusresult.equals("C") || statusresult.equals("\ufffd")) {

						fz.delete();
						if (fza.exists()) {
							fza.delete();
						}
						if (f13.exists()) {
							f13.delete();
						}
						if (f14.exists()) {
							f14.delete();
						}
						GlobalParam.datazakaz = null;
						GlobalParam.datagroup = null;
						GlobalParam.dataitem = null;
						GlobalParam.numzakaz = null;

						prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs2.edit();
						editor.putString(KEY_ZAKAZLENGTH, "0");
						editor.putInt("new_zakazlength", 0);
						editor.commit();
						Intent intent6 = new Intent(getApplicationContext(),MainActivity.class);
						startActivity(intent6);
					}
					if (statusresult.equals("error: order not found")) {
						actionBar.setSubtitle(R.string.tv_nregorder);
					}
				} else {
					Intent intent6 = new Intent(getApplicationContext(),MainActivity.class);
					startActivity(intent6);
				}
			}
		}

	}

	/**
	 * Binds the drawer rows. Icon codes "1" to "10" become the matching drawables, and the count
	 * badge is hidden at 0. Returning false, for unknown icon codes and for the name view, lets
	 * SimpleAdapter bind the value itself. Every bound value must be a String holding an integer
	 * for these two views.
	 */
	class MyViewBinder2 implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			String stringval = (String) data;
			switch (view.getId()) {

			case R.id.dImg:
				int iValue = Integer.parseInt(stringval);
				ImageView imv = (ImageView) view;
				switch (iValue) {
				case 1:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.home));
					return true;

				case 2:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.list));
					return true;

				case 3:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.document));
					return true;
				case 4:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.shoppingcart));
					return true;

				case 5:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.addressbook));
					return true;
				case 6:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.truck));
					return true;
				case 7:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.city));
					return true;
				case 8:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.license));
					return true;
				case 9:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.food));
					return true;
				case 10:
					imv.setImageDrawable(getResources().getDrawable(
							R.drawable.about));
					return true;
				default:
					return false;
				}

			// The badge text is set even when it is hidden, so it is correct if the view is reused
			// with a non-zero count.
			case R.id.dMCount:
				TextView tv = (TextView) view;
				int cValue = Integer.parseInt(stringval);
				tv.setText(stringval);
				if (cValue == 0) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
				}
				return true;

			}
			return false;
		}
	}
	
	/**
	 * Sends the order by e-mail only when all four client details are stored, each checked against
	 * its getString fallback; otherwise it does nothing. The body has three parts: client info,
	 * one numbered line per item with quantity, price and sum, and totals. The totals are the
	 * number of positions, the sum of quantities and the sum of item sums. For example, sums
	 * "150.0" and "80" with quantities 1 and 2 give 2 positions, 3 pieces and a checksum of 230.0.
	 */
	public void sendGmailMessage () {
		prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
		clName = prefs2.getString("clName", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		clPhone = prefs2.getString("clPhone", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		clMail = prefs2.getString("clMail", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		clAddress = prefs2.getString("clAddress", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (!clName.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
				&& !clPhone.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
				&& !clMail.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
				&& !clAddress.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd") ) {
		//Send Email
				
	    StringBuilder strz = new StringBuilder();
	    StringBuilder strcount = new StringBuilder();
	    StringBuilder strcl = new StringBuilder();
		// The in-memory basket must be loaded here, because a null list throws on size().
		ArrayList<Map<String, Object>> globallistzakaz = GlobalParam.datazakaz;
		Double checksum=0.0;
		int kolvosum=0;
				for (int i = 0; i < globallistzakaz .size(); i++) {
					String gkeyname = globallistzakaz .get(i).get(KEY_ITEMNAME).toString();
					String gkeyprice = globallistzakaz .get(i).get(KEY_ITEMPRICE).toString();
					String gkeykolvo = globallistzakaz .get(i).get(KEY_KOLVO).toString();
					String gkeysum3 = globallistzakaz .get(i).get(KEY_SUM).toString();
					strz.append(String.valueOf(i+1)+"   "+gkeyname+ "-  \ufffd\ufffd\ufffd-\ufffd\ufffd:"+gkeykolvo + " \ufffd\ufffd.      \ufffd\ufffd\ufffd\ufffd:"+gkeyprice + " \ufffd.      \ufffd\ufffd\ufffd\ufffd\ufffd:"+gkeysum3+" \ufffd. " +"<br>");
					// Every stored sum must parse as a double, and every quantity as an integer.
					checksum = checksum + Double.parseDouble(gkeysum3);
					kolvosum = kolvosum+Integer.parseInt(gkeykolvo);
							}
		// Each part is re-encoded separately and then joined in the order client info, items,
		// totals.
		final String newclzakaz = convertToUTF8 (strz.toString());
		
		strcl.append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: "+clPhone+" <br>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: "+clMail+" <br>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: "+clAddress+" <br><br>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: <br>");
		String newclinfo = convertToUTF8 (strcl.toString());
		
		strcount.append("<br>"+ "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: "+ String.valueOf(globallistzakaz.size()) +"  \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:   "+String.valueOf(kolvosum)+"  \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: "+String.valueOf(checksum)+" \ufffd."+"<br><br>"+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		String newclfin = convertToUTF8 (strcount.toString());
		
		// SendMailTask expects its five arguments in this order: sender, credential, recipient,
		// subject and HTML body.
		new SendMailTask(ResZakazActivity.this).execute("client@mail.example",
                "YOUR_PASSWORD","shop@mail.example", clName + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd(\ufffd) \ufffd\ufffd\ufffd\ufffd\ufffd",newclinfo+newclzakaz+newclfin);
		}
	}
	
	/**
	 * Encodes the text as UTF-8 and reads those bytes back as ISO-8859-1, so every byte becomes
	 * one char. For example, "Д" (bytes D0 94) becomes the two chars U+00D0 and U+0094. UTF-8 is
	 * always supported by Java, so the null fallback is not reached in practice. A null input
	 * throws.
	 */
	public static String convertToUTF8(String input){
        String out = null;     
        try {
            out = new String(input.getBytes("UTF-8"),"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        return out;
    }
	/**
	 * Runs the mail send off the UI thread behind a blocking progress dialog. Success returns true
	 * and clears the send flags; failure returns false. onPostExecute then either shows the sent
	 * notice or undoes the lock and flags.
	 */
	public class SendMailTask extends AsyncTask { //This is the send mail class
	    
        private ProgressDialog statusDialog;

        /**
         * Gives the progress dialog its context.
         */
        private Activity sendMailActivity;

        

        public SendMailTask(Activity activity) {

            sendMailActivity = activity;

        }



        protected void onPreExecute() {

            statusDialog = new ProgressDialog(sendMailActivity);
            statusDialog.setMessage("Getting ready...");
            statusDialog.setIndeterminate(false);
            // Cannot be cancelled, so the user cannot dismiss it while the send runs.
            statusDialog.setCancelable(false);
            statusDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            statusDialog.show();



        }
        
        

        @Override

        protected Object doInBackground(Object... args) {
            Boolean statusresult = false;

            try {

                Log.i("SendMailTask", "About to instantiate GMail...");

                // Each publishProgress call reaches onProgressUpdate on the UI thread and becomes
                // the dialog's message.
                publishProgress("Processing input....");

                // Builds the message object from the five arguments in the order sendGmailMessage
                // passes them.
                GMail androidEmail = new GMail(args[0].toString(),

                        args[1].toString(), args[2].toString(),

                        args[3].toString(), args[4].toString());

                publishProgress("Preparing mail message....");

                androidEmail.createEmailMessage();
                
                publishProgress(getResources().getString(R.string.tv_sendingorder));

                androidEmail.sendEmail();

                publishProgress(getResources().getString(R.string.tv_ordersend));

                Log.i("SendMailTask", "Mail Sent.");
                statusresult = true;
                // The flags are cleared and "ordersend" is set only after sendEmail returns
                // without throwing.
                prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
				SharedPreferences.Editor editor15 = prefs2.edit();
				editor15.putInt("button_block", 0);
				editor15.putBoolean("blocktablechange", false);
				editor15.putBoolean("ordersend", true);
				editor15.commit();
            }

            catch (Exception e) {

                // Any failure shows its message in the dialog and leaves statusresult false.
                publishProgress(e.getMessage());

                Log.e("SendMailTask", e.getMessage(), e);
            }
            return statusresult;

        }



        @Override

        public void onProgressUpdate(Object... values) {

            // Every progress value must be a CharSequence, because it is cast directly.
            statusDialog.setMessage((CharSequence) values[0]);
            

        }



        @Override

        public void onPostExecute(Object result) {

            statusDialog.dismiss();
            // Never null, because doInBackground starts from false and returns a Boolean on every
            // path.
            Boolean di = (Boolean) result;
            if (di) {
                 actionBar.setSubtitle(R.string.tv_ordersend);
				 // On success the user must confirm the notice, which clears the basket and
				 // unlocks orientation.
				 alertNotifer();
			}else {
				// On failure the orientation lock and the send flags are undone here, so the user
				// can try again.
				unlockScreen();
				SharedPreferences.Editor editor15 = getSharedPreferences(PREFS2, MODE_PRIVATE).edit();
				editor15.putInt("button_block", 0);
				editor15.putBoolean("blocktablechange", false);
				editor15.commit();
				Toast toastN = Toast.makeText(getApplicationContext(),
	           	R.string.toast_nocon, Toast.LENGTH_LONG);
				toastN.show();
			}
        }
        

    }
}
