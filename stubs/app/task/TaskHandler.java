// Stands for Media3's HandlerWrapper: a handler the owner posts its steps to.
package app.task;

import android.os.Handler;
import android.os.Looper;

public class TaskHandler extends Handler {
    public TaskHandler(Looper looper) {
        super(looper);
    }
}
