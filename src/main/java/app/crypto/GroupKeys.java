/*
 * Derives two keys from a shared secret. The salt is the SHA-256 of a fixed prefix plus the
 * secret, and pbkdf2 turns the secret and salt into groupKey. authKey is HMAC-SHA256 of "key"
 * under groupKey, so equal secrets give equal keys.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys derived from the shared group secret; every member derives them identically.
 */
public final class GroupKeys
{
    public final byte[] groupKey;

    public final byte[] authKey;

    public static final ConcurrentHashMap<String, GroupKeys> cache = new ConcurrentHashMap<>();

    public GroupKeys(final String secret)
    {
        final String saltInput = "paiesque-v2:group-salt:" + secret;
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

        groupKey = CryptoUtils.pbkdf2(secret, salt);
        // authKey depends on groupKey, so it must be computed second.
        authKey = CryptoUtils.hmacSha256("key", groupKey);
    }
}
