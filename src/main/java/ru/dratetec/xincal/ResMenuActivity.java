/*
 * Shows the restaurant menu as a list of groups with an optional detail pane, and keeps the
 * action-bar subtitle and navigation drawer in step with the current order. Menu XML comes from
 * two cached internal files when both exist; otherwise the GetMenu task fetches it over SOAP, and
 * onGetMenuComplete splits, parses and caches it. Both paths publish the parsed lists through
 * GlobalParam before fragments are shown, because the fragments read them from there. The order is
 * rebuilt from cache files by firstzakazload and counted by deviderLst. Client registration runs
 * through RegClientDialog, PinDialog and the RegClient service, whose replies arrive as broadcasts
 * to MyBroadcastReceiver.
 */
package ru.dratetec.xincal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The activity is the callback target for the GetMenu task, clicks in the group list, the
 * registration and PIN dialogs, the business-lunch fragment and the image dialog; each callback is
 * implemented further down.
 */
public class ResMenuActivity extends ActionBarActivity implements GetMenuListener,
        ResMenuGroupFragment.onItemClickListener,
        RegClientDialog.onSomeEventListener,
        PinDialog.onSomePinListener,
        BLunchFragment.onBLListener,
        ImgDialog.onDeviderListener {

    /**
     * Index of the selected group, restored from saved state or the launching intent and handed to
     * showDetails.
     */
    int position = 0;
    /**
     * A value of 1 makes showDetails use BLunchFragment; any other value uses ResMenuItemFragment.
     */
    int isbl = 0;
    /**
     * Recomputed from the presence of the frgmContItem view each time it is used; true means the
     * layout has a detail pane next to the group list.
     */
    boolean withDetails = true;

    ActionBar actionBar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    Map<String, Object> row;
    FragmentTransaction fTrans;
    FragmentTransaction fTrans2;
    /**
     * Row lists keyed by the KEY_* constants; data parsed from the menu XML is also copied into
     * GlobalParam for the fragments.
     */
    ArrayList<Map<String, Object>> dataitem, list, data;
    ArrayList<Map<String, String>> datagroup;
    ArrayList<Map<String, String>> gm;

    /**
     * Filled by formXmlGroup and formXmlItem from preference values.
     */
    String XMLgroupresult, XMLitemresult;

    ArrayList<Map<String, Object>> datazakaz;
    String strzakaz;
    String strzakaza;

    /**
     * Preference keys in the PREFS file under which onGetMenuComplete stores the hour, day of year
     * and year of the last menu download.
     */
    static final String KEY_CACHHOUR = "cachhour";
    static final String KEY_CACHDAY = "cachday";
    static final String KEY_CACHYEAR = "cachyear";
    int cachhour_new, cachday_new, cachyear_new;
    int cachhour, cachday, cachyear;


    /**
     * Cache file holding the serialized order rows that firstzakazload parses; ZAKAZLIST holds a
     * header of the form "number;devid;result;".
     */
    final String ZAKAZLISTARRAY = "zakazlistarray";
    final String ZAKAZLIST = "zakazlist";
    /**
     * These names equal the literal file names used below for the cached group XML and item XML.
     */
    final String MENUGROUPFILE = "menugroupresult";
    final String MENUITEMFILE = "menuitemresult";
    /**
     * Dialog ids handled by onCreateDialog.
     */
    final int PROGRESS_DLG_ID = 1;
    final int PROGRESS_IMG_ID = 2;

    /**
     * Map keys for one menu or order row, filled field by field in firstzakazload.
     */
    private static final String KEY_ITEMID = "item_id";
    private static final String KEY_ITEMNAME = "item_name";
    private static final String KEY_ITEMDESCR = "item_descr";
    private static final String KEY_ITEMIMG = "item_img";
    private static final String KEY_ITEMGROUP = "item_group";
    private static final String KEY_ITEMPRICE = "item_price";
    private static final String KEY_KOLVO = "item_kolvo";
    private static final String KEY_SUM = "item_sum ";
    private static final String KEY_SUMWOR = "item_sumwor ";
    private static final String KEY_IMG = "img";
    private static final String KEY_LAYBACKGROUND = "lay_background";
    private static final String KEY_DIMG = "dimg";
    private static final String KEY_DINAME = "diname";
    private static final String KEY_ICOUNT = "icount";
    private static final String KEY_ITEMRATING = "item_rating";

    //Добавляем БЛ
    private static final String KEY_ITEMBLG = "bl_group";
    /**
     * Business-lunch fields of an order row: lunch group, lunch flag and sub-name.
     */
    private static final String KEY_ITEMBLB = "bl_bool";
    private static final String KEY_ITEMBLN = "sub_name";
    private static final String KEY_GROUPBL = "isbl";
    private static final String KEY_ORDERTRUE = "keyordertrue";

    /**
     * Preference file shared across the screen: key_iter, download time, phone number, web device
     * id and PIN state.
     */
    private static final String PREFS2 = "PREFS";
    private SharedPreferences prefs2;
    private SharedPreferences prefs;
    private SharedPreferences prefs6;
    private SharedPreferences prefs7;
    private SharedPreferences prefs23;
    private SharedPreferences prefs22;
    private SharedPreferences prefs5;
    private SharedPreferences prefs8;

    /**
     * Separate preference file whose KEY_PRESULT value is copied into the header of a new order
     * file.
     */
    private static final String PRESULT = "PRESULT";
    private SharedPreferences presult;
    private static final String PREFS3 = "IMAGEKEY";
    static final String KEY_ID = "sharedId";
    /**
     * Static, so the value read by GetMenu.onPreExecute or ItemPosition is shared by every
     * instance of this activity.
     */
    private static String sharedResult;
    static final String KEY_PRESULT = "sharedOrder";
    static final String KEY_XMLGROUP = "xmlGroup";
    static final String KEY_XMLITEM = "xmlItem";

    //Переменная для считца ключа
    private static int keyiter=0;

    ImgDialog imgd;
    DialogFragment abgd;
    DialogFragment hpgd;
    /**
     * Raw SOAP result string; onGetMenuComplete rewrites it in place before splitting it.
     */
    String XMLresult=null;
    String XMLitem=null;
    String XMLgroup=null;

    MenuItem uploadOrder;
    public MenuItem closeicon;
    public MenuItem inordercard;

    static final String KEY_WEBDEVID = "webDevId";
    private String xmlGroup;
    private String xmlItem;

    private String webDevId5;

    String keyid;
    String keyimg;
    int itempos;
    int viewmoderez;

    Fragment fragbl;
    boolean bound = false;
    StringBuilder str2;
    ServiceConnection sConn;

    Fragment frag1;
    Fragment frag2;
    Fragment frag3;
    /**
     * The running menu task; onPause cancels it and onResume starts a replacement if it was
     * cancelled.
     */
    GetMenu gmn;
    /**
     * Progress bar that stays shown while GetMenu runs and is hidden in onGetMenuComplete.
     */
    ProgressBar pbm;
    Boolean blocktablechange=false;
    boolean bv=false;

    final int MENU_ID = 1;

    XMLResaltParser xp;

    int i=0, j=1;

    String stradd;

    ArrayList<Map<String, Object>> firstlist;
    ArrayList<Map<String, Object>> secondlist;

    static final String KEY_ZAKAZLENGTH = "zakazln";

    /**
     * Action of the broadcasts that the registration service sends back; MyBroadcastReceiver is
     * registered for it in onResume.
     */
    public static final String ACTION_MYINTENTSERVICE = "ru.dratetec.intentservice.RCRESPONSE";
    BroadcastReceiver RCBroadcastReceiver;

    public void onCreate(Bundle savedInstanceState) {
        // Locked before super.onCreate so the screen keeps its current orientation while the menu
        // loads; unlockScreenOrientation runs only after the group fragment has been committed.
        lockScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resmenuactivity);

        //Задаём текст на заголовке активити
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.but_group);

        // One parser serves both the cached path and the download path.
        xp = new XMLResaltParser();

        //Сбрасываем ключ в 0 для сохранения ключа ID на экране
        prefs = getSharedPreferences(PREFS2, MODE_PRIVATE);
        // key_iter is reset to 0 on every creation of this activity.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_iter", 0);
        editor.commit();

        //Очищаем файл настроек с ключами картинок, если он существует
        File imgfile1 = new File("/data/data/ru.dratetec.nowait/shared_prefs/IMAGEKEY.xml");
        // When the image-key preference file exists at this fixed path, every entry in IMAGEKEY is
        // removed.
        if (imgfile1.exists()) {
            prefs8 = getSharedPreferences(PREFS3, MODE_PRIVATE);
            SharedPreferences.Editor editor100 = prefs8.edit();
            editor100.clear();
            editor100.commit();
        }


        //Меняем значения для сохранения состояния при повороте экрана
        if(savedInstanceState!=null) {
            // Saved state takes priority over intent extras, so a recreated activity reopens the
            // group it last showed; both default to 0.
            position = savedInstanceState.getInt("position");
            isbl = savedInstanceState.getInt("isbl");
        }else {
            position = getIntent().getIntExtra("position",0);
            isbl = getIntent().getIntExtra("isbl", 0);
        }



        // The cache counts only when both files exist; a single file alone sends the activity down
        // the download path.
        File menugroupresultfile = new File(getFilesDir(), "menugroupresult");
        File menuitemresultfile = new File(getFilesDir(), "menuitemresult");
        //Загружаем меню из файлов, если они есть
        if (menugroupresultfile.exists() && menuitemresultfile.exists()) {

            //Создаем массив XMLgroup
            try {
                // A single readLine is enough because onGetMenuComplete writes the XML with
                // newlines already replaced by spaces; a multi-line file would be cut at its first
                // line.
                BufferedReader bw = new BufferedReader(new InputStreamReader(openFileInput("menugroupresult")));
                XMLgroup = bw.readLine();
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the read failed, XMLgroup is still null when it reaches the parser.
            datagroup = xp.resultGroupParser(XMLgroup);

            //Создаем массив XMlitem
            try {
                BufferedReader bw = new BufferedReader(new InputStreamReader(openFileInput("menuitemresult")));
                XMLitem = bw.readLine();
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // firstlist is assigned only on this cached path.
            firstlist = xp.resultItemParser(XMLitem);

        } else {
            // Without a cache, any menu and order state left in GlobalParam from an earlier screen
            // is cleared.
            GlobalParam.dataitem = null;
            GlobalParam.datagroup = null;
            GlobalParam.datazakaz = null;
            GlobalParam.numzakaz = null;
        }

        // On the download path firstlist and datagroup are still null here, so the globals stay
        // null until onGetMenuComplete fills them.
        GlobalParam.dataitem = firstlist;
        GlobalParam.datagroup = datagroup;
        frag1 = new ResMenuGroupFragment();
        fragbl = new BLunchFragment();

        pbm = (ProgressBar) findViewById(R.id.menuProgressbar);

        // Cached path: the group list is shown at once, orientation is unlocked and the image
        // service starts; the detail pane is filled only in a two-pane layout.
        if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
            fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.frgmContGroup, frag1);
            fTrans.commit();
            unlockScreenOrientation(this);

            //Запуск сервиса загрузки картинок
            Intent intent21 = new Intent(this, ImageDownloader.class);
            startService(intent21);

            if (findViewById(R.id.frgmContItem) != null) {
                showDetails(position, isbl);
            }

        } else {

            // Without a cache the menu must be downloaded, so an active, connected network is
            // required; otherwise the user is sent to MainActivity.
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.isConnected()) {


                    //Берём задачу, сохранённую при смене конфигурации
                    gmn = (GetMenu) getLastNonConfigurationInstance();

                    //Запускаем GetMenu если не получили их из null
                    if(gmn == null) {
                        // A new task is created only when none was retained across a configuration
                        // change; its result comes back to onGetMenuComplete through the
                        // GetMenuListener passed here.
                        gmn = new GetMenu(this);
                        gmn.execute();
                        pbm.setVisibility(1);
                    }
                } else {
                    Intent intent21 = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent21);
                }
            } else {
                Intent intent21 = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent21);
            }
        }

        // The order list must be loaded into GlobalParam before deviderLst counts it.
        firstzakazload();

        deviderLst();

    }

    //Инициализайция меню
    public void deviderLst() {

        // Rebuilds the order summary and the drawer; it runs on creation, after an item is added
        // and on deviderEvent, and recreates the drawer toggle and adapter each time.
        String dishodishes;
        String coutItem="0";
        String numzakaz="0";

        // This local list shadows the field of the same name.
        ArrayList<Map<String, Object>> datazakaz = GlobalParam.datazakaz;

        if (datazakaz!=null) {

            int sumcount = 0;
            // Sums the quantity field of every order row; for example, rows with quantities "2"
            // and "3" give 5. A non-numeric quantity throws NumberFormatException.
            for (int i = 0; i < datazakaz.size(); i++) {
                sumcount += Integer.parseInt(datazakaz.get(i).get(KEY_KOLVO).toString());
            }

            coutItem = String.valueOf(sumcount);
            numzakaz = GlobalParam.numzakaz;

        }else{

            // With no list in memory, the order header file is the fallback source of the order
            // number.
            File zakazlist = new File(getCacheDir(), ZAKAZLIST);

            if (zakazlist.exists()) {

                try {
                    BufferedReader bw = new BufferedReader(new FileReader(zakazlist));
                    strzakaz = bw.readLine();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The header is "number;devid;result;", so the first field is the order number.
                String[] spt = strzakaz.split(";");
                numzakaz = spt[0];

                // Rebuilds GlobalParam.datazakaz from the array file; on this path coutItem is not
                // recomputed and keeps its initial "0".
                firstzakazload();

                datazakaz = GlobalParam.datazakaz;

            }else{
                coutItem = String.valueOf(0);
            }
        }

        //Задаём количество выбранных пунктов меню
        int countIntItem = Integer.parseInt(coutItem);

        // Chooses the word form for the count: exactly 1 gives bott_item, 2 to 4 give bott_items,
        // and 0 or anything from 5 up, such as 21, gives bott_items_2.
        switch(countIntItem){
            case 1:
                dishodishes = getResources().getString(R.string.bott_item);
                break;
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

        // An empty order shows the empty-card text instead of "selected N items".
        if(coutItem.equals("0")){
            actionBar.setSubtitle(getResources().getString(R.string.bt_ordercardempty));
        }else{
            actionBar.setSubtitle(getResources().getString(R.string.bott_selected) + " " + countIntItem + " " + dishodishes);
        }

        // Создаём реф на Drawerlayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer toggle switches the action-bar title between the group title and the drawer
        // name as the drawer closes and opens.
        mDrawerToggle = new ActionBarDrawerToggle(
                ResMenuActivity.this,
                mDrawerLayout,
                R.drawable.arrowleft, // Переключатель, можно  использовать собственное изображение
                R.string.drw_name,  // "open drawer" description for accessibility
                R.string.drw_name  // "close drawer" description for accessibility
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                actionBar.setTitle(R.string.but_group);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(R.string.drw_name);
            }
        };
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The home button opens and closes the drawer through mDrawerToggle.onOptionsItemSelected.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Пункты панели NavigationDrawer
        list = new ArrayList<Map<String, Object>>();
        // The order of these ten labels must match the positions handled in selectItem (0 to 9)
        // and the icon numbers in div (1 to 10).
        String[] dname = { getResources().getString(R.string.start_page),
                getResources().getString(R.string.but_group),
                getResources().getString(R.string.lra_menu),
                getResources().getString(R.string.basket),
                getResources().getString(R.string.contact_info),
                getResources().getString(R.string.delivery),
                getResources().getString(R.string.corp_client),
                getResources().getString(R.string.confirmLicAg),
                getResources().getString(R.string.help_title),
                getResources().getString(R.string.about_nw )};
        // Icon numbers as strings; MyViewBinder2 parses them to pick a drawable.
        String[] div = { "1", "2", "3", "4","5", "6", "7", "8", "9", "10" };

        for (int i = 0; i < dname.length; i++) {

            // создаем отображаемый объект
            row = new HashMap<String, Object>();

            // Only the basket row (index 3) carries the item count; every other row gets "0",
            // which the binder hides.
            if (i==3){
                row.put(KEY_ICOUNT, coutItem);
            }else{
                row.put(KEY_ICOUNT, "0");
            }

            // помещаем данные объекта в массив
            row.put(KEY_DIMG, div[i]);
            row.put(KEY_DINAME, dname[i]);

            // помещаем объект в массив
            list.add(row);
        }
        // Columns map in order: icon number to dImg, label to dItem_name, count to dMCount.
        String[] from = { KEY_DIMG, KEY_DINAME, KEY_ICOUNT};
        int[] to = { R.id.dImg, R.id.dItem_name, R.id.dMCount };

        SimpleAdapter sAdapter = new SimpleAdapter(ResMenuActivity.this, list,
                R.layout.drawer_list_item, from, to);

        // The custom binder turns the icon number into a drawable and hides zero counts; labels
        // fall back to default text binding.
        sAdapter.setViewBinder(new MyViewBinder2());
        mDrawerList.setAdapter(sAdapter);

        // Устанавливаем слушатель нажатий
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    }


    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * The position of the drawer row is passed straight to selectItem.
         */
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Each destination opens only when both cached menu files exist; otherwise nothing opens, but
     * the row is still checked and the drawer still closes.
     */
    private void selectItem(int position) {



        File menugroupresultfile = new File(getFilesDir(), "menugroupresult");
        File menuitemresultfile = new File(getFilesDir(), "menuitemresult");
        // get selected items
        switch (position) {
            case 0:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.anim_rigth_to_left1,
                            R.anim.anim_rigth_to_left2);
                }
                break;
            case 1:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, ResMenuActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.animation1,
                            R.anim.animation2);
                }
                break;
            case 2:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, ResItemDetailActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.animation1,
                            R.anim.animation2);
                }
                break;
            case 3:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, ResZakazActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.animation1,
                            R.anim.animation2);
                }
                break;
            case 4:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    ContactDialog contw = new ContactDialog();
                    contw.show(getSupportFragmentManager().beginTransaction(), "conw");
                }
                break;
            // Positions 5, 6, 8 and 9 open AboutActivity with FragmentId 3, 2, 0 and 1
            // respectively, always with ActivityId 2.
            case 5:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent5 = new Intent(getApplicationContext(), AboutActivity.class);
                    intent5.putExtra("ActivityId", 2);
                    intent5.putExtra("FragmentId", 3);
                    startActivity(intent5);
                }
                break;
            case 6:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent5 = new Intent(getApplicationContext(), AboutActivity.class);
                    intent5.putExtra("ActivityId", 2);
                    intent5.putExtra("FragmentId", 2);
                    startActivity(intent5);
                }
                break;
            // Opens an external page in whatever app handles browsable VIEW intents.
            case 7:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent5 = new Intent();
                    intent5.setAction(Intent.ACTION_VIEW);
                    intent5.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent5.setData(Uri.parse("http://www.vendor.example/img/license/app.html"));
                    startActivity(intent5);
                }
                break;
            case 8:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent5 = new Intent(getApplicationContext(), AboutActivity.class);
                    intent5.putExtra("ActivityId", 2);
                    intent5.putExtra("FragmentId", 0);
                    startActivity(intent5);
                }
                break;
            case 9:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent5 = new Intent(getApplicationContext(), AboutActivity.class);
                    intent5.putExtra("ActivityId", 2);
                    intent5.putExtra("FragmentId", 1);
                    startActivity(intent5);
                }
                break;
        }

        //устанавливаем выбранный пункт
        mDrawerList.setItemChecked(position, true);
        //закрываем drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    // Ищет запущеные сервисы в Android-системе
    private boolean isMyServiceRunning() {
        // Walks every running service (Integer.MAX_VALUE sets no limit) and returns true at the
        // first whose class name matches; false if none does.
        android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("ru.dratetec.nowait.ImageDownloader".equals(service
                    .service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Called only for configuration changes the activity declares it handles itself. On a
     * normal-or-larger screen running API 8 to 10, any portrait or landscape change starts a fresh
     * instance of this activity so the layout is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && this.isLarge() && bildversion()) {
            Intent intent = new Intent(this, ResMenuActivity.class);
            this.startActivity(intent);

        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && this.isLarge() && bildversion()) {
            Intent intent = new Intent(this, ResMenuActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Returns true only for API levels 8, 9 and 10 (FROYO, GINGERBREAD, GINGERBREAD_MR1); the
     * result is also kept in bv.
     */
    public boolean bildversion() {
        switch (android.os.Build.VERSION.SDK_INT) {
            case android.os.Build.VERSION_CODES.FROYO:
                bv = true;
                // Android 2.2
                break;
            case android.os.Build.VERSION_CODES.GINGERBREAD:
                bv = true;
                // Android 2.3
                break;
            case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
                bv = true;
                // Android 2.3.3
                break;

            default:
                bv = false;
                break;
        }
        return bv;
    }

    /**
     * Reloads the order when the global list is empty, restarts a download that onPause cancelled,
     * and registers the registration receiver.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Проверяем на наличие переменной GlobalParam.datazakaz
        if(GlobalParam.datazakaz==null){
            firstzakazload();
        }

        //Перезапускаем загрузку меню, отменённую в onPause
        if (gmn != null && gmn.isCancelled()) {
            // A cancelled AsyncTask cannot be executed again, so a new instance replaces it.
            gmn = new GetMenu(this);
            gmn.execute();
        }

        // создаем BroadcastReceiver
        RCBroadcastReceiver = new MyBroadcastReceiver();

        // создаем фильтр для BroadcastReceiver
        IntentFilter intFilt = new IntentFilter(ACTION_MYINTENTSERVICE);
        // регистрируем (включаем) BroadcastReceiver
        intFilt.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver instance is registered on every resume; onPause unregisters that same
        // instance, so the two calls must stay paired.
        registerReceiver(RCBroadcastReceiver, intFilt);
    }

    /**
     * Parses the order array file into row maps and publishes them as GlobalParam.datazakaz; when
     * the file is absent, the global list is left as it is.
     */
    private void firstzakazload() {

        File zakaz3 = new File(getCacheDir(), ZAKAZLISTARRAY);

        if (zakaz3.exists()) {

            try {
                BufferedReader bw = new BufferedReader(new FileReader(zakaz3));
                strzakaza = bw.readLine();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            secondlist = new ArrayList<Map<String, Object>>();

            // Records are separated by ">;<" and fields by ">:<", and each record needs at least
            // 14 fields. For example,
            // "12>:<3>:<a.jpg>:<Soup>:<Hot>:<150>:<2>:<300>:<5>:<bg>:<0>:<0>:<x>:<1" gives id 12,
            // group 3, image a.jpg, name Soup, price 150, quantity 2, sum 300, rating 5 and
            // background bg; a shorter record throws ArrayIndexOutOfBoundsException.
            String[] zakaza = strzakaza.split(">;<");
            // Item images are looked up under menuimgdir on external storage, so KEY_IMG becomes
            // that directory plus the file name from field 2.
            File sdPath = Environment.getExternalStorageDirectory();
            final File fileimg = new File(sdPath.getAbsolutePath() + "/menuimgdir");

            for (int i = 0; i < zakaza.length; i++) {
                String[] zakazai = zakaza[i].split(">:<");

                row = new HashMap<String, Object>();

                row.put(KEY_IMG, fileimg.getAbsolutePath() + "/" + zakazai[2]);

                row.put(KEY_ITEMID, zakazai[0]);
                row.put(KEY_ITEMNAME, zakazai[3]);
                row.put(KEY_ITEMDESCR, zakazai[4]);
                row.put(KEY_ITEMIMG, zakazai[2]);
                row.put(KEY_ITEMGROUP, zakazai[1]);
                row.put(KEY_ITEMPRICE, zakazai[5]);
                row.put(KEY_KOLVO, zakazai[6]);
                // Both sum keys take field 7.
                row.put(KEY_SUM, zakazai[7]);
                row.put(KEY_SUMWOR, zakazai[7]);
                // Field 9 holds the background and field 8 the rating, so these two do not follow
                // field order.
                row.put(KEY_LAYBACKGROUND, zakazai[9]);
                row.put(KEY_ITEMRATING, zakazai[8]);

                //Добавляем БЛ
                row.put(KEY_ITEMBLG, zakazai[10]);
                row.put(KEY_ITEMBLB, zakazai[11]);
                row.put(KEY_ITEMBLN, zakazai[12]);
                row.put(KEY_ORDERTRUE, zakazai[13]);

                secondlist.add(row);

            }
            // The whole global list is replaced, not merged.
            GlobalParam.datazakaz = secondlist;
        }
    }


    /**
     * The mask keeps only the size bits of screenLayout; normal, large and xlarge return true,
     * while small or undefined return false.
     */
    boolean isLarge() {
        int screenSize = getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK;
        if( screenSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL ){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Keeps references to the add-to-order and close items so blEvent, the registration callbacks
     * and the receiver can toggle them later. Add-to-order starts visible only when the detail
     * pane holds a BLunchFragment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_groups_items, menu);

        inordercard=menu.findItem(R.id.add_toordercard);
        closeicon=menu.findItem(R.id.closeicon);

        Fragment detailsfrag = getSupportFragmentManager().findFragmentById(R.id.frgmContItem);
        if (detailsfrag instanceof BLunchFragment) {
            inordercard.setVisible(true);
        }else{
            inordercard.setVisible(false);
        }

        return true;
    }


    /**
     * Navigation entries need both cached menu files, as in selectItem; every item also passes
     * through the drawer toggle so the home button opens the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        File menugroupresultfile = new File(getFilesDir(), "menugroupresult");
        File menuitemresultfile = new File(getFilesDir(), "menuitemresult");

        getSharedPreferences(PREFS2, MODE_PRIVATE);

        switch (item.getItemId()) {
            // The call-waiter action opens MainActivity with the right-to-left animation.
            case R.id.action_call_waiter:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.anim_rigth_to_left1, R.anim.anim_rigth_to_left2);
                }
                break;

            //Отвечает за проверку корзины
            case R.id.action_basket:
                if (menugroupresultfile.exists() && menuitemresultfile.exists()) {
                    Intent intent = new Intent(this, ResZakazActivity.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.animation1,
                            R.anim.animation2);
                }
                break;

            //Отвечает за кнопку занесения товара в корзину
            case R.id.add_toordercard:
                // The cast relies on add_toordercard being visible only while the detail pane
                // holds a BLunchFragment, which onCreateOptionsMenu and blEvent ensure.
                BLunchFragment detailsfrag = (BLunchFragment)getSupportFragmentManager().findFragmentById(R.id.frgmContItem);

                detailsfrag.udateZakazArray();
                break;
            case R.id.closeicon:
                // The registration dialog returns the entered phone number through someEvent.
                new RegClientDialog().show(getSupportFragmentManager().beginTransaction(), "rcdg");
                break;
            default:
                break;
        }


        // Activate the navigation drawer toggle
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    /**
     * Syncing here runs after state restoration, so the drawer indicator matches whether the
     * drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }


    /**
     * Receives the SOAP result on the UI thread, normalizes and splits it, publishes and caches
     * both halves, records the download time, then shows the group list and, in two-pane layouts,
     * the detail pane.
     */
    @Override
    public void onGetMenuComplete(final String result) {
        pbm.setVisibility(View.INVISIBLE);

        XMLresult=result;

        // GetMenu.onPostExecute has already shown a toast and started MainActivity for this value
        // before calling here.
        if (XMLresult.equals("Error")){

            Intent intent21 = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent21);

        }else{

            // Each empty element is replaced by one holding a single space (an empty rating
            // becomes -1), so every field reaches the parser with a text value. For example,
            // "<item_price></item_price>" becomes "<item_price> </item_price>".
            String XMLgroupidnull = "<group_id></group_id>";
            String XMLgroupidnotnull  = "<group_id> </group_id>";
            String XMLgroup_namenull = "<group_name></group_name>";
            String XMLgroup_namenotnull = "<group_name> </group_name>";

            String XMLitem_idnull = "<item_id></item_id>";
            String XMLitem_idnotnull = "<item_id> </item_id>";
            String XMLitem_namenull = "<item_name></item_name>";
            String XMLitem_namenotnull = "<item_name> </item_name>";
            String XMLitem_descrnull = "<item_descr></item_descr>";
            String XMLitem_descrnotnull = "<item_descr> </item_descr>";
            String XMLitem_imgnull = "<item_img></item_img>";
            String XMLitem_imgnotnull = "<item_img> </item_img>";
            String XMLitem_groupnull = "<item_group></item_group>";
            String XMLitem_groupnotnull = "<item_group> </item_group>";
            String XMLem_pricenull = "<item_price></item_price>";
            String XMLem_pricenotnull = "<item_price> </item_price>";
            String XMLitem_ratingnull = "<item_rating></item_rating>";
            String XMLitem_ratingnotnull = "<item_rating>-1</item_rating>";
            String XMLitem_blgroupnull = "<bl_group></bl_group>";
            String XMLitem_blgroupnotnull = "<bl_group> </bl_group>";
            String XMLitem_blboolnull = "<bl_bool></bl_bool>";
            String XMLitem_blboolnotnull = "<bl_bool> </bl_bool>";
            String XMLitem_isblnull = "<isbl></isbl>";
            String XMLitem_isblnotnull = "<isbl> </isbl>";
            String XMLitem_subgroupnull = "<sub_name></sub_name>";
            String XMLitem_subgroupenotnull = "<sub_name> </sub_name>";




            XMLresult=XMLresult.replaceAll (XMLgroupidnull, XMLgroupidnotnull);
            XMLresult=XMLresult.replaceAll (XMLgroup_namenull, XMLgroup_namenotnull);

            XMLresult=XMLresult.replaceAll (XMLitem_idnull, XMLitem_idnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_namenull, XMLitem_namenotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_descrnull, XMLitem_descrnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_imgnull, XMLitem_imgnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_groupnull, XMLitem_groupnotnull);
            XMLresult=XMLresult.replaceAll (XMLem_pricenull, XMLem_pricenotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_ratingnull, XMLitem_ratingnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_blgroupnull, XMLitem_blgroupnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_blboolnull, XMLitem_blboolnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_isblnull, XMLitem_isblnotnull);
            XMLresult=XMLresult.replaceAll (XMLitem_subgroupnull, XMLitem_subgroupenotnull);

            // Flattening to one line lets the cached files be read back with a single readLine in
            // onCreate.
            XMLresult=XMLresult.replaceAll ("\n", " ");

            // The group part runs from "<groups>" up to "<menuitems>", and the item part from
            // "<menuitems>" to the end. For example,
            // "<r><groups>G</groups><menuitems>I</menuitems></r>" gives "<groups>G</groups>" and
            // "<menuitems>I</menuitems></r>"; if either tag is missing, indexOf returns -1 and
            // substring throws.
            int groupstart = XMLresult.indexOf("<groups>");
            int groupend = XMLresult.indexOf("<menuitems>");
            int itemstart = XMLresult.indexOf("<menuitems>");


            XMLgroup = XMLresult.substring (groupstart,groupend);
            XMLitem = XMLresult.substring (itemstart,XMLresult.length());

            // The globals must be set before the fragments and the image service are started,
            // because they read the lists from there.
            dataitem = xp.resultItemParser(XMLitem);
            datagroup = xp.resultGroupParser(XMLgroup);

            GlobalParam.dataitem = dataitem;
            GlobalParam.datagroup = datagroup;

            //Запуск сервиса загрузки картинок
            Intent intent21 = new Intent(this, ImageDownloader.class);
            // Started only after GlobalParam holds the parsed items.
            startService(intent21);


            //Создаем файл group для сохранения массивов дата
            try {
                // MODE_PRIVATE overwrites any earlier file; once both files are written, the next
                // onCreate takes the cached path.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("menugroupresult", MODE_PRIVATE)));
                bw.write(XMLgroup);
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Создаем файл item для сохранения массивов дата
            try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput("menuitemresult", MODE_PRIVATE)));
                bw.write(XMLitem);
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            //ВРЕМЯ Загружается сюда время с принудительным указанием SimpleTimeZone
            String[] ids = TimeZone.getAvailableIDs(+4 * 60 * 60 * 1000);
            // The offset is fixed at +4 hours (4 * 60 * 60 * 1000 = 14,400,000 ms); the first zone
            // ID with that raw offset only names the SimpleTimeZone, which applies the offset
            // itself.
            SimpleTimeZone pdt = new SimpleTimeZone(+4 * 60 * 60 * 1000, ids[0]);
            Calendar calendar = new GregorianCalendar(pdt);
            Date trialTime = new Date();
            calendar.setTime(trialTime);

            // These locals shadow the fields of the same names; only the preferences receive the
            // values.
            int cachhour = calendar.get(Calendar.HOUR_OF_DAY);
            int cachday = calendar.get(Calendar.DAY_OF_YEAR);
            int cachyear = calendar.get(Calendar.YEAR);

            //Сохраняем время загрузки меню
            prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
            // The download time is stored as hour of day, day of year and year in the PREFS file.
            SharedPreferences.Editor editor2 = prefs2.edit();
            editor2.putInt(KEY_CACHHOUR, cachhour);
            editor2.putInt(KEY_CACHDAY, cachday);
            editor2.putInt(KEY_CACHYEAR, cachyear);
            editor2.commit();


            //Открываем фрагмен с данными по меню
            frag3 = new ResMenuGroupFragment();
            // A fresh group fragment replaces whatever the group container holds, so it reads the
            // newly published globals.
            fTrans2 = getSupportFragmentManager().beginTransaction();
            fTrans2.replace(R.id.frgmContGroup, frag3);
            fTrans2.commit();


            // Matches the lock taken in onCreate, which is released only after a successful load.
            unlockScreenOrientation(this);

            // In a two-pane layout the detail pane opens at the restored position.
            withDetails = findViewById(R.id.frgmContItem) != null;
            if (withDetails) {
                showDetails(position, isbl);
            }
        }
    }


    /**
     * Decides the natural orientation of the device and then pins the current physical
     * orientation. If the reported orientation disagrees with the rotation (landscape at 0 or 180,
     * portrait at 90 or 270), the natural orientation is landscape. For example, a
     * natural-portrait phone at ROTATION_90 gets LANDSCAPE and at ROTATION_270 gets
     * REVERSE_LANDSCAPE, while a natural-landscape tablet at ROTATION_90 gets REVERSE_PORTRAIT.
     */
    public static void lockScreenOrientation(Activity activity){
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();
        // Search for the natural position of the device
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        {
            // Natural position is Landscape
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_90 :
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270 :
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }

        }
        else
        {
            // Natural position is Portrait
            switch(rotation)
            {
                case Surface.ROTATION_0 :
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270 :
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }

    }

    /**
     * UNSPECIFIED lets the system choose the orientation again.
     */
    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Fetches the menu in the background: first an HTTP status probe of the endpoint, then, only
     * on 200, a SOAP call whose result property is returned as a string. Any failure yields
     * "Error"; a cancelled task returns null and then runs onCancelled instead of onPostExecute.
     */
    class GetMenu extends AsyncTask<Void, Void, String> {


        /**
         * This endpoint serves both as the address for the status probe and as the SOAP transport
         * address.
         */
        private final String URL = "http://back.service.example:50505/Menu/getMenu.asmx?op=get_menu_bl";
        private static final String SOAP_ACTION = "http://ns.example/get_menu_bl";
        private static final String NAMESPACE = "http://ns.example/";

        private static final String NOTHING_ID = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

        /**
         * Receives the result on the UI thread in onPostExecute.
         */
        private GetMenuListener listener;

        public GetMenu(GetMenuListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work and stores the saved order result
            // in the static field, with "0" as the default.
            presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
            sharedResult = presult.getString(KEY_PRESULT, "0");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Stays "Error" unless the SOAP call completes, so every exception path below reports
            // "Error".
            String result = "Error";

            try {
                java.net.URL url = new java.net.URL(URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // The SOAP request is sent only when a plain request to the same URL returns 200;
                // any other status gives "Error".
                if (urlConnection.getResponseCode() == 200) {
                    try {
                        SoapObject request = new SoapObject(NAMESPACE, "get_menu_bl");


                        // The table id is sent as the id_table parameter of get_menu_bl.
                        PropertyInfo propertyInfo = new PropertyInfo();
                        propertyInfo.setName("id_table");
                        String id_table = "YOUR_TABLE_ID" ;

                        propertyInfo.setValue(id_table);
                        request.addProperty(propertyInfo);

                        PropertyInfo propertyInfo2 = new PropertyInfo();
                        // Removing the namespace from SOAP_ACTION leaves "get_menu_bl", so this
                        // property, and the one read from the response, is named
                        // "get_menu_blResult".
                        propertyInfo2.setName(SOAP_ACTION.replace(NAMESPACE, "") + "Result");
                        propertyInfo2.setValue("");
                        request.addProperty(propertyInfo2);

                        // Checked before the network call so a task cancelled in onPause does no
                        // further work.
                        if (isCancelled()) {
                            return null;
                        }


                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                        // ksoap2's dotNet flag encodes the request in the form expected by an
                        // .asmx service.
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        HttpTransportSE httpTransport = new HttpTransportSE(URL);

                        httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

                        httpTransport.call(SOAP_ACTION, envelope);

                        // A fault response fails this cast; the exception is caught below and
                        // result stays "Error".
                        SoapObject soapResponse = (SoapObject) envelope.bodyIn;

                        //Возвращаем сами обьект теперь SoapObject, в формате String то что он есть
                        result = soapResponse.getProperty(SOAP_ACTION.replace(NAMESPACE, "") + "Result").toString();


                        if (isCancelled()) {
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    result = "Error";
                }
                urlConnection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }


        /**
         * A cancelled task never reaches the listener; onResume starts a replacement.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);


        }

        /**
         * Runs only for tasks that were not cancelled. On "Error" it shows the no-connection toast
         * and opens MainActivity, then always passes the result on to the listener.
         */
        @Override
        protected void onPostExecute(String result) {

            if (result.equals("Error")){
                Toast.makeText(getApplicationContext(), R.string.toast_nocon, Toast.LENGTH_LONG).show();
                Intent intent21 = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent21);
            }

            listener.onGetMenuComplete(result);
        }

    }

    /**
     * Returns the group XML stored under KEY_XMLGROUP in PREFS, or the fixed default string when
     * the key is absent, and also keeps it in two fields.
     */
    public String formXmlGroup() {

        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);

        xmlGroup = prefs2.getString(KEY_XMLGROUP, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

        XMLgroupresult = xmlGroup;

        return XMLgroupresult;

    }

    /**
     * Same as formXmlGroup, for the item XML under KEY_XMLITEM.
     */
    public String formXmlItem() {

        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);

        xmlItem = prefs2.getString(KEY_XMLITEM, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

        XMLitemresult = xmlItem;

        return XMLitemresult;

    }

    /**
     * Stores the selection before showing it, so onSaveInstanceState and any later recreation keep
     * it.
     */
    @Override
    public void itemClick(int position, int isbl) {
        this.position = position;
        this.isbl = isbl;
        showDetails(position, isbl);
    }

    /**
     * In a two-pane layout, puts the right detail fragment into frgmContItem; otherwise opens
     * ResItemDetailActivity. A lunch group always gets a fresh BLunchFragment. An ordinary group
     * replaces a fragment whose BLFRAG argument is true, and reuses an item fragment already
     * showing the same position.
     */
    void showDetails(int mPosition, int isbl) {

        //Смотрим задаем ли фрагмент в контейнере - проверяем есть ли с таким идентификатором в активити. Если нет то будет нулл
        withDetails = findViewById(R.id.frgmContItem) != null;

        if (withDetails) {

            //для БЛ меню
            if (isbl == 1) {

                // Business-lunch fragments are replaced unconditionally, even when the position is
                // unchanged.
                getSupportFragmentManager().beginTransaction().replace(R.id.frgmContItem,
                        BLunchFragment.newInstance(mPosition)).commit();


            } else {

                //Запрашиваем тип фрагмента
                Fragment detailsfrag = getSupportFragmentManager().findFragmentById(R.id.frgmContItem);

                // The existing fragment must have arguments, since getBoolean is called on them.
                if (detailsfrag != null) {
                    //Запрашиваем аргумент фрагмента на предмет его принадлежности к БЛ
                    Boolean blfrag = detailsfrag.getArguments().getBoolean("BLFRAG");
                    if (blfrag){
                        getSupportFragmentManager().beginTransaction().replace(R.id.frgmContItem,
                                ResMenuItemFragment.newInstance(mPosition)).commit();
                    }else{

                        // A fragment without the BLFRAG flag is taken to be a ResMenuItemFragment.
                        ResMenuItemFragment details = (ResMenuItemFragment)
                                getSupportFragmentManager().findFragmentById(R.id.frgmContItem);

                        //Был ли передан правильный идентификатор их списка в текущем фрагменте?
                        if (details == null ||
                                details.getPosition() != mPosition) {
                            // Если нет, то нам необходимо создать новый фрагмент детали заметки
                            details = ResMenuItemFragment.newInstance(mPosition);

                            // Execute a transaction, replacing any existing fragment
                            // with this one inside the frame.
                            // Выполняем транзакцию, заменяя любой существующий фрагмент
                            // данным изнутри фрейма.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.frgmContItem, details)
                                    .commit();
                        }
                    }
                }else{

                    // With an empty pane, details is null and a new fragment is always created.
                    ResMenuItemFragment details = (ResMenuItemFragment)
                            getSupportFragmentManager().findFragmentById(R.id.frgmContItem);

                    //Был ли передан правильный идентификатор их списка в текущем фрагменте?
                    if (details == null ||
                            details.getPosition() != mPosition) {
                        // Если нет, то нам необходимо создать новый фрагмент детали заметки
                        details = ResMenuItemFragment.newInstance(mPosition);

                        // Execute a transaction, replacing any existing fragment
                        // with this one inside the frame.
                        // Выполняем транзакцию, заменяя любой существующий фрагмент
                        // данным изнутри фрейма.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.frgmContItem, details)
                                .commit();
                    }
                }
            }
        } else {

            // Sends the field position rather than mPosition; every caller here passes that same
            // field.
            Intent intent = new Intent(this, ResItemDetailActivity.class);

            //Передаём в активити ResItemDetailActivity позицию + фрагмент. Если данные по бизнес ланчу, то isbl = 1
                intent.putExtra("position", position);

            intent.putExtra("isbl", isbl);

            startActivityForResult(intent, 0);
            overridePendingTransition(R.anim.animation1,
                    R.anim.animation2);
        }
    }

    /**
     * These two values are what onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("isbl", isbl);
    }

    /**
     * Legacy managed dialogs; an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog adb = null;

        switch(id) {
            case PROGRESS_DLG_ID:
                adb = new ProgressDialog(this);

                adb.setMessage(getResources().getString(R.string.dialog_downloadmenu));
                break;
            case PROGRESS_IMG_ID:
                adb = new ProgressDialog(this);

                adb.setMessage(getResources().getString(R.string.dialog_downloadimg));
                break;
        }
        return adb;
    }





    /**
     * Click handler for a menu item's add control; the clicked view's tag holds the item id. It
     * makes sure the order header file exists, lets the item fragment in the detail pane update
     * the order, then refreshes the counts.
     */
    public void ItemPosition(View view) {
        //Получаем id пункта меню, нажатого на экране
        keyid = view.getTag().toString();

        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);
        // Here the default is "2", unlike "0" in GetMenu.onPreExecute.
        sharedResult = presult.getString(KEY_PRESULT, "2");

        prefs5 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        webDevId5 = prefs5.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");


        StringBuilder sb = new StringBuilder();

        File zakaz0 = new File(getCacheDir(), ZAKAZLIST);

        //Создаём файл заказа, если его ещё нет
        if (!zakaz0.exists()){

            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(zakaz0));
                // A new order starts with number 0; for example, device id "abc" and result "2"
                // give the header "0;abc;2;", which deviderLst later splits on ';'.
                sb.append(0).append(";").append(webDevId5).append(";").append(sharedResult).append(";");
                bw.write(sb.toString());
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Assumes the detail pane holds a ResMenuItemFragment.
        ResMenuItemFragment fragment = (ResMenuItemFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frgmContItem);


        fragment.udateZakazArray(view.getTag().toString());


        //Апдейт заказа
        deviderLst();

    }


    /**
     * Binds drawer rows: icon numbers 1 to 10 map to drawables, and the count view shows its
     * number or is hidden at 0. Returning false for any other view or icon number makes
     * SimpleAdapter use its default binding.
     */
    class MyViewBinder2 implements SimpleAdapter.ViewBinder {
        public boolean setViewValue(View view, Object data,
                                    String textRepresentation) {
            int i = 0;
            boolean wasHandled = false;

            String stringval = (String) data;

            switch(view.getId()) {
                case R.id.dImg:
                    i = Integer.parseInt(stringval);
                    wasHandled = true;
                    ImageView imv = (ImageView) view;

                    switch (i) {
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
                            wasHandled = false;
                    }
                    break;

                // Counts arrive as strings such as "5"; non-numeric text throws
                // NumberFormatException.
                case R.id.dMCount:
                    TextView tv = (TextView) view;
                    int cValue = Integer.parseInt(stringval);
                    tv.setText(stringval);
                    wasHandled = true;

                    // Only a non-zero count is shown as a badge.
                    if (cValue != 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                    break;
            }
            return wasHandled;
        }
    }


    /**
     * Back always opens MainActivity instead of finishing, and super is not called, so this
     * activity stays on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent21 = new Intent(this, MainActivity.class);
        startActivityForResult(intent21, 0);
        overridePendingTransition(R.anim.anim_rigth_to_left1,
                R.anim.anim_rigth_to_left2);
    }

    /**
     * Only an unfinished task is cancelled; true interrupts a running network call.
     */
    private void cancelTask() {
        if (gmn != null && gmn.getStatus() != AsyncTask.Status.FINISHED) {
            gmn.cancel(true);
        }
    }

    /**
     * Cancelling here triggers the restart check in onResume; the unregister pairs with the
     * register there.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelTask();

        unregisterReceiver(RCBroadcastReceiver);
    }

    /**
     * Called by RegClientDialog with the full number. substring(2, 12) drops the two-character
     * prefix and keeps ten digits, so "+79161234567" is stored as "9161234567"; an input shorter
     * than 12 characters throws. The service is then started with an empty PIN, which requests an
     * SMS.
     */
    @Override
    public void someEvent(String Pn) {

        closeicon.setVisible(false);

        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);

        //Берём из строки номер без '+7'
        String Fn=Pn.substring(2,12);

        //Вписываем результат в SharedPreferences - сохраняем введённый номер телефона
        SharedPreferences.Editor editor = prefs2.edit();
        editor.putString("phonenumber", Fn);
        editor.commit();


        Intent RCintent = new Intent(this, RegClient.class);

        String webdevid = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

        startService(RCintent.putExtra("ClientID", webdevid).putExtra("PhoneN", Pn).putExtra("PIN", ""));
    }

    /**
     * Called by PinDialog. The number is rebuilt as "+7" plus the stored ten digits, for example
     * "+79161234567", and sent with the PIN; nothing is sent if no phone number was stored.
     */
    @Override
    public void somePin(String Pn) {

        closeicon.setVisible(false);

        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        presult = getSharedPreferences(PRESULT, MODE_PRIVATE);

        //Берём из сохранённого созначения номер телефона введённый в предыдущем диалоге
        String Fn = prefs2.getString("phonenumber", "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

        if (!Fn.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){

            StringBuilder pnumstr = new StringBuilder();
            pnumstr.append("+7").append(Fn);
            String p2 = pnumstr.toString();

            Intent RCintent = new Intent(this, RegClient.class);
            String webdevid = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

            startService(RCintent.putExtra("ClientID", webdevid).putExtra("PhoneN", p2).putExtra("PIN", Pn));
        }

    }

    /**
     * Reacts to the RC_OUT reply: "SMS" opens the PIN dialog and records PIN=GET, "OK" records
     * success and shows the registered subtitle, and "false" records failure; both "SMS" and
     * "false" show the close icon again so registration can be retried.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // извлекаем out-параметр из Intent
            String intResult = intent.getStringExtra("RC_OUT");

            SharedPreferences prefs6 = getSharedPreferences(PREFS2, MODE_PRIVATE);

            if (intResult.equals("SMS")) {
                PinDialog pindg = new PinDialog();
                pindg.show(getSupportFragmentManager().beginTransaction(), "pindg");

                closeicon.setVisible(true);

                SharedPreferences.Editor editor = prefs6.edit();
                editor.putString("PIN", "GET");
                editor.commit();
                }

                if (intResult.equals("OK")) {

                    SharedPreferences.Editor editor = prefs6.edit();
                    editor.putString("PIN", "OK");
                    editor.commit();

                    actionBar.setSubtitle(R.string.reg_client_yes);
                }

                if (intResult.equals("false")) {
                    closeicon.setVisible(true);

                    SharedPreferences.Editor editor = prefs6.edit();
                    editor.putString("PIN", "false");
                    editor.commit();
                }
        }
    }


    /**
     * BLunchFragment reports with 1 to show add-to-order and with any other value to hide it;
     * calls made before the options menu exists are ignored.
     */
    @Override
    public void blEvent(int blboolservice) {
        if (inordercard!=null) {
            if (blboolservice==1) {
                if(inordercard.isVisible()==false) {
                    inordercard.setVisible(true);
                }
            } else {
                if(inordercard.isVisible()==true) {
                    inordercard.setVisible(false);
                }
            }
        }
    }

    /**
     * ImgDialog uses this to refresh the subtitle and the drawer count after the order changes.
     */
    @Override
    public void deviderEvent() {
        deviderLst();
    }

}
