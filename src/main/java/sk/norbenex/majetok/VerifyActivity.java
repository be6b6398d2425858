/*
 * Screen that lists asset state records from the local database, limited by the saved filter and
 * showing the chosen column set. Tapping a row or scanning a barcode opens StavActivity for that
 * card. Returning from the filter, columns or state screens reloads the list. The database
 * connection is opened in onCreate and closed in onDestroy, and the adapter must exist before
 * refresh runs because refresh reloads it.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.norbenex.majetok.data.Column;
import sk.norbenex.majetok.data.Filter;
import sk.norbenex.majetok.data.RecStavExtend;

public class VerifyActivity extends AppCompatActivity {


	private static final int REQ_COLUMNS = 0;
	/**
	 * The same key is passed to ColumnsActivity and to DbsUtils.loadColumns, so the saved column
	 * choice and the loaded one stay the same.
	 */
	private static final String COLUMNS_DEF_NAME = "columnsScan";

	/**
	 * The request codes tell onActivityResult which child screen returned.
	 */
	private static final int REQ_FILTER = 1;
	private static final int REQ_BARCODE = 2;
	private static final int REQ_STAV = 3;

	private final DataSql sql=new DataSql();

	private Filter filter = new Filter();
	private ListView listview;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_verify);
			Log.d("VerifyActivity", "Create");
			sql.open(this);
			listview = (ListView) findViewById(R.id.listView);
			// The adapter is created before refresh because refresh calls adapter.reload.
			adapter = new StavListAdapter(this);
			refresh();
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RecStavExtend rec = adapter.getItem(position);
					stavOpen(rec.id);
				}
			});
			Button btnBarcode = (Button) this.findViewById(R.id.btnBarcode);
			btnBarcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Barcode.startScanning(VerifyActivity.this, REQ_BARCODE);
				}
			});
		} catch (Throwable t) {
			// A failure anywhere in setup is shown as an error dialog instead of crashing the
			// screen.
			Utils.showAsyncException(this, t);
		}

	}

	@Override
	protected void onDestroy() {
		Log.d("VerifyActivity","Destroy");
		super.onDestroy();
		// The connection is closed after super.onDestroy.
		sql.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.verify, menu);
		return true;
	}

	/**
	 * Jumping to the first or last row is enabled only when the list has more than one row.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final int listrows = listview.getCount();
		menu.findItem(R.id.mnuGoFirst).setEnabled(listrows>1);
		menu.findItem(R.id.mnuGoLast).setEnabled(listrows>1);

		return true;
	}

	/**
	 * Returns true for every item, so none is passed on to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if(id==R.id.home){
			return true;
		}else if(id==R.id.mnuGoFirst){
			listview.setSelection(0);
		}else if(id==R.id.mnuGoLast){
			listview.setSelection(listview.getCount()-1);
		}else if(id==R.id.mnuFilter){
			Intent i = new Intent(this, FilterActivity.class);
			startActivityForResult(i, REQ_FILTER);
		}else if(id==R.id.mnuColumns){
			Intent i = new Intent(this, ColumnsActivity.class);
			i.putExtra("defName", COLUMNS_DEF_NAME);
			// The ID and NAZOV columns are excluded from the column choice, since getView always
			// shows the id and name.
			i.putExtra("defExclude","ID,NAZOV");
			startActivityForResult(i, REQ_COLUMNS);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is reloaded after the columns screen whatever its result code, so even a
		// cancelled return refreshes.
		if (requestCode == REQ_COLUMNS) {
			refresh();
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQ_FILTER) {
			refresh();
			listview.setSelection(0);
		}else if(requestCode==REQ_BARCODE){
			barcodeReceived(data);

		}else if(requestCode==REQ_STAV){
			refresh();
		}else if(requestCode==REQ_COLUMNS){
			refresh();
		}
	}

	/**
	 * Returns when the barcode check gives null. Otherwise it selects the row if the card is in
	 * the filtered list, and opens the card even when it is not listed.
	 */
	private void barcodeReceived(Intent data) {
		final String checkid=Barcode.getKartaIdAndCheck(this,data,sql);
		if(checkid==null){
			return;
		}
		final int position=adapter.findPosition(checkid);
		if(position>=0){
			listview.setSelection(position);
		}
		stavOpen(checkid);

	}

	private StavListAdapter adapter;

	private void stavOpen(String id) {
		Intent i=new Intent(this, StavActivity.class);
		i.putExtra("id", id);
		// The "filter" extra is set to true, and a RESULT_OK return under REQ_STAV refreshes the
		// list.
		i.putExtra("filter", true);
		startActivityForResult(i, REQ_STAV);

	}

	/**
	 * The filter is loaded again from storage on every refresh, so changes saved by FilterActivity
	 * take effect. The title gets the filter's text after a comma, and any error is shown in a
	 * dialog.
	 */
	private void refresh() {
		try {
			filter.load(this);
			String title = getString(R.string.activity_verify);
			String ftext = filter.createUserText();
			if (!Utils.isEmpty(ftext)) {
				title += ", " + ftext;
			}
			getSupportActionBar().setTitle(title);

			adapter.reload();
		} catch (Throwable t) {
			Utils.showAsyncException(this, t);
		}
	}




	/**
	 * Holds the loaded rows, and reload replaces the whole list.
	 */
	public class StavListAdapter extends BaseAdapter {
		private List<RecStavExtend> listData = new ArrayList<RecStavExtend>();
		private final LayoutInflater layoutInflater;
		/**
		 * One buffer is reused by every getView call for building the state info text.
		 */
		private StringBuilder infoBuilder = new StringBuilder();


		public StavListAdapter(Activity activity) {
			layoutInflater = activity.getLayoutInflater();

		}

		public void reload() throws Exception {
			List<Column> columns = DbsUtils.loadColumns(VerifyActivity.this, COLUMNS_DEF_NAME, sql);
			listData = sql.loadStavy(columns,filter);
			notifyDataSetChanged();
		}

		/**
		 * Linear search by id that returns -1 when the card is not in the current list.
		 */
		public int findPosition(String id){
			for(int i=0;i<listData.size();i++){
				if(listData.get(i).id.equals(id)){
					return i;
				}
			}
			return -1;
		}


		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public RecStavExtend getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled: only a new view is inflated, and its five TextViews are
			// cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_verify, null);

				holder = new ViewHolder();
				holder.textId = (TextView) convertView.findViewById(R.id.textId);
				holder.textName = (TextView) convertView.findViewById(R.id.textName);
				holder.textCardInfo = (TextView) convertView.findViewById(R.id.textCardInfo);
				holder.textStavInfo = (TextView) convertView.findViewById(R.id.textStavInfo);
				holder.textStatus = (TextView) convertView.findViewById(R.id.textStatus);


				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RecStavExtend rec = listData.get(position);

			holder.textId.setText(rec.id);
			holder.textName.setText(rec.nazov);
			Utils.setTextOrHide(holder.textCardInfo, rec.info);

			// The id, name and card info take their colour from the retired flag, while the status
			// and state info take theirs from the state code.
			final int color = DbsUtils.getColorVyradene(rec.vyradene);
			holder.textId.setTextColor(color);
			holder.textName.setTextColor(color);
			holder.textCardInfo.setTextColor(color);

			holder.textStatus.setText(DbsUtils.getStatusText(rec.stav));

			final String stavInfoText = DbsUtils.createStavInfo(infoBuilder, rec.str, rec.mst, rec.zam, rec.notice);
			Utils.setTextOrHide(holder.textStavInfo, stavInfoText);

			holder.textStatus.setTextColor(DbsUtils.getColorStav(rec.stav));
			holder.textStavInfo.setTextColor(DbsUtils.getColorStav(rec.stav));

			return convertView;
		}


	}

	/**
	 * Caches the row's TextViews, so getView does not look them up again for a recycled view.
	 */
	private class ViewHolder {
		private TextView textId;
		private TextView textName;
		private TextView textCardInfo;
		private TextView textStavInfo;
		private TextView textStatus;
	}


}
