// Stands for Media3's ExportException as a Transformer worker throws it on start.
package s3;

public class GattSession extends Exception {
    public GattSession(String message, Throwable cause) {
        super(message, cause);
    }
}
