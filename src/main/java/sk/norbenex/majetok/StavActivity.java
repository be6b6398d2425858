/*
 * Shows one asset card, picked by the "id" extra, with its inventory record. The user can save,
 * edit, erase or mark the record; each write goes through DataSql.changeStav and then finishes
 * with RESULT_OK. The edit-state fields mirror one RecStav row: they are loaded from the table on
 * first creation and restored from the bundle on recreation. The edit screen or the stored Filter
 * can change them, and one changeStav call writes them back. A stav of '0' on save goes through
 * confirmSave, which may compare the card with the filter and ask the user before writing.
 */
package sk.norbenex.majetok;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.Filter;
import sk.norbenex.majetok.data.RecKarta;
import sk.norbenex.majetok.data.RecStav;

public class StavActivity extends AppCompatActivity {

  private static final int REQ_COLUMNS = 0;
  private static final int REQ_EDIT    = 1;
  private static final String COLUMNS_DEF_NAME = "columnsStav";

  public static final String EXTRAS_IN_ID = "id";
  /**
   * When true, saving a record whose stav is '0' first compares the card's str, mst and zam with
   * the stored Filter.
   */
  public static final String EXTRAS_IN_CONFIRM_BY_FILTER = "filter";

  private final DataSql sql = new DataSql();

  private String  id;
  private boolean confirmByFilter;

  /**
   * Loaded in loadCard; normalize and checkTag compare edited and filter values against its str,
   * mst and zam.
   */
  private RecKarta karta;

  // edit state
  private char    stav;
  private String  str;
  private String  mst;
  private String  zam;
  private String  notice;
  private boolean exported;
  /**
   * Passed back unchanged to every changeStav call; when it is empty, the first button writes '3'
   * instead of erasing the record.
   */
  private String  xx;





  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_stav);
      Log.d("StavActivity", "Create");

      // Opened here and closed in onDestroy; every load and write below uses this connection.
      sql.open(this);

      id = getIntent().getExtras().getString(EXTRAS_IN_ID);
      confirmByFilter = getIntent().getExtras().getBoolean(EXTRAS_IN_CONFIRM_BY_FILTER);

      loadCard();

      // On recreation the table is not read again, so an edit not yet saved survives the restart;
      // the remaining fields come back in onRestoreInstanceState.
      if (savedInstanceState == null) {
        loadStavFromTable();
      } else {
        // createButtons below reads these before onRestoreInstanceState runs.
        xx   = savedInstanceState.getString("xx");
        stav = savedInstanceState.getChar("stav");
      }

      createButtons();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }

  @Override
  protected void onDestroy() {
    Log.d("StavActivity", "Destroy");
    super.onDestroy();
    sql.close();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.d("StavActivity", "Save Instance");
    super.onSaveInstanceState(outState);
    outState.putChar("stav",      stav);
    outState.putString("str",     str);
    outState.putString("mst",     mst);
    outState.putString("zam",     zam);
    outState.putString("notice",  notice);
    outState.putBoolean("exported", exported);
    outState.putString("xx",      xx);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.d("StavActivity", "Restore Instance");
    super.onRestoreInstanceState(savedInstanceState);
    stav     = savedInstanceState.getChar("stav");
    str      = savedInstanceState.getString("str");
    mst      = savedInstanceState.getString("mst");
    zam      = savedInstanceState.getString("zam");
    notice   = savedInstanceState.getString("notice");
    exported = savedInstanceState.getBoolean("exported");
    xx       = savedInstanceState.getString("xx");
    actualize();
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.stav, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.mnuColumns: {
        Intent intent = new Intent(this, ColumnsActivity.class);
        intent.putExtra("defName", COLUMNS_DEF_NAME);
        intent.putExtra("defExclude", "ID,NAZOV,STR,MIESTO,ZAM");
        startActivityForResult(intent, REQ_COLUMNS);
      } break;
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // The column result is handled before the result-code check, so the card is reloaded even
      // when the columns screen is cancelled.
      if (requestCode == REQ_COLUMNS) {
        loadCard();
        return;
      }
      if (resultCode != RESULT_OK) return;

      if (requestCode == REQ_EDIT) {
        loadStavFromIntent(data);
      }
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }






  /**
   * Sends the current, possibly already edited, values rather than the card's; the reply comes
   * back in onActivityResult under REQ_EDIT.
   */
  private void edit() {
    Intent intent = new Intent(this, EditActivity.class);
    intent.putExtra("id"    , id);
    intent.putExtra("str"   , str);
    intent.putExtra("mst"   , mst);
    intent.putExtra("zam"   , zam);
    intent.putExtra("notice", notice);
    startActivityForResult(intent, REQ_EDIT);
  }




  private void loadCard() throws Exception {
    Log.d("StavActivity", "Load Card");

    // The column choice saved for this screen is read first and passed to loadKarta with the id.
    List<Column> cols = DbsUtils.loadColumns(this, COLUMNS_DEF_NAME, sql);

    karta = sql.loadKarta(id, cols);

    TextView textId           = (TextView) findViewById(R.id.textId          );
    TextView textName         = (TextView) findViewById(R.id.textName        );
    TextView textCardInfo     = (TextView) findViewById(R.id.textCardInfo    );
    TextView textCardStrMstZam= (TextView) findViewById(R.id.textCardStrMstZam);

    textId.setText(id);
    textName.setText(karta.name);
    Utils.setTextOrHide(textCardInfo, karta.info);
    Utils.setTextOrHide(textCardStrMstZam, getStrMstZam());

    // The id, name and info lines share a colour chosen from karta.vyradene; the str/mst/zam line
    // keeps its default colour.
    int color = DbsUtils.getColorVyradene(karta.vyradene);
    textId.setTextColor(color);
    textName.setTextColor(color);
    textCardInfo.setTextColor(color);
  }


  /**
   * Builds one line per non-empty value. For example, str "S1", empty mst and zam "Z7" give
   * "Stredisko: S1\nZamestnanec: Z7"; an all-empty card gives "".
   */
  private String getStrMstZam() {
    StringBuilder sb = new StringBuilder();
    addNameAndValue(sb, "Stredisko", karta.str);
    addNameAndValue(sb, "Miesto"   , karta.mst);
    addNameAndValue(sb, "Zamestnanec", karta.zam);
    return sb.toString();
  }


  /**
   * A newline goes only between entries, never before the first or after the last.
   */
  private void addNameAndValue(StringBuilder sb, String name, String value) {
    if (Utils.isEmpty(value)) return;
    if (sb.length() != 0) sb.append('\n');
    sb.append(name);
    sb.append(": ");
    sb.append(value);
  }


  /**
   * Errors are shown but not rethrown, so onCreate still builds the buttons with whatever state
   * was set.
   */
  private void loadStavFromTable() {
    try {
      Log.d("StavActivity", "Load Stav from Table");

      RecStav st = sql.loadStav(id);
      stav     = st.stav;
      str      = st.str;
      mst      = st.mst;
      zam      = st.zam;
      notice   = st.notice;
      exported = st.exported;
      xx       = st.xx;
      actualize();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }


  private void loadStavFromIntent(Intent data) {
    // normalize keeps only differences: with card str "S1", an edited "S1" becomes null, "S2"
    // stays "S2", and "" becomes null. notice is taken as typed.
    str    = normalize(karta.str, data.getExtras().getString("str"));
    mst    = normalize(karta.mst, data.getExtras().getString("mst"));
    zam    = normalize(karta.zam, data.getExtras().getString("zam"));
    notice =           data.getExtras().getString("notice");
    // The result is '1' when every value matches the card and '2' when at least one differs;
    // exported and xx are kept.
    stav   = (str == null && mst == null && zam == null) ? '1' : '2';
    actualize();
  }


  /**
   * stav becomes '2' even when all three filter values match the card and normalize to null;
   * notice is left as it was.
   */
  private void loadStavFromFilter(Filter f) {
    str        = normalize(karta.str, f.str);
    mst        = normalize(karta.mst, f.mst);
    zam        = normalize(karta.zam, f.zam);
    stav       = '2';
    actualize();
  }


  private void actualize() {
    TextView textStatus  = (TextView) findViewById(R.id.textStatus );
    TextView textStavInfo= (TextView) findViewById(R.id.textStavInfo);

    textStatus.setText(DbsUtils.getStatusText(stav));
    Utils.setTextOrHide(textStavInfo, DbsUtils.createStavInfo(new StringBuilder(), str, mst, zam, notice));

    int color = DbsUtils.getColorStav(stav);
    textStatus.setTextColor(color);
    textStavInfo.setTextColor(color);
  }


  /**
   * Returns null when the edited value is empty or equal to the card's, otherwise the edited
   * value; an empty card value counts as null, so any non-empty edit is kept.
   */
  private String normalize(String card, String edit) {
    if (Utils.isEmpty(card)) card = null;
    if (Utils.isEmpty(edit)) edit = null;
    if (card == null || edit == null) return edit;
    return card.equals(edit) ? null : edit;
  }






  /**
   * Reached only from save when stav is '0'. Every branch sets stav to '1' or '2' before calling
   * save again, so the second save goes straight to the write and the two methods do not loop.
   */
  private void confirmSave() {
    if (!confirmByFilter) {
      stav = '1';
      save();
      return;
    }
    final Filter f = new Filter();
    f.load(this);

    // Each differing tag adds a line "Name: card/filter"; an empty result means the card agrees
    // with every non-empty filter value.
    StringBuilder sb = new StringBuilder();
    checkTag(sb, "Stredisko"   , karta.str, f.str);
    checkTag(sb, "Miesto"      , karta.mst, f.mst);
    checkTag(sb, "Zamestnanec" , karta.zam, f.zam);

    if (sb.length() == 0) {
      stav = '1';
      save();
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Niektoré údaje sú rôzne.\n" + sb.toString());
    // "Zmeniť" takes the filter values as the new str, mst and zam with stav '2'. "Potvrdiť" keeps
    // the card values with stav '1'. Both then write through save.
    builder.setNeutralButton("Zmeniť", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          loadStavFromFilter(f);
          save();
        }
    });
    builder.setPositiveButton("Potvrdiť", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.dismiss();
          stav = '1';
          save();
        }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }


  /**
   * Empty filter values are ignored, and an empty card value is shown as "nezadané". So card ""
   * with filter "S2" adds "Stredisko: nezadané/S2", while card "S2" with filter "S2" adds nothing.
   */
  private void checkTag(StringBuilder sb, String name, String card, String filter) {
    if (Utils.isEmpty(filter)) return;
    if (Utils.isEmpty(card)) card = "nezadané";
    if (card.equals(filter)) return;
    addNameAndValue(sb, name, card + "/" + filter);
  }


  /**
   * If the write throws, the error is shown and the screen stays open, so RESULT_OK is sent only
   * after changeStav returns normally.
   */
  private void save() {
    if (stav == '0') {
      confirmSave();
      return;
    }
    try {
      sql.changeStav(id, xx, exported, str, mst, zam, notice, stav);
      setResult(RESULT_OK, new Intent());
      finish();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }

  private void delete() {
    // deleteForce runs from the Runnable handed to Utils.showAsyncAsk along with this question.
    Utils.showAsyncAsk(this, "Naozaj si želáte zmazať inventárny záznam?", new Runnable() {
        @Override
        public void run() {
          deleteForce();
        }
    });

  }

  /**
   * Writes stav '0' and clears str, mst, zam and notice, while keeping id, xx and exported.
   */
  private void deleteForce() {
    try {
      sql.changeStav(id, xx, exported, null, null, null, null, '0');
      setResult(RESULT_OK, new Intent());
      finish();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }

  /**
   * Same write as deleteForce, but with stav '3'.
   */
  private void saveAsLost() {
    try {
      sql.changeStav(id, xx, exported, null, null, null, null, '3');
      setResult(RESULT_OK, new Intent());
      finish();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }






  private void createButtons() {
    View v = getLayoutInflater().inflate(R.layout.three_buttons, null);
    ((LinearLayout) findViewById(R.id.linearLayoutButtons)).addView(v);

    // The first button is chosen once, from the state that onCreate loaded or restored. An empty
    // xx or stav '0' gives "Nenájdené", which writes '3'. Anything else gives "Neoverené", which
    // asks first and then writes '0'.
    if (Utils.isEmpty(xx) || stav == '0') {
      Button btn1 = (Button) findViewById(R.id.btn1);
      btn1.setText("Nenájdené");
      btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lost, 0, 0, 0);
      btn1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          saveAsLost();
        }
      });
    }
    else {
      Button btn1 = (Button) findViewById(R.id.btn1);
      btn1.setText("Neoverené");
      btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_erase, 0, 0, 0);
      btn1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          delete();
        }
      });
    }

    Button btn2 = (Button) findViewById(R.id.btn2);
    btn2.setText("Zmeniť");
    btn2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit, 0, 0, 0);
    btn2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        edit();
      }
    });

    Button btn3 = (Button) findViewById(R.id.btn3);
    btn3.setText("Uložiť");
    btn3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ok, 0, 0, 0);
    btn3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });




  }





}
