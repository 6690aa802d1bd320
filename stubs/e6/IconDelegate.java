// Stands for a Material TextInputLayout end-icon delegate whose icon is shown after a post.
package e6;

public interface IconDelegate {
    void setIconShown(boolean shown);
}
