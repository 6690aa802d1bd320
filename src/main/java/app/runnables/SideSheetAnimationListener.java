package app.runnables;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.sheet.DateUtils2;

import app.animation.AnimationUtils2;

/** Animation listener that updates the margin on the side sheet during animation. */
public final class SideSheetAnimationListener implements ValueAnimator.AnimatorUpdateListener {
  public final ViewGroup.MarginLayoutParams params;
  public final  int startMargin;
  public final SideSheetBehavior sheet;
  public final View view;

  public SideSheetAnimationListener(SideSheetBehavior sheet, ViewGroup.MarginLayoutParams params, int startMargin, View view) {
    this.sheet=sheet;
    this.params = params;
    this.startMargin=startMargin;
    this.view=view;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    DateUtils2 delegate= this.sheet.a;
    // The margin runs from startMargin down to 0; e.g. start 200 at fraction 0.25 gives 150. The
    // delegate writes it to the edge-specific side.
    int margin=AnimationUtils2.lerpInt(animation.getAnimatedFraction(), this.startMargin, 0);
    delegate.setMargin(this.params, margin);
    // Assigning layout-param fields directly does not relayout, so a layout is requested each
    // frame.
    this.view.requestLayout();
  }
}
