/*
 * Drives the menu's dish lists on a phone through Robolectric: opening a group, the landscape
 * two-pane layout, adding dishes from a row button or from the details dialog, and what that
 * dialog shows. List items are read back as maps from the adapters, and the order from
 * GlobalParam.datazakaz. Its entries carry item_id, item_kolvo and the key "item_sum " with a
 * trailing space, which has to be matched exactly. Two helpers at the end read a TextView's text
 * and the first line of a file in the cache directory, where the order is also written.
 */
package ru.dratetec.xincal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DishesTest extends AppTest {

    /**
     * Each list item is a map, and item_name is the dish name the row shows.
     */
    static String name(ListView list, int position) {
        return (String) ((Map<?, ?>) list.getItemAtPosition(position)).get("item_name");
    }

    @Test
    public void tappingAGroupOnAPhoneOpensItsDishes() throws Exception {
        ResMenuActivity menu = Phone.menu(Phone.start());
        ListView groups = Phone.list(menu, R.id.frgmContGroup);
        // On a phone, a tap on a group starts ResItemDetailActivity instead of filling a pane. Row
        // 0 is sent as position 1 with isbl 0, and the intent is peeked before the activity is
        // built from it.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Intent intent = shadowOf(menu).peekNextStartedActivity();
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(0, intent.getIntExtra("isbl", -1));
        ResItemDetailActivity detail = Phone.next(menu, ResItemDetailActivity.class);
        ListView dishes = Phone.list(detail, R.id.frgmContItem);
        assertEquals(3, dishes.getCount());
        assertEquals("Салат «Цезарь»", name(dishes, 0));
    }

    @Test
    public void inLandscapeTheGroupAndItsDishesShareTheScreen() throws Exception {
        Phone.menu(Phone.start());
        // Phone.start and Phone.menu run in portrait. Only the ResMenuActivity opened after the
        // +land qualifier gets the layout with groups and dishes side by side.
        RuntimeEnvironment.setQualifiers("+land");
        ResMenuActivity menu = Phone.open(ResMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResMenuActivity.class)).get();
        ListView groups = Phone.list(menu, R.id.frgmContGroup);
        assertEquals(5, Phone.list(menu, R.id.frgmContItem).getCount());
        // Tapping group 1 replaces the dish pane with its two dishes in place, with no new
        // activity.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        Phone.idle();
        ListView dishes = Phone.list(menu, R.id.frgmContItem);
        assertEquals(2, dishes.getCount());
        assertEquals("Борщ", name(dishes, 0));
        groups.performItemClick(groups.getChildAt(2), 2, 2);
        Phone.idle();
        // Group 2, the business lunch, gets a BLunchFragment in the pane rather than a plain dish
        // list.
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.frgmContItem) instanceof BLunchFragment);
    }

    @Test
    public void rowButtonAndDetailsButtonPutDishesIntoTheOrder() throws Exception {
        ResItemDetailActivity detail = Phone.group(Phone.menu(Phone.start()), 0);
        ListView dishes = Phone.list(detail, R.id.frgmContItem);
        // The first tap adds one Caesar. The second tap raises item_kolvo to 2 and the sum to
        // 500.0 in the same entry instead of adding another.
        Phone.button(dishes.getChildAt(0)).performClick();
        assertEquals("Выбрано 1 блюдо", detail.getSupportActionBar().getSubtitle());
        Phone.button(dishes.getChildAt(0)).performClick();
        Map<String, Object> caesar = GlobalParam.datazakaz.get(0);
        assertEquals("101", caesar.get("item_id"));
        assertEquals("2", caesar.get("item_kolvo"));
        assertEquals("500.0", caesar.get("item_sum "));
        assertEquals("Выбрано 2 блюда", detail.getSupportActionBar().getSubtitle());
        assertEquals("0;1;2;", read(new File(detail.getCacheDir(), "zakazlist")));
        // Each zakazlistarray entry is its fields joined by ">:<", starting here with item_id 101.
        assertTrue(read(new File(detail.getCacheDir(), "zakazlistarray")).startsWith("101>:<1>:<caesar.jpg>:<"));

        // Tapping the row body opens ImgDialog tagged imgd. Its but_inordercard button adds item
        // 102 as a second entry, which makes three dishes in all.
        dishes.performItemClick(dishes.getChildAt(1), 1, 1);
        Phone.idle();
        ImgDialog dialog = (ImgDialog) detail.getSupportFragmentManager().findFragmentByTag("imgd");
        dialog.getView().findViewById(R.id.but_inordercard).performClick();
        Phone.idle();
        assertEquals(2, GlobalParam.datazakaz.size());
        assertEquals("102", GlobalParam.datazakaz.get(1).get("item_id"));
        assertEquals("Выбрано 3 блюда", detail.getSupportActionBar().getSubtitle());
    }

    @Test
    public void tappingADishShowsItsDetails() throws Exception {
        ResMenuActivity menu = Phone.menu(Phone.start());
        ResItemDetailActivity detail = Phone.group(menu, 0);
        ListView dishes = Phone.list(detail, R.id.frgmContItem);
        // Row 2 of group 0 shows its description and the new-position label, with its rating bar
        // hidden.
        dishes.performItemClick(dishes.getChildAt(2), 2, 2);
        Phone.idle();
        View greek = ((ImgDialog) detail.getSupportFragmentManager().findFragmentByTag("imgd")).getView();
        assertEquals("Овощи, маслины, сыр фета", text(greek, R.id.imgDialidText));
        assertEquals(detail.getString(R.string.dialog_newposition), text(greek, R.id.new_item_in_dialog));
        assertEquals(View.GONE, greek.findViewById(R.id.ratingbar_dialog).getVisibility());

        // Row 1 of group 1 shows its rating bar at 3.5, and its picture view holds the noimg
        // drawable.
        ResItemDetailActivity hot = Phone.group(menu, 1);
        dishes = Phone.list(hot, R.id.frgmContItem);
        dishes.performItemClick(dishes.getChildAt(1), 1, 1);
        Phone.idle();
        View kiev = ((ImgDialog) hot.getSupportFragmentManager().findFragmentByTag("imgd")).getView();
        assertEquals(View.VISIBLE, kiev.findViewById(R.id.ratingbar_dialog).getVisibility());
        assertEquals(3.5f, ((android.widget.RatingBar) kiev.findViewById(R.id.ratingbar_dialog)).getRating(), 0);
        assertEquals(R.drawable.noimg, shadowOf(((android.widget.ImageView) kiev.findViewById(R.id.imgDialogView))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fiveDishesTakeTheGenitivePlural() throws Exception {
        // Five dishes in all, so the subtitle takes the form used for five rather than the one
        // used for two to four.
        assertEquals("Выбрано 5 блюд", Phone.order(0, 1, 1, 2, 2).getSupportActionBar().getSubtitle());
    }

    @Test
    public void aSecondAddFromTheDetailsRaisesCountAndSumToTheKopeck() throws Exception {
        ResItemDetailActivity hot = Phone.group(Phone.menu(Phone.start()), 1);
        ListView dishes = Phone.list(hot, R.id.frgmContItem);
        // Two adds of group 1's dish 0 through its details dialog merge into one entry with count
        // 2. The sum is 2 × 199.99 = 399.98, exact to the kopeck.
        for (int add = 0; add < 2; add++) {
            dishes.performItemClick(dishes.getChildAt(0), 0, 0);
            Phone.idle();
            ((ImgDialog) hot.getSupportFragmentManager().findFragmentByTag("imgd")).getView()
                    .findViewById(R.id.but_inordercard).performClick();
            Phone.idle();
        }
        assertEquals(1, GlobalParam.datazakaz.size());
        assertEquals("2", GlobalParam.datazakaz.get(0).get("item_kolvo"));
        assertEquals("399.98", GlobalParam.datazakaz.get(0).get("item_sum "));
    }

    /**
     * Text of the TextView found by id under parent.
     */
    static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns only the first line, or null for an empty file; try-with-resources closes the reader
     * either way.
     */
    static String read(File file) throws Exception {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            return in.readLine();
        }
    }
}
