package kc;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Memoable;

/**
 * Stands for BouncyCastle's HMac (org.bouncycastle.crypto.macs.HMac) as the shrunk app left it:
 * app.crypto.CryptoUtils.pbkdf2 sets up its state fields directly (the real class keeps them
 * private), so only those fields and doFinal are kept here; the hashing is the real digest's.
 */
public final class a_2 {
    /** the underlying digest */
    public Digest a;
    /** block length */
    public int b;
    /** digest state after the inner pad */
    public Memoable c;
    /** digest state after the outer pad */
    public Memoable d;
    /** inner pad */
    public byte[] e;
    /** outer pad followed by room for the inner hash */
    public byte[] f;

    /** HMac.doFinal(out, 0): finishes the inner hash, hashes it under the outer pad, re-arms. */
    public int a(final byte[] out) {
        a.doFinal(f, b);
        if (d != null) {
            ((Memoable) a).reset(d);
            a.update(f, b, a.getDigestSize());
        } else {
            a.update(f, 0, f.length);
        }
        final int len = a.doFinal(out, 0);
        for (int i = b; i < f.length; i++) f[i] = 0;
        if (c != null) ((Memoable) a).reset(c);
        else a.update(e, 0, e.length);
        return len;
    }
}
