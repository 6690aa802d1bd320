package Z0;

import com.google.android.material.slider.Slider;

/**
 * Stands for com.google.android.material.slider.Slider.OnChangeListener: b is onValueChange; a is
 * the shrunk BaseOnChangeListener bridge, which hands on to b.
 */
public interface g extends Slider.OnChangeListener {
    void b(Slider slider, float value, boolean fromUser);

    default void a(d_2 slider, float value, boolean fromUser) {
        b((Slider) slider, value, fromUser);
    }

    @Override
    default void onValueChange(Slider slider, float value, boolean fromUser) {
        b(slider, value, fromUser);
    }
}
