package app.crypto;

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

        // clamped scalar as little-endian 32-bit words
        final int[] k = new int[8];
        for(int w = 0; w < 8; w++){
            final int off = w * 4;
            final int low = mySeed[off] & 0xff | (mySeed[off + 1] & 0xff) << 8;
            // Packs bytes little-endian. Byte 3 is not masked, because shifting it by 24 discards
            // any sign extension.
            k[w] = (mySeed[off + 2] & 0xff) << 16 | low | mySeed[off + 3] << 24;
        }
        // Clamping: clears the low three bits (a multiple of 8), clears bit 255 and sets bit 254.
        k[0] &= ~7;
        k[7] = (k[7] & 0x7fffffff) | 0x40000000;

        final int[] u = new int[10];
        mc.a_2.g(0, 0, peerPublicKey, u);
        mc.a_2.g(16, 5, peerPublicKey, u);
        u[9] &= 0xffffff;
        final int[] x2 = new int[10];
        mc.a_2.e(0, 0, u, x2);
        final int[] z2 = new int[10];
        z2[0] = 1;
        final int[] x3 = new int[10];
        x3[0] = 1;
        final int[] z3 = new int[10];
        final int[] t0 = new int[10];
        final int[] t1 = new int[10];
        // The ladder reads scalar bits 253 down to 2 and stops after bit 2. Clamping leaves bits 0
        // to 2 at zero, so three plain doublings finish the job.
        int bit = 254;
        int swap = 1;

        // Montgomery ladder
        while(true){
            mc.a_2.b(x3, z3, t0, x3);
            mc.a_2.b(x2, z2, z3, x2);
            mc.a_2.p(t0, x2, t0);
            mc.a_2.p(x3, z3, x3);
            mc.a_2.u(z3, z3);
            mc.a_2.u(x2, x2);
            mc.a_2.v(z3, x2, t1);
            mc.a_2.o(t1, z2);
            mc.a_2.a(z2, x2, z2);
            mc.a_2.p(z2, t1, z2);
            mc.a_2.p(x2, z3, x2);
            mc.a_2.b(t0, x3, x3, z3);
            mc.a_2.u(x3, x3);
            mc.a_2.u(z3, z3);
            mc.a_2.p(z3, u, z3);
            bit--;
            final int kt = k[bit >>> 5] >>> (bit & 0x1f) & 1;
            final int doSwap = swap ^ kt;
            // The swap depends on whether the bit changed, so the code never branches on secret
            // bits.
            mc.a_2.f(doSwap, x2, x3);
            mc.a_2.f(doSwap, z2, z3);
            if(bit < 3)
                break;

            swap = kt;
        }

        // three doublings for the cleared low scalar bits
        for(int i = 0; i < 3; i++){
            final int[] sum = new int[10];
            final int[] diff = new int[10];
            mc.a_2.b(x2, z2, sum, diff);
            mc.a_2.u(sum, sum);
            mc.a_2.u(diff, diff);
            mc.a_2.p(sum, diff, x2);
            mc.a_2.v(sum, diff, sum);
            mc.a_2.o(sum, z2);
            mc.a_2.a(z2, diff, z2);
            mc.a_2.p(z2, sum, z2);
        }

        mc.a_2.m(z2, z2);
        mc.a_2.p(x2, z2, x2);
        mc.a_2.q(x2);
        mc.a_2.j(0, 0, shared, x2);
        mc.a_2.j(5, 16, shared, x2);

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
