package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

    @Test
    public void menuIsDownloadedListedSavedAndReadBackFromTheFiles() throws Exception {
        ResMenuActivity menu = Phone.menu(Phone.start());
        ListView groups = Phone.list(menu, R.id.frgmContGroup);
        assertEquals(3, groups.getCount());
        assertEquals("Салаты", ((Map<?, ?>) groups.getItemAtPosition(0)).get("group_name"));
        assertTrue(new File(menu.getFilesDir(), "menugroupresult").exists());
        assertTrue(new File(menu.getFilesDir(), "menuitemresult").exists());

        backend.stop();
        GlobalParam.datagroup = null;
        ResMenuActivity again = Phone.open(ResMenuActivity.class, new Intent(menu, ResMenuActivity.class)).get();
        assertEquals(3, Phone.list(again, R.id.frgmContGroup).getCount());
        backend = Phone.backend();
    }

    @Test
    public void noMenuFromTheServerGoesBackToTheStartScreen() throws Exception {
        MainActivity main = Phone.start();
        backend.stop();
        main.findViewById(R.id.butMenu).performClick();
        ResMenuActivity menu = Phone.next(main, ResMenuActivity.class);
        Phone.waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertEquals(menu.getString(R.string.toast_nocon), ShadowToast.getTextOfLatestToast());
        backend = Phone.backend();
    }

    @Test
    public void missingPicturesAreDownloadedAsJpegFiles() throws Exception {
        Phone.menu(Phone.start());
        Application app = RuntimeEnvironment.getApplication();
        Phone.run(ImageDownloader.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "menuimgdir");
        Phone.waitFor(() -> dir.list() != null && dir.list().length == 10);
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(dir, "borsch.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Phone.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ImageDownloader.ACTION_MYINTENTSERVICE.equals(i.getAction())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
