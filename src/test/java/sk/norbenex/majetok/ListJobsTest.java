/*
 * Robolectric tests of the list screens: the filter reached from the main menu, the code-table
 * picker, the verification list and the column chooser, all using cards loaded from the inherited
 * test server. Filter and column choices are saved to preferences and then checked on freshly
 * started screens. row populates a ListView so its row views exist before they are read. pick
 * opens a code table from a filter button, clicks a row and returns the chosen code into the
 * filter's field.
 */
package sk.norbenex.majetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.norbenex.majetok.data.Filter;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends ServerTest {

    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Without populateItems the list has no child views, and getChildAt would return null.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Picks the row of the code table that the filter's button opens. */
    private static String pick(FilterActivity filter, int button, int position) {
        filter.findViewById(button).performClick();
        UniActivity uni = TestApp.startNext(filter, UniActivity.class).get();
        // Clicking a row returns the code to the filter, and finishInto hands that result to the
        // filter screen.
        TestApp.clickRow(uni, R.id.listView, position);
        TestApp.finishInto(filter, uni);
        // Only the stredisko and category buttons are handled; any other button reads the category
        // field.
        return ((EditText) filter.findViewById(button == R.id.btnStr ? R.id.editStr : R.id.editKtg)).getText().toString();
    }

    @Test
    public void listFunctionOpensFilterWhoseApplyOpensVerification() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 2 is the list function; with no cards it only shows a toast.
        TestApp.clickRow(main, R.id.fncListView, 2);
        assertEquals("Neexistuje žiadna inventárna karta", ShadowToast.getTextOfLatestToast());

        main = TestApp.loadCards(server);
        TestApp.clickRow(main, R.id.fncListView, 2);
        FilterActivity filter = TestApp.startNext(main, FilterActivity.class).get();
        assertEquals("100", pick(filter, R.id.btnStr, 2));
        assertEquals("DNM", pick(filter, R.id.btnKtg, 1));

        LinearLayout more = (LinearLayout) filter.findViewById(R.id.linearLayoutMore);
        assertEquals(View.GONE, more.getVisibility());
        // btn1 shows the extra fields and switches its label to Menej.
        filter.findViewById(R.id.btn1).performClick();
        assertEquals("Menej", text(filter, R.id.btn1));
        // a label and a field for each of the 16 columns without a fixed field
        assertEquals(32, more.getChildCount());
        assertEquals("Farba", ((TextView) more.getChildAt(30)).getText().toString());

        // btn2 clears the filter, including the values just picked.
        filter.findViewById(R.id.btn2).performClick();
        assertEquals("", text(filter, R.id.editStr));
        assertEquals("", text(filter, R.id.editKtg));
        ((EditText) filter.findViewById(R.id.editNazov)).setText("stol");
        ((EditText) more.getChildAt(31)).setText("hn");
        // btn3 saves the filter and returns to the main screen, which then opens the verification
        // list.
        filter.findViewById(R.id.btn3).performClick();
        TestApp.finishInto(main, filter);
        // The name condition is stored upper-cased.
        assertEquals("STOL", PreferenceManager.getDefaultSharedPreferences(main).getString("nazov", null));
        VerifyActivity verify = TestApp.startNext(main, VerifyActivity.class).get();
        assertEquals(1, ((ListView) verify.findViewById(R.id.listView)).getCount());
        // Only card 100001 matches both the name and the Farba condition.
        assertEquals("100001", text(row(verify, 0), R.id.textId));
    }

    @Test
    public void pickerSortsByCodeOrNameAndRemembersPerTable() throws Exception {
        TestApp.loadCards(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniActivity.class)
                .putExtra("title", "Výber miesta").putExtra("table", "miesta");
        UniActivity uni = Robolectric.buildActivity(UniActivity.class, intent).setup().get();
        // By default the picker sorts by name: Garáž comes first, with its code M02 in the second
        // text.
        assertEquals("Garáž", text(row(uni, 0), R.id.textOne));
        assertEquals("M02", text(row(uni, 0), R.id.textTwo));

        // The code sort applies at once and is remembered, since a new picker for the same table
        // opens sorted by code.
        shadowOf(uni).clickMenuItem(R.id.mnuSortCode);
        assertEquals("M01", text(row(uni, 0), R.id.textOne));
        uni = Robolectric.buildActivity(UniActivity.class, intent).setup().get();
        assertEquals("M01", text(row(uni, 0), R.id.textOne));
        assertEquals("Výber miesta", uni.getSupportActionBar().getTitle());

        intent.putExtra("table", "zamestnanci");
        // The zamestnanci table keeps its own setting, so it still sorts by name.
        uni = Robolectric.buildActivity(UniActivity.class, intent).setup().get();
        assertEquals("Ján Novák", text(row(uni, 0), R.id.textOne));
    }

    @Test
    public void verificationListFollowsFilterAndRefreshesAfterCard() throws Exception {
        MainActivity main = TestApp.loadCards(server);
        Filter filter = new Filter();
        filter.load(main);
        filter.str = "200";
        filter.save(main);

        VerifyActivity verify = Robolectric.setupActivity(VerifyActivity.class);
        // The title shows the saved filter's stredisko condition.
        assertEquals("Inventarizácia, Stredisko:200", verify.getSupportActionBar().getTitle());
        ListView list = (ListView) verify.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        View first = row(verify, 0);
        assertEquals("100002", text(first, R.id.textId));
        assertEquals("Notebook Lenovo", text(first, R.id.textName));
        // With no column choice saved, the info lists the default columns and leaves out empty
        // ones.
        assertEquals("Názov: Notebook Lenovo\nStredisko: 200\nMiesto: M01\nZamestnanec: Z02\nZaradené: 2021-06-15 00:00:00",
                text(first, R.id.textCardInfo));
        assertEquals("Neoverené", text(first, R.id.textStatus));

        shadowOf(verify).clickMenuItem(R.id.mnuGoLast);
        // mnuGoLast selects the last of the two rows.
        assertEquals(1, list.getSelectedItemPosition());
        shadowOf(verify).clickMenuItem(R.id.mnuFilter);
        assertEquals(FilterActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());

        TestApp.clickRow(verify, R.id.listView, 0);
        ActivityController<StavActivity> card = TestApp.startNext(verify, StavActivity.class);
        // Cards opened from the list carry the filter flag, so saving checks against the filter.
        assertTrue(card.getIntent().getBooleanExtra("filter", false));
        card.get().findViewById(R.id.btn1).performClick();
        TestApp.finishInto(verify, card.get());
        // Returning from the card reloads the list, so the new state shows.
        assertEquals("Nenájdené", text(row(verify, 0), R.id.textStatus));
    }

    @Test
    public void verificationListShowsAFailingFilterAsError() throws Exception {
        MainActivity main = TestApp.loadCards(server);
        Filter filter = new Filter();
        filter.load(main);
        // a Viac condition saved for a column that the last import no longer has
        filter.moreFilter = "VAHA LIKE '1%'";
        filter.save(main);

        VerifyActivity verify = Robolectric.setupActivity(VerifyActivity.class);
        // The SQLite error shows in a dialog, and the list is left empty.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no such column: VAHA"));
        assertEquals(0, ((ListView) verify.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void columnsChoiceShowsOnList() throws Exception {
        TestApp.loadCards(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColumnsActivity.class)
                .putExtra("defName", "columnsScan").putExtra("defExclude", "ID,NAZOV");
        ActivityController<ColumnsActivity> controller = Robolectric.buildActivity(ColumnsActivity.class, intent).setup();
        ColumnsActivity columns = controller.get();
        ListView list = (ListView) columns.findViewById(R.id.listView);
        assertEquals(23, list.getCount());
        CheckBox str = (CheckBox) row(columns, 9).findViewById(R.id.checkBox);
        assertEquals("Stredisko", str.getText().toString());
        assertTrue(str.isChecked());
        assertFalse(((CheckBox) row(columns, 0).findViewById(R.id.checkBox)).isChecked());

        // Select all and deselect all change every row, as rows 0 and 9 show.
        shadowOf(columns).clickMenuItem(R.id.mnuSelectAll);
        assertTrue(((CheckBox) row(columns, 0).findViewById(R.id.checkBox)).isChecked());
        shadowOf(columns).clickMenuItem(R.id.mnuDeselectAll);
        assertFalse(((CheckBox) row(columns, 9).findViewById(R.id.checkBox)).isChecked());
        row(columns, 22).findViewById(R.id.checkBox).performClick();
        // The set is saved on pause, here only FARBA, the column at row 22.
        controller.pause();
        assertEquals("FARBA", DbsUtils.loadDefColumns(columns, "columnsScan"));

        VerifyActivity verify = Robolectric.setupActivity(VerifyActivity.class);
        assertEquals("Farba: hnedá", text(row(verify, 0), R.id.textCardInfo));
        // A card with an empty Farba has no info text, so the view is hidden.
        assertEquals(View.GONE, row(verify, 3).findViewById(R.id.textCardInfo).getVisibility());

        // the card screen keeps a set of its own
        StavActivity card = TestApp.openCard("100001", false);
        shadowOf(card).clickMenuItem(R.id.mnuColumns);
        controller = TestApp.startNext(card, ColumnsActivity.class);
        assertEquals(20, ((ListView) controller.get().findViewById(R.id.listView)).getCount());
        shadowOf(controller.get()).clickMenuItem(R.id.mnuDeselectAll);
        row(controller.get(), 14).findViewById(R.id.checkBox).performClick();
        controller.get().onBackPressed();
        // Back plus pause saves the choice, and finishInto makes the card screen show only
        // Výrobca.
        controller.pause();
        TestApp.finishInto(card, controller.get());
        assertEquals("Výrobca: Drevo Žilina", text(card, R.id.textCardInfo));
    }
}
