// coreA-stub, shaped by r2core
// Stand-in for ZXing's RSS-expanded DecodedNumeric (b new position, c first digit, d second
// digit), merged into app.core.ContentHelper by the shrinker.
package s7;

public class j_2 {
    public final int b;
    public final int c;
    public final int d;

    public j_2(int p0, int p1, int p2) {
        this.b = p0;
        this.c = p1;
        this.d = p2;
    }
}
