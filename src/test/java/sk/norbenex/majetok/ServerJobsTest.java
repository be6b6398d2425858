/*
 * Runs the card load and the state send against ErpServer, then checks the toasts, the counts and
 * the rows stored on both sides. Loading fills the app's store with cards, column captions and
 * code lists. A stopped server makes the load end in an error dialog. Sending posts the changed
 * states and leaves none counted as changed.
 */
package sk.norbenex.majetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sk.norbenex.majetok.data.Column;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends ServerTest {
    @Test
    public void loadFillsStoreFromServer() throws Exception {
        // loadCards sets the server's port in settings, taps the first function and waits for the
        // background work to end.
        MainActivity main = TestApp.loadCards(server);
        assertEquals("Aktualizácia kariet prebehla úspešne", ShadowToast.getTextOfLatestToast());
        // Six cards arrive, but no states, because loading adds none.
        assertEquals("Karty: 6 (stavy: 0)", text(main, R.id.textRecordsInfo));

        // findColumn looks a card column up by its key; name holds the caption, "Farba" for FARBA.
        Column farba = DbsUtils.findColumn(sql.loadKartyStructure(), "FARBA");
        assertEquals("Farba", farba.name);
        assertEquals("Kategória", DbsUtils.findColumn(sql.loadKartyStructure(), "KATEGORIA").name);
        assertEquals(3, sql.loadRecords("strediska", true).size());
        assertEquals("Kancelária riaditeľa", sql.loadRecords("miesta", true).get(0).name);
        assertEquals(3, sql.loadRecords("zamestnanci", true).size());
        assertEquals(2, sql.loadRecords("druhy", true).size());
        assertEquals(3, sql.loadRecords("typy", true).size());
        assertEquals("Osobné auto Škoda", sql.loadKarta("100003", sql.loadKartyStructure()).name);
    }

    @Test
    public void loadFromWrongPortShowsError() throws Exception {
        // With the server stopped, the configured port no longer answers, so the load fails and
        // the app shows a dialog titled "Chyba".
        server.stop();
        TestApp.loadCards(server);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chyba", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void sendPostsUnsentStatesOnce() throws Exception {
        MainActivity main = TestApp.loadCards(server);
        // Row 3 is the send function; with no states yet it only reports that the inventory is
        // empty.
        TestApp.clickRow(main, R.id.fncListView, 3);
        assertEquals("Inventarizácia je prázdna", ShadowToast.getTextOfLatestToast());

        // Each card is opened as a scan (filter false) and given a state by button; per the rows
        // below, btn3 stores state 1 and btn1 stores state 3.
        TestApp.openCard("100001", false).findViewById(R.id.btn3).performClick();
        TestApp.openCard("100003", false).findViewById(R.id.btn1).performClick();
        TestApp.send();
        assertEquals("Odoslanie invetarizácie prebehlo úspešne", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"count\":2,\"rows\":[{\"karta\":\"100001\",\"stav\":\"1\"},{\"karta\":\"100003\",\"stav\":\"3\"}]}",
                server.query("SELECT karta, stav FROM imstavy ORDER BY karta"));
        // After a successful send, no state is left counted as changed.
        assertEquals(0, sql.loadStavyChangedCount());

        // nothing is left to send, so a second send succeeds without the server
        server.stop();
        // Clearing the toasts makes sure the check below sees the toast of this second send, not
        // the first.
        ShadowToast.reset();
        TestApp.send();
        assertEquals("Odoslanie invetarizácie prebehlo úspešne", ShadowToast.getTextOfLatestToast());
    }
}
