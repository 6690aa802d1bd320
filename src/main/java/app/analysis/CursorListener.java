package app.analysis;

/**
 * Marker for the listener a SessionChartView reports cursor moves to; the chart reaches the
 * activity through the listener, so implementers take on no methods.
 */
public interface CursorListener {
}
