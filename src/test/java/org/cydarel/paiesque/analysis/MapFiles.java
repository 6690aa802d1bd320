package org.cydarel.paiesque.analysis;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a mapsforge binary map (format version 3) of one bounding box whose tiles are all empty. */
final class MapFiles {
    static void write(File file, double minLat, double minLon, double maxLat, double maxLon) throws IOException {
        int baseZoom = 12;
        long tiles = (tileX(maxLon, baseZoom) - tileX(minLon, baseZoom) + 1) * (tileY(minLat, baseZoom) - tileY(maxLat, baseZoom) + 1);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(3); // file version
        h.writeLong(0L); // file size, set below
        h.writeLong(System.currentTimeMillis());
        for (double degrees : new double[] {minLat, minLon, maxLat, maxLon}) h.writeInt((int) Math.round(degrees * 1e6));
        h.writeShort(256);
        string(h, "Mercator");
        h.writeByte(0); // no optional fields
        h.writeShort(0); // POI tags
        h.writeShort(0); // way tags
        h.writeByte(1); // one zoom interval
        h.writeByte(baseZoom);
        h.writeByte(0);
        h.writeByte(21);
        h.writeLong(0L); // sub-file start, set below
        h.writeLong(tiles * 5); // sub-file size: the index only, so every tile is empty
        byte[] fields = header.toByteArray();
        long start = 20 + 4 + fields.length;
        java.nio.ByteBuffer.wrap(fields).putLong(4, start + tiles * 5).putLong(fields.length - 16, start);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        o.writeInt(fields.length);
        o.write(fields);
        for (long i = 0; i < tiles; i++) {
            o.writeByte(0);
            o.writeInt((int) (tiles * 5)); // each entry points at the end of the sub-file
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    private static long tileX(double lon, int zoom) {
        return (long) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
    }

    private static long tileY(double lat, int zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << zoom));
    }
}
