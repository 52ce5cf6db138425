/*
 * Tests the start screen, MainActivity. On a first start it shows the licence dialog and registers
 * the device with the Backend, and a no-connection toast appears when the Backend is down. Its
 * menu button and logo both open ResMenuActivity. On the way, the menu button clears a sent order
 * from the cache directory and preferences, and the logo deletes cached menu files when the stored
 * cachday differs from the current one. State is read back through Phone.prefs() and the app's
 * cache and files directories.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void firstStartShowsTheLicenceAgreementAndReadOpensIt() throws Exception {
        // Phone.install before the launch makes this a first start, so the licence dialog shows.
        Phone.install();
        MainActivity main = Phone.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_confLicAgr),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button opens the licence page with ACTION_VIEW and leaves webDevId unset,
        // so the device is not registered.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vendor.example/img/license/app.html", browser.getDataString());
        assertFalse(Phone.prefs().contains("webDevId"));
    }

    @Test
    public void acceptingTheAgreementRegistersTheDevice() throws Exception {
        MainActivity main = Phone.start();
        // Accepting registers the device: the id 1 is stored as webDevId and key_licenseread is
        // set to 1.
        assertEquals("1", Phone.prefs().getString("webDevId", null));
        assertEquals(1, Phone.prefs().getInt("key_licenseread", 0));
    }

    @Test
    public void withTheServerDownRegistrationSaysNoConnection() throws Exception {
        // The Backend is stopped before a first start. Accepting therefore ends in the
        // no-connection toast once the background work ends, and butMenu stays invisible.
        backend.stop();
        Phone.install();
        MainActivity main = Phone.launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.toast_nocon), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.butMenu).getVisibility());

        // The call-waiter menu item still opens its dialog, tagged cwdg, without a connection.
        shadowOf(main).clickMenuItem(R.id.callwaitermenu);
        assertNotNull(RegistrationTest.dialog(main, "cwdg"));
        // Puts a running Backend back in the field for stopBackend after the test.
        backend = Phone.backend();
    }

    @Test
    public void menuButtonOpensTheMenuAndResetsASentOrder() throws Exception {
        MainActivity main = Phone.start();
        // The menu button deletes both order files in the cache directory and sets ordersend back
        // to false before it opens the menu.
        new File(main.getCacheDir(), "zakazlist").createNewFile();
        new File(main.getCacheDir(), "zakazlistarray").createNewFile();
        Phone.prefs().edit().putBoolean("ordersend", true).commit();
        main.findViewById(R.id.butMenu).performClick();
        assertEquals(ResMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(main.getCacheDir(), "zakazlist").exists());
        assertFalse(new File(main.getCacheDir(), "zakazlistarray").exists());
        assertFalse(Phone.prefs().getBoolean("ordersend", true));
    }

    @Test
    public void logoOpensTheMenuAndDropsTheCachedMenuOfAnotherDay() throws Exception {
        MainActivity main = Phone.start();
        new File(main.getFilesDir(), "menugroupresult").createNewFile();
        new File(main.getFilesDir(), "menuitemresult").createNewFile();
        // A stored cachday that differs from the current one makes the logo tap delete the cached
        // menu file and store a new cachday.
        Phone.prefs().edit().putInt("cachday", 400).commit();
        main.findViewById(R.id.imageView1).performClick();
        assertEquals(ResMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(main.getFilesDir(), "menugroupresult").exists());
        assertTrue(Phone.prefs().getInt("cachday", 400) != 400);

        // On the second tap the stored cachday matches, so a newly made menu file is kept.
        new File(main.getFilesDir(), "menugroupresult").createNewFile();
        main.findViewById(R.id.imageView1).performClick();
        assertTrue("same day keeps the menu", new File(main.getFilesDir(), "menugroupresult").exists());
    }
}
