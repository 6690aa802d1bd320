/*
 * Static pass-through helpers for platform mindfulness session records: one creates a builder from
 * metadata, start and end instants and an int session type, and the others set zone offsets, title
 * and notes on that builder. Each setter only forwards the value and returns nothing.
 */
package app.health.mindfulness;

import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.MindfulnessSessionRecord;

import java.time.Instant;
import java.time.ZoneOffset;

public abstract class MindfulnessRecordBuilders {
    /**
     * Has an empty body; calling it has no effect.
     */
    public static void noOp() {
    }

    /**
     * The int is handed to the builder constructor as the session type, after the start and end
     * instants.
     */
    public static MindfulnessSessionRecord.Builder newSessionBuilder(Metadata metadata, Instant instant, Instant instant2, int i) {
        return new MindfulnessSessionRecord.Builder(metadata, instant, instant2, i);
    }

    public static void setEndZoneOffset(MindfulnessSessionRecord.Builder builder, ZoneOffset zoneOffset) {
        builder.setEndZoneOffset(zoneOffset);
    }

    public static void setNotes(MindfulnessSessionRecord.Builder builder, String str) {
        builder.setNotes(str);
    }

    public static void setStartZoneOffset(MindfulnessSessionRecord.Builder builder, ZoneOffset zoneOffset) {
        builder.setStartZoneOffset(zoneOffset);
    }

    public static void setTitle(MindfulnessSessionRecord.Builder builder, String str) {
        builder.setTitle(str);
    }
}
