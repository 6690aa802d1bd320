/*
 * Wraps a map Polyline so it can be written to a Parcel and compared by value. Equality, hashing
 * and writeToParcel use the same four values: the point list from c() and the scalars b(), f() and
 * g(). Reading back goes through CREATOR, whose read order has to match the write order here:
 * list, float, int, float.
 */
package polyline;

import android.os.Parcel;
import android.os.Parcelable;

import org.maplibre.android.annotations.Polyline;

public final class PolylineState implements Parcelable {
    public static final Parcelable.Creator<PolylineState> CREATOR =
            new TouchHandler(0);

    public Polyline polyline;

    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object other) {
        Polyline polyline = this.polyline;
        if (this == other) {
            return true;
        }
        if (other != null && PolylineState.class == other.getClass()) {
            Polyline other2 = ((PolylineState) other).polyline;
            // Float.compare counts NaN equal to NaN but keeps -0.0 and 0.0 apart; both states must
            // hold a non-null polyline or this throws.
            if (Float.compare(other2.b(), polyline.b()) != 0
                    || polyline.f() != other2.f()
                    || Float.compare(other2.g(), polyline.g()) != 0) {
                return false;
            }
            polyline.c();
            if (!polyline.c().equals(other2.c())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final int hashCode() {
        Polyline polyline = this.polyline;
        // For b=0, f=1 and g=0 the scalar part is ((0+31)*31+1)*31+0 = 29822, times 31 = 924482,
        // before the list hash is added.
        int hash = ((((polyline.b() != 0.0f
                                ? Float.floatToIntBits(polyline.b())
                                : 0)
                        + 31)
                        * 31
                        + polyline.f())
                        * 31
                + (polyline.g() != 0.0f
                        ? Float.floatToIntBits(polyline.g())
                        : 0))
                * 31;
        polyline.c();
        return polyline.c().hashCode() + hash;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        Polyline polyline = this.polyline;
        // Any change to this write order must be mirrored in CREATOR's reads.
        parcel.writeList(polyline.c());
        parcel.writeFloat(polyline.b());
        parcel.writeInt(polyline.f());
        parcel.writeFloat(polyline.g());
    }
}
