package meta;

/** Stands for kotlin-reflect's JvmMetadataVersion. */
public final class VersionInfo {
    public final int[] numbers;

    public VersionInfo(int... numbers) {
        this.numbers = numbers;
    }
}
