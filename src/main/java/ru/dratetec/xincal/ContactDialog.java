/*
 * Lets the user view, edit, save or clear the name, phone, mail and address kept in the PREFS
 * preference file. On open it loads each value; a value still equal to the shared placeholder
 * default leaves its field empty. Saving checks the input first and then writes all four values
 * together. Clearing writes the placeholder back to all four, so the next open shows empty fields.
 * When a check fails, a toast is shown and the dialog stays open.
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
import android.widget.Toast;

public class ContactDialog extends DialogFragment implements DialogInterface.OnClickListener {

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
		
		View v = inflater.inflate(R.layout.contactdialog, null);
		
		prefs2 = getActivity().getSharedPreferences(PREFS2, getActivity().MODE_PRIVATE);
		
		// The placeholder default also serves as the "not set" marker in the checks below and in
		// the clear button, so all three uses must keep the same text.
		clName = prefs2.getString(KEY_CLNAME, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clPhone = prefs2.getString(KEY_CLPHONE, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clMail = prefs2.getString(KEY_CLMAIL, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		clAddress = prefs2.getString(KEY_CLADDRESS, ("\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"));
		
		final EditText etName = (EditText) v.findViewById(R.id.etName);
		final EditText etPhone = (EditText) v.findViewById(R.id.etPhone);
		final EditText etMail = (EditText) v.findViewById(R.id.etMail);
		final EditText etAddress = (EditText) v.findViewById(R.id.etAddress);
		
		// A field is filled only when a real value was stored; otherwise it keeps what the layout
		// gives it.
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
		
		 
		final Button button4 = (Button) v.findViewById(R.id.text_false);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}    
		});	
		
		final Button button5 = (Button) v.findViewById(R.id.text_del);
		button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Overwrites the keys instead of removing them, so a later read returns the
					// placeholder either way.
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(KEY_CLNAME, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					editor.putString(KEY_CLPHONE, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					editor.putString(KEY_CLMAIL, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					editor.putString(KEY_CLADDRESS, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					// commit writes synchronously before dismiss, so a dialog opened right
					// afterwards reads the cleared values.
					editor.commit(); //не забываем сохранить изменения
					dismiss();
			}    
		});	
		
		
		final Button button3 = (Button) v.findViewById(R.id.text_store);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				clName = etName.getText().toString();
				clPhone = etPhone.getText().toString();
				clMail = etMail.getText().toString();
				clAddress = etAddress.getText().toString();
				
				// The phone check runs first, so an empty phone shows no_number rather than
				// to_writeallfild. Example: "12345" has 5 characters and fails; "0123456789" has
				// 10 and passes on to the other checks. Only the length is checked, not whether
				// the characters are digits.
				if(clPhone.length() < 10) {
					Toast.makeText(getActivity(), R.string.no_number, Toast.LENGTH_SHORT).show();
				} else if(!clName.equals("") && !clMail.equals("") && !clAddress.equals("")) {
					SharedPreferences.Editor editor = prefs2.edit();
					editor.putString(KEY_CLNAME, clName);
					editor.putString(KEY_CLPHONE, clPhone);
					editor.putString(KEY_CLMAIL, clMail);
					editor.putString(KEY_CLADDRESS, clAddress);
					editor.commit(); //не забываем сохранить изменения
					
					dismiss();
				}
				else {Toast.makeText(getActivity(), R.string.to_writeallfild, Toast.LENGTH_SHORT).show();}
			}    
		});	 
		 
		// The title is set once the view is built, so it shows for the whole life of the dialog.
		getDialog().setTitle(R.string.contact_info);
		 
		return v;
	}

	public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }
	/**
	 * Only delegates; cancelling saves nothing typed since the last save.
	 */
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

}
