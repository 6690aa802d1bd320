// Stands for androidx's RecyclerView as the child helper merged into app.core.ContentHelper
// (kind 16) calls its shrunk members: I (holder of a child view), b (attachViewToParent), c
// (detachViewFromParent), y (exceptionLabel), L (isComputingLayout) and x0 (holders whose
// accessibility importance is applied after layout).
package w3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    static final WeakHashMap<View, g1_2> holders = new WeakHashMap<>();

    public final ArrayList<g1_2> x0 = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public static g1_2 I(View child) {
        return child == null ? null : holders.get(child);
    }

    public static void b(RecyclerView parent, View child, int index, ViewGroup.LayoutParams params) {
        parent.attachViewToParent(child, index, params);
    }

    public static void c(RecyclerView parent, int index) {
        parent.detachViewFromParent(index);
    }

    public String y() {
        return " " + super.toString() + ", adapter:" + getAdapter() + ", layout:" + getLayoutManager() + ", context:" + getContext();
    }

    public boolean L() {
        return isComputingLayout();
    }
}
