/*
 * A TextView subclass that only exposes a context-taking constructor.
 */
package app.analysis;

import android.content.Context;
import android.widget.TextView;

public final class PlainTextView extends TextView {
    public PlainTextView(Context context) {
        super(context);
    }
}
