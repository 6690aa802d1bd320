// Stands for material's MaterialCheckable.OnCheckedChangeListener, the internal listener a
// ChipGroup's CheckableGroup sets on each chip.
package app.checkables;

public interface ChipHolder {
}
