// coreA-stub
// Stand-in for Media3 text encodings, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package charsets;

public interface TextEncodings {
    java.nio.charset.Charset DEFAULT = null;

}
