/*
 * Robolectric test of the chat sync against a server started by SharingSetup and joined as group
 * runners before each test, then stopped after it. Files written as Bob, or as another member's
 * keys, go to the server, setup.sync pulls them, and texts reads back what was stored as received.
 * The test checks which messages are kept, that an unchanged file is not read twice, and that
 * nothing is fetched with sharing off.
 */
package app.chat;

import static org.junit.Assert.assertEquals;

import app.crypto.GroupKeys;
import app.crypto.MemberKeys;

import org.cydarel.paiesque.chat.SharingSetup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatSyncManagerTest {
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
        setup.join("runners");
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    /**
     * Received messages only (is_mine=0), sorted by text so the list's toString does not depend on
     * arrival order, for example [again, kept].
     */
    private ArrayList<String> texts() {
        ArrayList<String> out = new ArrayList<>();
        for (ChatMessage2 m : ChatRepository.getInstance(setup.context).queryMessages("is_mine=0", null, "text ASC")) {
            out.add(m.text);
        }
        return out;
    }

    @Test
    public void onlyWellFormedMessagesSignedByMembersWithinRetentionAreKept() throws Exception {
        long now = System.currentTimeMillis();
        byte[] groupKey = new GroupKeys("runners").groupKey;
        // Of four messages only the first is expected to survive: the second has an upper-case id,
        // the third is eight days old and the fourth has empty text.
        setup.bobWrites("runners", "chat_g.enc", groupKey, "{\"v\":2,\"messages\":["
                + "{\"id\":\"bob-00000001\",\"time\":" + (now - 60_000L) + ",\"text\":\"kept\"},"
                + "{\"id\":\"BOB-UPPERCASE\",\"time\":" + now + ",\"text\":\"bad id\"},"
                + "{\"id\":\"bob-00000002\",\"time\":" + (now - 8 * 86_400_000L) + ",\"text\":\"older than the server keeps\"},"
                + "{\"id\":\"bob-00000003\",\"time\":" + now + ",\"text\":\"\"}]}");
        // Eve knows the group name but has no profile in the group; a private file of Bob's with a tag no pair gives.
        MemberKeys eve = new MemberKeys("runners", "eve's phrase for the tests");
        // A file signed by keys that belong to no member of the group, which the sync must drop.
        setup.memberWrites("runners", eve, null, "chat_g.enc", groupKey, SharingSetup.payload("from a stranger"));
        setup.bobWrites("runners", "dm_0123456789ab_p.enc", groupKey, SharingSetup.payload("tag of nobody"));
        setup.sync();
        assertEquals("[kept]", texts().toString());

        // An unchanged file is not read again; a rewritten one is.
        ChatRepository.getInstance(setup.context).deleteMessages("is_mine=0", null);
        setup.sync();
        assertEquals("[]", texts().toString());
        setup.bobWrites("runners", "chat_g.enc", groupKey, SharingSetup.payload("kept", "again"));
        setup.sync();
        assertEquals("[again, kept]", texts().toString());

        // With sharing off nothing is fetched.
        setup.bobWrites("runners", "chat_g.enc", groupKey, SharingSetup.payload("while off"));
        // The file was rewritten just before, so an empty result comes from the setting, not from
        // an unchanged file.
        setup.settings().setSharingEnabled(false);
        setup.sync();
        assertEquals("[again, kept]", texts().toString());
    }
}
