package app.trends;

/**
 * Runnable that reports a fixed message through the owner's updateProgress, always with the same
 * -1, 0 and null arguments.
 */
public final class StatusNotifier implements Runnable {
    public final int kind;
    public final DataManager owner;
    public final String message;

    public StatusNotifier(DataManager statsRepository, String str, int i) {
        this.kind = i;
        this.owner = statsRepository;
        this.message = str;
    }

    // Kind 0 posts the message as is; any other kind posts it as an error.
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.showStatus(this.message, -1, 0, null);
                break;
            default:
                DataManager statsRepository = this.owner;
                statsRepository.showStatus("Error: " + this.message, -1, 0, null);
                break;
        }
    }
}
