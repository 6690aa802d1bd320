/*
 * Holds an integer width and height, orders sizes by area and scales one size to match another's
 * width or height while keeping its own aspect ratio, truncating by integer division.
 */
package app.dispatch;

public final class Size implements Comparable {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Matches dst's width when this size is no wider in ratio than dst, otherwise dst's height, so
     * the result covers dst; e.g. 4x3 against 16x9: 4*9=36 <= 16*3=48, giving 16x(3*16/4) = 16x12.
     */
    public final Size scaleToFit(final Size dst) {

        final int srcWidth = this.width;
        final int srcHeight = this.height;
        if (srcWidth * dst.height <= dst.width * srcHeight) {
            return new Size(dst.width, srcHeight * dst.width / srcWidth);
        } else {
            return new Size(srcWidth * dst.height / srcHeight, dst.height);
        }
    }

    /**
     * Makes the opposite choice to scaleToFit, so the result fits inside boundary; e.g. 4x3
     * against 16x9: 36 < 48, giving (4*9/3)x9 = 12x9.
     */
    public final Size scaleToFill(final Size boundary) {

        final int aspectWidth = this.width;
        final int aspectHeight = this.height;
        if (aspectWidth * boundary.height >= boundary.width * aspectHeight) {
            return new Size(boundary.width, aspectHeight * boundary.width / aspectWidth);
        } else {
            return new Size(aspectWidth * boundary.height / aspectHeight, boundary.height);
        }
    }

    /**
     * Orders by area only, so 2x8 and 4x4 compare as 0 although equals treats them as different.
     */
    @Override
    public final int compareTo(final Object other1) {
        final Size another = (Size) other1;
        final int thisProduct = this.height * this.width;
        final int anotherProduct = another.height * another.width;
        if (anotherProduct < thisProduct) {
            return 1;
        }
        if (anotherProduct > thisProduct) {
            return -1;
        }
        return 0;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (Size.class != other.getClass()) {
            return false;
        }
        final Size size = (Size) other;
        return this.width == size.width && this.height == size.height;
    }

    @Override
    public final int hashCode() {
        return this.width * 31 + this.height;
    }

    @Override
    public final String toString() {
        return this.width + "x" + this.height;
    }
}
