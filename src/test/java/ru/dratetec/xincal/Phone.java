/*
 * Drives the app under Robolectric the way a user and a device would, so tests reach any screen in
 * a few calls. start installs the app by granting every requested permission and mounting external
 * storage, then launches the launcher activity, accepts the licence and waits for the Menu button.
 * menu, group and order build on it in that order, each turning the intent the previous screen
 * recorded into a real activity through next and open. Background work only delivers results when
 * the main looper runs, which idle does once and waitFor does repeatedly. Services the app asked
 * for only run when run pulls them from the started-service queue.
 */
package ru.dratetec.xincal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.Backend;

/** What a phone does for the app: installs it, starts it from the launcher, runs its threads' results. */
public class Phone {

    /** Grants what the manifest asks for, as an install does for an app that targets SDK 22. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted at once, so the app's permission
        // checks pass without any prompt.
        shadowOf(app).grantPermissions(asked);
        // From here on, Environment.getExternalStorageState reports MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The back end's stand-in, serving the menu and pictures of stubs/backend. */
    public static Backend backend() throws Exception {
        // The path is relative to the working directory; start returns the same instance, now
        // serving on Backend.PORT, and a second one cannot bind that port while this one runs.
        return new Backend(new File("stubs/backend")).start();
    }

    /** Installs and launches the app and accepts the licence agreement through its dialog. */
    public static MainActivity start() throws Exception {
        install();
        MainActivity main = launch();
        // Right after launch, the licence agreement is the latest dialog, and its positive button
        // is the acceptance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Menu button only becomes visible once the app's start-up work is done, which waitFor
        // pumps through the main looper.
        waitFor(() -> main.findViewById(R.id.butMenu).getVisibility() == View.VISIBLE);
        return main;
    }

    /** MainActivity's Menu button, then the groups as ResMenuActivity lists them. */
    public static ResMenuActivity menu(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.butMenu).performClick();
        ResMenuActivity menu = next(main, ResMenuActivity.class);
        // The group list exists only once its fragment's view is attached and has rows only after
        // the menu loads, so both are awaited; list is called twice because the first call may
        // return null.
        waitFor(() -> list(menu, R.id.frgmContGroup) != null && list(menu, R.id.frgmContGroup).getCount() > 0);
        return menu;
    }

    /** A group's dishes on a phone: the group tapped in ResMenuActivity opens ResItemDetailActivity. */
    public static ResItemDetailActivity group(ResMenuActivity menu, int position) {
        ListView groups = list(menu, R.id.frgmContGroup);
        // The row's child view, its position and an id equal to the position are passed;
        // getChildAt counts laid-out rows, so the position must be on screen.
        groups.performItemClick(groups.getChildAt(position), position, position);
        return next(menu, ResItemDetailActivity.class);
    }

    /** The first Button in a list row, or the view itself. */
    public static Button button(View view) {
        // The search is depth-first and pre-order: for a row holding a TextView and then a Button,
        // the Button is returned; a row without one, or a null view, gives null.
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list in that fragment container. */
    public static ListView list(Activity activity, int container) {
        View pane = activity.findViewById(container);
        // android.R.id.list is the id a ListFragment gives its list; the cast throws if that view
        // is some other type.
        return pane == null ? null : (ListView) pane.findViewById(android.R.id.list);
    }

    /** Gmail's SMTP server as the hosts file names it: GreenMail on port 587, logins accepted. */
    public static GreenMail mailServer() {
        // Port 587 on the loopback address, speaking plain SMTP; disabled authentication lets any
        // username and password log in.
        GreenMail mail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        // The server is started here, so the caller owns it and must stop it, as the tests do in
        // finally blocks, or the port stays taken.
        mail.start();
        return mail;
    }

    /** Puts dishes of the salads group into the order with their rows' buttons; returns that screen. */
    public static ResItemDetailActivity order(int... rows) throws Exception {
        ResItemDetailActivity detail = group(menu(start()), 0);
        for (int row : rows) {
            // Each number is a row index in the item list; a repeated number taps that row's
            // button again, so order(0, 0) puts the first dish in twice.
            button(list(detail, R.id.frgmContItem).getChildAt(row)).performClick();
        }
        return detail;
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; PREFS is the file whose keys, such as PIN and clName, the tests
        // read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", 0);
    }

    /** The activity this one started last, started in turn. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is consumed either way, so a wrong or missing start fails here and cannot be
        // read again; a missing one shows as null in the message.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        // The recorded intent is reused, so the new activity sees the extras its caller put in.
        return open(type, intent).get();
    }

    /** The launcher's tap on the app's icon: the activity the manifest names for MAIN/LAUNCHER. */
    public static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws IndexOutOfBoundsException if no activity in the package answers MAIN with
        // the launcher category.
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // This copy of the query intent, now naming the resolved class, is the kind of intent a
        // launcher sends.
        Intent start = new Intent(main).setClassName(app, entry.activityInfo.name);
        Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        // The cast fails unless the launcher activity is MainActivity.
        return (MainActivity) Robolectric.buildActivity(type, start).setup().get();
    }

    /** Runs the main thread's queue until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds from now and is only checked after the condition fails, so a
        // condition that is already true returns at once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idle runs what background threads have posted so far, and the 20 ms sleep gives them
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs what is queued on the main thread, such as a dialog button's click. */
    public static void idle() {
        // This is a single pass: results that background threads post afterwards are not run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started of that type, or null. */
    public static Intent startedService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Every intent read is removed from the shadow's queue, including those of other types
        // skipped here, so a later call cannot find them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the app started of that type, as the system does. */
    public static void run(Class<? extends Service> type) {
        Intent intent = startedService(type);
        if (intent == null) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        // create, then startCommand with flags 0 and start id 1, runs onStartCommand with that
        // intent on the test's own thread.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Starts the activity the app asked for with this intent. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs create, start, post-create and resume, then makes the activity visible, as a
        // normal launch does.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
