// Stands for material's MaterialButtonToggleGroup.OnButtonCheckedListener (the name the shrinker
// gave it in ToggleGroupListener).
package app.toggles;

public interface ToggleCallback extends com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener {
}
