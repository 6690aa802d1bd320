// coreA-stub
// Stand-in for Kotlin reflection descriptor implementations (kotlin-reflect), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package descriptorimpl;

public interface PackageFragmentDescriptorImpl {
    // Called by app/core/AppUtils.kt (kotlin-stub).
    default names.QualifiedName getFqName() {
        throw new UnsupportedOperationException();
    }
}
