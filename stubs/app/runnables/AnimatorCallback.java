// r2core-stub
// Stand-in for the end listener of Material's StateListAnimator, merged into
// app.core.DispatchHolder (kind 12) by the shrinker: when the running animator ends it is cleared.
package app.runnables;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorCallback extends AnimatorListenerAdapter {
    public final int kind;
    public final app.core.DispatchHolder owner;

    public AnimatorCallback(int kind, app.core.DispatchHolder owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (owner.delegate == animator) {
            owner.delegate = null;
        }
    }
}
