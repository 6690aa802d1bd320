/*
 * Plain JUnit tests of SignedEnvelope and PairKey. An envelope signed with a group key and a
 * member's keys opens with a group key built again from the same group name and gives back
 * payload, signer key and timestamp; another group's key or one flipped bit gives null. Two
 * members derive the same pair key from each other's fingerprint and public key.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SignedEnvelopeTest {
    private static final byte[] PAYLOAD = "{\"v\":2,\"messages\":[]}".getBytes(StandardCharsets.UTF_8);

    @Test
    public void memberOfTheGroupOpensWhatAnotherMemberSigned() {
        byte[] groupKey = new GroupKeys("runners").groupKey;
        MemberKeys alice = new MemberKeys("runners", "alice");
        byte[] wire = SignedEnvelope.sign(groupKey, alice, 1_700_000_000_000L, PAYLOAD);

        // A fresh GroupKeys for the same name must give a key that opens the envelope, so the
        // group key depends only on the name.
        SignedEnvelope opened = SignedEnvelope.verify(new GroupKeys("runners").groupKey, wire);
        assertNotNull(opened);
        assertArrayEquals(PAYLOAD, opened.payload);
        assertArrayEquals(alice.edPublicKey, opened.publicKey);
        assertEquals(1_700_000_000_000L, opened.timestamp);
    }

    @Test
    public void otherGroupOrAlteredEnvelopeIsRefused() {
        byte[] groupKey = new GroupKeys("runners").groupKey;
        byte[] wire = SignedEnvelope.sign(groupKey, new MemberKeys("runners", "alice"), 5L, PAYLOAD);

        assertNull(SignedEnvelope.verify(new GroupKeys("cyclists").groupKey, wire));
        byte[] altered = wire.clone();
        // Flips the lowest bit of the last byte; any such change must make verify return null.
        altered[altered.length - 1] ^= 1;
        assertNull(SignedEnvelope.verify(groupKey, altered));
    }

    @Test
    public void bothMembersDeriveTheSamePairKey() {
        MemberKeys alice = new MemberKeys("runners", "alice");
        MemberKeys bob = new MemberKeys("runners", "bob");
        PairKey fromAlice = PairKey.derivePairKey(alice, bob.fingerprint, bob.xPublicKey);
        PairKey fromBob = PairKey.derivePairKey(bob, alice.fingerprint, alice.xPublicKey);
        assertArrayEquals(fromAlice.key, fromBob.key);
        // A public key of 31 bytes is refused with null instead of a key.
        assertNull(PairKey.derivePairKey(alice, bob.fingerprint, new byte[31]));
    }
}
