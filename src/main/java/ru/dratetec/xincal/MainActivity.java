/*
 * The start screen runs a rotating image banner, links two phone numbers to the dialer, and opens
 * ResMenuActivity from a button or an image. On create it builds a device id from telephony and
 * secure-settings values and reads the Google account email. It compares both with the values
 * stored in the "PREFS" preferences by the previous launch. A mismatch, or a license not yet
 * accepted, leads to confirmlicenseAgreement and then regNewClient, which starts the nested
 * RegClientID task. That task posts the id and email in a SOAP call and hands the reply to
 * onGetDataComplete, which stores it and shows the menu button. Before the menu opens, timeDel
 * clears cached order and menu files once per day.
 */
package ru.dratetec.xincal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends ActionBarActivity implements GetDataListener {
    
    /**
     * Static, so it refers to the flipper of whichever instance ran onCreate last.
     */
    static ViewFlipper MyViewFlipper;

    /**
     * Of these, prefs2 is the "PREFS" file that holds the device id, email, license flag, order
     * counters, the ordersend flag and the cache day.
     */
    private SharedPreferences prefs2, prefs11, prefs3, prefs7,
            prefs6;
    public SharedPreferences prefs5;
    String strzakaz, zakazln, strzakaza, possibleEmail;
    private String orderStatus, sharedOrder, XMLstatusresult, XMLresult;
    private String sharedId;
    private String sharedId2;
    private String webDevId;
    private String sharedId3, webDevId3;
    public String webDevId5;
    private String webDevId2 = "\ufffd\ufffd\ufffd ID";
    static final String KEY_ORDER = "sharedOrder";
    static final String KEY_ID = "sharedId";
    /**
     * Stores the day of year of the last cache reset; timeDel compares it with today.
     */
    static final String KEY_CACHDAY = "cachday";
    private static final String KEY_IMG = "img";
    static final String KEY_MAIL = "mail";
    static final String KEY_ZAKAZLENGTH = "zakazln";
    /**
     * Stores the registration reply returned by the server in onGetDataComplete.
     */
    static final String KEY_WEBDEVID = "webDevId";
    static final String ZAKAZLIST = "zakazlist";
    private static final String NOTHING_ORDER = "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

    private static final String KEY_ORDERTRUE = "keyordertrue";
    private static final String PREFS2 = "PREFS";

    ArrayList<Map<String, Object>> firstlist, secondlist;
    ArrayList<Map<String, String>> datagroup;
    Map<String, Object> n;

    RelativeLayout view;

    DialogFragment hpgd;
    FragmentTransaction fTrans;
    ProgressDialog pd;
    TextView tvCount;
    int fs = 0;
    int ni = 1;

    XMLResaltParser xp;
    String XMLitem;

    /**
     * MENUGROUPFILE and MENUITEMFILE live under getFilesDir, ZAKAZLISTARRAY under getCacheDir;
     * timeDel deletes all of them on a new day.
     */
    final String MENUGROUPFILE = "menugroupresult";
    final String MENUITEMFILE = "menuitemresult";
    final String ZAKAZLISTARRAY = "zakazlistarray";

    /**
     * Holds the registration task; regNewClient creates and runs a new one only while this is
     * null.
     */
    RegClientID to;

    final int PROGRESS_DLG_ID = 1;
    /**
     * Holds the last result of bildversion.
     */
    boolean bv = false;

    ActionBar actionBar;

    // Запуск активити массива главных меню
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        actionBar = getSupportActionBar();

        // Orientation is fixed right after the layout is set: landscape on tablets, portrait
        // otherwise.
        blockRotation(MainActivity.this);

        //****** Работа с меню *****************

        MyViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper1);
        // Each banner child stays on screen for 2000 ms before the flip animations run.
        MyViewFlipper.setFlipInterval(2000);

     // Использование анимации 
    Animation animationFlipIn = AnimationUtils.loadAnimation(this, R.anim.flipin);
    Animation animationFlipOut = AnimationUtils.loadAnimation(this,R.anim.flipout);

    MyViewFlipper.setInAnimation(animationFlipIn);
    MyViewFlipper.setOutAnimation(animationFlipOut);

     // Start flipping
    MyViewFlipper.startFlipping();
        
        // Установка слушателей на телефоны
        TextView tv1 = (TextView) findViewById(R.id.textView1);
        TextView tv3 = (TextView) findViewById(R.id.textView3);
        ImageView starsm = (ImageView) findViewById(R.id.imageView1);
        
        // Must be assigned before any click listener below runs, because the listeners read the
        // ordersend flag from it.
        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        
        // сброс отправленного заказа и переход в меню
        starsm.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// When an order has been sent, its files and counters are cleared and the menu
            	// opens at once, without timeDel's day check; otherwise timeDel decides whether to
            	// clear the caches.
            	boolean bordersend = prefs2.getBoolean("ordersend", false);
            	if (bordersend == true) {
            		File dir = new File(getCacheDir(), "zakazlist");
            		File dirar = new File(getCacheDir(), "zakazlistarray");
            		boolean dir2 = dir.exists();
            		boolean dir3 = dirar.exists();

            		if (dir2 == true) dir.delete();
            		if (dir3 == true) dirar.delete();
            		
            		GlobalParam.numzakaz = null;
            		GlobalParam.datazakaz = null;
            		SharedPreferences.Editor ed = prefs2.edit();
            		// The order length is kept twice, as the string "zakazln" and the int
            		// "new_zakazlength"; both go back to zero.
            		ed.putString("zakazln", "0");
            		ed.putInt("new_zakazlength", 0);
            		ed.putBoolean("ordersend", false);
            		// commit writes synchronously, so the cleared flag and counters are stored
            		// before the menu activity starts.
            		ed.commit();

            		Intent intent2 = new Intent(MainActivity.this,
            				ResMenuActivity.class);

            		startActivityForResult(intent2, 0);
            		overridePendingTransition(R.anim.animation1,
            				R.anim.animation2);
            	} else {
            		timeDel();
            	}

            }
        });
        
        tv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:+70000000001")); // переадресация на звонилку
                startActivity(dialIntent); 
            }
        });
        
        tv3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent dialIntent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:+70000000002")); // переадресация на звонилку
                startActivity(dialIntent); 
            }
        });
        
     
        // функции и переменные для получения или проверки уникального идентификатора устройства и логина

        prefs2 = getSharedPreferences(PREFS2, MODE_PRIVATE);
        // Read before resultIdFormer overwrites KEY_ID below, so sharedId holds the id from the
        // previous launch and sharedId3 the freshly built one; possibleEmail likewise keeps the
        // old email.
        sharedId = prefs2.getString(KEY_ID, "\ufffd\ufffd\ufffd ID");
        webDevId = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        possibleEmail = prefs2.getString(KEY_MAIL, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

        // Clears the static holders so no menu or order data from an earlier instance carries into
        // this one.
        GlobalParam.datazakaz = null;
		GlobalParam.dataitem = null;
		GlobalParam.datagroup = null;
		GlobalParam.numzakaz = null;
        
        // Both calls also write their result to prefs2, which is why the stored values were read
        // first.
        String deviceId = resultIdFormer();
        String googleEmail = accoutGoogleFormer();
        sharedId3 = deviceId;
        
        // запрос к бэку  и загрузка меню
        final Button but = (Button) findViewById(R.id.butMenu);    
        
        // кнопка запуска меню
        but.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	// Same logic as the image listener above: a sent order is cleared and the menu
            	// opens directly; otherwise timeDel runs.
            	boolean bordersend = prefs2.getBoolean("ordersend", false);
            	if (bordersend == true) {
            		File dir = new File(getCacheDir(), "zakazlist");
            		File dirar = new File(getCacheDir(), "zakazlistarray");
            		boolean dir2 = dir.exists();
            		boolean dir3 = dirar.exists();

            		if (dir2 == true) dir.delete();
            		if (dir3 == true) dirar.delete();
            		
            		GlobalParam.numzakaz = null;
            		GlobalParam.datazakaz = null;
            		SharedPreferences.Editor ed = prefs2.edit();
            		ed.putString("zakazln", "0");
            		ed.putInt("new_zakazlength", 0);
            		ed.putBoolean("ordersend", false);
            		ed.commit();
            		
            		Intent intent2 = new Intent(MainActivity.this,
            				ResMenuActivity.class);
            		startActivityForResult(intent2, 0);
            		overridePendingTransition(R.anim.animation1,
            				R.anim.animation2);
            	} else {
            		timeDel();
            	}
				
            }
        });
        
        // The flag is 0 until the user accepts the license dialog, which sets it to 1.
        int falc = prefs2.getInt("key_licenseread", 0);
        // Проверка устройства и приложения на актуальность и необходимость перегрузки меню 
        if (!sharedId.equals(sharedId3) || !possibleEmail.equals(googleEmail) || falc == 0) {
            confirmlicenseAgreement();
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.isConnected()) { // Если есть активное подключение к сети
                    // Apart from onGetDataComplete, this is the only place the menu button is made
                    // visible.
                    but.setVisibility(View.VISIBLE);
                    
                } else {

                    Toast.makeText(getApplicationContext(), R.string.toast_nocon,
                            Toast.LENGTH_LONG).show();
                    final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
                    pd.setVisibility(View.INVISIBLE);
                }
            } else {

                Toast.makeText(getApplicationContext(), R.string.toast_nocon,
                        Toast.LENGTH_LONG).show();
                final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
                pd.setVisibility(View.INVISIBLE);
            }        
        
        }
        
    }
	


    void timeDel() {
    	// The offset is 4 * 60 * 60 * 1000 = 14,400,000 ms (UTC+4). The first zone id with that
    	// raw offset names a SimpleTimeZone that has no daylight saving. At 21:30 UTC on day 100
    	// this calendar reads 01:30 on day 101.
    	String zoneid = TimeZone.getAvailableIDs(4 * 60 * 60 * 1000)[0];
    	SimpleTimeZone pdt = new SimpleTimeZone(4 * 60 * 60 * 1000, zoneid);
    	Calendar calendar = new GregorianCalendar(pdt);
    	Date trialTime = new Date();
    	calendar.setTime(trialTime);
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int cachd = calendar.get(Calendar.DAY_OF_YEAR);
    	// The default -1 never equals a day of year (1 to 366), so the first call after install
    	// always resets.
    	int cachday = prefs2.getInt(KEY_CACHDAY, -1);

    	// Кэш меню и заказа сбрасывается при смене дня
    	if (cachd != cachday) {
    		File dir = new File(getCacheDir(), ZAKAZLIST);
    		File dirar = new File(getCacheDir(), ZAKAZLISTARRAY);
    		File ccfile = new File(getFilesDir(), MENUGROUPFILE);
    		File ccfile2 = new File(getFilesDir(), MENUITEMFILE);
    		boolean dirExists = dir.exists();
    		boolean dirarExists = dirar.exists();
    		boolean ccfileExists = ccfile.exists();
    		boolean ccfile2Exists = ccfile2.exists();

    		if (dirExists == true) dir.delete();
    		if (dirarExists == true) dirar.delete();
    		if (ccfileExists == true) ccfile.delete();
    		if (ccfile2Exists == true) ccfile2.delete();
    		
            GlobalParam.dataitem = null;
    		GlobalParam.datagroup= null;
    		GlobalParam.numzakaz = null;
    		GlobalParam.datazakaz = null;
    		
    		SharedPreferences.Editor ed = prefs2.edit();
    		ed.putString("zakazln", "0");
    		ed.putInt("new_zakazlength", 0);
    		// Storing today's day makes later calls on the same day take the else branch and keep
    		// the caches.
    		ed.putInt(KEY_CACHDAY, cachd);
    		ed.putBoolean("ordersend", false);
    		ed.commit();

    		Intent intent2 = new Intent(MainActivity.this,
    				ResMenuActivity.class);

    		startActivityForResult(intent2, 0);
    		overridePendingTransition(R.anim.animation1,
    				R.anim.animation2);
    	} else {
    		// Both branches open the same menu activity; only the cache reset differs.
    		Intent intent2 = new Intent(MainActivity.this,
    				ResMenuActivity.class);
    		startActivityForResult(intent2, 0);
    		overridePendingTransition(R.anim.animation1,
    				R.anim.animation2);
    	}
    }
    
    /**
     * Функция блокировки поворота
     */
    public void blockRotation (Activity activity) {
        // The isTablet resource boolean chooses landscape for tablets and portrait for all other
        // devices.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet == true) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
    * Проверка на наличие связи
    */
    public void regNewClient() {
        // если телефон имеет подключение к сети, тогда регистрация клиента

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.isConnected()) { // Если есть активное подключение к сети
                // The task may come from the retained non-configuration instance. A new
                // RegClientID is created and executed only when to is still null after that check.
                // The progress bar shown here is hidden again in onGetDataComplete.
                Object to1 = getLastNonConfigurationInstance(); // Получение данных при перемещении между активити
                final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
                pd.setVisibility(View.VISIBLE);
                if (to1 == (RegClientID) getLastNonConfigurationInstance())
                    to = (RegClientID) getLastNonConfigurationInstance();
                if (to == null) {
                    to = new RegClientID(this);
                    to.execute();
                }
            } else {

                Toast.makeText(getApplicationContext(), R.string.toast_nocon,
                        Toast.LENGTH_LONG).show();
                final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
                pd.setVisibility(View.INVISIBLE);
            }
        } else {

            Toast.makeText(getApplicationContext(), R.string.toast_nocon,
                    Toast.LENGTH_LONG).show();
            final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
            pd.setVisibility(View.INVISIBLE);
        }

    }
    /**
    * Подтверждения лицензионного соглашения
    */
    public void confirmlicenseAgreement() {

        // The progress bar is hidden while the dialog waits; regNewClient shows it again once
        // registration starts.
        final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);
        pd.setVisibility(View.INVISIBLE);
        int fla = prefs2.getInt("key_licenseread", 0);
    // With the license already accepted, a changed id or email goes straight to registration
    // without the dialog.
    if (fla == 1) {
        regNewClient();
    } else {
        // The dialog can't be cancelled. The read button only opens the license page and closes
        // the dialog without setting the flag. On return, onRestart starts a new MainActivity,
        // whose onCreate finds the flag still 0 and shows the dialog again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirmLicAg)
                .setCancelable(false)
                .setMessage(R.string.dialog_confLicAgr)
                .setNegativeButton(R.string.but_read, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent();
                        browserIntent.setAction(Intent.ACTION_VIEW);
                        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        browserIntent.setData(Uri.parse("http://vendor.example/img/license/app.html"));
                        startActivity(browserIntent);
                    }})
                .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        SharedPreferences.Editor freg;
                            freg = prefs2.edit();
                            // Соглашение принято
                            freg.putInt("key_licenseread", 1);
                            // The accepted flag is committed before registration, so it stays
                            // stored even if the server call then fails.
                            freg.commit();
                        regNewClient();

                    }}).create().show();
    }
}

    /**
    * Создание меню
    */
    @Override
   public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_start, menu);
       return true;
   }

    /**
    * Обработчик нажатий на пункт меню
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh starts a new MainActivity that repeats all of onCreate's checks. The
        // AboutActivity entries differ only in FragmentId: 0 help, 1 about, 2 corp, 3 delivery.
        // The call-waiter dialog is shown with tag "cwdg", and show commits the passed
        // transaction.
        switch (item.getItemId()) {
            case R.id.refreshmenu:
                Intent intent6 = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent6);
                break;
            case R.id.delivmenu:
                Intent intentDeliv = new Intent(getApplicationContext(), AboutActivity.class);
                intentDeliv.putExtra("ActivityId", 0);
                intentDeliv.putExtra("FragmentId", 3);
                startActivity(intentDeliv);
                break;
            case R.id.corpmenu:
                Intent intentCorp = new Intent(getApplicationContext(), AboutActivity.class);
                intentCorp.putExtra("ActivityId", 0);
                intentCorp.putExtra("FragmentId", 2);
                startActivity(intentCorp);
                break;

            case R.id.licencemenu:
                Intent intent10 = new Intent();
                intent10.setAction(Intent.ACTION_VIEW);
                intent10.addCategory(Intent.CATEGORY_BROWSABLE);
                intent10.setData(Uri.parse("http://vendor.example/img/license/app.html"));
                startActivity(intent10);
                break;
                case R.id.helpmenu:
                Intent intentHelp = new Intent(getApplicationContext(), AboutActivity.class);
                intentHelp.putExtra("ActivityId", 0);
                intentHelp.putExtra("FragmentId", 0);
                startActivity(intentHelp);
                    break;
                case R.id.aboutmenu:
                Intent intentAbout = new Intent(getApplicationContext(), AboutActivity.class);
                intentAbout.putExtra("ActivityId", 0);
                intentAbout.putExtra("FragmentId", 1);
                startActivity(intentAbout);
                    break;
                case R.id.callwaitermenu:
                    new CallWaiterDialog().show(getSupportFragmentManager().beginTransaction(), "cwdg");
                    break;
                }
        return super.onOptionsItemSelected(item);
    }

    /**
    * Проверка, запущено ли приложение на Android 2.2 - 2.3.x
    */
    public boolean bildversion () {

        // True only for API levels 8, 9 and 10 (FROYO, GINGERBREAD, GINGERBREAD_MR1); the result
        // is also kept in bv.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.FROYO:
                bv = true;
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                bv = true;
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                bv = true;
                break;
            default:
                bv = false;
            }
        return bv;

    }
    /**
    * Получение результатов запроса к серверу с помощью Listener
     */
    @Override
    public void onGetDataComplete(String result) {
        // Событие на завершение загрузки конфигурации с сервера
        XMLresult = result;
        final ProgressBar pd = (ProgressBar) findViewById(R.id.progressBar1);

        // Если возврат значения 'Error' тогда выводим сообщение с ошибкой
        pd.setVisibility(View.INVISIBLE);
        if (XMLresult.equals("Error")) {
            Toast.makeText(getApplicationContext(), R.string.toast_nocon,
                    Toast.LENGTH_LONG).show();
        } else {
            // Fetches the same "PREFS" file again before writing the reply.
            prefs2 = MainActivity.this.getSharedPreferences(PREFS2, MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs2.edit();
            ed.putString(KEY_WEBDEVID, XMLresult);
            ed.commit();
            final Button but = (Button) findViewById(R.id.butMenu);
            but.setVisibility(View.VISIBLE);
        }

    }
    
    /**
    * Автоопределение email GOOGLE
    */
    public String accoutGoogleFormer() {
        // Walks all device accounts and keeps the last one whose name matches the email pattern
        // and whose type is "com.google". With none it returns null and stores null under
        // KEY_MAIL.
        String possibleEmail = null;
        // Функция определения Google email адреса
        Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches())
                {
                    if (account.type.equals("com.google"))//проверим на google account
                    {
                        possibleEmail = account.name;
                    }
                }
            }
        // prefs2 must already be assigned; onCreate sets it before calling this.
        SharedPreferences.Editor ed = prefs2.edit();
        ed.putString(KEY_MAIL, possibleEmail);
        // коммитим изменения
        ed.commit();
        return possibleEmail;
    }
    
    /**
    * Получение уникального идентификатора устройства и сохранение его в настройках
    */
    public String resultIdFormer() {
        // Overwrites the stored id on every call; callers that need the previous id must read it
        // first.
        String id = deviceIDmaster();
        SharedPreferences.Editor ed = prefs2.edit();
        ed.putString(KEY_ID, id);
        // коммитим изменения
        ed.commit();
        return id;
    }

    // функция формирования уникального номера устройства из IMEI, серийного номера SIM и ANDROID_ID. Вложена в функцию resultIdFormer();
    private String deviceIDmaster() {
        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null return, such as having no SIM serial, into the string
        // "null", so the hashCode calls below can't throw on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        // The most significant 64 bits are androidId.hashCode() widened to long. The least
        // significant bits are the IMEI hash shifted into the upper 32 bits, ORed with the SIM
        // hash. The int SIM hash is sign-extended before the OR, so a negative value sets all
        // upper 32 bits to 1.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    /**
    * Диалог закрытия приложения по нажатию на кнопку назад
     */
    @Override
    public void onBackPressed() {
        // Yes sends the user to the home screen through ACTION_MAIN with CATEGORY_HOME in a new
        // task, leaving this activity in the background rather than finishing it; No only closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exitapp)
                .setMessage(R.string.dialog_reallyexitapp)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }}).create().show();
    }

    @Override
    public void finish() {
        // After finishing, System.exit(0) ends the whole process, so static state such as
        // MyViewFlipper and GlobalParam does not outlive it.
        super.finish();
        System.runFinalizersOnExit(true);
        System.exit(0);

    }

    @Override
    public void onRestart() {
        // Every return from the stopped state, such as coming back from the browser or dialer,
        // starts a fresh MainActivity on top, which repeats the id, email and license checks.
        super.onRestart();
        Intent intent6 = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent6);
    }


    // Вспомагательный класс для запроса к серверу по получению номера устройства, и регистрации между клиентом и сервером
    class RegClientID extends AsyncTask<Void, Void, String> {

        /**
         * MainActivity passes itself here, so the reply reaches onGetDataComplete.
         */
        private GetDataListener listener;
        /**
         * These shadow the outer fields of the same names and are filled from preferences inside
         * doInBackground.
         */
        private String sharedId, possibleEmail;

        /**
         * The same URL serves first for the plain HTTP probe and then as the SOAP endpoint.
         */
        private final String URL = "http://backend.example:50505/Menu/getMenu.asmx?op=reg_or_auth_client"; // адрес сервера WebService
        private static final String NAMESPACE = "http://tender.example/"; // Пишется в заголовках WebService'a
        private static final String SOAP_ACTION = "http://tender.example/reg_or_auth_client"; // Отписывается в заголовках WebService

        /**
         * Fallback for both the id and the email keys when they are missing from preferences.
         */
        private static final String NOTHING_ID = "\ufffd\ufffd\ufffd ID";

        public RegClientID(GetDataListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Stays "Error" unless the SOAP reply is read successfully.
            String result = "Error";

            try {
                java.net.URL url = new java.net.URL(URL);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                // getResponseCode sends a plain request first, and only a 200 status leads on to
                // the SOAP call; any other status keeps "Error".
                if (http.getResponseCode() == 200) {

                    try {
                        // Создание SOAP пакета
                        SoapObject request = new SoapObject(NAMESPACE, "reg_or_auth_client");

                        // Reassigns the outer activity's prefs2 from this background thread before
                        // reading the stored id and email.
                        prefs2 = MainActivity.this.getSharedPreferences(PREFS2, MODE_PRIVATE);
                        sharedId = prefs2.getString(KEY_ID, NOTHING_ID);
                        possibleEmail = prefs2.getString(KEY_MAIL, NOTHING_ID);

                        PropertyInfo id_client = new PropertyInfo();
                        id_client.setName("apple_or_google_id");
                        id_client.setValue(sharedId);

                        PropertyInfo mail_client = new PropertyInfo();
                        mail_client.setName("mail_client");
                        mail_client.setValue(possibleEmail);

                        PropertyInfo resultInfo = new PropertyInfo();
                        resultInfo.setName("reg_or_auth_clientResult");
                        // The result field is sent as a third, empty parameter along with the id
                        // and email.
                        resultInfo.setValue("");

                        request.addProperty(id_client);
                        request.addProperty(mail_client);
                        request.addProperty(resultInfo);

                        // A SOAP 1.1 envelope; with dotNet set to true, ksoap2 encodes the
                        // parameters in the form .NET services expect.
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                        // Добавление пакета в Envelope
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        // Создание HTTP запроса по WebService'у
                        HttpTransportSE aht = new HttpTransportSE(URL);
                        // Prepends an explicit UTF-8 XML declaration to the outgoing request.
                        aht.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        aht.call(SOAP_ACTION, envelope);
                        // Any exception from the call, this cast or the property lookup is caught
                        // below and leaves result as "Error".
                        SoapObject response = (SoapObject) envelope.bodyIn;

                        result = response.getProperty("reg_or_auth_clientResult").toString();

                    } catch (Exception e) { // Перехватывание ошибки запроса
                        e.printStackTrace(); // Вывод в лог ошибки
                    }
                } else {
                    result = "Error";
                }
                http.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread, so the listener may update views directly.
            listener.onGetDataComplete(result);

        }
    }

}
