/*
 * Tests the business-lunch screen reached as group 2 on a phone. The lunch lists its sub-groups,
 * and tapping one opens an alert dialog offering that sub-group's dishes. Picking a dish writes it
 * to the row's ch_item, and Cancel resets the row to the bl_in string. The add_toordercard menu
 * item then puts the lunch into GlobalParam.datazakaz and returns to the menu, or only shows a
 * toast when nothing was chosen.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LunchTest extends AppTest {

    ResItemDetailActivity lunch;
    ListView subGroups;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a freshly opened lunch screen and its list of sub-group rows.
        lunch = Phone.group(Phone.menu(Phone.start()), 2);
        subGroups = Phone.list(lunch, R.id.frgmContItem);
    }

    /** Taps a sub-group row and returns the dialog that offers its dishes. */
    AlertDialog offer(int row) {
        subGroups.performItemClick(subGroups.getChildAt(row), row, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String choice(int row) {
        // ch_item is what the row shows as its choice: the chosen dish name, or bl_in when none is
        // chosen.
        return (String) ((Map<?, ?>) subGroups.getItemAtPosition(row)).get("ch_item");
    }

    @Test
    public void aChosenDishAndTheLunchGoIntoTheOrder() throws Exception {
        assertEquals("Бизнес-ланч", ((TextView) lunch.findViewById(R.id.tv_blnm)).getText().toString());
        assertEquals(3, subGroups.getCount());
        // Sub-group 0 offers two dishes, and picking the second one sets the row to Солянка after
        // idle.
        AlertDialog first = offer(0);
        assertEquals(2, first.getListView().getCount());
        first.getListView().performItemClick(null, 1, 1);
        Phone.idle();
        assertEquals("Солянка", choice(0));
        assertTrue(shadowOf(lunch).getOptionsMenu().findItem(R.id.add_toordercard).isVisible());

        // Adding puts the lunch entry 301 at 350.00 first and the chosen dish 303 second, then
        // starts ResMenuActivity.
        shadowOf(lunch).clickMenuItem(R.id.add_toordercard);
        assertEquals(2, GlobalParam.datazakaz.size());
        assertEquals("301", GlobalParam.datazakaz.get(0).get("item_id"));
        assertEquals("350.00", GlobalParam.datazakaz.get(0).get("item_sum "));
        assertEquals("303", GlobalParam.datazakaz.get(1).get("item_id"));
        assertEquals(ResMenuActivity.class.getName(),
                shadowOf(lunch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingChosenAddsNothing() throws Exception {
        // With nothing chosen, a toast is the only effect: datazakaz stays null, not even an empty
        // list, and no screen starts.
        shadowOf(lunch).clickMenuItem(R.id.add_toordercard);
        assertEquals(lunch.getString(R.string.toast_npostoorder), ShadowToast.getTextOfLatestToast());
        assertNull(GlobalParam.datazakaz);
        assertNull(shadowOf(lunch).getNextStartedActivity());
    }

    @Test
    public void withoutALunchHeaderTheFirstDishIsOfferedAndCancelWorks() throws Exception {
        // Items 301 and 303 are removed from the shared item data, and the screen is reopened with
        // the same intent so its lists are rebuilt from what is left.
        GlobalParam.dataitem.removeIf(item -> item.get("item_id").equals("301") || item.get("item_id").equals("303"));
        lunch = Phone.open(ResItemDetailActivity.class, lunch.getIntent()).get();
        subGroups = Phone.list(lunch, R.id.frgmContItem);
        AlertDialog first = offer(0);
        // Only one dish is left to offer, Суп дня.
        assertEquals(1, first.getListView().getCount());
        assertEquals("Суп дня", ((Map<?, ?>) first.getListView().getItemAtPosition(0)).get("item_name"));
        // Cancel with nothing picked leaves the row at bl_in.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(lunch.getString(R.string.bl_in), choice(0));
    }

    @Test
    public void cancelClearsTheChoice() throws Exception {
        offer(1).getListView().performItemClick(null, 0, 0);
        Phone.idle();
        assertEquals("Гречка с котлетой", choice(1));
        // Offering the same row again and pressing Cancel clears the earlier choice back to bl_in.
        offer(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(lunch.getString(R.string.bl_in), choice(1));
    }
}
