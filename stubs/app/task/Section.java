// Stands for the runnable a Media3 HandlerOwner posts for one of its steps.
package app.task;

public final class Section implements Runnable {
    public final HandlerOwner owner;
    public final int kind;

    public Section(HandlerOwner owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.step(kind);
    }
}
