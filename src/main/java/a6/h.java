package a6;

import app.trends.DataManager;

/**
 * Shrinker-merged UI runnable. Kind 19 shows on the Trends status line that the setup assistant's
 * choices are being applied.
 */
public final class h implements Runnable {
    public final int kind;
    public final Object target;

    public h(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            default: {
                ((DataManager) target).showStatus("Applying the setup…", 0, 0, null);
                break;
            }
        }
    }
}
