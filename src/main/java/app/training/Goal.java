/*
 * Holds a map window, a weight and a smoothing flag on a listener base.
 */
package app.training;

import app.listeners.ListenerBase;

import geo.MapModel;

public final class Goal extends ListenerBase {

	public MapModel window;

	public double weight;

	public boolean smoothed;

	public Goal(int flags) {
		super(flags);
	}

}
