/*
 * Registers a phone number with a SOAP backend on the service's worker thread and reports the
 * outcome by broadcast and toast. onHandleIntent reads the "ClientID", "PhoneN" and "PIN" extras.
 * It first probes the endpoint with a plain HTTP request and sends the reg_phone SOAP call only on
 * a 200 response. A reply of "ok" broadcasts "SMS" when the PIN is empty and "OK" otherwise;
 * anything else, including no network or any exception, broadcasts "false". The toast is posted
 * through a Handler created in onStartCommand, since onHandleIntent does not run on the main
 * thread.
 */
package ru.dratetec.xincal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegClient extends IntentService {

    /**
     * Action of every result broadcast; receivers match it together with CATEGORY_DEFAULT and read
     * the outcome from the RC_KEY extra.
     */
    public static final String ACTION_MYINTENTSERVICE = "ru.dratetec.intentservice.RCRESPONSE";
    public static final String RC_KEY = "RC_OUT";
    String toastmsg;
    private Handler handler;

    private static final String NAMESPACE = "http://soap.example/";
    private final String URLIMG = "http://backend.example:50505/Menu/getMenu.asmx?op=reg_phone";
    private static final String SOAP_ACTIONIMG = "http://soap.example/reg_phone";

    public RegClient() {
        super("regclient");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created here because onStartCommand runs on the main thread, so the Handler binds to the
        // main looper; the toast posted from onHandleIntent depends on that.
        handler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String cid = intent.getStringExtra("ClientID");
        String phn = intent.getStringExtra("PhoneN");
        String pin = intent.getStringExtra("PIN");
        // Starts as "Error" so every path that never overwrites it ends in the "false" broadcast:
        // no network, a non-200 probe or a caught exception.
        String result = "Error";
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            try {

                URL url = new URL(URLIMG);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();

                // The probe only reads the status code and then disconnects; any status other than
                // 200 skips the SOAP call entirely.
                int responseCode = httpConnection.getResponseCode();
                httpConnection.disconnect();

                if (responseCode == 200) {
                    try {
                        SoapObject request = new SoapObject(NAMESPACE, "reg_phone");
                        PropertyInfo pa = new PropertyInfo();
                        pa.setName("phone");
                        pa.setValue(phn);

                        PropertyInfo pb = new PropertyInfo();
                        pb.setName("id_client");
                        pb.setValue(cid);

                        PropertyInfo pc = new PropertyInfo();
                        pc.setName("pin");
                        pc.setValue(pin);

                        // The result name is also sent as an empty request parameter, after phone,
                        // id_client and pin.
                        PropertyInfo pr = new PropertyInfo();
                        pr.setName("reg_phoneResult");
                        pr.setValue("");

                        request.addProperty(pa);
                        request.addProperty(pb);
                        request.addProperty(pc);
                        request.addProperty(pr);

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        // dotNet is set so ksoap2 serializes the request in the form the .asmx
                        // service expects.
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        HttpTransportSE androidHttpTransportIMG = new HttpTransportSE(URLIMG);
                        androidHttpTransportIMG.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

                        androidHttpTransportIMG.call(SOAP_ACTIONIMG, envelope);
                        SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
                        // Reads the reg_phoneResult property of the response body. If the body is
                        // not a SoapObject or lacks that property, the exception is caught below
                        // and result stays "Error".
                        result = resultsRequestSOAP.getProperty("reg_phoneResult").toString();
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

        }
        if(result.equals("ok")) {

            // An empty PIN extra selects the "SMS" outcome and the pin_sms message, and a
            // non-empty one selects "OK". The caller must always supply the PIN extra, at least as
            // an empty string, since it is dereferenced here.
            if (pin.equals("")){
                Intent intentResponse = new Intent();
                intentResponse.setAction(ACTION_MYINTENTSERVICE);
                intentResponse.addCategory(intent.CATEGORY_DEFAULT);
                intentResponse.putExtra(RC_KEY, "SMS");
                sendBroadcast(intentResponse);
                toastmsg = getResources().getString(R.string.pin_sms);}
            else {
                Intent intentResponse = new Intent();
                intentResponse.setAction(ACTION_MYINTENTSERVICE);
                intentResponse.addCategory(intent.CATEGORY_DEFAULT);
                intentResponse.putExtra(RC_KEY, "OK");
                sendBroadcast(intentResponse);
                toastmsg = getResources().getString(R.string.reg_client_yes);}

        }else  {
            Intent intentResponse = new Intent();
            intentResponse.setAction(ACTION_MYINTENTSERVICE);
            intentResponse.addCategory(intent.CATEGORY_DEFAULT);
            intentResponse.putExtra(RC_KEY, "false");
            sendBroadcast(intentResponse);
            toastmsg = getResources().getString(R.string.err_tmsg);

        }
        // Copied into a final local so the Runnable posted to the main thread carries this
        // request's message.
        final String shownmsg = toastmsg;
        handler.post(new Runnable() {
            public void run() {
                // выводим сообщение
                Toast.makeText(getApplicationContext(), shownmsg,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
