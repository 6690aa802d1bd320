// coreA-stub
// Stand-in for a library thread factory, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package ub;

public interface a_2 extends java.util.concurrent.ThreadFactory {
}
