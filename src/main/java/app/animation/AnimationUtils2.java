package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import app.util.StringJoiner;

/**
 * Shared interpolator instances; each is a single object reused by every caller.
 */
public abstract class AnimationUtils2 {
  public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
  public static final FastOutSlowInInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
  public static final LinearOutSlowInInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
  public static final FastOutLinearInInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
  public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

  /** Linear interpolation between {@code start} and {@code stop} */
  public static float lerp(float start, float stop, float amount) {
    return StringJoiner.addScaledDifference(stop, start, amount, start);
  }

  /**
   * Linear interpolation between {@code value} and {@code endValue} by {@code fraction}
   * restricted to a specific range.
   */
  public static float lerpWithRange(
      float value, float endValue, float startFraction, float endFraction, float fraction) {
    // A fraction at or before startFraction pins to value and one at or after endFraction pins to
    // endValue, so the division below only runs when endFraction > startFraction and never divides
    // by zero.
    if (fraction <= startFraction) {
      return value;
    }
    if (fraction >= endFraction) {
      return endValue;
    }
    // E.g. range 0.2..0.6 with fraction 0.4 maps to amount 0.5.
    return lerp(value, endValue, (fraction - startFraction) / (endFraction - startFraction));
  }

  /** Linear interpolation between {@code startValue} and {@code endValue} by {@code fraction}. */
  public static int lerpInt(float fraction, int startValue, int endValue) {
    // Only the delta is rounded; e.g. fraction 0.5 from 0 to 3 gives round(1.5) + 0 = 2.
    return Math.round(fraction * (endValue - startValue)) + startValue;
  }
}
