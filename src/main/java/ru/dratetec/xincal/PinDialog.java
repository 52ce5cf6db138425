/*
 * Shows a PIN entry dialog whose text is handed to the host activity through onSomePinListener.
 * The host must implement that interface, because onAttach casts it and fails otherwise. The
 * confirm button forwards non-empty input and closes the dialog. The second button instead writes
 * a "PIN" flag into the shared "PREFS" preferences and closes without calling the listener.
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

public class PinDialog extends DialogFragment {

    Intent intentMyIntentService;
    private static final String PREFS2 = "PREFS";
    private static final String PRESULT = "PRESULT";
    static final String KEY_PRESULT = "sharedOrder";
    static final String KEY_WEBDEVID = "webDevId";
    SharedPreferences prefs2;
    SharedPreferences presult;
    int devid;
    onSomePinListener somePinListener;


    /**
     * The host activity implements this to receive the entered PIN text; somePin is called once
     * for each accepted confirm.
     */
    public interface onSomePinListener {
        void somePin(String ppin);
    } //интерфейс для отправки данных
    @Override
    public void onAttach(Activity activity) { //подключяем интерфейс
        super.onAttach(activity);
        try {
            // This cast is what requires the host to implement onSomePinListener; a host that does
            // not fails when the dialog attaches, not on the first click.
            somePinListener = (onSomePinListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ver_pin_dialog, null);

        // Opened here so the second button's listener can write to it; prefs2 is reassigned each
        // time the view is built.
        prefs2 = getActivity().getSharedPreferences(PREFS2, getActivity().MODE_PRIVATE);

        final EditText et = (EditText) v.findViewById(R.id.editText1);


        Button button = (Button) v.findViewById(R.id.text_true);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View s) {
                String cltext = et.getText().toString();
                // Only an empty field is rejected; any non-empty text, even blanks, is passed on
                // unchecked.
                if(cltext.length()!=0) {

                    somePinListener.somePin(cltext);
                    // The field is cleared only after the listener has already received the value.
                    et.setText(null);
                    PinDialog.this.dismiss();
                }else Toast.makeText(getActivity(), R.string.no_number, Toast.LENGTH_SHORT).show();
            }
        });

        Button button2 = (Button) v.findViewById(R.id.text_false);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View s) {
                SharedPreferences.Editor pin = prefs2.edit();
                // Stores the string "false" under "PIN" with a synchronous commit, so the value is
                // written before dismiss runs; the listener is never called on this path.
                pin.putString("PIN", "false");
                pin.commit();
                PinDialog.this.dismiss();
            }
        });

        getDialog().setTitle(R.string.ver_pin_dialog);
        return v;
    }

    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }

    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
    }
}
