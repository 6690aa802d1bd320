/*
 * Maps an integer code to a support check, a display name and a description.
 */
package metadata.version;

public interface NameLookup {

    boolean isSupported(int code);

    String getDisplayName(int code);

    String getDescription(int code);
}
