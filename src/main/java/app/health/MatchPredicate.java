package app.health;

import java.util.function.Predicate;

import app.device.DeviceInfo2;

/**
 * Shrinker-merged list filter; the kind says what it matches. Kind 2: a DeviceInfo2 with the same
 * device id as the given one (the selected device, left out of the "all tracks" overlay).
 */
public final class MatchPredicate implements Predicate<Object> {
    public final int kind;
    public final Object value;

    public MatchPredicate(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            case 2:
                return ((DeviceInfo2) item).deviceId == ((DeviceInfo2) value).deviceId;
            default:
                throw new IllegalStateException("MatchPredicate kind " + kind);
        }
    }
}
