/*
 * Robolectric tests of the card workflow run through the real activities, using cards that
 * TestApp.loadCards loads from the server inherited from ServerTest. They cover scanning, the card
 * screen's state buttons, saving against the saved filter, the edit round trip and clearing
 * states. Each test checks both the shown texts and what the inherited sql store holds afterwards.
 */
package sk.norbenex.majetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.norbenex.majetok.data.Filter;
import sk.norbenex.majetok.data.RecStav;

@RunWith(RobolectricTestRunner.class)
public class CardJobsTest extends ServerTest {

    private static void answer(int button) {
        // Clicks a button on the most recent alert dialog, then TestApp.idle runs the pending work
        // so the asserts see its effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestApp.idle();
    }

    @Test
    public void scanOpensKnownCardsOnly() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 1 is the scan function; with no cards loaded, it only shows a toast.
        TestApp.clickRow(main, R.id.fncListView, 1);
        assertEquals("Neexistuje žiadna inventárna karta", ShadowToast.getTextOfLatestToast());

        main = TestApp.loadCards(server);
        TestApp.clickRow(main, R.id.fncListView, 1);
        // With cards present but no app registered for the scan intent, the click reports a
        // missing scanner.
        assertEquals("Nebolá nájdená aplikácia na čítanie čiarového kódu", ShadowToast.getTextOfLatestToast());

        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering a resolver for the zxing SCAN action lets the click start the scanner.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        // Codes and expected toasts pair by index: the first opens card 100001 with no toast,
        // "999" names an unknown card, and "" is an empty scan.
        String[] codes = {"IMA@100001", "999", ""};
        String[] toasts = {null, "Karta s inventárnym číslom 999 neexistuje.", "Nebol načítaný žiaden čiarový kód."};
        for (int i = 0; i < codes.length; i++) {
            // The reset stops the previous pass's toast from being read as this pass's.
            ShadowToast.reset();
            TestApp.clickRow(main, R.id.fncListView, 1);
            Intent request = shadowOf(main).getNextStartedActivity();
            assertEquals(scan.getAction(), request.getAction());
            // Delivers the scan result as the scanner would, under the SCAN_RESULT extra.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codes[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // only the known card was opened, without the filter's confirmation
        Intent card = TestApp.startNext(main, StavActivity.class).getIntent();
        assertEquals("100001", card.getStringExtra("id"));
        assertEquals(false, card.getBooleanExtra("filter", true));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cardScreenMarksLostThenResets() throws Exception {
        TestApp.loadCards(server);
        // Card 100002 has no state yet, so it shows Neoverené and btn1 offers Nenájdené.
        StavActivity card = TestApp.openCard("100002", false);
        assertEquals("Notebook Lenovo", text(card, R.id.textName));
        assertEquals("Stredisko: 200\nMiesto: M01\nZamestnanec: Z02", text(card, R.id.textCardStrMstZam));
        assertEquals("Neoverené", text(card, R.id.textStatus));
        assertEquals("Nenájdené", text(card, R.id.btn1));

        // One click saves state '3' and closes the screen.
        card.findViewById(R.id.btn1).performClick();
        assertTrue(card.isFinishing());
        assertEquals('3', sql.loadStav("100002").stav);

        // Reopened, the status shows Nenájdené in state 3's colour and btn1 turns into the reset
        // to Neoverené.
        card = TestApp.openCard("100002", false);
        assertEquals("Nenájdené", text(card, R.id.textStatus));
        assertEquals(DbsUtils.getColorStav('3'), ((TextView) card.findViewById(R.id.textStatus)).getCurrentTextColor());
        assertEquals("Neoverené", text(card, R.id.btn1));
        // turned, the screen keeps its reset button
        card = Robolectric.buildActivity(StavActivity.class, card.getIntent()).setup().recreate().get();
        assertEquals("Nenájdené", text(card, R.id.textStatus));
        assertEquals("Neoverené", text(card, R.id.btn1));
        // The reset asks for confirmation; the state was never sent, so confirming deletes its row
        // and the count drops to 0.
        card.findViewById(R.id.btn1).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(card.isFinishing());
        assertEquals(0, sql.loadStavyCount());
    }

    @Test
    public void saveFromListAsksWhenCardDiffersFromFilter() throws Exception {
        MainActivity main = TestApp.loadCards(server);
        // The saved filter with stredisko 100 is what the card screens opened with the filter flag
        // compare against.
        Filter filter = new Filter();
        filter.load(main);
        filter.str = "100";
        filter.save(main);

        // Card 100001 matches the filter, so btn3 saves '1' without a dialog.
        TestApp.openCard("100001", true).findViewById(R.id.btn3).performClick();
        assertEquals('1', sql.loadStav("100001").stav);

        // Card 100002 has stredisko 200, so saving lists the difference as card/filter, 200/100.
        TestApp.openCard("100002", true).findViewById(R.id.btn3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Niektoré údaje sú rôzne.\nStredisko: 200/100", shadowOf(dialog).getMessage().toString());
        // The neutral button saves the filter's value and makes the state '2', confirmed with
        // changes.
        answer(DialogInterface.BUTTON_NEUTRAL);
        RecStav changed = sql.loadStav("100002");
        assertEquals('2', changed.stav);
        assertEquals("100", changed.str);

        // Confirming with the positive button keeps '1' and does not copy the filter's stredisko
        // into the state.
        TestApp.openCard("100004", true).findViewById(R.id.btn3).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals('1', sql.loadStav("100004").stav);
        assertEquals(null, sql.loadStav("100004").str);
    }

    @Test
    public void editReturnsChangedValuesToCard() throws Exception {
        TestApp.loadCards(server);
        StavActivity card = TestApp.openCard("100001", false);
        // btn2 opens EditActivity with the card's values.
        card.findViewById(R.id.btn2).performClick();
        EditActivity edit = TestApp.startNext(card, EditActivity.class).get();
        assertEquals("100001", text(edit, R.id.textId));
        ((EditText) edit.findViewById(R.id.editStr)).setText("300");
        ((EditText) edit.findViewById(R.id.editNotice)).setText("v sklade");
        edit.findViewById(R.id.btnOk).performClick();
        // Passes the edit screen's RESULT_OK data back into the card screen.
        TestApp.finishInto(card, edit);
        // Values that differ from the card make the status "confirmed with changes", and only
        // non-empty values appear in the state info.
        assertEquals("Potvrdené so zmenami", text(card, R.id.textStatus));
        assertEquals("Stredisko: 300\nPoznámka: v sklade", text(card, R.id.textStavInfo));
        card.findViewById(R.id.btn3).performClick();
        assertEquals("300", sql.loadStav("100001").str);

        card = TestApp.openCard("100001", false);
        card.findViewById(R.id.btn2).performClick();
        // The edit screen opens with the saved state's values, not the card's.
        edit = TestApp.startNext(card, EditActivity.class).get();
        assertEquals("300", text(edit, R.id.editStr));
        assertEquals("v sklade", text(edit, R.id.editNotice));
        ((EditText) edit.findViewById(R.id.editStr)).setText("100");
        edit.findViewById(R.id.btnOk).performClick();
        TestApp.finishInto(card, edit);
        assertEquals("Potvrdené", text(card, R.id.textStatus));
    }

    @Test
    public void clearAsksAgainOnlyForUnsentStates() throws Exception {
        TestApp.loadCards(server);
        TestApp.openCard("100001", false).findViewById(R.id.btn1).performClick();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 4 is the clear function; the first dialog asks to clear.
        TestApp.clickRow(main, R.id.fncListView, 4);
        answer(DialogInterface.BUTTON_POSITIVE);
        // An unsent state brings a second warning, and only its confirmation deletes the states.
        assertEquals("Niektoré záznamy ešte neboli odoslané!\nNaozaj si želáte zmazať neodoslané inventárne záznamy?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Karty: 6 (stavy: 0)", text(main, R.id.textRecordsInfo));

        TestApp.openCard("100001", false).findViewById(R.id.btn1).performClick();
        // Marking the state exported makes it count as sent, so only one confirmation follows.
        sql.markExported();
        main = Robolectric.setupActivity(MainActivity.class);
        TestApp.clickRow(main, R.id.fncListView, 4);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The latest dialog is still the first one, which shows that no second warning opened.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Karty: 6 (stavy: 0)", text(main, R.id.textRecordsInfo));
    }
}
