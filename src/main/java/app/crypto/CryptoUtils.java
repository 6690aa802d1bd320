/*
 * Static helpers for decoding, decompression, hex output and keyed hashing. hmacSha256 goes
 * through the JCA Mac. pbkdf2 encodes the secret as UTF-8 and builds HMAC inner and outer padded
 * keys by hand over a Bouncy Castle SHA-256 digest. It then chains 100,000 rounds per 32-byte
 * block, XORing each round's mac into the output. Apart from the SecureRandom, the methods keep no
 * shared state.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.Strings;

public abstract class CryptoUtils
{
    public static final SecureRandom random = new SecureRandom();

    public static byte[] decodeBase64(final String s)
    {
        // Null, empty and malformed Base64 all return null, so a null result does not say which
        // case occurred.
        if(s == null || s.isEmpty()) return null;

        try{ return Base64.getDecoder().decode(s); }
        catch(final IllegalArgumentException e){ return null; }
    }

    /** Inflates gzip data. */
    public static byte[] gunzip(final byte[] data) throws IOException
    {
        try(final GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 3))){
            final byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the copy; a corrupt stream throws
            // IOException here or in the GZIPInputStream constructor.
            while((n = in.read(buf)) > 0){
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Lowercase hexadecimal encoding. */
    public static String toHex(final byte[] bytes)
    {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(final byte b : bytes){
            final int v = b & 0xff;
            // Values below 16 get a leading zero so each byte is always two characters: 0x0a gives
            // "0a", not "a".
            if(v < 16)
                sb.append('0');

            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /** HMAC-SHA256 of a UTF-8 string. */
    public static byte[] hmacSha256(final String message, final byte[] key)
    {
        final byte[] msg = message.getBytes(StandardCharsets.UTF_8);

        try{
            // A new Mac per call shares nothing between calls. Any exception, including an empty
            // key that SecretKeySpec rejects, surfaces as IllegalStateException.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(msg);
        }
        catch(final Exception e){
            throw new IllegalStateException("HMAC-SHA256 not available", e);
        }
    }

    /** PBKDF2-HMAC-SHA256 (100,000 iterations, 256-bit key). */
    public static byte[] pbkdf2(final String secret, final byte[] salt)
    {
        final int keyLength = 32;
        // (32 + 31) / 32 = 1, so the block loop runs once and dk is 32 bytes. 64 is the SHA-256
        // input block size, the padded key length.
        final int blocks = (keyLength + 31) / 32;
        final int maxkdfPasswordLength = 64;

        final SHA256Digest digest = new SHA256Digest();
        final kc.a_2 derivation = new kc.a_2();
        derivation.a = digest;
        derivation.b = maxkdfPasswordLength;
        derivation.e = new byte[maxkdfPasswordLength];
        derivation.f = new byte[96];
        final byte[] mac = new byte[32];

        final char[] passwordChars = secret.toCharArray();
        byte[] passwordBytes;
        {
            if(passwordChars == null) passwordBytes = new byte[0];
            else{
                final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                try {
                    Strings.toUTF8ByteArray(passwordChars, bOut);
                }
                catch (final IOException e){
                    throw new IllegalStateException("cannot encode string to byte array!");
                }
                passwordBytes = bOut.toByteArray();
            }
        }

        final int count = 100000;
        int outOff = 0;

        final byte[] counterBytes = new byte[4];
        final byte[] dk = new byte[blocks * 32];
        final int hLen = 32;

        final byte[] keyBytes = new byte[passwordBytes.length];
        System.arraycopy(passwordBytes, 0, keyBytes, 0, passwordBytes.length);

        digest.reset();

        int T;
        // A secret over 64 bytes is replaced by its 32-byte SHA-256; a shorter one is copied as
        // is. For a 10-byte secret T = 10, and the loop below zeroes bytes 10 to 63.
        if(keyBytes.length > derivation.b){
            digest.update(keyBytes, 0, keyBytes.length);
            digest.doFinal(derivation.e, 0);
            T = hLen;
        }
        else{
            System.arraycopy(keyBytes, 0, derivation.e, 0, keyBytes.length);
            T = keyBytes.length;
        }

        for(; T < derivation.e.length; ++T)
            derivation.e[T] = 0;

        System.arraycopy(derivation.e, 0, derivation.f, 0, derivation.b);

        // 0x36 and 0x5c are the standard HMAC inner and outer pad bytes.
        for(T = 0; T < derivation.b; ++T)
            derivation.e[T] = (byte)(derivation.e[T] ^ 54);

        for(T = 0; T < derivation.b; ++T)
            derivation.f[T] = (byte)(derivation.f[T] ^ 92);

        ((Digest) (derivation.d = digest.copy())).update(derivation.f, 0, derivation.b);
        // derivation.d was copied before this update, so it holds only the outer pad;
        // derivation.c, copied next, holds only the inner pad.
        digest.update(derivation.e, 0, derivation.e.length);
        derivation.c = digest.copy();

        // The counter starts at zero and is incremented before use, so the first block uses 00 00
        // 00 01.
        for(T = 1; T <= blocks; ++T){
            // big-endian block counter
            for(int i = 3; ++counterBytes[i] == 0; --i){
            }

            if(salt != null){
                derivation.a.update(salt, 0, salt.length);
            }

            derivation.a.update(counterBytes, 0, counterBytes.length);
            derivation.a(mac);
            System.arraycopy(mac, 0, dk, outOff, hLen);

            // Rounds 2 to 100,000 each feed back the previous mac and XOR the new one into dk, so
            // the block combines all 100,000 outputs.
            for(int i = 1; i < count; ++i){
                derivation.a.update(mac, 0, hLen);
                derivation.a(mac);

                for(int x = 0; x != hLen; ++x)
                    dk[outOff + x] ^= mac[x];
            }

            outOff += hLen;
        }

        final byte[] out = new byte[keyLength];
        System.arraycopy(dk, 0, out, 0, keyLength);
        return out;
    }
}
