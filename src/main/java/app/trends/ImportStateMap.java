package app.trends;

/**
 * Maps each CoordinatorState ordinal to the status-line case: 1 hides the line, 2 to 4 show
 * progress (importing, calculating, working), 5 shows an error that can be tapped to retry; PAUSED
 * and WAITING stay 0 and show their text only.
 */
public final class ImportStateMap {
    public static final int[] coordinatorStateSwitchMap = new int[CoordinatorState.values().length];

    static {
        coordinatorStateSwitchMap[CoordinatorState.IDLE.ordinal()] = 1;
        coordinatorStateSwitchMap[CoordinatorState.IMPORTING.ordinal()] = 2;
        coordinatorStateSwitchMap[CoordinatorState.CALCULATING.ordinal()] = 3;
        coordinatorStateSwitchMap[CoordinatorState.WORKING.ordinal()] = 4;
        coordinatorStateSwitchMap[CoordinatorState.ERROR.ordinal()] = 5;
    }

    private ImportStateMap() {
    }
}
