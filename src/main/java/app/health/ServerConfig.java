package app.health;

/**
 * One sharing/chat server the user entered: its address (url), API key (key, may be null) and
 * whether it is switched on (enabled). The list is kept by PrefsProvider.loadServers/saveServers.
 */
public final class ServerConfig {
    public final String url;
    public final String key;
    public final boolean enabled;
    /** The name the server list screens read url under. */
    public final String address;
    /** The address as saved; it identifies the server in lists and settings. */
    public final String id;
    /** The API key under the name the share uploads send it by (X-Api-Key). */
    public final String username;

    public ServerConfig(String url, String key, boolean enabled) {
        this.url = url;
        this.key = key;
        this.enabled = enabled;
        this.address = url;
        this.id = url;
        this.username = key;
    }

}
