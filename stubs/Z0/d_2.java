package Z0;

/**
 * Stands for com.google.android.material.slider.BaseSlider as the shrunk slider listeners name
 * the slider they are handed (their a(d_2, float, boolean) bridge); the library calls the
 * listeners' onValueChange with the real slider instead.
 */
public interface d_2 {
}
