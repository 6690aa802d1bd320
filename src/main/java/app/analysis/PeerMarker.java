package app.analysis;

/**
 * One device shown as a marker on the analysis map: a local device ("local", key "local:" plus
 * its id) or another user's shared device ("remote", keyed by that user). The list is rebuilt,
 * never edited: a changed position or flag makes a new entry. The map code reads the same values
 * under several names, so each is also kept under those names.
 */
public final class PeerMarker {
    public final String source;
    public final String kind;
    public final String key;
    public final String userId;
    public final String userUuid;
    public final String manufacturer;
    public final String displayName;
    public final String name;
    public final String model;
    public final String detail;
    public final String variant;
    public final String deviceName;
    public final long markerId;
    public final long sessionId;
    public final long deviceId;
    public final double latitude;
    public final double longitude;
    public final double lat;
    public final double lon;
    // "live", "recent" or "old"
    public final String status;
    public final String age;
    // the device selected in the analysis view
    public final boolean selected;
    public final boolean shared;
    public final boolean primary;
    // the selected device while the map follows it
    public final boolean followed;
    public final boolean file;
    public final boolean ringed;

    public PeerMarker(String source, String key, String displayName, String model, long markerId,
                      double latitude, double longitude, String status, boolean selected, boolean followed) {
        this.source = source;
        this.kind = source;
        this.key = key;
        this.userId = key;
        this.userUuid = key;
        this.manufacturer = key;
        this.displayName = displayName;
        this.name = displayName;
        this.model = model;
        this.detail = model;
        this.variant = model;
        this.deviceName = model;
        this.markerId = markerId;
        this.sessionId = markerId;
        this.deviceId = markerId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lat = latitude;
        this.lon = longitude;
        this.status = status;
        this.age = status;
        this.selected = selected;
        this.shared = selected;
        this.primary = selected;
        this.followed = followed;
        this.file = followed;
        this.ringed = followed;
    }
}
