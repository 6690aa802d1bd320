package binaries;

import meta.VersionInfo;
import names.ClassKey;
import render.MultiTypeHandler;

/** Stands for kotlin-reflect's KotlinClassFinder; the found class is in the result's target. */
public interface BinaryLookup {
    MultiTypeHandler find(ClassKey classId, VersionInfo version);
}
