package zones;

/**
 * A heart-rate range: resting and max HR of a profile, or, as zone() returns it, the low bpm in
 * restingHr and the high bpm in maxHr.
 */
public final class HrRange {
    public int restingHr;
    public int maxHr;

    /**
     * The zone between two fractions of the heart-rate reserve (Karvonen): resting + round(fraction
     * * (max - resting)). With 60/180, 0.5 to 0.59 gives 120-131.
     */
    public HrRange zone(double lowFraction, double highFraction) {
        int reserve = this.maxHr - this.restingHr;
        HrRange range = new HrRange();
        range.restingHr = this.restingHr + (int) Math.round(reserve * lowFraction);
        range.maxHr = this.restingHr + (int) Math.round(reserve * highFraction);
        return range;
    }
}
