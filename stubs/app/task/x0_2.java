// coreA-stub, shaped by r2core
// Stand-in for RecyclerView's ChildHelper.Bucket (a bit list: z insert, B remove, w ones before,
// y get), merged into app.core.ContentHelper by the shrinker.
package app.task;

import java.util.BitSet;

public class x0_2 {
    private BitSet bits = new BitSet();

    public x0_2(int p0) {
    }

    public void z(int p0, boolean p1) {
        BitSet shifted = bits.get(0, p0);
        for (int i = bits.nextSetBit(p0); i >= 0; i = bits.nextSetBit(i + 1)) shifted.set(i + 1);
        if (p1) shifted.set(p0);
        bits = shifted;
    }

    public void B(int p0) {
        BitSet shifted = bits.get(0, p0);
        for (int i = bits.nextSetBit(p0 + 1); i >= 0; i = bits.nextSetBit(i + 1)) shifted.set(i - 1);
        bits = shifted;
    }

    public int w(int p0) {
        return bits.get(0, p0).cardinality();
    }

    public boolean y(int p0) {
        return bits.get(p0);
    }
}
