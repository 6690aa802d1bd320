// coreA-stub
// Stand-in for Kotlin metadata protobuf enums, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package proto;

public interface NumberedEnum {
    int getNumber();

}
