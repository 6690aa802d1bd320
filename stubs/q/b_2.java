// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package q;

public class b_2 extends android.graphics.drawable.Drawable {
    public float a;
    public float e;
    public boolean f;
    public boolean g;

    public void b(android.content.res.ColorStateList color) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void draw(android.graphics.Canvas canvas) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(android.graphics.ColorFilter filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        throw new UnsupportedOperationException();
    }
}
