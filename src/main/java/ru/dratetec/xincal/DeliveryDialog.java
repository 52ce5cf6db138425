/*
 * Collects and saves the customer's delivery contacts, then tells the host activity that they are
 * ready. It uses the same PREFS file, keys and placeholder default as the contact dialog, so
 * values saved in either one appear in the other. onAttach binds the host as the listener before
 * the view exists. On a valid confirm, the four values are committed first and the callback fires
 * afterwards, so they are already stored when it runs. A failed check shows a toast and keeps the
 * dialog open.
 */
package ru.dratetec.xincal;

import android.app.Activity;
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
import android.widget.Toast;

public class DeliveryDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String PREFS2 = "PREFS";
	private static final String PRESULT = "PRESULT";
	
	static final String KEY_PRESULT = "sharedOrder"; //результат 
	static final String KEY_WEBDEVID = "webDevId";
	
	static final String KEY_CLNAME = "clName";
	static final String KEY_CLPHONE = "clPhone";
	static final String KEY_CLMAIL = "clMail";
	static final String KEY_CLADDRESS = "clAddress";
	
	int devid;
	String clName;
	String clPhone;
	String clMail;
	String clAddress;
	
	SharedPreferences prefs2;
	SharedPreferences presult;

	Intent intentMyIntentService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.delivery_dialog, null);
		
		prefs2 = getActivity().getSharedPreferences(PREFS2, getActivity().MODE_PRIVATE);
		
		// The placeholder default marks an unset value; the same text in the checks below keeps
		// unset fields empty.
		clName = prefs2.getString(KEY_CLNAME, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clPhone = prefs2.getString(KEY_CLPHONE, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clMail = prefs2.getString(KEY_CLMAIL, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clAddress = prefs2.getString(KEY_CLADDRESS, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		
		final EditText etName = (EditText) v.findViewById(R.id.etName);
		final EditText etPhone = (EditText) v.findViewById(R.id.etPhone);
		final EditText etMail = (EditText) v.findViewById(R.id.etMail);
		final EditText etAddress = (EditText) v.findViewById(R.id.etAddress);
		
		if (!clName.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
				etName.setText(clName);
				}
		if (!clPhone.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
				etPhone.setText(clPhone);
				}
		if (!clMail.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
				etMail.setText(clMail);
				}
		if (!clAddress.equals("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")){
				etAddress.setText(clAddress);
				}
		
		 
		// Closes without saving and without notifying the host.
		final Button button4 = (Button) v.findViewById(R.id.text_false);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}    
		});	
		

		final Button button3 = (Button) v.findViewById(R.id.text_true);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				clName = etName.getText().toString();
				clPhone = etPhone.getText().toString();
				clMail = etMail.getText().toString();
				clAddress = etAddress.getText().toString();
				
				// The checks run in the same order as in the contact screen: a phone under 10
				// characters is rejected before the other fields are examined. Example:
				// "9161234567" has 10 characters and passes; after that, an empty name shows
				// to_writeallfild.
				if(clPhone.length() < 10) {
					Toast.makeText(getActivity(), R.string.no_number, Toast.LENGTH_SHORT).show();
				}
				else if(!clName.equals("") && !clMail.equals("") && !clAddress.equals("")) {
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(KEY_CLNAME, clName);
					editor.putString(KEY_CLPHONE, clPhone);
					editor.putString(KEY_CLMAIL, clMail);
					editor.putString(KEY_CLADDRESS, clAddress);
					editor.commit(); //не забываем сохранить изменения
					
					// Runs only after commit, so the stored values are in place when it is called.
					// The listener is the host activity set in onAttach.
					someDeliveryDialogListener.deliverDialogEvent();
					
					dismiss();
				}
				else {Toast.makeText(getActivity(), R.string.to_writeallfild, Toast.LENGTH_SHORT).show();}
			}    
		});	 
		 
		getDialog().setTitle(R.string.tv_sendorder);
		 
		return v;
	}

	/**
	 * Both overrides only delegate; dismissing the dialog does not notify the host.
	 */
	public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }
	public void onCancel(DialogInterface dialog){
	    super.onCancel(dialog);
	 }
	
	public void onClick(View v) {
		dismiss();
	}
		
	/**
	 * Required by DialogInterface.OnClickListener; it does nothing.
	 */
	public void onClick(DialogInterface c, int id) {
		}

	
	//что вернем
	public interface onDeliveryDialogListener {
		/**
		 * Called once per successful confirm. It takes no arguments; the values are only saved in
		 * PREFS.
		 */
		public void deliverDialogEvent();
	}
	/**
	 * Set in onAttach, which runs before onCreateView, so it is in place by the time the confirm
	 * button can be clicked.
	 */
	onDeliveryDialogListener someDeliveryDialogListener;
	
	@Override
	public void onAttach(Activity activity) {
	      super.onAttach(activity);
	      try {
	         someDeliveryDialogListener = (onDeliveryDialogListener) activity;
	      } catch(ClassCastException e) {
	         // Rethrows with the activity's description as its message. A host that does not
	         // implement the interface therefore fails when the dialog attaches, not later at
	         // confirm.
	         throw new ClassCastException(activity.toString());
	      }
	   }
}
