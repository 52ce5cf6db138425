/*
 * Background service that fetches menu pictures missing from the external "menuimgdir" folder.
 * Each start queues a job on a one-thread executor. The job reads the saved item XML, parses it,
 * and stores the names of missing pictures plus their count in the "IMAGEKEY" preferences. It then
 * requests each picture through a SOAP getIMG call, decodes the Base64 answer into a bitmap and
 * writes it as a JPEG. sendNotif turns the running count and the stored total into a notification
 * percentage and sends periodic broadcasts. Jobs share fields such as keyimg, kb and sdPath, so
 * they rely on running one at a time.
 */
package ru.dratetec.xincal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ImageDownloader extends Service {

    /**
     * A single thread runs jobs from repeated starts in order, never at once, which the shared
     * fields keyimg, kb, data and sdPath depend on.
     */
    ExecutorService es;

    private SharedPreferences prefs, prefs6, prefs7, prefs8, prefs9;

    private static final String PREFS3 = "IMAGEKEY";

    private static final String SOAP_ACTIONIMG = "http://soap-namespace.example/getIMG";

    private static final String NAMESPACE = "http://soap-namespace.example/";

    private static final String KEY_IMG = "img";

    private static final String KEY_ITEMIMG = "item_img";

    private static final String KEY_ITEMMAX = "item_max";
    private static final String PREFS2 = "PREFS";
    /**
     * While true, the next sendNotif call builds and shows the notification before setting its
     * text.
     */
    Boolean first;

    NotificationManager nm;
    NotificationCompat.Builder mNotifyBuilder;
    Intent resultIntent;
    private static int keyiter;
    String XMLitem = null;
    /**
     * Name of the app-private file whose first line holds the menu item XML.
     */
    final String MENUITEMFILE = "menuitemresult";
    /**
     * Pictures handled so far in the current pass; this is the numerator of the progress
     * percentage.
     */
    int kb = 0;
    /**
     * Used both for the plain reachability request and as the SOAP endpoint.
     */
    private final String URLIMG = "http://menu-backend.example:50505/Menu/getMenu.asmx?op=getIMG";
    ArrayList<Map<String, Object>> data;
    String keyimg;
    int itemmax;
    File sdPath;

    public static final String ACTION_MYINTENTSERVICE = "ru.dratetec.intentservice.RESPONSE";
    public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
    String extraOut = "\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD";

    @Override
    public void onCreate() {
        super.onCreate();
        es = Executors.newFixedThreadPool(1);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This preference file holds keys keydimg0 to keydimg(n-1) with missing picture names,
        // plus item_max with n.
        prefs8 = getSharedPreferences(PREFS3, MODE_PRIVATE);
        prefs = getSharedPreferences(PREFS2, MODE_PRIVATE);
        first = true;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the calling thread before the job is queued and creates the folder only when
        // external storage is mounted.
        imgDirCreater();

        MyRun mr = new MyRun(startId);
        es.execute(mr);
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        super.onDestroy();
        // Lets the queued jobs finish but accepts no new ones.
        es.shutdown();
    }

    public IBinder onBind(Intent arg0) {
        // The returned Binder has no methods of its own, so binding gives clients nothing to call.
        return new Binder();
    }

    private void imgDirCreater() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/menuimgdir");

            if (!sdPath.exists()) {
                sdPath.mkdir(); // создаем директоию
            }
        }
    }

    /**
     * Keeps the start id so stopSelf(startId) stops the service only if no later start has arrived
     * meanwhile.
     */
    class MyRun implements Runnable {
        int startId;

        public MyRun(int startId) {
            this.startId = startId;
        }

        public void run() {

            XMLResaltParser xp = new XMLResaltParser();

            String result;

            // Set here whether or not storage is mounted, because the job may run in a process
            // where imgDirCreater has not set it.
            sdPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/menuimgdir");

            File resultFile = new File(getFilesDir(), MENUITEMFILE);

            // With no saved item file the job does nothing and goes straight to the final stop.
            if (resultFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(MENUITEMFILE)));
                    // Only the first line is read, so the whole XML must be on one line.
                    XMLitem = br.readLine();
                    br.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                data = xp.resultItemParser(XMLitem);

                // Список недостающих изображений
                int q = 0;
                for (int j = 0; j < data.size(); j++) {

                    keyimg = data.get(j).get(KEY_ITEMIMG).toString();

                    // A single space marks an item with no picture.
                    if (!keyimg.equals(" ")) {
                        File sdFile = new File(sdPath, keyimg);
                        // Names that resolve outside the folder, such as "../x", are neither
                        // listed nor written.
                        if (isInsideDir(sdPath, sdFile) && !sdFile.exists()) {
                            SharedPreferences.Editor editor = prefs8.edit();
                            editor.putString("keydimg" + q, keyimg);
                            editor.commit();
                            q++;
                        }
                    }
                }
                // Written after the scan so that sendNotif divides by this pass's total; keys left
                // from an earlier larger pass beyond q are never read.
                SharedPreferences.Editor editor = prefs8.edit();
                editor.putInt(KEY_ITEMMAX, q);
                editor.commit();

                //ProgressDownload
                kb = 0;
                if (q != 0) {
                    // -2 shows the starting text before any progress.
                    sendNotif(-2);
                    for (int i = 0; i < q; i++) {
                        keyimg = prefs8.getString("keydimg" + i, "\uFFFD\uFFFD\uFFFD \uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD");
                        File sdFile = new File(sdPath, keyimg);
                        // A file that appeared after the scan counts as done without a request.
                        if (sdFile.exists()) {
                            kb++;
                            sendNotif(kb);
                        } else {
                            // Preset so that a SOAP exception, which leaves result untouched, is
                            // treated as a failure.
                            result = "Error";
                            ConnectivityManager cm = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // Without an active or connected network this picture only gets the
                            // no-network text, and the loop goes on to the next one.
                            if (activeNetwork != null) {
                                if (activeNetwork.isConnected()) {

                                    // Без ответа сервера запрос не выполняется
                                    int responseCode = -1;
                                    try {
                                        URL url = new URL(URLIMG);
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        responseCode = connection.getResponseCode();
                                        connection.disconnect();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    if (responseCode == 200) {

                                        try {
                                            // Sends the picture name as imgname, with an empty
                                            // getIMGResult property alongside it.
                                            SoapObject request = new SoapObject(NAMESPACE, "getIMG");
                                            PropertyInfo prproikg = new PropertyInfo();
                                            prproikg.setName("imgname");
                                            prproikg.setValue(keyimg);
                                            PropertyInfo prprores = new PropertyInfo();
                                            prprores.setName("getIMGResult");
                                            prprores.setValue("");
                                            request.addProperty(prproikg);
                                            request.addProperty(prprores);

                                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                            // Serialises the envelope in the .NET style the
                                            // service expects.
                                            envelope.dotNet = true;
                                            envelope.setOutputSoapObject(request);

                                            HttpTransportSE androidHttpTransportIMG = new HttpTransportSE(URLIMG);
                                            androidHttpTransportIMG.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                                            androidHttpTransportIMG.call(SOAP_ACTIONIMG, envelope);
                                            SoapObject resultsRequestSOAP;
                                            resultsRequestSOAP = (SoapObject) envelope.bodyIn;
                                            // The answer is expected as Base64 text of the picture
                                            // bytes.
                                            result = resultsRequestSOAP.getProperty("getIMGResult").toString();

                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    } else {
                                        result = "Error";
                                    }

                                    // stop() only asks the service to stop; it does not end this
                                    // loop, so the remaining pictures are still tried.
                                    if (result.equals("Error")) {
                                        sendNotif(-1);
                                        stop();
                                    } else {
                                        // getString returns this same default when a keydimg key
                                        // is missing, so such an entry is never written as a file.
                                        if (!keyimg.equals("\uFFFD\uFFFD\uFFFD \uFFFD\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD")
                                                && isInsideDir(sdPath, sdFile)) {
                                            try {
                                                // A malformed Base64 string throws
                                                // IllegalArgumentException, caught below, so the
                                                // loop continues.
                                                byte[] decodedString = Base64.decode(result, Base64.DEFAULT);
                                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                // Data that is no picture leaves no file, so the next run fetches it again.
                                                if (decodedByte == null) {
                                                    throw new IOException("not a picture: " + keyimg);
                                                }
                                                FileOutputStream fOut = new FileOutputStream(sdFile);
                                                // Saved as JPEG at quality 85 whatever extension the
                                                // name has.
                                                decodedByte.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                                fOut.flush();
                                                fOut.close();

                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            // Counted even when decoding or saving failed, so the
                                            // percentage still reaches 100 with failures included.
                                            kb++;
                                            sendNotif(kb);
                                        }
                                    }

                                } else {
                                    sendNotif(-1);
                                }
                            } else {
                                sendNotif(-1);
                            }
                        }
                    }
                } else {
                    stop();
                }
            }
            // Останавливаем сервис
            stop();
        }

        void stop() {
            stopSelf(startId);
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the appended separator keeps a sibling such as
     * "menuimgdir2" from matching the prefix; any I/O error counts as outside.
     */
    private boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    void sendNotif(int id) {
        // Built once per service instance; every update reuses notification id 1, so it replaces
        // the shown one, and a tap opens ResMenuActivity.
        if (first == true) {
            resultIntent = new Intent(this, ResMenuActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getResources().getText(R.string.img_nonif_title))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(resultPendingIntent);
            nm.notify(1, mNotifyBuilder.build());
        }
        first = false;

        // Reread on each call, so it tracks the total written by the current pass.
        itemmax = prefs8.getInt(KEY_ITEMMAX, 0);

        switch (id) {
            case -1:
                mNotifyBuilder.setContentText(getResources().getText(R.string.img_nonif_nonet));
                nm.notify(1, mNotifyBuilder.build());
                break;
            case -2:
                mNotifyBuilder.setContentText(getResources().getText(R.string.img_nonif_start));
                nm.notify(1, mNotifyBuilder.build());
                break;
            case 0:
                mNotifyBuilder.setContentText(getResources().getText(R.string.img_nonif_downz));
                nm.notify(1, mNotifyBuilder.build());
                break;
            default:
                // The cast truncates: 3 of 20 gives 15, and 1 of 3 gives 33. With item_max 0, as
                // when storage was not listed, the float division gives infinity and the cast
                // yields the largest int.
                int pr = (int) ((float) id / (float) itemmax * 100);

                mNotifyBuilder.setContentText(getResources().getText(R.string.img_nonif_download) + " "+pr+"%");
                nm.notify(1, mNotifyBuilder.build());

                // A broadcast goes out only when the percentage lands exactly on a multiple of
                // five; with three pictures the values are 33, 66 and 100, so only the last one
                // sends.
                if (pr == 5 || pr == 10 || pr == 15 || pr == 20 || pr == 25 || pr == 30 || pr == 35 || pr == 40
                        || pr == 45 || pr == 50 || pr == 55 || pr == 60 || pr == 65 || pr == 70 || pr == 75
                        || pr == 80 || pr == 85 || pr == 90 || pr == 95 || pr == 100){
                    Intent intentResponse = new Intent();
                    intentResponse.setAction(ACTION_MYINTENTSERVICE);
                    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    intentResponse.putExtra(EXTRA_KEY_OUT, extraOut);
                    sendBroadcast(intentResponse);
                }
                break;
        }
    }
}
