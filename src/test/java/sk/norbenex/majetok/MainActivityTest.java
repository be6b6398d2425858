/*
 * Checks through Robolectric the main screen as it starts and the save checks of the settings
 * screen. The first test reads the six function rows with their labels and icons, the two header
 * texts and the settings menu item. The second test edits the settings fields and saves. It then
 * confirms the port stored in the default shared preferences and the client that the main screen
 * shows after a pause and resume.
 */
package sk.norbenex.majetok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFunctionsTerminalAndCounts() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.fncListView);
        // populateItems makes the list build its row views, so getChildAt below has a view at each
        // of the six positions.
        shadowOf(list).populateItems();
        assertEquals(6, list.getCount());
        String[] labels = {"Aktualizácia inventárnych kariet", "Inventarizácia skenovaním", "Inventarizácia podľa zoznamu",
                "Odoslanie inventarizácie", "Zmazanie inventarizácie", "Koniec"};
        int[] icons = {R.drawable.ic_update, R.drawable.ic_scan, R.drawable.ic_verify, R.drawable.ic_send,
                R.drawable.ic_delete, R.drawable.ic_exit};
        for (int i = 0; i < 6; i++) {
            assertEquals(labels[i], ((TextView) list.getChildAt(i).findViewById(R.id.textFnc)).getText().toString());
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.iconFnc);
            // The shadow records which drawable resource each icon was created from, so the check
            // compares resource ids rather than images.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("MAJETOK", ((TextView) main.findViewById(R.id.textDeviceInfo)).getText().toString());
        // With nothing loaded yet, both the card count and the state count read 0.
        assertEquals("Karty: 0 (stavy: 0)", ((TextView) main.findViewById(R.id.textRecordsInfo)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        // The started intent is only recorded, not run, so the test reads its target class from
        // getNextStartedActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRefuseEmptyFieldsAndLowPortThenSaveAndClose() {
        // The main screen is built through a controller so it can be paused and resumed later,
        // which makes it read the saved settings again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        EditText client = (EditText) settings.findViewById(R.id.editApiClient);
        EditText pswd = (EditText) settings.findViewById(R.id.editApiPswd);
        EditText port = (EditText) settings.findViewById(R.id.editApiPort);
        // The password field starts filled, so it is cleared first to reach the empty-password
        // check.
        assertEquals("majetok", pswd.getText().toString());

        pswd.setText("");
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Zadajte heslo", ShadowToast.getTextOfLatestToast());
        assertTrue(pswd.hasFocus());
        // A refused save shows a toast, moves focus to the failing field and leaves the screen
        // open.
        assertFalse(settings.isFinishing());

        pswd.setText("tajne");
        // Port 0 is refused with the same message as an empty port.
        port.setText("0");
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Zadajte port", ShadowToast.getTextOfLatestToast());
        assertTrue(port.hasFocus());
        assertFalse(settings.isFinishing());

        client.setText("sklad1");
        port.setText("9090");
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        // The port is stored as an int under "apiPort"; the 0 here is only the default for a
        // missing key.
        assertEquals(9090, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("apiPort", 0));

        main.pause().resume();
        // The main screen shows the client upper-cased, so "sklad1" reads "SKLAD1".
        assertEquals("SKLAD1", ((TextView) main.get().findViewById(R.id.textDeviceInfo)).getText().toString());
    }
}
