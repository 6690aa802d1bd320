package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

import app.device.l_2;

/**
 * A member's identity keys, deterministically derived from the group secret
 * and their member id.
 */
public final class MemberKeys
{
    /** PBKDF2 output from which both seeds are derived. */
    public final byte[] memberSeed;

    /** Ed25519 signing seed (32 bytes), for sign/verify. */
    public final byte[] edSeed;

    /** X25519 ECDH seed (32 bytes), for per-peer pair keys. */
    public final byte[] xSeed;

    /** Ed25519 public key. */
    public final byte[] edPublicKey;

    /** X25519 public key. */
    public final byte[] xPublicKey;

    /** First 32 hex chars of SHA-256(edPublicKey || xPublicKey). */
    public final String fingerprint;

    public static final ConcurrentHashMap<String, MemberKeys> cache = new ConcurrentHashMap<>();

    public MemberKeys(final String groupSecret, final String memberId)
    {
        // The salt depends only on memberId. The group secret enters through PBKDF2, so the same
        // id gives different keys in different groups. A null memberId throws here.
        final String saltInput = "paiesque-v2:member-salt:".concat(memberId);
        byte[] salt;
        {
            final byte[] saltBytes = saltInput.getBytes(StandardCharsets.UTF_8);

            byte[] digest;
            try{
                digest = MessageDigest.getInstance("SHA-256").digest(saltBytes);
            }
            catch(final Exception e){
                throw new IllegalStateException("SHA-256 not available", e);
            }
            salt = digest;
        }

        this.memberSeed = CryptoUtils.pbkdf2(groupSecret, salt);

        // The different labels keep the signing seed and the ECDH seed independent, although both
        // come from one memberSeed.
        this. edSeed = CryptoUtils.hmacSha256("ed25519", this.memberSeed);
        this. xSeed = CryptoUtils.hmacSha256("x25519", this.memberSeed);

        // Ed25519 public key from the signing seed
        final byte[] edPub = new byte[32];
        final jc.b_2 sha512 = new jc.b_2();
        final byte[] seedHash = new byte[64];
        sha512.update(this. edSeed, 0, 32);
        sha512.i(0, seedHash);
        final byte[] edScalar = new byte[32];
        nc.a_2.q(seedHash, edScalar);
        nc.a_2.t(edScalar, edPub);
        this. edPublicKey = edPub;

        // X25519 public key from the ECDH seed, via the base-point multiple on the Edwards curve
        final byte[] xPub = new byte[32];
        final int[] k = new int[10];
        final int[] denominator = new int[10];
        final byte[] xScalar = new byte[32];
        nc.a_2.q(this. xSeed, xScalar);
        final l_2 point = new l_2(3);
        nc.a_2.s(xScalar, point);
        final int[] check = new int[10];
        final int[] xx = new int[10];
        final int[] yy = new int[10];
        final int[] zz = new int[10];
        mc.a_2.u((int[]) point.b, xx);
        mc.a_2.u((int[]) point.c, yy);
        mc.a_2.u((int[]) point.d_2, zz);
        // Checks the computed point for consistency and throws if it fails, so no public key is
        // ever published from a bad point.
        mc.a_2.p(xx, yy, check);
        mc.a_2.v(xx, yy, xx);
        mc.a_2.p(xx, zz, xx);
        mc.a_2.u(zz, zz);
        mc.a_2.p(check, nc.a_2.h, check);
        mc.a_2.a(check, zz, check);
        mc.a_2.a(check, xx, check);
        mc.a_2.q(check);
        mc.a_2.q(yy);
        mc.a_2.q(zz);
        final int valid = mc.a_2.n(check) & ~mc.a_2.n(yy);
        if((~mc.a_2.n(zz) & valid) == 0) throw new IllegalStateException();

        // Converts the Edwards point to the X25519 form with a single field inversion.
        mc.a_2.e(0, 0, (int[]) point.c, k);
        mc.a_2.e(0, 0, (int[]) point.d_2, denominator);
        mc.a_2.b(denominator, k, k, denominator);
        mc.a_2.m(denominator, denominator);
        mc.a_2.p(k, denominator, k);
        mc.a_2.q(k);
        mc.a_2.j(0, 0, xPub, k);
        mc.a_2.j(5, 16, xPub, k);
        this. xPublicKey = xPub;

        // Order is edPublicKey then xPublicKey. Swapping them changes every fingerprint.
        final byte[] fpInput = new byte[32 + this. xPublicKey.length];
        System.arraycopy(edPublicKey, 0, fpInput, 0, 32);
        System.arraycopy(xPublicKey, 0, fpInput, 32, this.xPublicKey.length);

        byte[] fpHash;
        try{
            fpHash = MessageDigest.getInstance("SHA-256").digest(fpInput);
        }
        catch(final Exception e){
            throw new IllegalStateException("SHA-256 not available", e);
        }

        // 32 hex characters are the first 16 bytes of the hash.
        this.fingerprint = CryptoUtils.toHex(fpHash).substring(0, 32);
    }
}
