package u3;

/**
 * Stands for androidx.profileinstaller's ProfileVersion (package-private in the library): d is
 * the profile version bytes the merged profile writer in HealthConnectUploader picks on API 34.
 */
public final class d {
    public static final byte[] d = {'0', '1', '5', 0};
}
