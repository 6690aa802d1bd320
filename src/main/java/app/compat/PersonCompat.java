/*
 * Mutable holder for a person's name, icon, uri, key and two flags. Equality treats the key as the
 * identity: if either side has a key, only the keys are compared. Without keys, the name text, uri
 * and both flags must match. The icon never takes part in equality or hashing.
 */
package app.compat;

import androidx.core.graphics.drawable.IconCompat;

import java.util.Objects;

/**
 * Person data: name, icon, uri, key and the bot/important flags.
 * Equality and hash use the key when one is present.
 */
public final class PersonCompat {

    public CharSequence name;
    public IconCompat icon;
    public String uri;
    public String key;
    public boolean bot;
    public boolean important;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof PersonCompat)) return false;

        PersonCompat other = (PersonCompat) obj;
        // If only one side has a key, Objects.equals returns false, so a keyed person never equals
        // an unkeyed one.
        if (key != null || other.key != null) {
            return Objects.equals(key, other.key);
        }

        // Names are compared by their toString text, so a String and another CharSequence with the
        // same characters count as equal.
        return (
                Objects.equals(Objects.toString(name), Objects.toString(other.name))
                && Objects.equals(uri, other.uri)
                && Boolean.valueOf(bot).equals(other.bot)
                && Boolean.valueOf(important).equals(other.important));
    }

    @Override
    public int hashCode() {
        if (key != null) return key.hashCode();
        return Objects.hash(name, uri, bot, important);
    }

}
