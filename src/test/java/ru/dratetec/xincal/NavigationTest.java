/*
 * Checks where each tap, menu item, drawer row and back press sends the user by reading the
 * intents Robolectric records instead of starting the screens they name. The static helpers pop
 * the next recorded intent and check one of three things: its target class, the ActivityId and
 * FragmentId extras of an AboutActivity page, or the view action used for the browser. Each pop
 * consumes the intent, so every click must be checked once and in the order it happened. Screens
 * come from Phone, which installs the app and accepts the licence first. The ActivityId a screen
 * passes to AboutActivity is what that page's cancel button later uses to decide where to return.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends AppTest {

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so two calls see two
     * different starts; a click that started nothing fails here rather than with a
     * NullPointerException further on.
     */
    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static void assertOpens(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), started(activity).getComponent().getClassName());
    }

    /**
     * Both extras read -1 when absent, so a page intent missing one fails, because the callers
     * shown never expect -1 here.
     */
    static void assertOpensPage(Activity activity, int activityId, int fragmentId) {
        Intent intent = started(activity);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activityId, intent.getIntExtra("ActivityId", -1));
        assertEquals(fragmentId, intent.getIntExtra("FragmentId", -1));
    }

    /**
     * Only the action and the .html ending are checked, not the host or which page it is.
     */
    static void assertOpensBrowser(Activity activity) {
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().endsWith(".html"));
    }

    @Test
    public void phoneNumbersDialThem() throws Exception {
        MainActivity main = Phone.start();
        main.findViewById(R.id.textView1).performClick();
        // peek leaves the intent queued, so started on the next line reads this same intent to
        // check its number.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).peekNextStartedActivity().getAction());
        assertEquals("tel:+70000000001", started(main).getDataString());
        main.findViewById(R.id.textView3).performClick();
        assertEquals("tel:+70000000002", started(main).getDataString());
    }

    @Test
    public void mainOptionsMenuOpensItsScreens() throws Exception {
        MainActivity main = Phone.start();
        // Refresh starts MainActivity again; help, about, corporate and delivery all open
        // AboutActivity with ActivityId 0 and pages 0, 1, 2 and 3, while the licence opens in a
        // browser.
        shadowOf(main).clickMenuItem(R.id.refreshmenu);
        assertOpens(main, MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.delivmenu);
        assertOpensPage(main, 0, 3);
        shadowOf(main).clickMenuItem(R.id.corpmenu);
        assertOpensPage(main, 0, 2);
        shadowOf(main).clickMenuItem(R.id.helpmenu);
        assertOpensPage(main, 0, 0);
        shadowOf(main).clickMenuItem(R.id.aboutmenu);
        assertOpensPage(main, 0, 1);
        shadowOf(main).clickMenuItem(R.id.licencemenu);
        assertOpensBrowser(main);
    }

    @Test
    public void backAsksBeforeLeavingForTheHomeScreen() throws Exception {
        MainActivity main = Phone.start();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The same confirmation must work on both screens: the negative answer starts nothing, and
        // the positive one starts an intent in the home category.
        for (Activity screen : new Activity[] {main, about}) {
            screen.onBackPressed();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.dialog_exitapp), shadowOf(confirm).getTitle());
            // A dialog button's handler runs through the main looper, hence the idle before
            // checking what was started.
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Phone.idle();
            assertNull(shadowOf(screen).getNextStartedActivity());
            // The second back press builds a new dialog, which getLatestAlertDialog now returns
            // instead of the dismissed one.
            screen.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.idle();
            assertTrue(started(screen).hasCategory(Intent.CATEGORY_HOME));
        }
    }

    /** The ten drawer items of a screen that AboutActivity knows by activityId. */
    static void assertDrawerOpensItsScreens(FragmentActivity screen, int activityId) {
        // Exactly ten rows: four screens, the contact dialog, four info pages and the browser.
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        assertEquals(10, drawer.getCount());
        Class<?>[] screens = {MainActivity.class, ResMenuActivity.class, ResItemDetailActivity.class, ResZakazActivity.class};
        for (int item = 0; item < screens.length; item++) {
            // With a null view, performItemClick still hands the drawer's listener the position
            // and id, both equal to the row index.
            drawer.performItemClick(null, item, item);
            assertOpens(screen, screens[item]);
        }
        drawer.performItemClick(null, 4, 4);
        // The contact dialog is a fragment whose transaction only commits when the main looper
        // runs.
        Phone.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("conw") instanceof ContactDialog);
        // Rows 5 to 9 map through pages: row 5 gives page 3, row 6 page 2, row 7 the browser (-1),
        // row 8 page 0 and row 9 page 1, each carrying this screen's activityId.
        int[] pages = {3, 2, -1, 0, 1};
        for (int item = 5; item < 10; item++) {
            drawer.performItemClick(null, item, item);
            if (pages[item - 5] < 0) {
                assertOpensBrowser(screen);
            } else {
                assertOpensPage(screen, activityId, pages[item - 5]);
            }
        }
    }

    static String basketCount(Activity screen) {
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        // Drawer row 3 is a map whose icount value is the basket's item count as a string; a row
        // that is not a Map throws ClassCastException.
        return (String) ((Map<?, ?>) drawer.getItemAtPosition(3)).get("icount");
    }

    @Test
    public void drawerAndActionBarOpenTheirScreens() throws Exception {
        // order(0, 0) taps the first dish's button twice, which the drawer's basket row shows as
        // 2.
        ResItemDetailActivity detail = Phone.order(0, 0);
        assertEquals("2", basketCount(detail));
        // The detail, basket and menu screens pass ActivityId 4, 3 and 2 to AboutActivity.
        assertDrawerOpensItsScreens(detail, 4);
        shadowOf(detail).clickMenuItem(R.id.menugroups);
        assertOpens(detail, ResMenuActivity.class);
        shadowOf(detail).clickMenuItem(R.id.action_call_waiter);
        assertOpens(detail, MainActivity.class);
        shadowOf(detail).clickMenuItem(R.id.action_basket);
        ResZakazActivity basket = Phone.next(detail, ResZakazActivity.class);

        assertEquals("2", basketCount(basket));
        assertDrawerOpensItsScreens(basket, 3);
        shadowOf(basket).clickMenuItem(R.id.menugroups);
        assertOpens(basket, ResMenuActivity.class);
        shadowOf(basket).clickMenuItem(R.id.action_call_waiter);
        assertOpens(basket, MainActivity.class);

        // The menu screen is opened from a plain intent, not a recorded one, yet its drawer still
        // shows 2, so the count does not depend on the screens that made it.
        ResMenuActivity menu = Phone.open(ResMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResMenuActivity.class)).get();
        assertEquals("2", basketCount(menu));
        assertDrawerOpensItsScreens(menu, 2);
        shadowOf(menu).clickMenuItem(R.id.action_basket);
        assertOpens(menu, ResZakazActivity.class);
        shadowOf(menu).clickMenuItem(R.id.action_call_waiter);
        assertOpens(menu, MainActivity.class);
    }

    @Test
    public void infoPagesShowTheirTextAndCancelGoesWhereItCameFrom() throws Exception {
        int[] texts = {R.string.help_text, R.string.about_text, R.string.korp_text, R.string.delivery_text};
        // Indexed by ActivityId, each entry names the screen cancel must restart; null, at
        // ActivityId 1, means cancel starts nothing.
        Class<?>[] back = {MainActivity.class, null, ResMenuActivity.class, ResZakazActivity.class, ResItemDetailActivity.class};
        // Each of the 20 page and origin pairs gets its own AboutActivity, built from an intent
        // carrying both extras.
        for (int page = 0; page < 4; page++) {
            for (int from = 0; from < back.length; from++) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)
                        .putExtra("FragmentId", page).putExtra("ActivityId", from);
                AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
                Fragment shown = about.getSupportFragmentManager().findFragmentById(R.id.frgmAbout);
                // The page fragment's root view is itself the TextView, so this cast fails if the
                // layout wraps the text in another view.
                assertEquals(about.getString(texts[page]), ((TextView) shown.getView()).getText().toString());
                about.findViewById(R.id.about_cancel).performClick();
                if (back[from] == null) {
                    assertNull(shadowOf(about).getNextStartedActivity());
                } else {
                    assertOpens(about, back[from]);
                }
            }
        }
    }
}
