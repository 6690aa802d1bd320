package app.subtitle;

import java.util.ArrayList;

/** Stands for Media3's text Subtitle: event times and the cues shown at a time. */
public interface CueTimeline {
    int findIndex(long timeUs);

    long getTimestampAt(int index);

    int size();

    ArrayList buildItems(long timeUs);
}
