// coreA-stub
// Stand-in for mapsforge's PausableThread (org.mapsforge.map.util.PausableThread), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package org.mapsforge.map.util;

public abstract class c_2 extends Thread {
    public abstract b_2 c();

    public abstract void b() throws InterruptedException;

    public abstract boolean d();
}
