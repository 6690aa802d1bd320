/*
 * Keeps one MainActivity reference in a final field set at construction.
 */
package app.background;

import org.cydarel.paiesque.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
