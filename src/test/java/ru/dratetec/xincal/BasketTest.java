/*
 * Exercises the basket screen, ResZakazActivity, which is opened from a dish list through the
 * basket menu item or a left swipe. Each test builds an order through the app's own screens. It
 * then checks the row count, the total line in cheksumtv, the action bar subtitle and
 * GlobalParam.datazakaz, which holds the order as maps keyed by item_id. Deleting goes through a
 * row's button, and business-lunch entries are removed together only after a confirm.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BasketTest extends AppTest {

    /**
     * Reads the basket's total line so each test can check the sum after a change.
     */
    static String total(ResZakazActivity basket) {
        return ((TextView) basket.findViewById(R.id.cheksumtv)).getText().toString();
    }

    @Test
    public void basketListsTheOrderShowsADishAndDeletesIt() throws Exception {
        ResItemDetailActivity detail = Phone.order(0, 0, 1);
        shadowOf(detail).clickMenuItem(R.id.action_basket);
        ResZakazActivity basket = Phone.next(detail, ResZakazActivity.class);
        ListView rows = Phone.list(basket, R.id.frgmZakazItem);
        // Two adds of dish 0 merge into one row, so three dishes give two rows. The total is 2 ×
        // 250 for the Caesar plus 180.5 for item 102, which gives 680.5.
        assertEquals(2, rows.getCount());
        assertEquals("Итого: 680.5 руб.", total(basket));

        // Tapping a row opens an ImgZakazDialog tagged imgd. idle lets the fragment transaction
        // finish before its view is read.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Phone.idle();
        View olivie = ((ImgZakazDialog) basket.getSupportFragmentManager().findFragmentByTag("imgd")).getView();
        assertEquals("Классический салат с говядиной", DishesTest.text(olivie, R.id.imgDialidText));

        // The row button removes the whole Caesar row, both portions included. That leaves item
        // 102 alone, a total of 180.5 and a subtitle for one dish.
        Phone.button(rows.getChildAt(0)).performClick();
        assertEquals(1, GlobalParam.datazakaz.size());
        assertEquals("102", GlobalParam.datazakaz.get(0).get("item_id"));
        assertEquals("Итого: 180.5 руб.", total(basket));
        assertEquals("Выбрано 1 блюдо", basket.getSupportActionBar().getSubtitle());
    }

    @Test
    public void swipingLeftOpensTheBasketWhichReadsTheOrderBackFromItsFile() throws Exception {
        ResItemDetailActivity detail = Phone.group(Phone.menu(Phone.start()), 1);
        Phone.button(Phone.list(detail, R.id.frgmContItem).getChildAt(0)).performClick();
        Phone.button(Phone.list(detail, R.id.frgmContItem).getChildAt(1)).performClick();
        // The order is built from two group 1 dishes and then cleared from memory, so the basket
        // can only get it back from its cache file.
        GlobalParam.datazakaz = null;
        View screen = detail.findViewById(R.id.zakazroot);
        // A drag from x 300 to x 50 at the same height counts as a left swipe and opens the
        // basket.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 400, 0));
        ResZakazActivity basket = Phone.next(detail, ResZakazActivity.class);
        // A press and release at one point is no swipe, so no further screen is started.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 300, 400, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 300, 400, 0));
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(2, Phone.list(basket, R.id.frgmZakazItem).getCount());
        // 199.99 for the first hot dish plus 320.00 for the second gives 519.99.
        assertEquals("Итого: 519.99 руб.", total(basket));
        assertEquals("Выбрано 2 блюда", basket.getSupportActionBar().getSubtitle());
    }

    @Test
    public void lunchDishesAreDeletedTogetherAfterAConfirm() throws Exception {
        // Picks the first dish offered for lunch sub-group 0 and adds the lunch, which returns to
        // the menu. A Caesar from group 0 is added after that.
        ResItemDetailActivity lunch = Phone.group(Phone.menu(Phone.start()), 2);
        ListView subGroups = Phone.list(lunch, R.id.frgmContItem);
        subGroups.performItemClick(subGroups.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Phone.idle();
        shadowOf(lunch).clickMenuItem(R.id.add_toordercard);
        ResMenuActivity menu = Phone.next(lunch, ResMenuActivity.class);
        ResItemDetailActivity salads = Phone.group(menu, 0);
        Phone.button(Phone.list(salads, R.id.frgmContItem).getChildAt(0)).performClick();
        shadowOf(salads).clickMenuItem(R.id.action_basket);
        ResZakazActivity basket = Phone.next(salads, ResZakazActivity.class);
        ListView rows = Phone.list(basket, R.id.frgmZakazItem);
        // Three rows: the two entries the lunch adds and the Caesar.
        assertEquals(3, rows.getCount());

        // Deleting a lunch row only opens a confirm, and the order keeps its three entries until
        // the positive button is pressed. That removes both lunch entries together and leaves the
        // Caesar, item 101, at 250.0.
        Phone.button(rows.getChildAt(1)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, GlobalParam.datazakaz.size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(1, GlobalParam.datazakaz.size());
        assertEquals("101", GlobalParam.datazakaz.get(0).get("item_id"));
        assertEquals("Итого: 250.0 руб.", total(basket));
    }
}
