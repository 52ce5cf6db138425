/*
 * Tests how ResMenuActivity gets the menu: from the Backend, from files saved by an earlier
 * download, after a download broken off by a pause, and not at all, which leads back to the start
 * screen. Two tests also run ImageDownloader, which saves each dish picture as a JPEG file in
 * menuimgdir on external storage, broadcasts its action and posts a notification. Tests that stop
 * the Backend put a running one back in the field, so the teardown in the base class stops that
 * one.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

public class MenuTest extends AppTest {

    @Test
    public void menuIsDownloadedListedSavedAndReadBackFromTheFiles() throws Exception {
        // The first open downloads three groups and saves the group and item results as files in
        // filesDir.
        ResMenuActivity menu = Phone.menu(Phone.start());
        ListView groups = Phone.list(menu, R.id.frgmContGroup);
        assertEquals(3, groups.getCount());
        assertEquals("Салаты", ((Map<?, ?>) groups.getItemAtPosition(0)).get("group_name"));
        assertTrue(new File(menu.getFilesDir(), "menugroupresult").exists());
        assertTrue(new File(menu.getFilesDir(), "menuitemresult").exists());

        // With the Backend stopped and GlobalParam.datagroup cleared, the reopened menu can list
        // its groups only from those files.
        backend.stop();
        GlobalParam.datagroup = null;
        ResMenuActivity again = Phone.open(ResMenuActivity.class, new Intent(menu, ResMenuActivity.class)).get();
        assertEquals(3, Phone.list(again, R.id.frgmContGroup).getCount());
        backend = Phone.backend();
    }

    @Test
    public void aDownloadCutOffByAPauseStartsAgainOnResume() throws Exception {
        MainActivity main = Phone.start();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask's work is held in the list instead of run, so nothing finishes before
        // the pause. The held tasks run only after resume, and the list must still reach three
        // groups.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        main.findViewById(R.id.butMenu).performClick();
        ActivityController<ResMenuActivity> menu = Phone.open(ResMenuActivity.class, shadowOf(main).getNextStartedActivity());
        menu.pause().resume();
        held.forEach(Runnable::run);
        Phone.waitFor(() -> Phone.list(menu.get(), R.id.frgmContGroup) != null
                && Phone.list(menu.get(), R.id.frgmContGroup).getCount() == 3);
    }

    @Test
    public void noMenuFromTheServerGoesBackToTheStartScreen() throws Exception {
        MainActivity main = Phone.start();
        // With no Backend, the menu screen sends the user back to MainActivity with the
        // no-connection toast.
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
        // ImageDownloader is run directly. It should save ten picture files, broadcast
        // ACTION_MYINTENTSERVICE and leave exactly one notification.
        Phone.run(ImageDownloader.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "menuimgdir");
        Phone.waitFor(() -> dir.list() != null && dir.list().length == 10);
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(dir, "borsch.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved borsch.jpg is a JPEG file.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Phone.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ImageDownloader.ACTION_MYINTENTSERVICE.equals(i.getAction())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatIsNoImageIsNotSavedAndTheOthersAre() throws Exception {
        // Copies the Backend's menu and pictures to a temporary directory, overwrites caesar.jpg
        // with plain text, and serves that directory from a new Backend.
        Path served = Files.createTempDirectory("backend");
        Files.copy(Paths.get("stubs/backend/menu.xml"), served.resolve("menu.xml"));
        Files.createDirectory(served.resolve("img"));
        for (File picture : new File("stubs/backend/img").listFiles()) {
            Files.copy(picture.toPath(), served.resolve("img").resolve(picture.getName()));
        }
        Files.write(served.resolve("img/caesar.jpg"), "no picture".getBytes());
        backend.stop();
        backend = new Backend(served.toFile()).start();
        Phone.menu(Phone.start());
        Phone.run(ImageDownloader.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "menuimgdir");
        // Nine files instead of ten: every other picture is saved, and caesar.jpg is not.
        Phone.waitFor(() -> dir.list() != null && dir.list().length == 9);
        assertFalse(new File(dir, "caesar.jpg").exists());
    }
}
