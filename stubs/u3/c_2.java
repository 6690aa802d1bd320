package u3;

/**
 * Stands for androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback as the profile-writer
 * part merged into HealthConnectUploader calls it: o() reports that the baseline profile asset is
 * stored compressed. Nothing in the app builds that part.
 */
public interface c_2 {
    void o();
}
