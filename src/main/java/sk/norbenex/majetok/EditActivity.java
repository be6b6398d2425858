/*
 * Shows a card's id with four fields filled from the start intent's extras "str", "mst", "zam" and
 * "notice". The OK button sends the current texts back under the same names, sets RESULT_OK and
 * finishes. A screen closed any other way returns the platform's default RESULT_CANCELED with no
 * data. Any error while creating is passed to Utils.showAsyncException instead of being thrown.
 */
package sk.norbenex.majetok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits the stredisko, miesto, zamestnanec and poznámka of a card's state; confirming returns
 * them with RESULT_OK under the extra names they came in.
 */
public class EditActivity extends AppCompatActivity {

  /**
   * The four fields are kept so save can read their texts after creation.
   */
  private EditText editStr;
  private EditText editMst;
  private EditText editZam;
  private EditText editNotice;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_edit);
      Log.d("EditActivity", "Create");

      // The id is only displayed; it is not among the extras returned by save.
      Bundle extras = getIntent().getExtras();
      ((TextView) findViewById(R.id.textId)).setText(extras.getString("id"));
      editStr    = (EditText) findViewById(R.id.editStr);
      editMst    = (EditText) findViewById(R.id.editMst);
      editZam    = (EditText) findViewById(R.id.editZam);
      editNotice = (EditText) findViewById(R.id.editNotice);
      // Only on the first create: a recreated screen keeps what was typed.
      if (savedInstanceState == null) {
        editStr   .setText(extras.getString("str"));
        editMst   .setText(extras.getString("mst"));
        editZam   .setText(extras.getString("zam"));
        editNotice.setText(extras.getString("notice"));
      }

      ((Button) findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Returns right away, with no check of the typed values.
          save();
        }
      });
    }
    catch (Throwable t) {
      Utils.showAsyncException(this, t);
    }
  }

  private void save() {
    Intent intent = new Intent();
    // getText().toString() gives "" for an empty field, so the caller gets empty strings, never
    // null.
    intent.putExtra("str"   , editStr   .getText().toString());
    intent.putExtra("mst"   , editMst   .getText().toString());
    intent.putExtra("zam"   , editZam   .getText().toString());
    intent.putExtra("notice", editNotice.getText().toString());
    setResult(RESULT_OK, intent);
    finish();
  }
}
