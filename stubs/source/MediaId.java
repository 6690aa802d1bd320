package source;

/** Stands for Media3's MediaPeriodId. */
public final class MediaId {
    public Object uid;
    public int adGroupIndex = -1;

    public boolean isAd() {
        return adGroupIndex != -1;
    }
}
