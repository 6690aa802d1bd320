/*
 * Declares no methods, so implementing it adds no obligations.
 */
package app.analysis;

public interface SessionCallback {

}
