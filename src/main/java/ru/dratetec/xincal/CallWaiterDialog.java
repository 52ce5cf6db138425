/*
 * Dialog through which a diner calls a waiter, asks for the bill, or sends a typed message. It
 * reads the client id and the table id from two preference files once, when the view is built.
 * Each button starts CallWaiter with those values plus a task text, then closes. The service shows
 * the outcome, so this dialog never waits for a reply.
 */
package ru.dratetec.xincal;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class CallWaiterDialog extends DialogFragment implements View.OnClickListener {

	private static final String PREFS2 = "PREFS";
	private static final String PRESULT = "PRESULT";
	
	static final String KEY_PRESULT = "sharedOrder"; //результат 
	static final String KEY_WEBDEVID = "webDevId";
	
	/**
	 * Filled once in onCreateView; 0 means no usable id was stored.
	 */
	int devid;
	
	SharedPreferences prefs2;
	SharedPreferences presult;
	
	/**
	 * One Intent is reused by every button. putExtra overwrites the same three keys, so each start
	 * carries only the latest values.
	 */
	Intent intentMyIntentService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.call_waiter_dialog, null);
		
		prefs2 = getActivity().getSharedPreferences(PREFS2, getActivity().MODE_PRIVATE);
		presult = getActivity().getSharedPreferences(PRESULT, getActivity().MODE_PRIVATE);
		
		intentMyIntentService = new Intent(getActivity(), CallWaiter.class);
		
		// webDevId is stored as text but used as an int. Before registration it holds the
		// non-numeric default, and devid stays 0, which CallWaiter answers with err_tmsg.
		String callpriv = prefs2.getString(KEY_WEBDEVID, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// Falls back to "Notableid" when no table has been stored; the text is sent unchanged.
		final String tid = presult.getString(KEY_PRESULT, "Notableid");
		 
		try {
			devid = Integer.parseInt(callpriv); //забираем ID клиента из сохраненной настройки
		} catch (NumberFormatException e) {
			devid = 0;
		}

		final EditText et = (EditText) v.findViewById(R.id.editText1);
		
		final Button button4 = (Button) v.findViewById(R.id.text_false);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}    
		});	
		final Button button3 = (Button) v.findViewById(R.id.text_true);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String cltext = et.getText().toString();	
				// Only the exact empty string is rejected; a field holding just spaces is still
				// sent.
				if(!cltext.equals("")){//если не пусто
				getActivity().startService(intentMyIntentService.putExtra("ClientID",devid).putExtra("TableID",tid).putExtra("Task",cltext));
				et.setText(" ");
				dismiss();
				}
			}    
		});	
		
		final Button button2 = (Button) v.findViewById(R.id.call_waiter2);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends a fixed task text without reading the edit field.
				getActivity().startService(intentMyIntentService.putExtra("ClientID",devid).putExtra("TableID",tid).putExtra("Task", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
				dismiss();
			}    
		});	
		final Button button1 = (Button) v.findViewById(R.id.call_bill2);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().startService(intentMyIntentService.putExtra("ClientID",devid).putExtra("TableID",tid).putExtra("Task", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd"));
				dismiss();
			}    
		});		 
		 
		// Setting the title here works because a shown DialogFragment already has its Dialog by
		// the time onCreateView runs.
		getDialog().setTitle(R.string.call_waiter);
		 
		return v;
	}

	/**
	 * Both overrides only delegate, so closing or cancelling the dialog triggers no extra work.
	 */
	public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }
	public void onCancel(DialogInterface dialog){
	    super.onCancel(dialog);
	 }
	
	@Override
	public void onClick(View v) {
		dismiss();
	}

}
