// coreA-stub
// Stand-in for kotlin-reflect class descriptors (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package settings;

public interface HrvSettingsDialogTask {
    types.Variance getVariance();

}
