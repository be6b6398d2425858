/*
 * Main menu of the inventory app. A list of function names is shown through FncListAdapter, and a
 * tap is dispatched by string comparison in fncRun. onResume reloads DataSettings and refreshes
 * the card and state counts, cached in kartyCount and stavyCount for the guards in doScan,
 * doVerify and doSend. Scanning and filtering return through onActivityResult: a barcode opens
 * StavActivity for the matching card, and an accepted filter opens VerifyActivity. Import and
 * export run in ProgressAsyncTask, and clearing asks once or twice depending on unsent records.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.DataSettings;

public class MainActivity extends AppCompatActivity {
    private static final int REQ_BARCODE = 0;
    private static final int REQ_FILTER = 1;

    /**
     * These display texts are also the function keys: createFunctions lists them, while fncRun and
     * getView compare against them, so all three stay in step through these constants.
     */
    private static final String FNC_LOAD = "Aktualizácia inventárnych kariet";
    private static final String FNC_CLEAR = "Zmazanie inventarizácie";
    private static final String FNC_SCAN = "Inventarizácia skenovaním";
    private static final String FNC_VERIFY = "Inventarizácia podľa zoznamu";
    private static final String FNC_SEND = "Odoslanie inventarizácie";
    private static final String FNC_EXIT = "Koniec";

    /**
     * Cached counts, refreshed only by showStatus (on resume, after import and after clearing), so
     * they can lag behind the database in between.
     */
    private long kartyCount;
    private long stavyCount;
    private final DataSql sql = new DataSql();
    private DataSettings dataSettings = new DataSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            Log.d("MainActivity", "Create");
            sql.open(this);

            FncListAdapter adapter = new FncListAdapter(this, createFunctions());
            ListView main = (ListView) findViewById(R.id.fncListView);
            main.setAdapter(adapter);
            main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    fncRun(adapter.getItem(position));
                }
            });
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "Resume");
        // Reloaded on every resume, so changes made in SettingsActivity appear in the status line,
        // which shows apiClient.
        dataSettings.load(this);
        showStatus();
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled, but true is returned for any item.
        switch(item.getItemId()) {
            case R.id.mnuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return true;
    }

    private void showStatus() {
        try {
            kartyCount = sql.loadKartyCount();
            stavyCount  = sql.loadStavyCount();

            TextView textDeviceInfo = (TextView) findViewById(R.id.textDeviceInfo);
            textDeviceInfo.setText(dataSettings.apiClient);

            TextView textRecordsInfo = (TextView) findViewById(R.id.textRecordsInfo);
            textRecordsInfo.setText("Karty: " + kartyCount + " (stavy: " + stavyCount + ")");

        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan or filter is ignored for both request codes.
        if (resultCode !=RESULT_OK)
            return;

        if(requestCode == REQ_FILTER)
            startActivity(new Intent(this, VerifyActivity.class));
        else if(requestCode == REQ_BARCODE)
            receivedBarcode(data);
    }

    private void fncRun(String name) {
        // A name matching no constant does nothing.
        if(FNC_EXIT.equals(name))
            System.exit(0);
        else if(FNC_LOAD.equals(name))
            doLoad();
        else if(FNC_SCAN.equals(name))
            doScan();
        else if(FNC_VERIFY.equals(name))
            doVerify();
        else if(FNC_SEND.equals(name))
            doSend();
        else if(FNC_CLEAR.equals(name))
            doClear();
    }

    /**
     * With no cards loaded, a message is shown instead of starting the scanner.
     */
    private boolean doScan() {
        if(kartyCount == 0)
            return Utils.showAsyncMsg(this, "Neexistuje žiadna inventárna karta");

        return Barcode.startScanning(this, REQ_BARCODE);
    }

    private boolean doVerify() {
        if(kartyCount == 0)
            return Utils.showAsyncMsg(this, "Neexistuje žiadna inventárna karta");

        // The filter's result is handled in onActivityResult under REQ_FILTER.
        startActivityForResult(new Intent(this, FilterActivity.class), REQ_FILTER);
        return true;
    }

    private void doClear() {
        Utils.showAsyncAsk(this, "Naozaj si želáte zmazať inventarizáciu?", new Runnable() {
            @Override
            public void run() {
                doClearAsk2();
            }
        });
    }

    /**
     * Second step after the first confirmation: with no changed states it clears at once,
     * otherwise it asks again. If the count query throws, the error is shown and the second
     * question still follows.
     */
    private void doClearAsk2() {
        try {
            if (sql.loadStavyChangedCount() == 0L) {
                clearForce();
                return;
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
        Utils.showAsyncAsk(this, "Niektoré záznamy ešte neboli odoslané!\nNaozaj si želáte zmazať neodoslané inventárne záznamy?",
                new Runnable() {
                    @Override
                    public void run() {
                        clearForce();
                    }
                });
    }

    /**
     * Deletes the inventory states, then refreshes the counts so the status line and the cached
     * stavyCount drop.
     */
    private void clearForce() {
        try {
            sql.clearStavy();
            showStatus();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * getKartaIdAndCheck returns null when the scan gives no usable card, and then nothing opens.
     */
    private void receivedBarcode(Intent data) {
        String id = Barcode.getKartaIdAndCheck(this, data, sql);
        if(id == null)
            return;

        Intent intent = new Intent(this, StavActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("filter", false);
        startActivity(intent);
    }

    /**
     * Imports cards in the background; the task itself is passed to importAll so progress can be
     * reported, and onFinish refreshes the counts whether the import succeeded or failed.
     */
    private void doLoad() {
        new ProgressAsyncTask(this, "Aktualizácia kariet") {
            @Override
            protected void work() throws Exception {
                new DataRest().importAll(sql, dataSettings, this);
            }
            @Override
            protected void onSuccess() {
                Utils.showAsyncMsg(getActivity(), "Aktualizácia kariet prebehla úspešne");
            }
            @Override
            protected void onFinish() {
                showStatus();
            }
        }.execute();
    }

    /**
     * The guard uses the cached stavyCount; no onFinish is overridden, so the counts are not
     * refreshed after sending.
     */
    private void doSend() {
        if(stavyCount == 0) {
            Utils.showAsyncMsg(this, "Inventarizácia je prázdna");
            return;
        }

        new ProgressAsyncTask(this, "Odoslanie invetarizácie") {
            @Override
            protected void work() throws Exception {
                new DataRest().exportStavy(sql, dataSettings, this);
            }
            @Override
            protected void onSuccess() {
                Utils.showAsyncMsg(getActivity(), "Odoslanie invetarizácie prebehlo úspešne");
            }
        }.execute();
    }

    private List<String> createFunctions() {
        List<String> list = new ArrayList<>();
        list.add(FNC_LOAD);
        list.add(FNC_SCAN);
        list.add(FNC_VERIFY);
        list.add(FNC_SEND);
        list.add(FNC_CLEAR);
        list.add(FNC_EXIT);
        return list;
    }

    /**
     * Adapter over the list of function names; an item's id is simply its position, and rows are
     * reused through convertView.
     */
    public class FncListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private final List<String> listData;

        public FncListAdapter(Activity context, List<String> listData) {
            layoutInflater = context.getLayoutInflater();
            this.listData = listData;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public String getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = layoutInflater.inflate(R.layout.list_item_fnc, parent, false);

            TextView textFnc = (TextView) convertView.findViewById(R.id.textFnc);
            ImageView iconFnc = (ImageView) convertView.findViewById(R.id.iconFnc);

            String fnc = listData.get(position);
            textFnc.setText(fnc);

            // Icons are chosen by name; any name that matches none of these, FNC_EXIT included,
            // gets the exit icon.
            if(FNC_LOAD.equals(fnc))
                iconFnc.setImageResource(R.drawable.ic_update);
            else if(FNC_SCAN.equals(fnc))
                iconFnc.setImageResource(R.drawable.ic_scan);
            else if(FNC_VERIFY.equals(fnc))
                iconFnc.setImageResource(R.drawable.ic_verify);
            else if(FNC_SEND.equals(fnc))
                iconFnc.setImageResource(R.drawable.ic_send);
            else if(FNC_CLEAR.equals(fnc))
                iconFnc.setImageResource(R.drawable.ic_delete);
            else
                iconFnc.setImageResource(R.drawable.ic_exit);

            return convertView;
        }
    }
}
