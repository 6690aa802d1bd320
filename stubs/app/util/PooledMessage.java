package app.util;

import android.os.Message;

/** Stands for Media3's pooled SystemHandlerWrapper.SystemMessage. */
public final class PooledMessage {
    public Message message;

    public void sendToTarget() {
        message.sendToTarget();
    }
}
