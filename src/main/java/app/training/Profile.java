/*
 * Holds one TileInfo result; getResult reads it while holding this object's lock.
 */
package app.training;

import app.listeners.ListenerBase;

import geo.TileInfo;

public final class Profile extends ListenerBase {

	public TileInfo result;

	public Profile(int flags) {
		super(flags);
	}

	/**
	 * @return the result
	 */
	public final synchronized TileInfo getResult() {
		return this.result;
	}

}
