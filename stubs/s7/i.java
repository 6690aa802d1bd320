// coreA-stub, shaped by r2core
// Stand-in for ZXing's RSS-expanded DecodedInformation (b new position, c decoded text, d
// leftover digit, e whether there is one), merged into app.core.ContentHelper by the shrinker.
package s7;

public class i {
    public final int b;
    public final String c;
    public final int d;
    public final boolean e;

    public i(int p0, java.lang.String p1) {
        this.b = p0;
        this.c = p1;
        this.d = 0;
        this.e = false;
    }

    public i(int p0, int p1, java.lang.String p2) {
        this.b = p0;
        this.c = p2;
        this.d = p1;
        this.e = true;
    }
}
