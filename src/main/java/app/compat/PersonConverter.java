/*
 * Converts between the platform Person and PersonCompat one field at a time. fromPerson rebuilds
 * the icon according to its platform type. Resource icons are rebuilt from their package and id,
 * and content-uri icons from their uri string. Any other kind wraps the platform icon directly.
 * toPerson converts the compat icon back through IconHelper.toIcon and copies every field onto a
 * Person.Builder.
 */
package app.compat;

import android.app.Person;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;

import androidx.core.graphics.drawable.IconCompat;

import java.util.Objects;

import graphics.IconHelper;
import graphics.IconResourceHelper;

/**
 * Converter between platform {@link android.app.Person} and {@link PersonCompat}.
 */
public abstract class PersonConverter {

    public static PersonCompat fromPerson(Person person) {
        CharSequence name = person.getName();
        IconCompat icon;
        if (person.getIcon() != null) {
            Icon platformIcon = person.getIcon();
            // Reads IconCompat's default tint mode; the value itself is not used.
            PorterDuff.Mode defaultTintMode = PorterDuff.Mode.SRC_IN;
            // The icon is fetched again here, and a null at this point throws NullPointerException
            // rather than producing an icon.
            Objects.requireNonNull(platformIcon);
            int type = IconResourceHelper.getType(platformIcon);
            if (type == 2) {
                // Resource icon
                String resPackage = IconResourceHelper.getResPackage(platformIcon);
                // The resources argument is null, so only the package name and resource id
                // identify the icon.
                icon = IconCompat.createWithResource(null, resPackage, IconResourceHelper.getResId(platformIcon));
            } else if (type == 4 || type == 6) {
                // Uri-based icon, stored as the uri string
                Uri uri = IconHelper.getUri(platformIcon);
                // A uri-type icon with no uri fails here with NullPointerException instead of
                // becoming an icon without one.
                Objects.requireNonNull(uri);
                String uriString = uri.toString();
                // Type 4 becomes a plain content-uri icon and type 6 an adaptive-bitmap
                // content-uri icon, each built from the same uri string.
                icon = type == 4 ? IconCompat.createWithContentUri(uriString) : IconCompat.createWithAdaptiveBitmapContentUri(uriString);
            } else {
                // Other kinds keep the platform icon itself
                icon = IconCompat.createFromIcon(platformIcon);
            }
        } else {
            // A person without an icon keeps a null icon, and toPerson then passes null to
            // setIcon.
            icon = null;
        }
        String uri = person.getUri();
        String key = person.getKey();
        boolean bot = person.isBot();
        boolean important = person.isImportant();
        PersonCompat personCompat = new PersonCompat();
        personCompat.name = name;
        personCompat.icon = icon;
        personCompat.uri = uri;
        personCompat.key = key;
        personCompat.bot = bot;
        personCompat.important = important;
        return personCompat;
    }

    /**
     * Builds a new platform Person with every PersonCompat field set. A null compat icon gives a
     * null platform icon.
     */
    public static Person toPerson(PersonCompat personCompat) {
        Person.Builder builder = new Person.Builder().setName(personCompat.name);
        IconCompat icon = personCompat.icon;
        Icon platformIcon = null;
        if (icon != null) {
            platformIcon = IconHelper.toIcon(icon, null);
        }
        return builder
                .setIcon(platformIcon)
                .setUri(personCompat.uri)
                .setKey(personCompat.key)
                .setBot(personCompat.bot)
                .setImportant(personCompat.important)
                .build();
    }
}
