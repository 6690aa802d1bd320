// Stands for a Media3 component that runs its numbered steps on its own handler thread.
package app.task;

public abstract class HandlerOwner {
    public Object handler;

    /** Runs step kind on the handler thread. */
    public abstract void step(int kind);
}
