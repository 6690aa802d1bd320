/*
 * Holds the app's version numbers as a copy of the ints given, with VERSION set to 1, 0, 7.
 */
package app.version;

import java.util.Arrays;

import metadata.version.a_2;

public final class AppVersion extends a_2
{
	public static final AppVersion VERSION = new AppVersion(1, 0, 7);

	static
	{
		new AppVersion();
	}

	public AppVersion(int... ints)
	{
		super(Arrays.copyOf(ints, ints.length));
	}
}
