/*
 * Turns an activity file held in memory into HeartRateSample objects plus an optional device name,
 * trying FIT first and falling back to GPX when the bytes lack the FIT signature. The FIT path
 * walks the messages in order, keeping a table of local definitions and the last full timestamp
 * that later compressed headers build on. valueOf and readInt decode each field by its base type
 * and byte order. The GPX path streams XML events and buffers text until the next tag. Both paths
 * return a SettingsStore with samples and deviceName filled.
 */
package app.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.analysis.HeartRateSample;
import app.core.SettingsStore;

/**
 * Reads a FIT activity file (Garmin, Wahoo, Polar, Suunto exports), the second format the
 * analysis import tries after CSV. Every record message (global number 20) with a timestamp gives
 * one HeartRateSample: time in ms, heart rate (0 when absent), position in degrees ((0, 0) when
 * absent), altitude in m, speed in km/h and distance in km. The device name is the first
 * product name of file_id or device_info, else the maker's name, else null.
 * Anything else is read as a GPX track, as the app's own GPX export writes it.
 */
public final class StreamParser {
    /** Seconds from 1970-01-01 to the FIT epoch, 1989-12-31 00:00 UTC. */
    private static final long FIT_EPOCH_S = 631065600L;
    /**
     * Converts semicircles, where 2^31 spans 180 degrees, to degrees: a raw latitude of 1073741824
     * gives 90.0.
     */
    private static final double SEMICIRCLE_TO_DEG = 180.0 / 2147483648.0;

    private StreamParser() {
    }

    /** One local message definition. */
    private static final class Definition {
        int global;
        /**
         * True when the architecture byte is 1; this applies to every multi-byte field of the data
         * messages that use this definition.
         */
        boolean bigEndian;
        /**
         * Parallel arrays, one entry per field, holding field number, byte size and base type in
         * the order the data message stores them.
         */
        int[] fields;
        int[] sizes;
        int[] types;
        int devBytes;
    }

    /** The result carries the samples in samples and the device name in deviceName. */
    public static SettingsStore parse(InputStream in) throws IOException {
        // The whole stream is read into memory first, since both parsers work from the byte array.
        byte[] data = readAll(in);
        // Bytes 8 to 11 hold the .FIT signature. Input shorter than 12 bytes or without the
        // signature goes to the GPX parser, which throws IOException if the input is not GPX
        // either.
        if (data.length < 12 || data[8] != '.' || data[9] != 'F' || data[10] != 'I' || data[11] != 'T') {
            return parseGpx(data);
        }
        // Byte 0 gives the header length, so the records start right after the header whatever its
        // size.
        int headerSize = data[0] & 0xFF;
        // Bytes 4 to 7 give the length of the record area, little-endian. Capping end at the array
        // length stops the loop at the end of the data if the declared size overshoots, and bytes
        // after the record area are never read.
        long dataSize = readInt(data, 4, 4, false);
        int end = (int) Math.min(data.length, headerSize + dataSize);
        int pos = headerSize;
        // Indexed by local message type, the low four bits of a header, so a later definition for
        // the same slot replaces the earlier one.
        Definition[] definitions = new Definition[16];
        // Last full timestamp in FIT seconds, set by field 253 of any message and used as the base
        // for compressed headers.
        long lastTimestamp = 0;
        ArrayList<HeartRateSample> samples = new ArrayList<>();
        String productName = null;
        int manufacturer = -1;
        while (pos < end) {
            int header = data[pos++] & 0xFF;
            int local;
            long compressedTimestamp = -1;
            if ((header & 0x80) != 0) {
                // Compressed timestamp header: 5 bits of offset onto the last full timestamp.
                local = (header >> 5) & 0x03;
                int offset = header & 0x1F;
                // Example: last 1000 (low bits 8) with offset 3 gives 992 + 3 = 995. Since 3 < 8
                // the counter wrapped, so 32 is added, giving 1027, 27 s after 1000.
                long timestamp = (lastTimestamp & ~0x1FL) + offset;
                if (offset < (lastTimestamp & 0x1F)) timestamp += 0x20;
                lastTimestamp = timestamp;
                compressedTimestamp = timestamp;
            } else if ((header & 0x40) != 0) {
                // A definition holds a reserved byte, the architecture, a two-byte global number,
                // a field count, then three bytes per field; header bit 0x20 adds a developer
                // field block.
                Definition definition = new Definition();
                boolean developerFields = (header & 0x20) != 0;
                // Bounds are checked before each variable-length part is read, so a cut-off file
                // ends with IOException instead of an index error.
                if (pos + 5 > data.length) throw new IOException("Truncated FIT file");
                pos++; // reserved
                definition.bigEndian = data[pos++] == 1;
                definition.global = (int) readInt(data, pos, 2, definition.bigEndian);
                pos += 2;
                int count = data[pos++] & 0xFF;
                if (pos + count * 3 + (developerFields ? 1 : 0) > data.length) throw new IOException("Truncated FIT file");
                definition.fields = new int[count];
                definition.sizes = new int[count];
                definition.types = new int[count];
                for (int i = 0; i < count; i++) {
                    definition.fields[i] = data[pos] & 0xFF;
                    definition.sizes[i] = data[pos + 1] & 0xFF;
                    definition.types[i] = data[pos + 2] & 0xFF;
                    pos += 3;
                }
                if (developerFields) {
                    int devCount = data[pos++] & 0xFF;
                    if (pos + devCount * 3 > data.length) throw new IOException("Truncated FIT file");
                    for (int i = 0; i < devCount; i++) {
                        // Only the size byte of each developer field is kept; together they are
                        // skipped as one block in every data message.
                        definition.devBytes += data[pos + 1] & 0xFF;
                        pos += 3;
                    }
                }
                definitions[header & 0x0F] = definition;
                continue;
            } else {
                local = header & 0x0F;
            }
            Definition definition = definitions[local];
            // A data message whose local type has no definition cannot be sized, so parsing stops.
            if (definition == null) {
                throw new IOException("FIT data message without definition");
            }
            // Stays -1 unless a compressed header set it. Field 253 below overrides it, and a
            // record still at -1 is dropped.
            long timestamp = compressedTimestamp;
            int heartRate = 0;
            double latitude = 0.0, longitude = 0.0, altitude = 0.0;
            float speedKmh = 0f, distanceKm = 0f;
            boolean hasLat = false, hasLon = false;
            for (int i = 0; i < definition.fields.length; i++) {
                int field = definition.fields[i];
                int size = definition.sizes[i];
                // Masking to five bits maps the base type byte to the number valueOf switches on,
                // for example 0x84 to 0x04.
                int type = definition.types[i] & 0x1F;
                if (pos + size > data.length) throw new IOException("Truncated FIT file");
                if (type == 0x07) {
                    // String field: product_name of file_id (8) or device_info (27)
                    if (productName == null && ((definition.global == 0 && field == 8) || (definition.global == 23 && field == 27))) {
                        // The name is the bytes up to the first zero or the field size, trimmed;
                        // only the first non-empty name is kept.
                        int len = 0;
                        while (len < size && data[pos + len] != 0) len++;
                        String name = new String(data, pos, len, StandardCharsets.UTF_8).trim();
                        if (!name.isEmpty()) productName = name;
                    }
                    pos += size;
                    continue;
                }
                long value = valueOf(data, pos, size, type, definition.bigEndian);
                pos += size;
                // Invalid values, floats and fields too small for their type are skipped, so that
                // field keeps its default.
                if (value == Long.MIN_VALUE) continue;
                // Field 253 is read as the timestamp in every message type, so it also refreshes
                // the base for compressed headers.
                if (field == 253) {
                    timestamp = value;
                    lastTimestamp = value;
                }
                // Only the first manufacturer seen in a file_id message counts.
                if (definition.global == 0 && field == 1 && manufacturer < 0) {
                    manufacturer = (int) value;
                } else if (definition.global == 20) {
                    switch (field) {
                        case 3: heartRate = (int) value; break;
                        case 0: latitude = value * SEMICIRCLE_TO_DEG; hasLat = true; break;
                        case 1: longitude = value * SEMICIRCLE_TO_DEG; hasLon = true; break;
                        // Raw 2600 gives 2600 / 5 - 500 = 20 m; field 78 is converted the same
                        // way.
                        case 2: case 78: altitude = value / 5.0 - 500.0; break;
                        // Speed in mm/s to km/h: 2778 gives 2.778 m/s, about 10.0 km/h.
                        case 6: case 73: speedKmh = (float) (value / 1000.0 * 3.6); break;
                        // Distance in cm to km: 523000 gives 5.23 km.
                        case 5: distanceKm = (float) (value / 100000.0); break;
                        default: break;
                    }
                }
            }
            pos += definition.devBytes;
            if (definition.global == 20 && timestamp >= 0) {
                // A position needs both coordinates; otherwise it stays (0, 0), meaning none.
                if (!hasLat || !hasLon) {
                    latitude = 0.0;
                    longitude = 0.0;
                }
                // FIT seconds become Unix milliseconds: timestamp 1000000000 gives (1000000000 +
                // 631065600) * 1000 = 1631065600000.
                HeartRateSample sample = new HeartRateSample((timestamp + FIT_EPOCH_S) * 1000L,
                        latitude, longitude, altitude, speedKmh, heartRate, 0, 0, null, 0L, 0L, 0L);
                sample.distanceKm = distanceKm;
                samples.add(sample);
            }
        }
        // A product name wins over the manufacturer; with neither, deviceName is null.
        String deviceName = productName != null ? productName : manufacturerName(manufacturer);
        SettingsStore result = new SettingsStore(samples, 0, deviceName);
        result.samples = samples;
        result.deviceName = deviceName;
        return result;
    }

    /**
     * Each trkpt with a time gives one sample: lat/lon, ele in m, speed in m/s (as km/h) and the
     * gpxtpx:hr extension (0 when absent). The device name is the first name outside the points.
     */
    private static SettingsStore parseGpx(byte[] data) throws IOException {
        ArrayList<HeartRateSample> samples = new ArrayList<>();
        String name = null;
        // gpx records that a gpx element was seen; inPoint separates the children of a point from
        // track or metadata names.
        boolean gpx = false, inPoint = false;
        double latitude = 0.0, longitude = 0.0, altitude = 0.0;
        float speedKmh = 0f;
        int heartRate = 0;
        long time = -1L;
        // Read and cleared at every start or end tag, so at a leaf element's end tag it holds
        // exactly that element's text.
        StringBuilder text = new StringBuilder();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                    continue;
                }
                if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) continue;
                // Everything up to the first colon is dropped: gpxtpx:hr becomes hr, and a name
                // without a colon stays whole because indexOf gives -1.
                String tag = parser.getName().substring(parser.getName().indexOf(':') + 1);
                String value = text.toString().trim();
                text.setLength(0);
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("gpx")) gpx = true;
                    if (tag.equals("trkpt")) {
                        // Each trkpt resets the per-point values so that ele, speed, hr or time
                        // never carry over to the next point. A missing lat or lon makes
                        // parseDouble throw, and the file is then reported as not GPX.
                        inPoint = true;
                        latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                        altitude = 0.0;
                        speedKmh = 0f;
                        heartRate = 0;
                        time = -1L;
                    }
                } else if (!inPoint) {
                    // Outside points, the first non-empty name, from metadata or a track, becomes
                    // the device name.
                    if (tag.equals("name") && name == null && !value.isEmpty()) name = value;
                } else if (tag.equals("ele")) {
                    altitude = Double.parseDouble(value);
                } else if (tag.equals("time")) {
                    // The time must carry an offset or Z; a value without one throws, and the
                    // whole file is rejected.
                    time = java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli();
                } else if (tag.equals("speed")) {
                    // m/s to km/h: 2.5 gives 9.0.
                    speedKmh = Float.parseFloat(value) * 3.6f;
                } else if (tag.equals("hr")) {
                    heartRate = Integer.parseInt(value);
                } else if (tag.equals("trkpt")) {
                    inPoint = false;
                    if (time >= 0) {
                        samples.add(new HeartRateSample(time, latitude, longitude, altitude, speedKmh, heartRate,
                                0, 0, null, 0L, 0L, 0L));
                    }
                }
            }
        } catch (XmlPullParserException | RuntimeException e) {
            // XML errors and any parse failure inside, such as bad numbers, dates or missing
            // attributes, become one IOException.
            throw new IOException("Neither a FIT nor a GPX file", e);
        }
        // Well-formed XML without a gpx element is rejected as well.
        if (!gpx) throw new IOException("Neither a FIT nor a GPX file");
        SettingsStore result = new SettingsStore(samples, 0, name);
        result.samples = samples;
        result.deviceName = name;
        return result;
    }

    /**
     * Only these four numbers get a name; -1 (none seen) and any other number give null.
     */
    private static String manufacturerName(int manufacturer) {
        switch (manufacturer) {
            case 1: return "Garmin";
            case 23: return "Suunto";
            case 32: return "Wahoo";
            case 123: return "Polar";
            default: return null;
        }
    }

    /**
     * The first element of an integer field, or Long.MIN_VALUE for the type's invalid value, a
     * float or a size the type does not fit.
     */
    private static long valueOf(byte[] data, int pos, int size, int type, boolean bigEndian) {
        int width;
        boolean signed = false, zeroInvalid = false;
        // Each base type sets its width, signedness and invalid marker. Strings, floats and any
        // other type return Long.MIN_VALUE.
        switch (type) {
            case 0x00: case 0x02: case 0x0D: width = 1; break;
            case 0x01: width = 1; signed = true; break;
            case 0x0A: width = 1; zeroInvalid = true; break;
            case 0x03: width = 2; signed = true; break;
            case 0x04: width = 2; break;
            case 0x0B: width = 2; zeroInvalid = true; break;
            case 0x05: width = 4; signed = true; break;
            case 0x06: width = 4; break;
            case 0x0C: width = 4; zeroInvalid = true; break;
            default: return Long.MIN_VALUE;
        }
        // A field narrower than its type cannot be read. A wider one, an array, yields its first
        // element, and the caller skips the rest by size.
        if (size < width) return Long.MIN_VALUE;
        long raw = readInt(data, pos, width, bigEndian);
        // The invalid marker is the type's maximum: 0x7FFF for a signed 16-bit field, 0xFFFF for
        // an unsigned one.
        long invalid = signed ? (1L << (width * 8 - 1)) - 1 : (1L << (width * 8)) - 1;
        if (zeroInvalid ? raw == 0 : raw == invalid) return Long.MIN_VALUE;
        // Two's complement: a signed 16-bit raw 65534 is above 32767, so 65536 is subtracted,
        // giving -2.
        if (signed && raw > invalid) raw -= 1L << (width * 8);
        return raw;
    }

    private static long readInt(byte[] data, int pos, int width, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < width; i++) {
            // Takes bytes most significant first: little-endian 0x10 0x27 at width 2 reads 0x27,
            // then 0x10, giving 0x2710 = 10000.
            int b = data[pos + (bigEndian ? i : width - 1 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 16 KiB chunks until read reports no more bytes.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
