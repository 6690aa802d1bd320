// coreA-stub
// Stand-in for a mapsforge internal (obfuscated), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package org.mapsforge.map.util;

public interface b_2 {
    org.mapsforge.map.util.b_2 ABOVE_NORMAL = null;

}
