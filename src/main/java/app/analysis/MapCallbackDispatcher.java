package app.analysis;

import app.core.MapViewHolder;

public final class MapCallbackDispatcher implements org.maplibre.android.maps.Style.OnStyleLoaded {
    public final int kind;
    public final Object target;

    public MapCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onStyleLoaded(org.maplibre.android.maps.Style style) {
        // Kind 0 needs a MapHelper target and any other kind a MapViewHolder; a mismatched pair
        // throws ClassCastException.
        switch (kind) {
            case 0:
                ((MapHelper) target).activateLocationComponent(style);
                break;
            default:
                ((MapViewHolder) target).handle(style);
                break;
        }
    }
}
