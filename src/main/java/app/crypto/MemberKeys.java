package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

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
        Ed25519.generatePublicKey(this. edSeed, 0, edPub, 0);
        this. edPublicKey = edPub;

        // X25519 public key from the ECDH seed, via the base-point multiple on the Edwards curve
        final byte[] xPub = new byte[32];
        X25519.generatePublicKey(this. xSeed, 0, xPub, 0);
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
