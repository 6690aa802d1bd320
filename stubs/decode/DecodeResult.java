package decode;

import java.util.Map;

/** Stands for ZXing's Result: text, format, raw bytes and metadata. */
public final class DecodeResult {
    public String text;
    public Object format;
    public byte[] rawBytes;
    public Map<MetadataType, Object> metadata;
}
