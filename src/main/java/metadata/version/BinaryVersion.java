/*
 * Holds a version made of integer components, with the first three exposed as major, minor and
 * patch (-1 when absent) and the rest kept in a list. Equality and hashing use those three fields
 * plus the list, isAtLeast compares the first three only, and toString joins the raw array.
 */
package metadata.version;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.EmptyList;
import collections.IntArrayList;
import collections.SubList;

import java.util.List;

import runtime.Checks;

public abstract class BinaryVersion {

    public final int major;
    public final int minor;
    public final int patch;

    /**
     * No components leaves major, minor and patch at -1, and toString gives "unknown". Up to three
     * components leave the rest list empty, and more than 1024 throw.
     */
    public BinaryVersion(int... numbers) {
        Checks.checkNotNullParameter(numbers, "numbers");
        this.numbers = numbers;
        Integer majorNumber = ArrayUtils.getOrNull(numbers, 0);
        major = majorNumber != null ? majorNumber.intValue() : -1;
        Integer minorNumber = ArrayUtils.getOrNull(numbers, 1);
        minor = minorNumber != null ? minorNumber.intValue() : -1;
        Integer patchNumber = ArrayUtils.getOrNull(numbers, 2);
        patch = patchNumber != null ? patchNumber.intValue() : -1;
        List list;
        if (numbers.length > 3) {
            if (numbers.length > 1024) {
                throw new IllegalArgumentException("BinaryVersion with length more than 1024 are not supported. Provided length "
                        + numbers.length + ".");
            }
            // Components from index 3 on: 1.2.3.4.5 leaves [4, 5].
            list = CollectionUtils.toList(new SubList(new IntArrayList(numbers), 3, numbers.length));
        } else {
            list = EmptyList.INSTANCE;
        }
        remaining = list;
    }

    /**
     * Kept as the array passed in; only toString reads it after construction.
     */
    public final int[] numbers;

    @Override
    public final boolean equals(Object o) {
        // Needs the same runtime class, so two subclasses with equal numbers are not equal.
        if (o != null && getClass().equals(o.getClass())) {
            BinaryVersion binaryVersion = (BinaryVersion) o;
            return major == binaryVersion.major &&
                    minor == binaryVersion.minor &&
                    patch == binaryVersion.patch &&
                    Checks.areEqual(remaining, binaryVersion.remaining);
        }
        return false;
    }

    /**
     * Check whether this version is at least [requiredMajor].[requiredMinor].[requiredPatch].
     */
    public final boolean isAtLeast(int requiredMajor, int requiredMinor, int requiredPatch) {
        // Compares major, then minor, then patch, and ignores the rest list. 1.4.0 against 1.3.9
        // returns true at the minor step, and an absent component (-1) ranks below 0.
        if (major > requiredMajor) {
            return true;
        }
        if (major < requiredMajor) {
            return false;
        }
        if (minor > requiredMinor) {
            return true;
        }
        if (minor < requiredMinor) {
            return false;
        }
        return patch >= requiredPatch;
    }

    @Override
    public final int hashCode() {
        // Comes to major * 32 + minor, then result * 32 + patch, and finally rest-list hash +
        // result2 * 32; int overflow wraps.
        int result = major * 31 + minor + major;
        int result2 = result * 31 + patch + result;
        return remaining.hashCode() + result2 * 31 + result2;
    }

    @Override
    public final String toString() {
        StringBuilder string = new StringBuilder();
        for (int v : numbers) {
            // Output stops at the first -1: [1, 2, 3] gives "1.2.3", while [1, -1, 3] gives "1".
            if (v == -1) break;
            if (string.length() > 0) {
                string.append(".");
            }
            string.append(v);
        }
        return string.length() > 0 ? string.toString() : "unknown";
    }

    public final List remaining;
}
