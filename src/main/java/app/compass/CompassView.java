/*
 * ImageView compass that rotates with the map bearing and fades out once it points north.
 * updateBearing shows and rotates the view while the bearing is off north. Near north, it posts
 * itself as a Runnable after 500 ms, and run() then fades alpha to 0 with a
 * CompassAnimatorListener of kind 0. The animator field holds the running fade, and each state
 * change cancels it first. setEnabled shows or hides the view immediately.
 */
package app.compass;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import app.view.DataStore;
import app.view.ViewCompatCache;

import org.maplibre.android.maps.e_2;
import org.maplibre.android.maps.i0;

public final class CompassView extends ImageView implements Runnable {
    public float bearing;
    public boolean trackingEnabled;
    public DataStore animator;
    public i0 mapHolder;
    public boolean mapLinked;

    public CompassView(Context context) {
        super(context);
    }

    public final boolean isNorthAligned() {
        // True only while trackingEnabled is set and the bearing is within 1 degree of north: 0.5,
        // -0.5 and 359.5 all pass, 2.0 does not.
        return this.trackingEnabled && (Math.abs((double) this.bearing) >= 359.0d || Math.abs((double) this.bearing) <= 1.0d);
    }

    /**
     * Nulling the field after cancel is what lets updateBearing's animator == null check schedule
     * a new fade.
     */
    public final void cancelAnimation() {
        DataStore dataStore = this.animator;
        if (dataStore != null) {
            dataStore.cancel();
        }
        this.animator = null;
    }

    public final void updateBearing(double bearing) {
        this.bearing = (float) bearing;
        if (isEnabled()) {
            // Off north, any pending fade is cancelled and full alpha restored before rotating, so
            // a fade in progress cannot hide a compass that should show.
            if (!isNorthAligned()) {
                cancelAnimation();
                setAlpha(1.0f);
                setVisibility(View.VISIBLE);
                if (this.mapLinked) {
                    ((e_2) this.mapHolder.b).a();
                }
                setRotation(this.bearing);
                return;
            }
            // The fade is only queued while the view is still shown and no fade is already
            // running; run() checks the bearing again when it fires.
            if (getVisibility() != View.INVISIBLE && this.animator == null) {
                postDelayed(this, 500);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only an enabled compass that is off north is shown; disabling, or enabling while at
        // north, hides it at once with alpha 0.
        if (enabled && !isNorthAligned()) {
            cancelAnimation();
            setAlpha(1.0f);
            setVisibility(View.VISIBLE);
            updateBearing(this.bearing);
            return;
        }
        cancelAnimation();
        setAlpha(0.0f);
        setVisibility(View.INVISIBLE);
    }

    public Drawable getCompassImage() {
        return getDrawable();
    }

    // Fades the compass out once it points north.
    @Override
    public final void run() {
        // The bearing may have moved during the 500 ms delay, so the check is repeated before
        // fading.
        if (isNorthAligned()) {
            i0 holder = this.mapHolder;
            // Clears mapLinked on the CompassView reachable through the holder, so updateBearing
            // skips its linked call until the flag is set again.
            CompassView compassView = holder.a.p;
            if (compassView != null) {
                compassView.mapLinked = false;
            }
            ((e_2) holder.b).b();
            cancelAnimation();
            // The hardware layer backs the alpha fade; the kind 0 listener resets the layer type
            // and sets INVISIBLE when the fade ends.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            DataStore animate = ViewCompatCache.animate(this);
            animate.setAlpha(0.0f);
            animate.setDuration(500L);
            this.animator = animate;
            animate.setListener(new CompassAnimatorListener(0, this));
        }
    }

    public void setCompassImage(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
