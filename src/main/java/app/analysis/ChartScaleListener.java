/*
 * Pinch-zoom listener shared by two views, chosen by kind. Kind 0 drives a SessionChartView by
 * changing its zoom and pan offset so the touched point stays fixed, and marks the view as scaling
 * between begin and end. Any other kind scales a ZoomableImageView's matrix between 1x and 5x
 * around the focus point.
 */
package app.analysis;

import android.view.ScaleGestureDetector;
import android.view.View;

import app.heartrate.ui.ZoomableImageView;
import org.cydarel.paiesque.analysis.SessionChartView;

public final class ChartScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	public final int kind;
	public final View target;

	public ChartScaleListener(View target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
    public final boolean onScale(ScaleGestureDetector detector) {
		// detector.getScaleFactor() returns how much the pinch scaled since the last event
		switch (kind) {
			case 0:
				float focusX = detector.getFocusX() - ((SessionChartView)target).padding;
				float zoom = ((SessionChartView)target).zoom;
				// centerT is the chart coordinate under the fingers before zooming. Example:
				// focusX 300, panOffset -100, zoom 2 gives centerT 200; after zooming to 3 the new
				// pan is 300 - 200*3 = -600+300 = -300, and (300+300)/3 is again 200.
				float centerT = (focusX - ((SessionChartView)target).panOffset) / zoom;
				zoom = ((SessionChartView)target).zoom;
				float value = detector.getScaleFactor();
				((SessionChartView)target).zoom = zoom * value;
				// Maximum zoom: one minute per view width, or 200 when the duration is unknown
				zoom = ((SessionChartView)target).durationMs <= 0 ? 200 : (float)((SessionChartView)target).durationMs / 60000.0F;
				value = ((SessionChartView)target).zoom;
				((SessionChartView)target).zoom = Math.max(1.0F, Math.min(zoom, value));
				zoom = ((SessionChartView)target).zoom;
				// Keep the point under the focus fixed while zooming
				((SessionChartView)target).panOffset = focusX - centerT * zoom;
				((SessionChartView)target).clampPan();
				((SessionChartView)target).invalidate();
				break;
			default:
				float scaleFactor = detector.getScaleFactor();
				float x = detector.getFocusX();
				float y = detector.getFocusY();

				float currentScale = ((ZoomableImageView)target).getCurrentScale();
				// The target scale is clamped to 1..5, and only the ratio to the current scale is
				// applied. Example: current 4 with factor 1.5 would reach 6, so the scale becomes
				// 5 and the matrix is scaled by 1.25.
				float newScale = Math.max(1.0f, Math.min(5.0f, currentScale * scaleFactor));
				float actualScaleDelta = newScale / currentScale;

				((ZoomableImageView)target).suppMatrix.postScale(
					actualScaleDelta,
					actualScaleDelta,
					x,
					y
				);

				((ZoomableImageView)target).centerAndClamp();
		}

			// Returning true marks the event as handled, so the detector measures the next scale
			// factor from this event instead of adding up movement.
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			switch (kind) {
				// Returning true lets the gesture continue; the scaling flag stays set until
				// onScaleEnd clears it.
				case 0:
              ((SessionChartView)target).scaling = true;
              break;
				default:
					return super.onScaleBegin(detector);
			}

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			switch (kind) {
				case 0:
					((SessionChartView)target).scaling = false;
					break;
				default:
					super.onScaleEnd(detector);
				}
		}
}
