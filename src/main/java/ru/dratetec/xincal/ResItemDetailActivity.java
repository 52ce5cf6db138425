/*
 * Shows the items of one menu group on phone-sized layouts and keeps the order basket summary in
 * the action bar and a navigation drawer. On creation it picks BLunchFragment or
 * ResMenuItemFragment for the container. It redirects to ResMenuActivity in landscape on
 * normal-or-larger screens. The basket lives in GlobalParam.datazakaz and is rebuilt from the
 * cache file zakazlistarray whenever it is null; deviderLst then sums quantities into the subtitle
 * and the drawer badge. Client registration runs in two steps: RegClientDialog calls someEvent,
 * which starts the RegClient service, and the service replies with a broadcast caught by
 * MyBroadcastReceiver. An "SMS" reply opens PinDialog, whose somePin restarts the service with the
 * PIN.
 */
package ru.dratetec.xincal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.Map;

/**
 * Acts as the callback target for the fragments and dialogs it hosts, as well as the touch
 * listener for the order root view, so swipes on that view navigate between screens.
 */
public class ResItemDetailActivity extends ActionBarActivity implements GetMenuListener, View.OnTouchListener, RegClientDialog.onSomeEventListener,  PinDialog.onSomePinListener, BLunchFragment.onBLListener, ImgDialog.onDeviderListener {

    Fragment frag1, frag2;
    FragmentTransaction fTrans;
    ViewGroup _zakazroot;
    MenuItem uploadOrder;
    BroadcastReceiver RCBroadcastReceiver;
    private SharedPreferences presult, prefs, prefs2, prefs22, prefs5, prefs6, prefs7;
    private String webDevId5, sharedId;
    private String xmlItem, xmlGroup;
    public MenuItem inordercard, closeicon;
    int itempos;
    ImgDialog imgd;
    boolean withDetails = true;


    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    ActionBar actionBar;
    /**
     * Map keys for the drawer rows built in deviderLst and read by MyViewBinder2.
     */
    private static final String KEY_GROUPS = "groups";
    private static final String KEY_DINAME = "diname";
    private static final String KEY_DIMG = "dimg";
    private static final String KEY_ICOUNT = "icount";
    Map<String, Object> n;
    ArrayList<Map<String, Object>> list;
    /**
     * Map keys of one order item as rebuilt by firstzakazload; KEY_SUM and KEY_SUMWOR end with a
     * space, so any code reading these maps must use the same exact strings.
     */
    private static final String KEY_GROUPNAME = "group_name",
            KEY_IMG = "img", KEY_GROUPID = "group_id",
            KEY_MENUITEM = "menuitem", KEY_MENUITEMS = "menuitems",
            KEY_ITEMID = "item_id", KEY_ITEMNAME = "item_name",
            KEY_ITEMDESCR = "item_descr", KEY_ITEMIMG = "item_img",
            KEY_GROUP = "group", KEY_ITEMGROUP = "item_group",
            KEY_ITEMPRICE = "item_price", KEY_KOLVO = "item_kolvo",
            KEY_SUM = "item_sum ", KEY_LAYBACKGROUND = "lay_background",
            KEY_ITEMRATING = "item_rating", KEY_ORDERTRUE = "keyordertrue",
            KEY_ITEMBLG = "bl_group", KEY_ITEMBLB = "bl_bool", KEY_ITEMBLN = "sub_name",
            KEY_SUMWOR = "item_sumwor ";

    /**
     * Cache-directory file holding the serialized order items, one line parsed by firstzakazload.
     */
    final String ZAKAZLISTARRAY = "zakazlistarray";
    final String MENUGROUPFILE = "menugroupresult";
    final String MENUITEMFILE = "menuitemresult";
    final int PROGRESS_DLG_ID = 1;
    final int PROGRESS_IMG_ID = 2;
    String[] globalzakazlist, globalzakazheader;
    int[] globalcount;
    int i = 0, j = 1;

    /**
     * Cache-directory file whose existence marks an order as started; ItemPosition writes its
     * "0;webDevId;sharedResult;" header line.
     */
    final String ZAKAZLIST = "zakazlist";

    private static final String PREFS2 = "PREFS";
    private static final String PREFS3 = "IMAGEKEY";
    private static final String PRESULT = "PRESULT";
    static final String KEY_ZAKAZLENGTH = "zakazln";
    private static final String KEY_ITER = "key_iter";

    // ключ для хранения данных
    static final String KEY_WEBDEVID = "webDevId",
            KEY_XMLGROUP = "xmlGroup",
            KEY_XMLITEM = "xmlItem",
            KEY_ID = "sharedId",
            KEY_PRESULT = "sharedOrder";

    private static int keyiter;

    private static final String NOTHING_RESULT = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
    /**
     * Static, so the value read in ItemPosition is shared by every instance of this activity.
     */
    private static String sharedResult;

    StringBuilder str2;
    String stradd;
    String strzakaza;
    ArrayList<Map<String, Object>> firstlist, secondlist;
    String XMLitem, XMLresult;
    XMLResaltParser xp;
    String keyid;
    String keyimg;
    RelativeLayout rl;

    String strzakaz;
    int position = 0;
    int isbl = 0;


    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_menuitem_detail);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.lra_menu);
        _zakazroot = (ViewGroup) findViewById(R.id.zakazroot);
        _zakazroot.setOnTouchListener(this);
        // Without the header file there is no started order, so all global order state is cleared
        // to keep a basket from an earlier session from being shown.
        File fz = new File(getCacheDir(), ZAKAZLIST);
        if (!fz.exists()) {
            GlobalParam.globalzakazlist = null;
            GlobalParam.globalcount = null;
            GlobalParam.globalzakazheader = null;
            GlobalParam.datazakaz = null;
            GlobalParam.numzakaz = null;
        }
        position = getIntent().getIntExtra("position", 0);
        isbl = getIntent().getIntExtra("isbl", 0);
        // In landscape on any screen at least normal size, the group list activity shows this
        // content instead; the same position and isbl are forwarded, and returning right after
        // finish skips fragment and drawer setup, so mDrawerToggle stays unset.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isLarge()) {
            Intent intent5 = new Intent(getApplicationContext(), ResMenuActivity.class)
                    .putExtra("position", position)
                    .putExtra("isbl", isbl);
            startActivity(intent5);
            finish();
            return;
        }

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack two in the container.
        if (saveInstanceState == null) {
            ResMenuItemFragment details;
            // isbl == 1 selects the business-lunch fragment, which the add_toordercard menu action
            // later casts to; any other value shows the regular item list that ItemPosition casts
            // to.
            if (isbl == 1) {
                getSupportFragmentManager().beginTransaction().replace(R.id.frgmContItem, BLunchFragment.newInstance(position)).commit();
            } else {
                details = ResMenuItemFragment.newInstance(getIntent().getIntExtra("position", 0));
                getSupportFragmentManager().beginTransaction().add(R.id.frgmContItem, details).commit();
            }
        }
        // Builds the subtitle and drawer even when savedInstanceState is not null.
        deviderLst();
    }

    /**
     * Recomputes the basket total and rebuilds the whole drawer (toggle, list and adapter) on
     * every call; onCreate, ItemPosition and deviderEvent call it after the order may have
     * changed.
     */
    public void deviderLst(){
        String s, numzakaz="0";
        ArrayList<Map<String, Object>> globaldata = GlobalParam.datazakaz;
        String coutItem = "0";
        int sumcount = 0;
        // With no order in memory, the basket is reloaded from disk only when the header file
        // exists; otherwise the count stays "0".
        if (globaldata == null) {
            File fz = new File(getCacheDir(), ZAKAZLIST);
            if (fz.exists()){
                try {
                    BufferedReader br1 = new BufferedReader(new FileReader(fz));
                    strzakaz = br1.readLine();
                    br1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                s = strzakaz.split(";")[0];
                // Fills GlobalParam.datazakaz from zakazlistarray, so globaldata is re-read right
                // after.
                firstzakazload();
                globaldata = GlobalParam.datazakaz;
            } else {
                coutItem = "0";
            }
        }
        if (globaldata != null) {
            // Totals the quantities of all lines rather than counting lines, e.g. two items with
            // quantities 2 and 3 give 5; each quantity must parse as an int.
            for (int i=0; i < globaldata.size(); i++) {
                sumcount = sumcount + Integer.parseInt(globaldata.get(i).get(KEY_KOLVO).toString());
            }
            coutItem = String.valueOf(sumcount);
            numzakaz = GlobalParam.numzakaz;
        }
        int countIntItem = Integer.parseInt(coutItem);
        String dishodishes;
        // Chooses the word after the number: 1 uses bott_item, 2 to 4 use bott_items, and
        // everything else, including 0 and 5 or more, uses bott_items_2. For example, 5 gives
        // "bott_selected 5 bott_items_2".
        switch (countIntItem){
            case 1: dishodishes = getResources().getString(R.string.bott_item);
                break;
            case 2: dishodishes = getResources().getString(R.string.bott_items);
                break;
            case 3: dishodishes = getResources().getString(R.string.bott_items);
                break;
            case 4: dishodishes = getResources().getString(R.string.bott_items);
                break;
            default: dishodishes = getResources().getString(R.string.bott_items_2);
                break;
        }

        // An empty basket shows the empty-cart text instead of "selected 0 ...".
        if (coutItem.equals("0")) {
            actionBar.setSubtitle(getResources().getString(R.string.bt_ordercardempty));
        } else {
            actionBar.setSubtitle(getResources().getString(R.string.bott_selected)+" "+countIntItem+" "+dishodishes);
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle swaps the action bar title between the menu title and the drawer name as the
        // drawer opens and closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.arrowleft, R.string.drw_name, R.string.drw_name) {
            public void onDrawerClosed(View view) {
                actionBar.setTitle(R.string.lra_menu);
            }

            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(R.string.drw_name);
            }
        };
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        list = new ArrayList<>();
        String[] dname = {getResources().getString(R.string.start_page), getResources().getString(R.string.but_group), getResources().getString(R.string.lra_menu),
                getResources().getString(R.string.basket), getResources().getString(R.string.contact_info),
                getResources().getString(R.string.delivery),getResources().getString(R.string.corp_client),
                getResources().getString(R.string.confirmLicAg), getResources().getString(R.string.help_title), getResources().getString(R.string.about_nw)};
        // Icon codes matched by position to dname; MyViewBinder2 turns "1".."10" into drawables.
        String[] div = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        for (int ij = 0; ij < dname.length; ij++) {
            n = new HashMap<String, Object>();
            // Only the basket row (index 3) carries the item total; every other row gets "0",
            // which the binder hides.
            if (ij == 3) {
                n.put(KEY_ICOUNT, coutItem);
            } else n.put(KEY_ICOUNT, "0");
            n.put(KEY_DIMG, div[ij]);
            n.put(KEY_DINAME, dname[ij]);
            list.add(n);
        }
        String[] from = {KEY_DIMG, KEY_DINAME, KEY_ICOUNT};
        // The three keys bind in order to the icon, the name and the count badge views of
        // drawer_list_item.
        SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.drawer_list_item, from, new int[]{R.id.dImg, R.id.dItem_name, R.id.dMCount});
        sa.setViewBinder(new MyViewBinder2());
        // устанавливаем созданный адаптер
        mDrawerList.setAdapter(sa);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Positions follow the dname order in deviderLst, so reordering that array requires changing
     * these cases too.
     */
    private void selectItem(int position) {
        Intent intent1, intent2, intent3, intent4, intentDeliv, intentCorp, intentHelp, intentAbout;
        switch (position) {
            case 0:
                intent2 = new Intent(this, MainActivity.class);
                startActivityForResult(intent2, 0);
                overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
                break;
            case 1:
                intent3 = new Intent(this, ResMenuActivity.class);
                startActivityForResult(intent3, 0);
                overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
                break;
            case 2:
                // Reopens this activity without a "position" extra, so the new instance shows
                // position 0.
                intent1 = new Intent(this, ResItemDetailActivity.class);
                startActivityForResult(intent1, 0);
                overridePendingTransition(R.anim.animation1, R.anim.animation2);
                break;
            case 3:
                intent4 = new Intent(this, ResZakazActivity.class);
                startActivityForResult(intent4, 0);
                overridePendingTransition(R.anim.animation1, R.anim.animation2);
                break;
            case 4:
                new ContactDialog().show(getSupportFragmentManager().beginTransaction(), "conw");
                break;
            case 5:
                // AboutActivity is opened with ActivityId 4 in every case here; FragmentId selects
                // the page: 3 delivery, 2 corporate clients, 0 help, 1 about.
                intentDeliv = new Intent(getApplicationContext(), AboutActivity.class);
                intentDeliv.putExtra("ActivityId", 4);
                intentDeliv.putExtra("FragmentId", 3);
                startActivity(intentDeliv);
                break;
            case 6:
                intentCorp = new Intent(getApplicationContext(), AboutActivity.class);
                intentCorp.putExtra("ActivityId", 4);
                intentCorp.putExtra("FragmentId", 2);
                startActivity(intentCorp);
                break;
            case 7:
                // Opens the license agreement page in an external browser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://www.appvendor.example/img/license/app.html"));
                startActivity(intent);
                break;
            case 8:
                intentHelp = new Intent(getApplicationContext(), AboutActivity.class);
                intentHelp.putExtra("ActivityId", 4);
                intentHelp.putExtra("FragmentId", 0);
                startActivity(intentHelp);
                break;
            case 9:
                intentAbout = new Intent(getApplicationContext(), AboutActivity.class);
                intentAbout.putExtra("ActivityId", 4);
                intentAbout.putExtra("FragmentId", 1);
                startActivity(intentAbout);
                break;
        }
        // Marks the chosen row and closes the drawer whatever case ran.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }


    /**
     * xx keeps the x of the last ACTION_DOWN and xxx the x of the last ACTION_UP or ACTION_CANCEL;
     * xxx == 0 means no release is waiting to be checked.
     */
    float x, y, xx = 0, xxx = 0;
    String sDown, sMove, sUp;

    /**
     * Turns horizontal swipes on the order root into navigation and consumes every event, which
     * keeps the MOVE and UP events coming after DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Intent intent, intent2;
        x = event.getX();
        y = event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                sDown = "Down: " + x + "," + y;
                sMove = "";
                sUp = "";
                xx = x;
                break;

            case MotionEvent.ACTION_MOVE:
                sMove = "Move: " + x + "," + y;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sMove = "";
                sUp = "Up: " + x + "," + y;
                xxx = x;
                break;
        }
        // Checked only once a release was recorded; a release exactly at x = 0 is therefore
        // ignored.
        if (xxx > 0) {
            // A swipe right of more than 100 px opens the group list: down at 50 and up at 200
            // gives 150 < 200, so it triggers.
            if (xx + 100 < xxx) {
                intent = new Intent(this, ResMenuActivity.class);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
            }

            // A swipe left of more than 100 px opens the basket: down at 300 and up at 150 gives
            // 200 > 150.
            if (xx - 100 > xxx) {
                intent2 = new Intent(this, ResZakazActivity.class);
                startActivityForResult(intent2, 0);
                overridePendingTransition(R.anim.animation1, R.anim.animation2);
            }
            // Clearing the release stops later MOVE events of the next gesture from firing the
            // same navigation again.
            xxx = 0;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the basket if it was lost while the activity was in the background.
        if (GlobalParam.datazakaz == null)
            firstzakazload();
        // A new receiver is registered on every resume and unregistered in onPause; the pairing
        // must stay matched, or unregisterReceiver fails or the receiver leaks.
        RCBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilterRC = new IntentFilter("ru.dratetec.intentservice.RCRESPONSE");
        intentFilterRC.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(RCBroadcastReceiver, intentFilterRC);
    }

    /**
     * Rebuilds the order from one line of zakazlistarray: records are separated by ">;<" and
     * fields by ">:<". For example, a record starting "12>:<3>:<a.jpg" gets item id "12", group
     * "3" and image path ".../menuimgdir/a.jpg". Every record needs at least 14 fields. When the
     * file is missing, GlobalParam.datazakaz is left as it was.
     */
    private void firstzakazload() {
        File fza = new File(getCacheDir(), ZAKAZLISTARRAY);
        if (fza.exists()) {
            try {
                BufferedReader br2 = new BufferedReader(new FileReader(fza));
                strzakaza = br2.readLine();
                br2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            secondlist = new ArrayList<>();
            // Assumes the line was read; if reading fails, strzakaza keeps its previous value.
            String[] mzakaza = strzakaza.split(">;<");
            String[] mzakazai;
            File sdPath = Environment.getExternalStorageDirectory();
            File sdPath1 = new File(sdPath.getAbsolutePath() + "/menuimgdir");
            for (int i = 0; i < mzakaza.length; i++) {
                mzakazai = mzakaza[i].split(">:<");
                n = new HashMap<String, Object>();
                // Image files are looked up in menuimgdir on external storage by the name in field
                // 2, which is also kept raw under KEY_ITEMIMG.
                n.put(KEY_IMG, sdPath1 + "/" + mzakazai[2]);
                n.put(KEY_ITEMID, mzakazai[0]);
                n.put(KEY_ITEMNAME, mzakazai[3]);
                n.put(KEY_ITEMDESCR, mzakazai[4]);
                n.put(KEY_ITEMIMG, mzakazai[2]);
                n.put(KEY_ITEMGROUP, mzakazai[1]);
                n.put(KEY_ITEMPRICE, mzakazai[5]);
                n.put(KEY_KOLVO, mzakazai[6]);
                // Field 7 fills both sum keys; fields 8 and 9 are stored as rating and background.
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
            // The new list replaces the global basket, so any earlier references to the old list
            // no longer see updates.
            GlobalParam.datazakaz = secondlist;
        }
    }


    /**
     * True for any screen size category at or above normal; only small or undefined sizes give
     * false.
     */
    boolean isLarge() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        // Kept so blEvent and the registration callbacks can show or hide these items later; they
        // are null until the menu is created.
        inordercard = menu.findItem(R.id.add_toordercard);
        closeicon = menu.findItem(R.id.closeicon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent2, intent5, intent6;
        SharedPreferences sPref2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        switch (item.getItemId()) {
            case R.id.menugroups:
                intent5 = new Intent(this, ResMenuActivity.class);
                startActivityForResult(intent5, 0);
                overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
                break;
            case R.id.action_call_waiter:
                intent2 = new Intent(this, MainActivity.class);
                startActivityForResult(intent2, 0);
                overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
                break;
            case R.id.action_basket:
                intent6 = new Intent(this, ResZakazActivity.class);
                startActivityForResult(intent6, 0);
                overridePendingTransition(R.anim.animation1, R.anim.animation2);
                break;
            case R.id.add_toordercard:
                // The container holds a BLunchFragment only when isbl == 1; blEvent controls
                // whether this item is visible.
                BLunchFragment fragment = (BLunchFragment) getSupportFragmentManager().findFragmentById(R.id.frgmContItem);
                fragment.udateZakazArray();
                break;
            case R.id.closeicon:
                // Starts client registration; the answer arrives in someEvent.
                new RegClientDialog().show(getSupportFragmentManager().beginTransaction(), "rcdg");
                break;
        }
        // Every item, including those handled above, also goes to the drawer toggle, which
        // consumes the home/up button to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle indicator with the drawer state once the view state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    // обновляем список
    public void ItemPosition(View v) {

        // The tapped view's tag holds the item id passed on to the fragment.
        keyid = v.getTag().toString();
        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
        // The order result defaults to "2" when none has been stored yet.
        sharedResult = presult.getString(KEY_PRESULT, "2");
        prefs5 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        webDevId5 = prefs5.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        File fz = new File(getCacheDir(), ZAKAZLIST);
        BufferedWriter bwz;
        boolean withDetails = true;
        String itemid = v.getTag().toString();
        StringBuilder strz = new StringBuilder();
        // The header is written only once per order; its existence is what onCreate and deviderLst
        // test to decide whether an order exists.
        if (!fz.exists()) {
            try {
                bwz = new BufferedWriter(new FileWriter(fz));
                strz.append(0).append(";")
                        .append(webDevId5)
                        .append(";").append(sharedResult).append(";");
                bwz.write(strz.toString());
                bwz.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Assumes the regular item fragment, i.e. isbl was not 1; the fragment updates the order
        // array itself.
        ResMenuItemFragment fragment = (ResMenuItemFragment) getSupportFragmentManager().findFragmentById(R.id.frgmContItem);
        fragment.udateZakazArray(v.getTag().toString());
        // Refreshes the subtitle and drawer badge so they show the new quantity.
        deviderLst();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the group list; super is not called, so this activity is not
        // finished here.
        Intent intent = new Intent(this, ResMenuActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
    }

    @Override
    public void onGetMenuComplete(String result) {
        // Only stores the result; nothing in this activity reads XMLresult.
        XMLresult = result;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(RCBroadcastReceiver);
    }

    @Override
    public void someEvent(String s) {
        // Hides the close icon while the request is pending; the broadcast receiver shows it again
        // on "SMS" or "false".
        closeicon.setVisible(false);
        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
        // Keeps the ten characters after the first two, e.g. "+7" followed by ten digits yields
        // the ten digits; a string shorter than 12 characters throws. somePin later adds "+7"
        // back.
        String ss = s.substring(2, 12);
        SharedPreferences.Editor pned = prefs2.edit();
        pned.putString("phonenumber", ss);
        pned.commit();
        Intent intentRegClient = new Intent(this, RegClient.class);
        String webDevId = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        // First registration step: the full number goes to the service with an empty PIN.
        startService(intentRegClient.putExtra("ClientID", webDevId).putExtra("PhoneN", s).putExtra("PIN", ""));
    }

    @Override
    public void somePin(String s) {
        closeicon.setVisible(false);
        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
        String ss = prefs2.getString("phonenumber", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        // Runs only when someEvent has stored a number, i.e. the value differs from the getString
        // default.
        if (!ss.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")) {
            StringBuilder pnumstr = new StringBuilder();
            pnumstr.append("+7").append(ss);
            Intent intentRegClient = new Intent(this, RegClient.class);
            String webDevId = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            // Second step: the same device id and the rebuilt "+7" number, now with the PIN the
            // user entered.
            startService(intentRegClient.putExtra("ClientID", webDevId).putExtra("PhoneN", pnumstr.toString()).putExtra("PIN", s));
        }
    }

    /**
     * Handles RegClient's reply in RC_OUT and records the step in the "PIN" preference: "SMS" asks
     * for the code, "OK" marks the client registered, "false" allows a retry; any other value
     * changes nothing.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("RC_OUT");
            SharedPreferences prefs100 = getSharedPreferences(
                    PREFS2, MODE_PRIVATE);
            if (result.equals("SMS")) {
                new PinDialog().show(getSupportFragmentManager().beginTransaction(), "pindg");
                closeicon.setVisible(true);
                SharedPreferences.Editor pin = prefs100.edit();
                pin.putString("PIN", "GET");
                pin.commit();
            }
            if (result.equals("OK")) {
                SharedPreferences.Editor pin = prefs100.edit();
                pin.putString("PIN", "OK");
                pin.commit();
                actionBar.setSubtitle(R.string.reg_client_yes);
            }
            if (result.equals("false")) {
                closeicon.setVisible(true);
                SharedPreferences.Editor pin = prefs100.edit();
                pin.putString("PIN", "false");
                pin.commit();
            }

        }
    }

    @Override
    public void blEvent(int bl) {
        // Only bl == 1 shows the add-to-order item; any other value hides it.
        if (bl == 1)
            inordercard.setVisible(true);
        else if (inordercard.isVisible())
            inordercard.setVisible(false);
    }

    @Override
    public void deviderEvent() {
        // ImgDialog signals an order change, so the basket summary is rebuilt.
        deviderLst();
    }

    /**
     * All drawer data are strings: dImg codes "1".."10" become icons, and the dMCount badge is
     * hidden for "0". Returning false (for an unknown code or any other view, such as the name)
     * lets SimpleAdapter bind the value itself.
     */
    class MyViewBinder2 implements SimpleAdapter.ViewBinder {
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            String stringval = (String) data;
            switch (view.getId()) {
                case R.id.dImg:
                    int iValue = Integer.parseInt(stringval);
                    ImageView imv = (ImageView) view;
                    switch (iValue) {
                        case 1:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.home));
                            break;
                        case 2:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.list));
                            break;
                        case 3:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.document));
                            break;
                        case 4:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.shoppingcart));
                            break;
                        case 5:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.addressbook));
                            break;
                        case 6:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.truck));
                            break;
                        case 7:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.city));
                            break;
                        case 8:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.license));
                            break;
                        case 9:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.food));
                            break;
                        case 10:
                            imv.setImageDrawable(getResources().getDrawable(R.drawable.about));
                            break;
                        default:
                            return false;
                    }
                    break;
                case R.id.dMCount:
                    TextView tv = (TextView) view;
                    int cValue = Integer.parseInt(stringval);
                    tv.setText(stringval);
                    // Only a non-zero count, which only the basket row can have, shows the badge.
                    if (cValue != 0) {
                        tv.setVisibility(View.VISIBLE);

                    } else {
                        tv.setVisibility(View.GONE);

                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    // слушатель выбора в списке
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The clicked row index equals the index in dname, which selectItem relies on.
            selectItem(position);
        }
    }
}
