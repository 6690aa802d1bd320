package binaries;

import meta.VersionInfo;
import names.ClassKey;

/** Stands for kotlin-reflect's KotlinClassFinder; the found class is in the result's target. */
public interface BinaryLookup {
    FoundClass find(ClassKey classId, VersionInfo version);
}
