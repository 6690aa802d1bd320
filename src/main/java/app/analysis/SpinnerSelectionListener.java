/*
 * Spinner listener that links a list of preset strings to an EditText. Choosing the last entry
 * enables the field for custom input and keeps its text. Choosing any other entry disables the
 * field and fills it with that entry's text.
 */
package app.analysis;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
   public final ArrayList items;
   public final EditText customField;

   public SpinnerSelectionListener(ArrayList items, EditText customField) {
      this.items = items;
      this.customField = customField;
   }

   @Override
   public final void onItemSelected(AdapterView v, View ignored, int position, long id) {
      ArrayList items = this.items;
      // The last entry stands for a custom value typed into the field
      boolean show = position == items.size() - 1;
      this.customField.setEnabled(show);
      EditText editText = this.customField;
      if (!show) {
         // Items must be CharSequence values, since each one is cast before setText.
         editText.setText((CharSequence)items.get(position));
      }
   }

   @Override
   public final void onNothingSelected(AdapterView v) {
   }
}
