package app.share;

/**
 * The Trends chart settings stored by ShareJsonBuilder: the method (1 LT-TRIMP, 2 Banister,
 * 3 iTRIMP, 4 PAI-like), the end of the shown date range, its length in days, and the layer flags.
 */
public final class ChartSettings {
    public final int trimpMethod;
    public final int dateRangeEnd;
    public final int duration;
    public final boolean layerTrimp;
    public final boolean layerAcwrPol;
    public final boolean layerIntensity;
    public final boolean layer7Day;
    public final boolean layerRhrDaily;
    public final boolean layerRhrTrends;
    public final boolean layerHrvDaily;
    public final boolean layerHrvTrends;
    public final boolean showPaiTimeLine;
    // The legend task (app.device.LegendTask) reads the layer flags under these names.
    public final boolean showDailyTrimp, showAcwr, showIntensity, showRolling;
    public final boolean showRhr, showRhrDetails, showHrv, showHrvDetails;

    public ChartSettings(int trimpMethod, int dateRangeEnd, int duration, boolean layerTrimp,
                         boolean layerAcwrPol, boolean layerIntensity, boolean layer7Day,
                         boolean layerRhrDaily, boolean layerRhrTrends, boolean layerHrvDaily,
                         boolean layerHrvTrends, boolean showPaiTimeLine) {
        this.trimpMethod = trimpMethod;
        this.dateRangeEnd = dateRangeEnd;
        this.duration = duration;
        this.layerTrimp = layerTrimp;
        this.layerAcwrPol = layerAcwrPol;
        this.layerIntensity = layerIntensity;
        this.layer7Day = layer7Day;
        this.layerRhrDaily = layerRhrDaily;
        this.layerRhrTrends = layerRhrTrends;
        this.layerHrvDaily = layerHrvDaily;
        this.layerHrvTrends = layerHrvTrends;
        this.showPaiTimeLine = showPaiTimeLine;
        this.showDailyTrimp = layerTrimp;
        this.showAcwr = layerAcwrPol;
        this.showIntensity = layerIntensity;
        this.showRolling = layer7Day;
        this.showRhr = layerRhrDaily;
        this.showRhrDetails = layerRhrTrends;
        this.showHrv = layerHrvDaily;
        this.showHrvDetails = layerHrvTrends;
    }
}
