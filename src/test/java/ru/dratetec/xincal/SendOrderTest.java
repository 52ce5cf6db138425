/*
 * Sends the basket's order by mail and checks what the app keeps or clears along the way. Each
 * test starts from a basket made by order(0, 0, 1), which holds two distinct dishes. send opens
 * the delivery dialog tagged delw, fills in name, phone, mail and address, and confirms. A
 * GreenMail server takes the shop's SMTP role only in tests that start one, so without it the send
 * fails. Results are read from received messages, toasts, the action bar subtitle,
 * GlobalParam.datazakaz, cache files and preferences.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SendOrderTest extends AppTest {

    /**
     * Set by setUp before every test, so each test works on a new basket screen.
     */
    ResZakazActivity basket;

    @Before
    public void setUp() throws Exception {
        // Rows 0, 0 and 1: the first dish twice and the second once.
        ResItemDetailActivity detail = Phone.order(0, 0, 1);
        shadowOf(detail).clickMenuItem(R.id.action_basket);
        basket = Phone.next(detail, ResZakazActivity.class);
    }

    static void fill(View form, String name, String phone, String mail, String address) {
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) form.findViewById(R.id.etMail)).setText(mail);
        ((EditText) form.findViewById(R.id.etAddress)).setText(address);
    }

    /** The basket's upload action, then the delivery form filled in and sent. */
    View send(String name, String phone, String mail, String address) {
        shadowOf(basket).clickMenuItem(R.id.action_upload_order);
        // The upload item shows the delw dialog through a fragment transaction, which this idle
        // commits.
        Phone.idle();
        View form = basket.getSupportFragmentManager().findFragmentByTag("delw").getView();
        fill(form, name, phone, mail, address);
        // The form is returned so a test can refill it and confirm again after a rejection.
        form.findViewById(R.id.text_true).performClick();
        return form;
    }

    @Test
    public void aValidFormMailsTheOrderToTheShopAndTheAlertClearsIt() throws Exception {
        assertEquals(basket.getString(R.string.lra_order),
                shadowOf(basket).getOptionsMenu().findItem(R.id.action_upload_order).getTitle());
        GreenMail mail = Phone.mailServer();
        // try/finally stops the server even when an assertion fails, freeing port 587 for the next
        // test.
        try {
            send("Иван", "9001234567", "ivan@mail.example", "ул. Ленина, 1");
            Phone.waitFor(() -> mail.getReceivedMessages().length == 1);
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("shop@mail.example", sent.getAllRecipients()[0].toString());
            // getContent gives a String for a plain-text message; the body must name both dishes,
            // the total and the delivery details.
            String body = (String) sent.getContent();
            assertTrue(body, body.contains("Салат «Цезарь»") && body.contains("Оливье") && body.contains("680.5"));
            assertTrue(body.contains("9001234567") && body.contains("ул. Ленина, 1"));
        } finally {
            mail.stop();
        }
        // Success shows tv_ordersend both as the subtitle and as the title of an alert; confirming
        // that alert then clears the order.
        Phone.waitFor(() -> basket.getString(R.string.tv_ordersend).equals(basket.getSupportActionBar().getSubtitle()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(basket.getString(R.string.tv_ordersend), shadowOf(done).getTitle());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // Clearing drops the in-memory order, deletes both cache files, sets new_zakazlength to 0
        // and sets ordersend.
        assertNull(GlobalParam.datazakaz);
        assertFalse(new File(basket.getCacheDir(), "zakazlist").exists());
        assertFalse(new File(basket.getCacheDir(), "zakazlistarray").exists());
        assertEquals(0, Phone.prefs().getInt("new_zakazlength", -1));
        assertTrue(Phone.prefs().getBoolean("ordersend", false));
    }

    @Test
    public void aShortPhoneOrAnEmptyFieldSendsNothing() throws Exception {
        // Nine digits are one short, so no_number is shown and the same form is refilled below.
        View form = send("Иван", "900123456", "ivan@mail.example", "ул. Ленина, 1");
        assertEquals(basket.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        fill(form, "Иван", "9001234567", "", "ул. Ленина, 1");
        form.findViewById(R.id.text_true).performClick();
        assertEquals(basket.getString(R.string.to_writeallfild), ShadowToast.getTextOfLatestToast());
        // Neither rejection stores the phone or sets button_block; getInt defaults to 0, so this
        // also passes when the key is absent.
        assertFalse(Phone.prefs().contains("clPhone"));
        assertEquals(0, Phone.prefs().getInt("button_block", 0));
    }

    @Test
    public void withTheMailServerDownTheUserIsTold() throws Exception {
        send("Иван", "9001234567", "ivan@mail.example", "ул. Ленина, 1");
        // With no server on port 587, the send fails with toast_nocon and the order keeps both
        // dishes, still unsent.
        Phone.waitFor(() -> basket.getString(R.string.toast_nocon).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, GlobalParam.datazakaz.size());
        assertFalse(Phone.prefs().getBoolean("ordersend", false));
        // Once a server runs, sending again succeeds; ordersend is awaited, and then exactly one
        // message must have arrived.
        GreenMail mail = Phone.mailServer();
        try {
            send("Иван", "9001234567", "ivan@mail.example", "ул. Ленина, 1");
            Phone.waitFor(() -> Phone.prefs().getBoolean("ordersend", false));
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("shop@mail.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void contactDetailsAreStoredClearedOrKept() throws Exception {
        ListView drawer = (ListView) basket.findViewById(R.id.left_drawer);
        // Drawer row 4 opens ContactDialog, tagged conw, once the next idle commits it.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Phone.idle();
        ContactDialog contact = (ContactDialog) basket.getSupportFragmentManager().findFragmentByTag("conw");
        View form = contact.getView();
        // A three-digit phone is refused with no_number and an empty name with to_writeallfild,
        // and neither stores anything.
        fill(form, "Иван", "900", "ivan@mail.example", "ул. Ленина, 1");
        form.findViewById(R.id.text_store).performClick();
        assertEquals(basket.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
        fill(form, "", "9001234567", "ivan@mail.example", "ул. Ленина, 1");
        form.findViewById(R.id.text_store).performClick();
        assertEquals(basket.getString(R.string.to_writeallfild), ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.prefs().contains("clName"));
        fill(form, "Иван", "9001234567", "ivan@mail.example", "ул. Ленина, 1");
        form.findViewById(R.id.text_store).performClick();
        Phone.idle();
        assertEquals("Иван", Phone.prefs().getString("clName", null));
        assertEquals("9001234567", Phone.prefs().getString("clPhone", null));

        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Phone.idle();
        form = basket.getSupportFragmentManager().findFragmentByTag("conw").getView();
        // Reopened, the dialog shows the stored address, and a name changed but then cancelled
        // with text_false leaves the stored name in place.
        assertEquals("ул. Ленина, 1", ((EditText) form.findViewById(R.id.etAddress)).getText().toString());
        ((EditText) form.findViewById(R.id.etName)).setText("Пётр");
        form.findViewById(R.id.text_false).performClick();
        assertEquals("Иван", Phone.prefs().getString("clName", null));

        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Phone.idle();
        // text_del clears the stored details, so the dialog reopened afterwards has an empty name
        // field.
        basket.getSupportFragmentManager().findFragmentByTag("conw").getView().findViewById(R.id.text_del).performClick();
        Phone.idle();
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        Phone.idle();
        form = basket.getSupportFragmentManager().findFragmentByTag("conw").getView();
        assertEquals("", ((EditText) form.findViewById(R.id.etName)).getText().toString());
        // The default equals the old name, so this passes when clName is gone or when it holds
        // something else.
        assertFalse("Иван".equals(Phone.prefs().getString("clName", "Иван")));
    }
}
