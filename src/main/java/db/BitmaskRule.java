package db;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature characteristic read from a sensor: the bit mask and which profile it belongs to
 * (1 CSC Feature 0x2A5C, 2 RSC Feature 0x2A54, 3 Cycling Power Feature 0x2A65). Bit i names
 * the i-th entry of the profile's table, as in ExportUtils.describeFeatures.
 */
public final class BitmaskRule {
    public static final String[] CSC_FEATURES = {
        "wheel revolution data",
        "crank revolution data",
        "multiple sensor locations"
    };
    public static final String[] RSC_FEATURES = {
        "instantaneous stride length",
        "total distance",
        "walking or running status",
        "calibration procedure",
        "multiple sensor locations"
    };
    public static final String[] CYCLING_POWER_FEATURES = {
        "pedal power balance",
        "accumulated torque",
        "wheel revolution data",
        "crank revolution data",
        "extreme magnitudes",
        "extreme angles",
        "top and bottom dead spot angles",
        "accumulated energy",
        "offset compensation indicator",
        "offset compensation",
        "measurement content masking",
        "multiple sensor locations",
        "crank length adjustment",
        "chain length adjustment",
        "chain weight adjustment",
        "span length adjustment",
        "sensor measurement context",
        "instantaneous measurement direction",
        "factory calibration date",
        "enhanced offset compensation"
    };

    public final int mask;
    public final int kind;

    public BitmaskRule(int mask, int kind) {
        this.mask = mask;
        this.kind = kind;
    }

    public String describe() {
        String[] names = kind == 1 ? CSC_FEATURES : kind == 2 ? RSC_FEATURES : CYCLING_POWER_FEATURES;
        List<String> enabled = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if ((mask & 1 << i) != 0) enabled.add(names[i]);
        }
        return enabled.isEmpty() ? "No optional features" : String.join(", ", enabled);
    }
}
