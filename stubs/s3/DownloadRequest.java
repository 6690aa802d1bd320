// Stands for a Media3 Transformer request: its start time and the worker that runs it.
package s3;

public class DownloadRequest {
    public long startTime;
    public Worker worker;

    public interface Worker {
        void start() throws GattSession;
    }
}
