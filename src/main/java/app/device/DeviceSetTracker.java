package app.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Thread-safe set of device keys; notifies the recording activity when the set changes.
 */
public final class DeviceSetTracker {

    /**
     * A concurrent key set, so add and remove may be called from any thread without locking.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> keys =
            ConcurrentHashMap.newKeySet();

    public final ActivityResultHandler listener;

    /** When true, change notifications are deferred rather than sent immediately. */
    public volatile boolean paused = false;

    /** Set when a change happened while notifications were deferred. */
    public volatile boolean changedWhilePaused = false;

    public DeviceSetTracker(@Nullable ActivityResultHandler listener) {
        this.listener = listener;
    }

    /**
     * Add a device key to the set.
     * Notifies the listener if the set changed.
     *
     * @param key        device key; null or blank keys are ignored
     * @param deviceId   device ID; -999 is ignored
     */
    public void addDevice(@Nullable String key, long deviceId) {

        // Keys made only of whitespace are ignored as well.
        if (key == null || key.trim().isEmpty()) return;

        // The -999 device ID never enters the set.
        if (deviceId == -999) return;

        boolean added = keys.add(key);
        // Notification happens only when the set actually changed, so a duplicate add is silent.
        if (added) {
            if (paused) {
                changedWhilePaused = true;   // remember that something changed
            } else if (listener != null) {
                RecordingActivity activity = listener.activity;
                // The callback runs on the calling thread.
                activity.onDevicesChanged();
            }
        }
    }
    /**
     * Remove a device key from the set.
     * <p>Notifies the listener if the set changed.</p>
     */
    public void removeDevice(@Nullable String key) {
        if (key == null) return;

        boolean removed = keys.remove(key);
        if (removed) {
            if (paused) {
                changedWhilePaused = true;
            } else if (listener != null) {
                RecordingActivity activity = listener.activity;
                activity.onDevicesChanged();
            }
        }
    }

    /**
     * Returns an unmodifiable copy of the current keys.
     */
    @NonNull
    public Set<String> devicesSnapshot() {
        // Copying first means later changes never show through the returned set.
        return Collections.unmodifiableSet(new HashSet<>(keys));
    }

}
