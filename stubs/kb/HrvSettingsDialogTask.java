package kb;

import java.util.concurrent.CancellationException;

/** Stands for a kotlinx.coroutines Job. */
public interface HrvSettingsDialogTask {
    void cancel(CancellationException cause);
}
