package app.core;

import app.projection.ProjectionComputer;

/** Stands for Kotlin reflection's type-parameter upper-bound eraser. */
public final class BoundEraser {
    public final ProjectionComputer computer;

    public BoundEraser(ProjectionComputer computer) {
        this.computer = computer;
    }
}
