/*
 * Phases that the coordinator publishes in its state snapshots.
 */
package app.trends;

public enum CoordinatorState {
    IDLE, 
    IMPORTING, 
    CALCULATING, 
    WORKING, 
    PAUSED, 
    WAITING, 
    ERROR;
}
