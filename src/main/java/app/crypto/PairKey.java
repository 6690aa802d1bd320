package app.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Key shared by two members: HMAC-SHA256 over their ordered ids, keyed by the
 * X25519 shared secret.
 */
public final class PairKey
{
    public final byte[] key;

    public PairKey(final byte[] key) { this.key = key; }

    /**
     * Returns null for any null argument, or when the shared secret is rejected.
     */
    public static PairKey derivePairKey(final MemberKeys me, final String peerId, final byte[] peerXPublicKey)
    {
        if(me == null || peerId == null || peerXPublicKey == null)
            return null;

        final byte[] shared = x25519SharedSecret(me.xSeed, peerXPublicKey);
        if(shared == null)
            return null;

        final String fp = me.fingerprint;
        // Ordering the two ids makes both members build the same label. This only works if each
        // side passes the other's fingerprint as peerId, because its own side uses its
        // fingerprint.
        final String lo = fp.compareTo(peerId) <= 0 ? fp : peerId;
        final String hi = fp.compareTo(peerId) <= 0 ? peerId : fp;
        return new PairKey(CryptoUtils.hmacSha256("pair:" + lo + ":" + hi, shared));
    }

    /** X25519 scalar multiplication; null for a wrong-sized key or an all-zero result. */
    private static byte[] x25519SharedSecret(final byte[] mySeed, final byte[] peerPublicKey)
    {
        if(peerPublicKey.length != 32)
            return null;

        final byte[] shared = new byte[32];

        // X25519 scalar multiplication (clamped scalar, Montgomery ladder)
        X25519.scalarMult(mySeed, 0, peerPublicKey, 0, shared, 0);

        // ORs every byte with no early exit. An all-zero result is rejected as null.
        int acc = 0;
        for(int i = 0; i < 32; i++){
            acc |= shared[i];
        }

        if(acc == 0)
            return null;

        return shared;
    }
}
