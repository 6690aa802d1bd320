package binaries;

/** Stands for kotlin-reflect's KotlinClassFinder.Result.KotlinClass: the binary class found. */
public final class FoundClass {
    public final BinaryClass target;

    public FoundClass(BinaryClass target) {
        this.target = target;
    }
}
