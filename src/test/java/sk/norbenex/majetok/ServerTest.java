/*
 * Base for tests that run the app against an ErpServer, with the app's own store opened beside it
 * for direct checks. Each test gets a fresh server and an open store, and both are closed after
 * it.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import erp.ErpServer;

/** A test of the app against the ERP stand-in, with the app's store open beside the screens. */
abstract class ServerTest {
    protected ErpServer server;
    protected final DataSql sql = new DataSql();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from server.port.
        server = new ErpServer(0);
        sql.open(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        sql.close();
        server.stop();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // The activity form searches the whole window from its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }
}
