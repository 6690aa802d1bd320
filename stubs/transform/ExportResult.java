package transform;

/** Stands for Media3 ExportResult, handed to export listeners. */
public final class ExportResult {
}
