// coreA-stub
// Stand-in for Media3 diagnostics logging, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package diagnostics;

public interface DiagnosticLogger {
}
