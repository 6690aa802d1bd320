/*
 * Enumerates four TRIMP calculation methods: LT_TRIMP, BANISTER, ITRIMP and PAI.
 */
package app.chart2;

public enum TrimpMethod {
    LT_TRIMP,
    BANISTER,
    ITRIMP,
    PAI
}
