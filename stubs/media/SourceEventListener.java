// coreA-stub
// Stand-in for Media3 media-source events, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package media;

public interface SourceEventListener {
    void onLoadStarted(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, media.LoadData loadData);
    void onLoadCompleted(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, media.LoadData loadData);
    void onLoadCanceled(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, media.LoadData loadData);
    void onLoadError(int windowIndex, media.PeriodId periodId, media.LoadEventInfo loadInfo, media.LoadData loadData, java.io.IOException error, boolean wasCanceled);
    void onFormatChanged(int windowIndex, media.PeriodId periodId, media.LoadData loadData);
}
