// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) effect texture list, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.textures;

import java.util.ArrayList;

public class TextureBatch {
    public final ArrayList items = new ArrayList();
    public int count;

    public Object get(int index) {
        return items.get(index);
    }
}
