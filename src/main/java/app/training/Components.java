/*
 * Creates one shared set of default Settings, Goal, Profile and a MapView2, building the map last
 * so that it receives the finished settings.
 */
package app.training;

public final class Components {

	public final Settings settings;

	public final Goal goal;

	public final Profile profile;

	public final MapView2 map;

	{
		final Settings defaults = new Settings(0);
		defaults.color = 0xffeeeeee;
		defaults.alpha = 179;
		defaults.fraction = 0.7f;
		defaults.tileSize = 256;
		defaults.padding = 64;
		defaults.density = 1f;
		// the tile size is a multiple of 64, at least 64
		defaults.tileSize = Math.max(64, Math.round(Settings.scale * 256f * 1f / 64) * 64);
		settings = defaults;
		final Goal initialGoal = new Goal(0);
		initialGoal.weight = 1.2;
		initialGoal.smoothed = true;
		goal = initialGoal;
		profile = new Profile(0);
		map = new MapView2(settings);
	}

}
