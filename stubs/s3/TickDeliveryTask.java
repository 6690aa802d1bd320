// Stands for a Media3 Transformer step that starts a worker at a pending start time: holder keeps
// the request (extra) and the error listener (delegate).
package s3;

import app.core.DispatchHolder;

public class TickDeliveryTask {
    public DispatchHolder holder;
    public long pendingTime;
}
