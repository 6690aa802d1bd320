/*
 * Signs a payload with a member's Ed25519 seed, wraps it, and later opens and checks such
 * envelopes. sign signs the domain prefix, timestamp and payload. It then lays out magic, public
 * key, timestamp, signature and payload and passes them to ValueRounder.seal under the group key.
 * verify reverses this with ValueRounder.open, rebuilds the same signed message and checks it. Any
 * failure in verify yields null.
 */
package app.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import bc.ValueRounder;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class SignedEnvelope
{
    public static final byte[] magic = new byte[]{80, 83, 71, 49};
    public static final byte[] domainPrefix = "paiesque-v2:sig:".getBytes(StandardCharsets.UTF_8);

    public final byte[] publicKey;
    public final long timestamp;
    public final byte[] payload;
    public SignedEnvelope(final byte[] publicKey, final long timestamp, final byte[] payload){
        this.publicKey = publicKey;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    public static byte[] sign(final byte[] groupKey, final MemberKeys signerMemberKeys, final long timestamp, final byte[] payload)
    {
        // The signed message is the prefix, an 8-byte big-endian timestamp and the payload. The
        // 16-byte prefix is signed but never put on the wire, so a 10-byte payload gives 34 signed
        // bytes.
        final ByteBuffer buf = ByteBuffer.allocate(domainPrefix.length + Long.BYTES + payload.length);
        buf.put(domainPrefix).putLong(timestamp).put(payload);
        final byte[] message = buf.array();

        final byte[] signature = new byte[64];
        final byte[] seed = signerMemberKeys. edSeed;
        final int length = message.length;

        // Ed25519 signature of the message with the signer's seed. The nonce is derived from the
        // seed hash and the message, so signing the same message twice gives the same signature.
        // The signature is the 32-byte nonce point followed by the 32-byte s.
        Ed25519.sign(seed, 0, message, 0, length, signature, 0);

        // 108 = 4 magic + 32 public key + 8 timestamp + 64 signature; verify reads these fields
        // back at the same offsets.
        final ByteBuffer buffer= ByteBuffer.allocate(108 + payload.length);
        buffer.put(magic).put(signerMemberKeys. edPublicKey).putLong(timestamp).put(signature).put(payload);
        return ValueRounder.seal(groupKey, buffer.array(), true);
    }

    /** Opens and checks an envelope; the timestamp is covered by the signature. */
    public static SignedEnvelope verify(final byte[] groupKey, final byte[] envelopeWire)
    {
        final byte[] inner = ValueRounder.open(groupKey, envelopeWire);
        if(inner == null)
            return null;

        // Under 108 bytes cannot hold the fixed fields; exactly 108 means an empty payload.
        if(inner.length < magic.length + 32 + Long.BYTES + 64)
            return null;

        if(!Arrays.equals(Arrays.copyOfRange(inner, 0, magic.length), magic))
            return null;

        // The fields sit at offsets 4, 36 and 44, with the payload running from 108 to the end.
        final byte[] publicKey = Arrays.copyOfRange(inner, magic.length, magic.length + 32);
        final long timestamp = ByteBuffer.wrap(inner, magic.length + 32, Long.BYTES).getLong();
        final byte[] signature = Arrays.copyOfRange(inner, magic.length + 32 + Long.BYTES, magic.length + 32 + Long.BYTES + 64);
        final byte[] payload = Arrays.copyOfRange(inner, magic.length + 32 + Long.BYTES + 64, inner.length);

        final ByteBuffer buf = ByteBuffer.allocate(domainPrefix.length + Long.BYTES + payload.length);
        buf.put(domainPrefix).putLong(timestamp).put(payload);
        final byte[] message = buf.array();

        boolean valid = false;
        if(publicKey != null && publicKey.length == 32 && signature != null && signature.length == 64){
            try{
                // The check uses the key carried inside the envelope; no MemberKeys is consulted.
                valid = Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
            }
            catch(final RuntimeException e){
                // malformed key or signature counts as invalid
            }
        }

        return !valid ? null : new SignedEnvelope(publicKey, timestamp, payload);
    }
}
