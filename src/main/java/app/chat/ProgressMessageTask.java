/*
 * Sends a fixed status to a ProgressListener by action code. Codes 0 and 1 show indeterminate
 * progress (-1) for a photo or a file. Code 2 reports an unreadable file, and any other code a
 * failed video conversion, both with a null message.
 */
package app.chat;

public final class ProgressMessageTask implements Runnable {

    public final int action;

    public final ProgressListener listener;

    public ProgressMessageTask(ProgressListener progressListener, int i) {
        this.action = i;
        this.listener = progressListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.listener.showProgress(-1, "Preparing photo…");
                return;
            case 1:
                this.listener.showProgress(-1, "Preparing file…");
                return;
            case 2:
                this.listener.showError(null, "Could not read this file");
                return;
            default:
                this.listener.showError(null, "Could not convert this video");
                return;
        }
    }
}
