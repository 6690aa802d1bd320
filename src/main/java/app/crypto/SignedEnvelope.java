package app.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import bc.ValueRounder;

public final class SignedEnvelope
{
    /**
     * Four-byte tag at the start of the sealed plaintext. verify rejects anything else.
     */
    public static final byte[] magic = new byte[]{80, 83, 71, 49};
    /**
     * Both sign and verify must build the message as prefix, then timestamp, then payload, or
     * every signature fails.
     */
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
        // ByteBuffer is big-endian by default, so the timestamp is eight big-endian bytes.
        final ByteBuffer buf = ByteBuffer.allocate(domainPrefix.length + Long.BYTES + payload.length);
        buf.put(domainPrefix).putLong(timestamp).put(payload);
        final byte[] message = buf.array();

        final byte[] signature = new byte[64];
        final byte[] seed = signerMemberKeys. edSeed;
        final int length = message.length;

        // Ed25519 signature of the message with the signer's seed
        final jc.b_2 digest = new jc.b_2();
        final byte[] h = new byte[64];
        digest.update(seed, 0, 32);
        digest.i(0, h);
        final byte[] scalar = new byte[32];
        nc.a_2.q(h, scalar);
        // Recomputed from the seed the same way as MemberKeys does, so it matches the edPublicKey
        // written into the header below.
        final byte[] publicKey = new byte[32];
        nc.a_2.t(scalar, publicKey);
        digest.update(h, 32, 32);
        digest.update(message, 0, length);
        digest.i(0, h);
        // The nonce is derived from the second half of the seed hash and the message, so signing
        // the same message twice gives the same signature.
        final byte[] nonce = nc.a_2.r(h);
        final byte[] noncePoint = new byte[32];
        nc.a_2.t(nonce, noncePoint);
        digest.update(noncePoint, 0, 32);
        digest.update(publicKey, 0, 32);
        digest.update(message, 0, length);
        digest.i(0, h);
        final byte[] challenge = nc.a_2.r(h);

        // nonce + challenge * scalar in 32-bit words
        final int[] acc = new int[16];
        nc.a_2.a(nonce, acc);
        final int[] c = new int[8];
        nc.a_2.a(challenge, c);
        final int[] x = new int[8];
        nc.a_2.a(scalar, x);
        final long x0 = x[0] & 0xffffffffL;
        final long x1 = x[1] & 0xffffffffL;
        final long x2 = x[2] & 0xffffffffL;
        final long x3 = x[3] & 0xffffffffL;
        final long x4 = x[4] & 0xffffffffL;
        final long x5 = x[5] & 0xffffffffL;
        final long x6 = x[6] & 0xffffffffL;
        final long x7 = x[7] & 0xffffffffL;
        long carry = 0L;

        // Row i adds c[i] * x into acc starting at word i. Each step fits an unsigned long:
        // (2^32−1)^2 + 2·(2^32−1) = 2^64−1.
        for(int i = 0; i < 8; i++){
            final long ci = c[i] & 0xffffffffL;
            final long p0 = ci * x0 + (acc[i] & 0xffffffffL);
            acc[i] = (int) p0;
            final long p1 = ci * x1 + (acc[i + 1] & 0xffffffffL) + (p0 >>> 32);
            acc[i + 1] = (int) p1;
            final long p2 = ci * x2 + (acc[i + 2] & 0xffffffffL) + (p1 >>> 32);
            acc[i + 2] = (int) p2;
            final long p3 = ci * x3 + (acc[i + 3] & 0xffffffffL) + (p2 >>> 32);
            acc[i + 3] = (int) p3;
            final long p4 = ci * x4 + (acc[i + 4] & 0xffffffffL) + (p3 >>> 32);
            acc[i + 4] = (int) p4;
            final long p5 = ci * x5 + (acc[i + 5] & 0xffffffffL) + (p4 >>> 32);
            acc[i + 5] = (int) p5;
            final long p6 = ci * x6 + (acc[i + 6] & 0xffffffffL) + (p5 >>> 32);
            acc[i + 6] = (int) p6;
            final long p7 = ci * x7 + (acc[i + 7] & 0xffffffffL) + (p6 >>> 32);
            acc[i + 7] = (int) p7;
            // The carry of row i goes into word i + 8. Row 7 writes word 15, the last one.
            final long p8 = (p7 >>> 32) + (acc[i + 8] & 0xffffffffL) + carry;
            acc[i + 8] = (int) p8;
            carry = p8 >>> 32;
        }

        final byte[] wide = new byte[64];
        for(int i = 0; i < 16; i++){
            nc.a_2.e(wide, acc[i], i * 4);
        }

        final byte[] s = nc.a_2.r(wide);
        // The signature is the 32-byte nonce point followed by the 32-byte s.
        System.arraycopy(noncePoint, 0, signature, 0, 32);
        System.arraycopy(s, 0, signature, 32, 32);

        // 108 = 4 magic + 32 public key + 8 timestamp + 64 signature.
        final ByteBuffer buffer= ByteBuffer.allocate(108 + payload.length);
        buffer.put(magic).put(signerMemberKeys. edPublicKey).putLong(timestamp).put(signature).put(payload);
        return ValueRounder.seal(groupKey, buffer.array(), true);
    }

    /** Opens and checks an envelope; the timestamp is covered by the signature. */
    public static SignedEnvelope verify(final byte[] groupKey, final byte[] envelopeWire)
    {
        // Returns null on any failure to open, without saying why.
        final byte[] inner = ValueRounder.open(groupKey, envelopeWire);
        if(inner == null)
            return null;

        // Minimum is 108 bytes, so an empty payload is accepted.
        if(inner.length < magic.length + 32 + Long.BYTES + 64)
            return null;

        if(!Arrays.equals(Arrays.copyOfRange(inner, 0, magic.length), magic))
            return null;

        final byte[] publicKey = Arrays.copyOfRange(inner, magic.length, magic.length + 32);
        // The timestamp is only authenticated here, never compared with the clock.
        final long timestamp = ByteBuffer.wrap(inner, magic.length + 32, Long.BYTES).getLong();
        final byte[] signature = Arrays.copyOfRange(inner, magic.length + 32 + Long.BYTES, magic.length + 32 + Long.BYTES + 64);
        final byte[] payload = Arrays.copyOfRange(inner, magic.length + 32 + Long.BYTES + 64, inner.length);

        final ByteBuffer buf = ByteBuffer.allocate(domainPrefix.length + Long.BYTES + payload.length);
        buf.put(domainPrefix).putLong(timestamp).put(payload);
        final byte[] message = buf.array();

        boolean valid = false;
        if(publicKey != null && publicKey.length == 32 && signature != null && signature.length == 64){
            try{
                // Checks against the key carried inside the envelope. Callers get publicKey back
                // to decide whether it belongs to a member.
                valid = nc.a_2.u(signature, publicKey, message, message.length);
            }
            catch(final RuntimeException e){
                // malformed key or signature counts as invalid
            }
        }

        return !valid ? null : new SignedEnvelope(publicKey, timestamp, payload);
    }
}
