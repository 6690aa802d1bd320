package app.ttml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Stands for Media3's TTML node tree. Subtitle parsing is not part of this app. */
public final class TimedTextNode {
    public String regionId;

    /**
     * Each method throws here; Media3's TtmlNode walks the tree to fill the given collection.
     */
    public void collectEventTimes(TreeSet times, boolean inherited) {
        throw new UnsupportedOperationException("TTML subtitles are not supported");
    }

    public void collectImages(long timeUs, String regionId, ArrayList out) {
        throw new UnsupportedOperationException("TTML subtitles are not supported");
    }

    public void collectText(long timeUs, boolean descendsPNode, String regionId, TreeMap out) {
        throw new UnsupportedOperationException("TTML subtitles are not supported");
    }

    public void applyStyles(long timeUs, Map globalStyles, HashMap regionMap, String regionId, TreeMap out) {
        throw new UnsupportedOperationException("TTML subtitles are not supported");
    }
}
