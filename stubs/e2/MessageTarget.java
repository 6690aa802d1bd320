// Stands for Media3's PlayerMessage.Target.
package e2;

public interface MessageTarget {
    void handle(int type, Object payload) throws MessageException;
}
