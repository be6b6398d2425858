/*
 * Checks the app's store directly after a load from the server. It covers how a Filter picks cards
 * and how states are created, kept, reset and counted. ids turns a filter into the card ids that
 * loadStavy returns, in their order. Each test then changes filter fields or states in turn and
 * reads the effect.
 */
package sk.norbenex.majetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.Filter;
import sk.norbenex.majetok.data.RecStav;
import sk.norbenex.majetok.data.RecStavExtend;

/** The rules the jobs rest on: the filter over the loaded cards, the states and their counts. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest extends ServerTest {
    @Before
    public void loadCards() throws Exception {
        TestApp.loadCards(server);
    }

    private List<String> ids(Filter filter) {
        List<String> ids = new ArrayList<>();
        // An empty column list is enough here, since only the ids are read.
        for (RecStavExtend rec : sql.loadStavy(new ArrayList<Column>(), filter)) {
            ids.add(rec.id);
        }
        return ids;
    }

    private static Filter filter() {
        Filter filter = new Filter();
        filter.moreFilter = "";
        return filter;
    }

    @Test
    public void filterMatchesFieldsNamesAndIdPrefix() {
        Filter filter = filter();
        // With no field set, five of the six cards come back; 100004 appears only once vyradene is
        // set, as the next test shows.
        assertEquals("[100001, 100002, 100003, 200001, 300001]", ids(filter).toString());
        filter.nazov = "SKODA";
        // Only 100003 matches, and its name is "Osobné auto Škoda", so this name match disregards
        // case and the accent on Š.
        assertEquals("[100003]", ids(filter).toString());
        filter.nazov = null;
        filter.id = "10000";
        filter.str = "100";
        // id "10000" acts as a prefix; together with str "100" only 100001 and 100003 remain, so
        // fields set together must all match.
        assertEquals("[100001, 100003]", ids(filter).toString());
        filter.str = null;
        filter.ktg = "DNM";
        filter.id = "2";
        // Within category DNM, id "2" keeps only the ids that start with 2.
        assertEquals("[200001]", ids(filter).toString());
        filter.ktg = null;
        filter.id = null;
        // a column that both the cards and the states hold, named without an alias, means the card's
        filter.moreFilter = "POZNAMKA LIKE 'ZÁRUKA%' AND UZIVATEL IS NULL";
        assertEquals("[100002]", ids(filter).toString());
        filter.moreFilter = null;
        filter.popis = "O'";
        // A value holding an apostrophe still runs as a query, and here it matches no card.
        assertEquals("[]", ids(filter).toString());
    }

    @Test
    public void discardedCardsShowWhenAskedOrWithState() {
        Filter filter = filter();
        filter.vyradene = true;
        // Setting vyradene adds the discarded card 100004 to the list.
        assertEquals("[100001, 100002, 100003, 100004, 200001, 300001]", ids(filter).toString());
        filter.vyradene = false;
        // Giving 100004 a state lists it even with vyradene false.
        sql.changeStav("100004", null, false, null, null, null, null, '3');
        // Two card columns are passed, and per the check below their labelled values land in info,
        // one per line.
        List<RecStavExtend> list = sql.loadStavy(sql.loadKartyStructure().subList(16, 18), filter);
        assertEquals(6, list.size());
        RecStavExtend discarded = list.get(3);
        assertTrue(discarded.vyradene);
        assertEquals('3', discarded.stav);
        // A card with no state reads stav '0'.
        assertEquals('0', list.get(0).stav);
        assertEquals("Zaradené: 2012-09-20 00:00:00\nVyradené: 2022-12-31 00:00:00", discarded.info);
    }

    @Test
    public void statesKeepTheirXxAndCountUntilSent() throws Exception {
        assertEquals(6, sql.loadKartyCount());
        sql.changeStav("100001", null, false, "300", null, null, "x", '2');
        RecStav stav = sql.loadStav("100001");
        // A new state gets a 16-character xx and exported false, and counts as one changed state.
        assertEquals(16, stav.xx.length());
        assertFalse(stav.exported);
        assertEquals(1, sql.loadStavyChangedCount());

        // Passing the same xx and exported flag keeps xx; str, passed as null, is cleared, so each
        // call replaces every field.
        sql.changeStav("100001", stav.xx, stav.exported, null, null, null, null, '1');
        assertEquals(stav.xx, sql.loadStav("100001").xx);
        assertEquals(null, sql.loadStav("100001").str);
        assertEquals(1, sql.loadStavyCount());

        // a reset of a state never sent removes it
        sql.changeStav("100001", stav.xx, false, null, null, null, null, '0');
        assertEquals(0, sql.loadStavyCount());
        // Even with its row removed, loadStav still returns a record, now with a null xx.
        assertEquals(null, sql.loadStav("100001").xx);

        // a sent state, changed since, is kept as reset and sent again
        sql.changeStav("100002", null, false, null, null, null, null, '3');
        // Sending marks 100002 as exported and leaves no state counted as changed.
        TestApp.send();
        assertEquals(0, sql.loadStavyChangedCount());
        stav = sql.loadStav("100002");
        assertTrue(stav.exported);
        // The change in the seventh value comes first, so the reset that follows starts from a
        // sent state changed since.
        sql.changeStav("100002", stav.xx, stav.exported, null, null, null, "x", '3');
        stav = sql.loadStav("100002");
        sql.changeStav("100002", stav.xx, stav.exported, null, null, null, null, '0');
        assertEquals(1, sql.loadStavyChangedCount());
        TestApp.send();
        // The server holds a single row for 100002, now with stav 0, so the resend replaced the
        // earlier row under the same xx.
        assertEquals("{\"count\":1,\"rows\":[{\"karta\":\"100002\",\"stav\":\"0\"}]}",
                server.query("SELECT karta, stav FROM imstavy"));

        sql.changeStav("100003", null, false, null, null, null, null, '1');
        // A state on another card gets its own xx, different from that of 100002.
        assertNotEquals(stav.xx, sql.loadStav("100003").xx);
    }
}
