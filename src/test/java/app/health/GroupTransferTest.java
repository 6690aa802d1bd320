/*
 * Robolectric test of sending to a group chat when the server refuses the key or the app's
 * protocol version. The server is started with key team-key before each test and stopped after it.
 * stateOf reads the state of the first message with a given text; the test reads 2 as left unsent
 * and 0 as sent.
 */
package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.chat.ChatRepository;
import app.sharing.VersionRejectedException;

import org.cydarel.paiesque.chat.SharingSetup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupTransferTest {
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.startWithKey("team-key");
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    /**
     * Throws IndexOutOfBoundsException when no message has that text.
     */
    private int stateOf(String text) {
        return ChatRepository.getInstance(setup.context).queryMessages("text=?", new String[] {text}, null).get(0).state;
    }

    @Test
    public void aRejectedKeyLeavesMessagesUnsentAndANewerServerRefusesThisAppVersion() throws Exception {
        // The client is given the wrong key before joining, so the first send is refused.
        setup.useServer("wrong-key");
        setup.join("runners");
        messaging.DateUtils2.sendToChat(setup.context, "runners", "g", "hello", new ArrayList<>());
        assertEquals(2, stateOf("hello"));
        assertTrue(app.dates.DateUtils2.authRejected);

        // The user enters the right key: the retry goes out.
        setup.useServer("team-key");
        // The message's state is set to 1 by id before resendPending, which the test expects to
        // bring it to 0.
        ChatRepository.getInstance(setup.context).updateMessageState(1, ChatRepository.getInstance(setup.context)
                .queryMessages("text='hello'", null, null).get(0).id);
        messaging.DateUtils2.resendPending(setup.context, "runners", "g");
        assertEquals(0, stateOf("hello"));
        assertFalse(app.dates.DateUtils2.authRejected);

        // The server now wants a newer app: uploads and listings say so, and sending fails.
        setup.server.minProtocol = 5;
        // Opening the transfer still succeeds; only the upload and the listing below are refused.
        GroupTransfer transfer = GroupTransfer.open(setup.context, GroupStore.findGroup(setup.context, "runners"), PrefsProvider.selectedServer(setup.context));
        assertNotNull(transfer);
        try {
            transfer.uploadEncrypted("chat_g.enc", new byte[] {1});
            fail();
        } catch (VersionRejectedException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("protocol_too_old"));
        }
        try {
            app.core.AppUtils.listFiles(setup.context, PrefsProvider.selectedServer(setup.context), transfer.groupHash);
            fail();
        } catch (VersionRejectedException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("protocol_too_old"));
        }
        // The refused version leaves a new message at state 2, as the wrong key did.
        messaging.DateUtils2.sendToChat(setup.context, "runners", "g", "still there?", new ArrayList<>());
        assertEquals(2, stateOf("still there?"));
    }
}
