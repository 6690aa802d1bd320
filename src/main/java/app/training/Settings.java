/*
 * Holds six display values plus one class-wide scale factor; equals and hashCode cover the six
 * instance fields but never the static scale.
 */
package app.training;

import app.listeners.ListenerBase;

public final class Settings extends ListenerBase {
	/** Scale factor applied to the density and to the tile size. */
	public static float scale = 1f;

	public int color;

	public int alpha;

	public float fraction;

	public int tileSize;

	public int padding;

	public float density;

	public Settings(int flags) {
		super(flags);
	}

	/**
	 * @return the color
	 */
	public final synchronized int getColor() {
		return this.color;
	}

	/**
	 * @return the scaledDensity
	 */
	public final synchronized float getScaledDensity() {
		// Because scale is static, changing it changes every instance's result; for example,
		// density 1 and scale 2 give 2.
		return this.density * scale;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Settings))
			return false;
		final Settings other = (Settings) obj;
		if (this.color != other.color)
			return false;
		if (this.alpha != other.alpha)
			return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, so equals agrees
		// with the hash below.
		if (Float.floatToIntBits(this.fraction) != Float.floatToIntBits(other.fraction))
			return false;
		if (this.tileSize != other.tileSize)
			return false;
		if (this.padding != other.padding)
			return false;
		return Float.floatToIntBits(this.density) == Float.floatToIntBits(other.density);
	}

	@Override
	public final int hashCode() {
		// The hash uses the same six fields as equals, so equal settings always get equal hashes.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + this.color;
		// an empty slot between color and alpha
		result = PRIME * result;
		result = PRIME * result + this.alpha;
		result = PRIME * result + Float.floatToIntBits(this.fraction);
		result = PRIME * result + this.tileSize;
		result = PRIME * result + this.padding;
		return PRIME * result + Float.floatToIntBits(this.density);
	}

	/**
	 * @return the tileSize
	 */
	public final synchronized int getTileSize() {
		return this.tileSize;
	}

}
