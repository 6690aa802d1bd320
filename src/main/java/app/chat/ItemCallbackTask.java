/*
 * Reports the stored message to a ProgressListener: for every action value it calls showError with
 * the item and a null error text, so the action code does not change the result.
 */
package app.chat;

public final class ItemCallbackTask implements Runnable {

    public final int action;
    public final ProgressListener listener;
    public final ChatMessage item;

    public ItemCallbackTask(ProgressListener progressListener, ChatMessage item, int i) {
        this.action = i;
        this.listener = progressListener;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.listener.showError(this.item, null);
                return;
            case 1:
                this.listener.showError(this.item, null);
                return;
            default:
                this.listener.showError(this.item, null);
                return;
        }
    }
}
