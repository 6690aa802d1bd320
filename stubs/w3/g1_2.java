// Stands for RecyclerView's ViewHolder as the child helper merged into app.core.ContentHelper
// (kind 16) reads it: itemView (a), flags (j), saved accessibility importance (p), pending
// importance (q); j() is "temporarily detached" (flag 256), o() "ignored" (flag 128), a(flags)
// adds flags.
package w3;

import android.view.View;

public class g1_2 {
    public final View a;
    public int j;
    public int p;
    public int q = -1;

    /** The holder of itemView; RecyclerView.I finds it again from the view. */
    public g1_2(View itemView) {
        this.a = itemView;
        RecyclerView.holders.put(itemView, this);
    }

    public boolean j() {
        return (j & 256) != 0;
    }

    public boolean o() {
        return (j & 128) != 0;
    }

    public void a(int flags) {
        j |= flags;
    }

    @Override
    public String toString() {
        return "ViewHolder{" + Integer.toHexString(hashCode()) + " flags=" + j + "}";
    }
}
