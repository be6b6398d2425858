package sk.norbenex.majetok;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

/** Drives the app as a user does: the ERP stand-in, the screens, their clicks and results. */
final class TestApp {
    /** Points the app at the port through the Settings screen. */
    static void configure(int port) {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editApiHost)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.editApiPort)).setText(String.valueOf(port));
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
    }

    /** The main screen after the cards were loaded from the server. */
    static MainActivity loadCards(ErpServer server) throws Exception {
        configure(server.port);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        clickRow(main, R.id.fncListView, 0);
        waitAsync();
        return main;
    }

    /** Sends the states from a main screen that counts them anew. */
    static void send() throws Exception {
        clickRow(Robolectric.setupActivity(MainActivity.class), R.id.fncListView, 3);
        waitAsync();
    }

    /** The card screen, as the list (filter true) or a scan (false) opens it. */
    static StavActivity openCard(String id, boolean filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StavActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("filter", filter);
        return Robolectric.buildActivity(StavActivity.class, intent).setup().get();
    }

    static void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Waits for the background work behind the progress dialog, and for what follows it. */
    static void waitAsync() throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the background work did not end");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, with its intent. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Ends the started activity and hands its result to the one that started it. */
    static void finishInto(Activity from, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }
}
