package binaries;

/** Stands for kotlin-reflect's KotlinJvmBinaryClass. */
public interface BinaryClass {
}
