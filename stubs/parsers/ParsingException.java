// coreA-stub
// Stand-in for Media3 parser exceptions, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package parsers;

public class ParsingException extends java.io.IOException {
}
