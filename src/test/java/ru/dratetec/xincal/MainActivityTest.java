package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void install() throws Exception {
        Phone.install();
    }

    @Test
    public void firstStartShowsTheLicenceAgreement() throws Exception {
        MainActivity main = Phone.launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_confLicAgr),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
