// recording-stub
// Stand-in for the library enum (a popup/arrow direction) whose switch map the shrinker left as
// app.ui.dirmap.DirectionSwitchMap. Only the constants that switch map names; nothing in the app
// switches over it.
package app.layout;

public enum Direction {
    AUTO, AUTO_DOWN, RIGHT, LEFT, UP, DOWN
}
