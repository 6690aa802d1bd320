package decode;

/** Stands for ZXing's ResultMetadataType (the keys the capture result reads). */
public enum MetadataType {
    ORIENTATION,
    BYTE_SEGMENTS,
    ERROR_CORRECTION_LEVEL,
    UPC_EAN_EXTENSION
}
