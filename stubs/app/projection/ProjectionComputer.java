package app.projection;

/** Stands for Kotlin reflection's type-projection computer. */
public final class ProjectionComputer {
    public final int kind;

    public ProjectionComputer(int kind) {
        this.kind = kind;
    }
}
