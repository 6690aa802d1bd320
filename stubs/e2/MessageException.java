// Stands for Media3's ExoPlaybackException as thrown by a player message target.
package e2;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
