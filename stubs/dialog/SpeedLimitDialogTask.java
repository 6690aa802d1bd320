package dialog;

/** Stands for kotlin-reflect's TypeUsage (what a Java type is resolved for). */
public final class SpeedLimitDialogTask {
}
