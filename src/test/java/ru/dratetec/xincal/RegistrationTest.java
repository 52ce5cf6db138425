package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {

    /**
     * Idling first lets the dialog's fragment transaction commit; an absent tag ends in a
     * NullPointerException.
     */
    static View dialog(FragmentActivity activity, String tag) {
        Phone.idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void type(View dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void aPhoneIsRegisteredWithThePinSentBySms() throws Exception {
        ResMenuActivity menu = Phone.menu(Phone.start());
        shadowOf(menu).clickMenuItem(R.id.closeicon);
        // A six-digit number is rejected with no_number before any service is started.
        type(dialog(menu, "rcdg"), "900123", R.id.text_true);
        assertEquals(menu.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        assertNull(Phone.startedService(RegClient.class));

        type(dialog(menu, "rcdg"), "9001234567", R.id.text_true);
        // closeicon stays hidden while the request is in flight and returns once the pin dialog
        // appears.
        assertFalse(menu.closeicon.isVisible());
        Phone.run(RegClient.class);
        Phone.waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("pindg") != null);
        assertTrue(menu.closeicon.isVisible());
        // The backend keys each PIN by the number with the +7 prefix added.
        String pin = backend.sentPins.get("+79001234567");

        // Prefixing x makes the pin wrong, which leaves the PIN preference at false.
        type(dialog(menu, "pindg"), "x" + pin, R.id.text_true);
        Phone.run(RegClient.class);
        Phone.waitFor(() -> "false".equals(Phone.prefs().getString("PIN", null)));
        assertTrue(menu.closeicon.isVisible());

        shadowOf(menu).clickMenuItem(R.id.closeicon);
        type(dialog(menu, "rcdg"), "9001234567", R.id.text_true);
        Phone.run(RegClient.class);
        // GET marks a fresh PIN request, and the backend has replaced the PIN, so it is read again
        // before it is typed.
        Phone.waitFor(() -> "GET".equals(Phone.prefs().getString("PIN", null)));
        type(dialog(menu, "pindg"), backend.sentPins.get("+79001234567"), R.id.text_true);
        Phone.run(RegClient.class);
        Phone.waitFor(() -> "OK".equals(Phone.prefs().getString("PIN", null)));
        assertEquals(menu.getString(R.string.reg_client_yes), menu.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theWaiterIsCalledWithTheTypedTextOrForTheBill() throws Exception {
        MainActivity main = Phone.start();
        shadowOf(main).clickMenuItem(R.id.callwaitermenu);
        // An empty message starts no CallWaiter service.
        type(dialog(main, "cwdg"), "", R.id.text_true);
        assertNull(Phone.startedService(CallWaiter.class));

        type(dialog(main, "cwdg"), "Принесите воды", R.id.text_true);
        Phone.run(CallWaiter.class);
        Phone.waitFor(() -> backend.waiterCalls.size() == 1);
        assertEquals("1", backend.waiterCalls.get(0)[0]);
        assertEquals("Notableid", backend.waiterCalls.get(0)[1]);
        assertEquals("Принесите воды", backend.waiterCalls.get(0)[2]);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.suc_tmsg), ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(R.id.callwaitermenu);
        // The bill button sends a call without any typed text.
        dialog(main, "cwdg").findViewById(R.id.call_bill2).performClick();
        Phone.run(CallWaiter.class);
        Phone.waitFor(() -> backend.waiterCalls.size() == 2);

        // With the server stopped, the call fails and the app shows err_tmsg; a new server on the
        // same port is then started and stored in backend.
        backend.stop();
        shadowOf(main).clickMenuItem(R.id.callwaitermenu);
        dialog(main, "cwdg").findViewById(R.id.call_waiter2).performClick();
        Phone.run(CallWaiter.class);
        Phone.waitFor(() -> main.getString(R.string.err_tmsg).equals(ShadowToast.getTextOfLatestToast()));
        backend = Phone.backend();
    }
}
