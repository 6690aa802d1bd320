package util;

/** Stands for a pair of status values (Android's Pair). */
public final class StatusPair {
    public final Object first;
    public final Object second;

    public StatusPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
