/*
 * Function whose behaviour is picked by kind. Kinds 0 to 3 ignore their Long argument and return a
 * new empty list, which suits a per-key list factory. Any other kind converts a HeartRateSample
 * into a SampleEntity.
 */
package app.csv;

import app.health.model.HeartRateSample;
import app.health.model.SampleEntity;

import java.util.ArrayList;
import java.util.function.Function;

public final class SampleMapper implements Function {
    public final int kind;

    public SampleMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0: {
                // The cast throws ClassCastException if the argument is not a Long, even though
                // the key is unused.
                Long key = (Long) obj;
                return new ArrayList();
            }
            case 1: {
                Long key = (Long) obj;
                return new ArrayList();
            }
            case 2: {
                Long key = (Long) obj;
                return new ArrayList();
            }
            case 3: {
                Long key = (Long) obj;
                return new ArrayList();
            }
            default: {
                // Every kind outside 0 to 3 lands here, so the argument must be a HeartRateSample.
                HeartRateSample sample = (HeartRateSample) obj;
                return new SampleEntity(sample.timestamp, sample.deviceId, sample.value);
            }
        }
    }
}
