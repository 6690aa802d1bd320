package bc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.CryptoUtils;

/**
 * Symmetric sealing for everything put on a sharing server: envelopes (group or pair key) and
 * attachment parts (random per-attachment key). Wire form: one flag byte (1 = the plaintext was
 * gzipped before sealing), a 12-byte random nonce, then AES-GCM ciphertext with its 16-byte tag.
 */
public final class ValueRounder {
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private ValueRounder() {
    }

    /** Seals plaintext under key, gzipping it first when compress is set. */
    public static byte[] seal(final byte[] key, final byte[] plaintext, final boolean compress) {
        try {
            byte[] data = plaintext;
            if (compress) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(64, plaintext.length / 2));
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(plaintext);
                }
                data = bos.toByteArray();
            }
            final byte[] nonce = new byte[NONCE_BYTES];
            CryptoUtils.random.nextBytes(nonce);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
            final byte[] sealed = cipher.doFinal(data);
            final byte[] out = new byte[1 + NONCE_BYTES + sealed.length];
            out[0] = (byte) (compress ? 1 : 0);
            System.arraycopy(nonce, 0, out, 1, NONCE_BYTES);
            System.arraycopy(sealed, 0, out, 1 + NONCE_BYTES, sealed.length);
            return out;
        } catch (final IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("sealing failed", e);
        }
    }

    /** Attachment parts and thumbnails: the same sealing. */
    public static byte[] encrypt(final byte[] key, final byte[] plaintext, final boolean compress) {
        return seal(key, plaintext, compress);
    }

    /** Opens what seal made; null when the key is wrong or the data was altered or cut. */
    public static byte[] open(final byte[] key, final byte[] wire) {
        if (key == null || wire == null || wire.length < 1 + NONCE_BYTES + TAG_BITS / 8) return null;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, wire, 1, NONCE_BYTES));
            final byte[] data = cipher.doFinal(wire, 1 + NONCE_BYTES, wire.length - 1 - NONCE_BYTES);
            return (wire[0] & 1) != 0 ? CryptoUtils.gunzip(data) : data;
        } catch (final IOException | java.security.GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
