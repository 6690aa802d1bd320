package app.healthconnect;

/**
 * A single import job: when it started, its mode and its time bounds.
 * {@code sinceMillis} is the earliest moment the import reads back to.
 */
public final class ImportJob {
   /**
    * All fields are set once by the constructor; sinceMillis is epoch milliseconds, as describe
    * formats it.
    */
   public final long startedAt; public final ImportMode mode; public final long windowStart;
    public final long windowEnd; public final long sinceMillis;
    public ImportJob(long started, ImportMode m, long ws, long we, long s) { startedAt=started; mode=m; windowStart=ws; windowEnd=we; sinceMillis=s; }
}
