package org.cydarel.paiesque.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.crypto.SignedEnvelope;
import app.health.GroupStore;
import app.health.GroupTransfer;
import app.health.PrefsProvider;

import org.cydarel.paiesque.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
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

    /** The file a member wrote to the group's server, opened with the group key; null when absent. */
    private String serverChat(String name) {
        GroupTransfer ann = GroupTransfer.open(setup.context, GroupStore.findGroup(setup.context, "runners"), PrefsProvider.selectedServer(setup.context));
        byte[] file = ann.download(ann.dirPath, name);
        SignedEnvelope opened = file == null ? null : SignedEnvelope.verify(ann.groupKey.groupKey, file);
        return opened == null ? null : new String(opened.payload, StandardCharsets.UTF_8);
    }

    @Test
    public void typedTextIsSentToTheGroupServer() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(setup.context, "runners", "g")).setup().get();
        ((EditText) chat.findViewById(R.id.chat_input)).setText("  see you at 7  ");
        chat.findViewById(R.id.chat_send).performClick();
        SharingSetup.settle(3000);

        ArrayList<ChatMessage2> rows = ChatRepository.getInstance(setup.context).queryMessages("group_name=? AND conv=?", new String[] {"runners", "g"}, null);
        assertEquals(1, rows.size());
        assertEquals("see you at 7", rows.get(0).text);
        assertEquals(0, rows.get(0).state);
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        String payload = serverChat("chat_g.enc");
        assertNotNull(payload);
        assertTrue(payload, payload.contains("\"text\":\"see you at 7\""));
    }
}
