/*
 * Lets the user choose which asset card columns are shown for a named column definition. The list
 * comes from the card table structure stored in the local database, minus the columns the caller
 * excludes, with each checkbox preset from the saved definition. Checkbox changes live only in the
 * adapter's row objects until onPause writes the checked columns back as a comma-separated list.
 * The database is opened in onCreate and closed in onDestroy, and the two menu items select or
 * clear all rows.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.Column;

public class ColumnsActivity extends AppCompatActivity {
    /**
     * Intent extra keys: the definition name passed to DbsUtils, and a comma-separated list of
     * column codes to hide.
     */
    public static final String EXTRAS_IN_DEF_NAME = "defName";
    public static final String EXTRAS_IN_DEF_EXCLUDE = "defExclude";
    private final DataSql sql = new DataSql();

    private ColumnsListAdapter adapter;
    private String defName;
    private String defExclude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_columns);

            Log.d("ColumnsActivity", "Create");
            sql.open(this);

            // Both extras are read from the launching intent; defExclude is matched by whole codes
            // in buildColumns.
            defName = getIntent().getExtras().getString(EXTRAS_IN_DEF_NAME);
            defExclude = getIntent().getExtras().getString(EXTRAS_IN_DEF_EXCLUDE);

            adapter = new ColumnsListAdapter(this);
            adapter.reload();
            ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ColumnsActivity", "Pause");
        // Saving on every pause keeps the selection when the user leaves the screen, since there
        // is no separate save action.
        adapter.save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.columns, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d("ColumnsActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is shown, so "select all" is disabled when every row is
        // already checked. On an empty list both items are disabled, because isStateAll is true
        // for either state.
        menu.findItem(R.id.mnuSelectAll).setEnabled(!adapter.isStateAll(true));
        menu.findItem(R.id.mnuDeselectAll).setEnabled(!adapter.isStateAll(false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mnuSelectAll) {
            adapter.setStateAll(true);
        } else if (id == R.id.mnuDeselectAll) {
            adapter.setStateAll(false);
        }
        return true;
    }

    /**
     * Caches a row's checkbox so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private CheckBox checkbox;

        protected ViewHolder() {
        }
    }

    /**
     * One list row: column code, display label, and the checkbox state that clicks and setStateAll
     * change and save() reads.
     */
    private class ColumnWithVisible {
        public String column;
        public String name;
        public boolean selected;

        public ColumnWithVisible(String column, String name, boolean selected) {
            this.column = column;
            this.name = name;
            this.selected = selected;
        }
    }

    public class ColumnsListAdapter extends BaseAdapter {
        private final LayoutInflater layoutInflater;
        private List<ColumnWithVisible> listData;

        public ColumnsListAdapter(Activity activity) {
            layoutInflater = activity.getLayoutInflater();
        }

        public void reload() throws Exception {
            listData = null;
            listData = buildColumns();
            notifyDataSetChanged();
        }

        /**
         * Example: saved "NAZOV,STR" becomes ",NAZOV,STR,", so column STR (",STR,") is checked
         * while a column ST (",ST,") is not, although "ST" is part of "STR". Rows keep the order
         * returned by loadKartyStructure, and excluded columns are left out entirely.
         */
        public List<ColumnWithVisible> buildColumns() throws Exception {
            // column lists are wrapped in commas so that whole names are matched
            String selectedStr = "," + DbsUtils.loadDefColumns(ColumnsActivity.this, defName) + ",";
            String excludeStr = "," + defExclude + ",";

            List<Column> columns = sql.loadKartyStructure();
            List<ColumnWithVisible> list = new ArrayList<>(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                Column c = columns.get(i);
                String colStr = "," + c.column + ",";
                if (excludeStr.contains(colStr)) {
                    continue;
                }
                boolean visible = selectedStr.contains(colStr);
                list.add(new ColumnWithVisible(c.column, c.name, visible));
            }
            return list;
        }

        /**
         * Joins the codes of checked rows in list order, e.g. NAZOV and STR checked gives
         * "NAZOV,STR". With none checked an empty string is saved.
         */
        public void save() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < listData.size(); i++) {
                ColumnWithVisible c = listData.get(i);
                if (c.selected) {
                    if (sb.length() != 0) {
                        sb.append(',');
                    }
                    sb.append(c.column);
                }
            }
            DbsUtils.saveDefColumns(ColumnsActivity.this, defName, sb.toString());
        }

        /**
         * True only when every row has the given state, and also for an empty list.
         */
        public boolean isStateAll(boolean state) {
            for (int i = 0; i < listData.size(); i++) {
                if (listData.get(i).selected != state) {
                    return false;
                }
            }
            return true;
        }

        public void setStateAll(boolean state) {
            for (int i = 0; i < listData.size(); i++) {
                ColumnWithVisible c = listData.get(i);
                c.selected = state;
            }
            // Redraws visible rows so their checkboxes show the new state.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public ColumnWithVisible getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = layoutInflater.inflate(R.layout.list_item_chck, null);
                ViewHolder holder = new ViewHolder();
                holder.checkbox = (CheckBox) row.findViewById(R.id.checkBox);
                // The listener is attached once per inflated row and reads the row object from the
                // checkbox tag. Because getView retags the checkbox on every bind, a recycled row
                // updates whichever item it currently shows.
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        ColumnWithVisible columnWithVisible = (ColumnWithVisible) checkBox.getTag();
                        columnWithVisible.selected = checkBox.isChecked();
                    }
                });
                row.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            ColumnWithVisible columnWithVisible = listData.get(position);
            // setChecked does not fire the click listener, so binding a row never changes the row
            // object's state.
            holder.checkbox.setTag(columnWithVisible);
            holder.checkbox.setText(columnWithVisible.name);
            holder.checkbox.setChecked(columnWithVisible.selected);
            return row;
        }
    }
}
