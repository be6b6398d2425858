/*
 * Edits the stored inventory filter. onCreate opens a DataSql connection and wires six lookup
 * buttons, each of which starts UniActivity for one table, plus a bar with more, clear and apply
 * buttons. It then fills the fixed fields from a Filter read by load(). Extra per-column fields
 * are built from the card table structure the first time the "more" panel is shown. On save their
 * values become the Filter's moreText and moreFilter strings. Lookup results come back through
 * onActivityResult, which puts the returned id into the edit field for that table. Saving stores
 * the Filter, finishes with RESULT_OK, and onDestroy closes the connection.
 */
package sk.norbenex.majetok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.Filter;

public class FilterActivity extends AppCompatActivity {
    /**
     * Column codes that already have a fixed field, so moreCreate builds no extra field for them;
     * matching is on whole comma-separated codes.
     */
    private static final String MORE_COLUMNS_EXCLUDE = "STR,MIESTO,ZAM,KATEGORIA,DRUH,TYP,NAZOV,POPIS,ID";

    /**
     * All six lookups share this request code; onActivityResult tells them apart by the "table"
     * extra returned, not by the code.
     */
    private static final int REQ_OPEN = 0;
    private EditText editStr;
    private EditText editMst;
    private EditText editZam;
    private EditText editKtg;
    private EditText editDruh;
    private EditText editTyp;
    private EditText editNazov;
    private EditText editPopis;
    private EditText editId;
    private CheckBox chckVyradene;

    /**
     * Whether the extra-fields panel is visible; only moreChange flips it.
     */
    private boolean isMore = false;
    /**
     * Filled from storage by load and overwritten and persisted by save.
     */
    private Filter data = new Filter();
    /**
     * Stays null until the panel is first shown; the more* helpers treat null as having no extra
     * fields, so moreCreateText and moreCreateFilter return null and moreClear does nothing.
     */
    private List<FilterField> moreFields = null;

    private final DataSql sql = new DataSql();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_filter);
            Log.d("FilterActivity", "Create");
            // Opened before any handler runs, because moreCreate reads the card structure through
            // this connection.
            sql.open(this);

            editStr = (EditText) findViewById(R.id.editStr);
            editMst = (EditText) findViewById(R.id.editMst);
            editZam = (EditText) findViewById(R.id.editZam);
            editKtg = (EditText) findViewById(R.id.editKtg);
            editDruh = (EditText) findViewById(R.id.editDruh);
            editTyp = (EditText) findViewById(R.id.editTyp);
            editNazov = (EditText) findViewById(R.id.editNazov);
            editPopis = (EditText) findViewById(R.id.editPopis);
            editId = (EditText) findViewById(R.id.editId);
            chckVyradene = (CheckBox) findViewById(R.id.chckVyradene);

            ((Button) findViewById(R.id.btnStr)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber strediska", "strediska");
                }
            });

            ((Button) findViewById(R.id.btnMst)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber miesta", "miesta");
                }
            });

            ((Button) findViewById(R.id.btnZam)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber zamestnanca", "zamestnanci");
                }
            });

            ((Button) findViewById(R.id.btnKtg)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber kategórie", "ktg");
                }
            });

            ((Button) findViewById(R.id.btnDruh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber druhu", "druhy");
                }
            });

            ((Button) findViewById(R.id.btnTyp)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTable("Výber typu", "typy");
                }
            });

            // The shared bar must be added to the layout first, because btn1 to btn3 are looked up
            // through the activity and are found only once the bar is attached.
            View view = getLayoutInflater().inflate(R.layout.three_buttons, null);
            ((LinearLayout) findViewById(R.id.linearLayoutButtons)).addView(view);

            ((Button) findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreChange();
                }
            });

            Button btnVycistit = (Button) findViewById(R.id.btn2);
            btnVycistit.setText("Vyčistiť");
            btnVycistit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear, 0, 0, 0);
            btnVycistit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clear();
                }
            });

            Button btnPouzit = (Button) findViewById(R.id.btn3);
            btnPouzit.setText("Použiť");
            btnPouzit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok, 0, 0, 0);
            btnPouzit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });

            // Fills only the fixed fields; the extra fields do not exist yet and always start
            // empty when built.
            load();

            isMore = true; //moreChange toggles it, so the extra fields start hidden
            moreChange();
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("FilterActivity", "Destroy");
        super.onDestroy();
        sql.close();
    }

    /**
     * Each call flips isMore, builds the extra fields on first show, swaps the button between
     * "Menej" and "Viac", and moves focus to the panel or to the ID field; an error while building
     * is shown, not thrown.
     */
    private void moreChange() {
        try {
            isMore = !isMore;
            LinearLayout linearMore = (LinearLayout) findViewById(R.id.linearLayoutMore);

            // Fields are built only once, so later toggles reuse the same editors and text typed
            // before hiding the panel survives.
            if(isMore && moreFields == null)
                moreCreate(linearMore);

            Button btnMore = (Button) findViewById(R.id.btn1);
            if(isMore) {
                btnMore.setText("Menej");
                btnMore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_less, 0, 0, 0);
                linearMore.setVisibility(View.VISIBLE);
                linearMore.requestFocus();
            }
            else {
                btnMore.setText("Viac");
                btnMore.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more, 0, 0, 0);
                linearMore.setVisibility(View.GONE);
                editId.requestFocus();
            }
        } catch (Throwable e) {
            Utils.showAsyncException(this, e);
        }
    }

    /**
     * Reads the card columns from DataSql and adds a caption and editor for every column not in
     * MORE_COLUMNS_EXCLUDE, keeping the column code, display name and editor together as a
     * FilterField.
     */
    private void moreCreate(LinearLayout linearMore) throws Exception {
        Log.d("FilterActivity", "Create more fields");
        List<Column> cols = sql.loadKartyStructure();
        moreFields = new ArrayList<>(cols.size());
        for(int i = 0; i < cols.size(); i++) {
            Column col = cols.get(i);
            // Commas on both sides force a whole-code match: a column "TYP" finds ",TYP," and is
            // skipped, but a column "TY" looks for ",TY," and is kept, whereas a bare contains
            // would have wrongly matched it inside "TYP".
            if(!("," + MORE_COLUMNS_EXCLUDE + ",").contains("," + col.column + ",")) {
                EditText et =  addMoreField(linearMore, col.name);
                moreFields.add(new FilterField(col.column, col.name, et));
            }
        }
    }

    /**
     * Appends the caption first and the editor below it, then returns the editor so the caller can
     * keep a reference to it.
     */
    private EditText addMoreField(LinearLayout linearMore, String name) {
        TextView tv = new TextView(this);
        tv.setText(name);
        linearMore.addView(tv);

        EditText et = new EditText(this);
        linearMore.addView(et);
        return et;
    }

    /**
     * Builds the readable summary by passing each field's display name and current text to
     * Filter.addText, which appends to one shared builder; returns null rather than an empty
     * string if the panel was never opened.
     */
    private String moreCreateText() {
        if(moreFields == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < moreFields.size(); i++) {
            FilterField ff = moreFields.get(i);
            String val = ff.editText.getText().toString();
            Filter.addText(sb, ff.name, val);
        }

        return sb.toString();
    }

    /**
     * Same loop as moreCreateText, but it builds the query condition from column codes through
     * Filter.filterLeftString; how an empty value is treated is decided there.
     */
    private String moreCreateFilter() {
        if(moreFields == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < moreFields.size(); i++) {
            FilterField ff = moreFields.get(i);
            String val = ff.editText.getText().toString();

            Filter.filterLeftString(sb, null, ff.column, val);
        }
        return sb.toString();
    }

    private void moreClear() {
        if(moreFields == null)
            return;

        for(int i = 0; i < moreFields.size(); i++)
            moreFields.get(i).editText.setText(null);
    }

    /**
     * Resets the form only; nothing is persisted until save runs.
     */
    private void clear() {
        editStr.setText(null);
        editMst.setText(null);
        editZam.setText(null);
        editKtg.setText(null);
        editDruh.setText(null);
        editTyp.setText(null);
        editNazov.setText(null);
        editPopis.setText(null);
        editId.setText(null);
        chckVyradene.setChecked(false);
        moreClear();
    }

    private void load() {
        data.load(this);

        editStr.setText(data.str);
        editMst.setText(data.mst);
        editZam.setText(data.zam);
        editKtg.setText(data.ktg);
        editDruh.setText(data.druh);
        editTyp.setText(data.typ);
        editNazov.setText(data.nazov);
        editPopis.setText(data.popis);
        editId.setText(data.id);
        chckVyradene.setChecked(data.vyradene);
    }

    /**
     * Each fixed field is uppercased before storing, so typing "abc" saves "ABC". RESULT_OK makes
     * MainActivity open VerifyActivity.
     */
    private void save() {
        data.str = editStr.getText().toString().toUpperCase();
        data.mst = editMst.getText().toString().toUpperCase();
        data.zam = editZam.getText().toString().toUpperCase();
        data.ktg = editKtg.getText().toString().toUpperCase();
        data.druh = editDruh.getText().toString().toUpperCase();
        data.typ = editTyp.getText().toString().toUpperCase();
        data.nazov = editNazov.getText().toString().toUpperCase();
        data.popis = editPopis.getText().toString().toUpperCase();
        data.id = editId.getText().toString().toUpperCase();
        data.vyradene = chckVyradene.isChecked();

        // Unlike the fixed fields, extra-field values are stored as typed, without uppercasing.
        data.moreText = moreCreateText();
        data.moreFilter = moreCreateFilter();

        data.save(this);

        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled lookup leaves every field unchanged.
        if (resultCode != RESULT_OK)
            return;

        if(requestCode == REQ_OPEN)
            setSelectedId(data.getExtras().getString("table"), data.getExtras().getString("id"));
    }

    /**
     * The table name passed here is the same key that setSelectedId matches when the lookup
     * returns.
     */
    private void openTable(String title, String table) {
        Intent intent = new Intent(this, UniActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("table", table);
        startActivityForResult(intent, REQ_OPEN);
    }

    /**
     * Maps the returned table name back to its edit field; an unknown name changes nothing.
     */
    private void setSelectedId(String table, String id) {
        EditText edit = null;
        if ("strediska".equals(table))
            edit = editStr;
        else if ("miesta".equals(table))
            edit = editMst;
        else if ("zamestnanci".equals(table))
            edit = editZam;
        else if ("ktg".equals(table))
            edit = editKtg;
        else if ("druhy".equals(table))
            edit = editDruh;
        else if ("typy".equals(table))
            edit = editTyp;

        if (edit == null)
            return;

        edit.requestFocus();
        edit.setText(id);
    }

    /**
     * Ties a column code, used in the filter condition, and a display name, used in the summary
     * text, to the editor that holds the value.
     */
    private class FilterField {
        public String column;
        public String name;
        public EditText editText;

        public FilterField(String column, String name, EditText editText) {
            this.column = column;
            this.name = name;
            this.editText = editText;
        }
    }
}
