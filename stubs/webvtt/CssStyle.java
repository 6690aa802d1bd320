// coreA-stub
// Stand-in for the Media3 WebVTT parser, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package webvtt;

public class CssStyle {
    public Object targetId;

    public Object targetTag;

    public Object targetClasses;

    public Object targetVoice;

    public Object fontFamily;

    public Object hasFontColor;

    public Object hasBackgroundColor;

    public Object linethrough;

    public Object underline;

    public Object bold;

    public Object italic;

    public Object fontSizeUnit;

    public Object rubyPosition;

    public Object combineUpright;

    public Object fontColor;

    public Object backgroundColor;

    public Object fontSize;

}
