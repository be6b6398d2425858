/*
 * Lets the user edit four connection settings for the remote API. onCreate fills the fields from
 * DataSettings through load. The Save button runs save, which validates the fields, copies them
 * back, stores them with DataSettings.save and closes the screen. On invalid input the screen
 * stays open, and the offending field is passed to Utils.showAsyncNovalid.
 */
package sk.norbenex.majetok;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import sk.norbenex.majetok.data.DataSettings;

public class SettingsActivity extends Activity {

  /**
   * Holds the settings between load and save; this same object is written back, so any field this
   * screen does not touch keeps the value load gave it.
   */
  private final DataSettings dataSettings = new DataSettings();

  private EditText editApiClient;
  private EditText editApiPswd;
  private EditText editApiHost;
  private EditText editApiPort;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Any failure during setup, including a missing view, is reported through
    // Utils.showAsyncException instead of escaping onCreate.
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);
      Log.d("SettingsActivity", "Create");

      editApiClient = (EditText) findViewById(R.id.editApiClient);
      editApiPswd   = (EditText) findViewById(R.id.editApiPswd);
      editApiHost   = (EditText) findViewById(R.id.editApiHost);
      editApiPort   = (EditText) findViewById(R.id.editApiPort);

      Button btnSave = (Button) findViewById(R.id.btnSave);
      btnSave.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          save();
        }
      });

      load();
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }

  }

  private void load() {
    dataSettings.load(this);
    editApiClient.setText(dataSettings.apiClient);
    editApiPswd  .setText(dataSettings.apiPswd);
    editApiHost  .setText(dataSettings.apiHost);
    editApiPort  .setText(Integer.toString(dataSettings.apiPort));
  }


  /**
   * Checks the fields in screen order and stops at the first bad one. The port must come out of
   * Utils.intFromStr, called with fallback 0, as at least 1, so "0" is rejected.
   */
  private boolean validateApi() {
    if (Utils.isEmpty(editApiClient)) {
      return Utils.showAsyncNovalid(this, "Zadajte terminál", editApiClient);
    }
    if (Utils.isEmpty(editApiPswd)) {
      return Utils.showAsyncNovalid(this, "Zadajte heslo", editApiPswd);
    }
    if (Utils.isEmpty(editApiHost)) {
      return Utils.showAsyncNovalid(this, "Zadajte host", editApiHost);
    }
    if (Utils.intFromStr(editApiPort.getText(), 0) < 1) {
      return Utils.showAsyncNovalid(this, "Zadajte port", editApiPort);
    }
    return true;
  }


  private boolean save() {
    if (!validateApi()) return false;

    // The terminal name is stored upper-cased, so "ab1" is saved as "AB1"; the other values are
    // stored as typed.
    dataSettings.apiClient = editApiClient.getText().toString().toUpperCase();
    dataSettings.apiPswd   = editApiPswd  .getText().toString();
    dataSettings.apiHost   = editApiHost  .getText().toString();
    dataSettings.apiPort   = Utils.intFromStr(editApiPort.getText(), 0);
    dataSettings.save(this);

    finish();
    return true;
  }

}
