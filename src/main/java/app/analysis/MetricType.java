/*
 * Lists the five metric kinds the analysis code can refer to.
 */
package app.analysis;

public enum MetricType {
	HR,
	SPEED,
	HRV,
	ALT,
	DISTANCE
}
