/*
 * Runs beside one MapView2, moving its center a share of the way on each call while steps remain,
 * and easing its scale linearly from start to start + delta over 250 ms. MapView2.setZoom fills
 * start, delta, startTime, endTime and running, then wakes this object.
 */
package app.training;

import org.mapsforge.map.util.b_2;
import org.mapsforge.map.util.c_2;

import projection.MapProjection;

/** Moves and zooms a {@link MapView2} step by step in the background. */
public final class ZoomAnimator extends c_2 {

	public boolean running;

	public long endTime;

	public long startTime;

	public int steps;

	public final MapView2 view;

	public double delta;

	public double start;

	public ZoomAnimator(final MapView2 view) {
		this.view = view;
	}

	@Override
	public final b_2 c() {
		return b_2.ABOVE_NORMAL;
	}

	@Override
	public final void b() throws InterruptedException {
		final MapView2 view = this.view;
		if (this.steps != 0) {
			final double dy = MapProjection.pixelY(view.centerY, 0);
			final double dx = MapProjection.pixelX(view.centerX, 0);
			final double moveX = Math.abs(0 - dy) / this.steps;
			final double moveY = Math.abs(0 - dx) / this.steps;
			final double dirx = Math.signum(dy - 0);
			final double diry = Math.signum(dx - 0);
			this.steps--;
			view.moveBy(dirx * moveX, diry * moveY, (byte) 0, true);
		}
		if (this.running) {
			if (System.currentTimeMillis() >= this.endTime) {
				this.running = false;
				view.setScale(this.start + this.delta * 1);
				view.setTarget(null);
			} else {
				// The elapsed fraction of the 250 ms; after 125 ms it is 0.5, which gives a scale
				// of start + delta / 2.
				final float input = (System.currentTimeMillis() - this.startTime) / (float) 250;
				view.setScale(this.start + this.delta * input);
			}
		}
		// 1000 / 64 is integer division, so each pause lasts 15 ms.
		sleep(1000 / 64);
	}

	@Override
	public final boolean d() {
		return this.steps > 0 || this.running;
	}

}
