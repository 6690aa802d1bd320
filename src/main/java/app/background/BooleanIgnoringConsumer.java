/*
 * Consumer that takes a Boolean result and discards it; the cast throws ClassCastException for a
 * non-Boolean argument, while null passes.
 */
package app.background;

import java.util.function.Consumer;

import org.cydarel.paiesque.MainActivity;

public final class BooleanIgnoringConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        Boolean ignored = (Boolean) obj;
        int[] menuItemIds = MainActivity.menuItemIds;
    }
}
