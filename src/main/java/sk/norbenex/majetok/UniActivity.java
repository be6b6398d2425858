/*
 * Lists the rows of a lookup table named by the "table" extra. Tapping a row returns its table, id
 * and name to the caller with RESULT_OK. Rows come from DataSql.loadRecords through
 * UniListAdapter. The sort menu switches DataUni.sortByCode, stores it and reloads the list. The
 * same flag decides whether id or name is shown first in each row.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import sk.norbenex.majetok.data.DataUni;
import sk.norbenex.majetok.data.RecUni;

public class UniActivity extends AppCompatActivity {

  public static final String EXTRAS_IN_TITLE = "title";
  public static final String EXTRAS_IN_TABLE = "table";

  public static final String EXTRAS_OUT_TABLE = "table";
  public static final String EXTRAS_OUT_ID    = "id";
  public static final String EXTRAS_OUT_NAME  = "name";



  private final DataSql sql = new DataSql();

  /**
   * table comes from the intent; sortByCode is filled by data.load and stored again through
   * data.save when refresh changes it.
   */
  private DataUni data = new DataUni();

  private UniListAdapter adapter;

  private ListView listview;





  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_uni);
      Log.d("UniActivity", "Create");

      sql.open(this);

      String title = getIntent().getExtras().getString(EXTRAS_IN_TITLE);
      getSupportActionBar().setTitle(title);

      // The table must be set before the first reload, because reload queries loadRecords with
      // data.table and data.sortByCode.
      data.table = getIntent().getExtras().getString(EXTRAS_IN_TABLE);
      data.load(this);

      adapter = new UniListAdapter(this);
      adapter.reload();
      
      listview = (ListView) findViewById(R.id.listView);
      listview.setAdapter(adapter);
      listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // getItem returns the RecUni at the clicked position, which save hands back to the
          // caller.
          save(adapter.getItem(position));
        }
      });
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }

  @Override
  protected void onDestroy() {
    Log.d("UniActivity", "Destroy");
    super.onDestroy();
    sql.close();
  }



  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.uni, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.mnuSortCode: {
        refresh(true);
      } break;

      case R.id.mnuSortName: {
        refresh(false);
      } break;
    }
    return true;
  }


  private void refresh(boolean sortByCode) {
    try {
      // Choosing the order already in use does nothing. Otherwise the new flag is stored, the list
      // reloaded and the view scrolled back to the first row.
      if (sortByCode != data.sortByCode) {
        data.sortByCode = sortByCode;
        data.save(this);
        adapter.reload();
        listview.setSelection(0);
      }
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }



  /**
   * The result carries the table name that was passed in, together with the picked row's id and
   * name.
   */
  private void save(RecUni row) {
    Intent intent = new Intent();
    intent.putExtra(EXTRAS_OUT_TABLE, data.table);
    intent.putExtra(EXTRAS_OUT_ID   , row.id);
    intent.putExtra(EXTRAS_OUT_NAME , row.name);
    setResult(RESULT_OK, intent);
    finish();
  }



  /**
   * Caches the two text views of a recycled row, so getView does not look them up again.
   */
  private class ViewHolder {
    private TextView textOne;
    private TextView textTwo;
  }




  public class UniListAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private List<RecUni> listData;



    public UniListAdapter(Activity context) {
      this.layoutInflater = context.getLayoutInflater();
    }


    /**
     * Replaces the whole list and notifies the ListView; an exception from loadRecords propagates
     * to the caller, which shows it.
     */
    public void reload() throws Exception {
      listData = null;
      listData = sql.loadRecords(data.table, data.sortByCode);
      notifyDataSetChanged();
    }


    @Override
    public int getCount() {
      return listData.size();
    }


    @Override
    public RecUni getItem(int position) {
      return listData.get(position);
    }


    /**
     * The list position serves as the id, so ids shift after a re-sort.
     */
    @Override
    public long getItemId(int position) {
      return position;
    }


    /**
     * A row is inflated only when the ListView offers no view to recycle; a recycled view carries
     * its ViewHolder in its tag. With sortByCode the id goes in the first text and the name in the
     * second, e.g. "001" above "Chair". Otherwise the two are swapped.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      ViewHolder holder;
      if (view == null) {
        view = layoutInflater.inflate(R.layout.list_item_uni, null);
        holder = new ViewHolder();

        holder.textOne = (TextView) view.findViewById(R.id.textOne);
        holder.textTwo = (TextView) view.findViewById(R.id.textTwo);

        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }


      RecUni r = listData.get(position);
      if (data.sortByCode) {
        holder.textOne.setText(r.id);
        holder.textTwo.setText(r.name);
      }
      else {
        holder.textOne.setText(r.name);
        holder.textTwo.setText(r.id);
      }

      return view;
    }
  }


}
