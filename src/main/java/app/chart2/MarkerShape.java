/*
 * Shapes that MarkerSpan can draw as an inline legend marker.
 */
package app.chart2;

public enum MarkerShape {
    LINE,
    CIRCLE_MARKER,
    SQUARE_MARKER
}
