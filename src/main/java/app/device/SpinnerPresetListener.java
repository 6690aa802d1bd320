/*
 * Click listener that moves two spinners to a fixed preset chosen by kind. Kind 0 selects
 * positions 4 and 0, kind 1 selects 9 and 2, and any other kind selects 1 and 2. Positions are
 * adapter indices, so each spinner's adapter must have enough entries.
 */
package app.device;

import android.view.View;
import android.widget.Spinner;

import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Applies preset selections to a pair of spinners.
 */
public final class SpinnerPresetListener implements View.OnClickListener {

  public final int kind;
  public final Spinner primarySpinner;
  public final Spinner secondarySpinner;

  public SpinnerPresetListener(Spinner primarySpinner, Spinner secondarySpinner, int kind) {
    this.kind = kind;
    this.primarySpinner = primarySpinner;
    this.secondarySpinner = secondarySpinner;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        int count4 = RecordingActivity.REQUEST_CODE;
        this.primarySpinner.setSelection(4);
        this.secondarySpinner.setSelection(0);
        break;
      case 1:
        int count3 = RecordingActivity.REQUEST_CODE;
        this.primarySpinner.setSelection(9);
        // Only this preset allows a null secondary spinner; in that case it sets just the primary
        // one.
        if (this.secondarySpinner != null) this.secondarySpinner.setSelection(2);
        break;
      default:
        int count2 = RecordingActivity.REQUEST_CODE;
        this.primarySpinner.setSelection(1);
        this.secondarySpinner.setSelection(2);
        break;
    }
  }
}
