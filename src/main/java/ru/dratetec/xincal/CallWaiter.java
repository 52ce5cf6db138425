/*
 * Sends a waiter request to a SOAP service on a background thread and reports the outcome with a
 * toast. The caller passes ClientID, TableID and Task extras, and a zero client id skips all
 * network work. A plain HTTP probe of the endpoint must return 200 before the SOAP call is made.
 * Any failure along the way leaves the result as "Error". The Handler created in onStartCommand
 * carries the toast back to the main thread.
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

public class CallWaiter extends IntentService {
	 private static final String NAMESPACE  = "http://service.example/";
	 /**
	  * Used both as the probe URL and as the SOAP transport endpoint.
	  */
	 private final String URLIMG = "http://backend.example:50505/Menu/getMenu.asmx?op=call_waiter";
	 private static final String SOAP_ACTIONIMG  = "http://service.example/call_waiter";
	 private Handler handler;

	 String toastmsg;
	 
	
	 public CallWaiter() {
	     super("callwaiter");
	 }
	
	 @Override
	 public void onCreate() {
	     super.onCreate();
	 }
	
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	     // onStartCommand runs on the main thread, so this Handler is bound to the main looper. It
	     // is assigned before super enqueues the intent, so onHandleIntent, which runs later on a
	     // worker thread, finds it set.
	     handler = new Handler();
	     return super.onStartCommand(intent, flags, startId);
	 }
	
	 @Override
	 protected void onHandleIntent(Intent intent) {
		int cid = intent.getIntExtra("ClientID",0);
	    String tid = intent.getStringExtra("TableID");
	    String task = intent.getStringExtra("Task");
	     
		// Stays "Error" unless the SOAP call completes. A zero client id, no active network, a
		// non-200 probe and any caught exception all leave it unchanged.
		String result = "Error";
		if(cid!=0){
	     // use a ConnectivityManager to check for Internet connection
	      ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
	     
	      // check for Internet status
	      if (netInfo != null && netInfo.isConnected()) {
	      	URL url;
			try {
				url = new URL(URLIMG);
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				// getResponseCode sends the request and blocks until the response headers arrive.
				// An unreachable host throws IOException, which is caught below, and no SOAP call
				// follows.
				int responseCode = httpConnection.getResponseCode();
				httpConnection.disconnect();
				
				if(responseCode == 200){
					try {
						//Метод и его параметры
						SoapObject request = new SoapObject(NAMESPACE, "call_waiter");
						PropertyInfo pa=new PropertyInfo();
				    	pa.setName("tableID");
				    	pa.setValue(tid);
				    	PropertyInfo pb=new PropertyInfo();
				    	pb.setName("userId");
				    	pb.setValue(cid);
				    	PropertyInfo pc=new PropertyInfo();
				    	pc.setName("msg");
				    	pc.setValue(task);
				    	PropertyInfo pr=new PropertyInfo();
				    	pr.setName("call_waiterResult");
				    	pr.setValue("");
				    	
				    	request.addProperty(pa);
				    	request.addProperty(pb);
				    	request.addProperty(pc);
				    	request.addProperty(pr);
				    	//Настройка SOAP
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						// Makes ksoap2 serialize in the form .NET ASMX services expect, with
						// parameters written as namespaced elements.
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						//Вызов метода
						HttpTransportSE androidHttpTransportIMG = new HttpTransportSE(URLIMG);
						androidHttpTransportIMG.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
						androidHttpTransportIMG.call(SOAP_ACTIONIMG, envelope);
						SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
						// A missing property or a body that is not a SoapObject throws here. The
						// catch below absorbs it and the result stays "Error".
						result = resultsRequestSOAP.getProperty("call_waiterResult").toString();
			      }
						catch (Exception e) {e.printStackTrace();} 
				}
				else {
					result = "Error";
				}
				}catch (MalformedURLException e) {	e.printStackTrace();} 
				 catch (IOException e) {e.printStackTrace();} 
	      }
		}
		// Only the exact text "Error" counts as failure. A server reply of "Error" also shows
		// err_tmsg, and any other reply shows suc_tmsg.
		if (result.equals("Error")){
			toastmsg=getResources().getString(R.string.err_tmsg);
			}
			else{toastmsg=getResources().getString(R.string.suc_tmsg);	
			}
		
        final String shownmsg = toastmsg;
        // A toast needs a thread with a looper, and this worker thread is released when
        // onHandleIntent returns. Posting to the main-thread handler meets both needs.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), shownmsg, Toast.LENGTH_SHORT).show();
            }
        });
	 }
}
