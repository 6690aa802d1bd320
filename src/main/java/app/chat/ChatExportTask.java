/*
 * Uploads one chat's outgoing messages and their attachments to the target of a GroupTransfer,
 * then uploads the chat itself as a JSON export. The visit loads the messages once. It then
 * uploads each attachment that has no row in the uploads table for this transfer's dirName, as
 * encrypted parts plus an optional thumbnail, and records the usage and the upload row afterwards.
 * Attachments that fail the limit checks, or whose local file is gone, get an error saved through
 * the store. The messages are then serialized and uploaded: unchanged through uploadEncrypted for
 * groups, or signed under a hashed name for direct chats.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import bc.ValueRounder;
import app.crypto.CryptoUtils;
import app.crypto.PairKey;
import app.crypto.SignedEnvelope;
import app.device.ChatDatabaseHelper;
import app.device.SumReducer;
import app.health.EntryKey;
import app.health.GroupTransfer;

import app.health.ServerStatus;
import app.health.UsageLedger;
import app.health.Visitor;
import app.util.DateUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatExportTask implements Visitor {
    public final Context context;
    public final EntryKey session;
    public final ChatRepository store;
    /**
     * chatId and chatType select the conversation whose outgoing messages are loaded.
     */
    public final String chatId;
    public final String chatType;
    /**
     * Picks the final upload path: uploadEncrypted for a group, or a signed file for a direct
     * chat.
     */
    public final boolean isGroup;
    /**
     * Part of the export file name in both upload paths.
     */
    public final String chatKey;
    /**
     * Used only on the direct-chat path, where it derives both the signing key and the file name
     * prefix.
     */
    public final PairKey keys;

    public ChatExportTask(Context context, EntryKey session, ChatRepository store,
                          String chatId, String chatType, boolean isGroup,
                          String chatKey, PairKey keys) {
        this.context = context;
        this.session = session;
        this.store = store;
        this.chatId = chatId;
        this.chatType = chatType;
        this.isGroup = isGroup;
        this.chatKey = chatKey;
        this.keys = keys;
    }

    @Override
    public void visit(GroupTransfer groupTransfer) throws IOException {
        try {
            // The start time is resolved from the session and the transfer's dirName. This one
            // list feeds both the attachment uploads and the JSON export.
            ArrayList messages = this.store.getOutgoingSince(DateUtils2.resolveSince(this.context, this.session, groupTransfer.dirName), this.chatId, this.chatType);
            // For a new transfer, createdAt is pulled back to the time of the first state-1 message
            // in list order, if that is earlier. Later state-1 messages are not checked.
            if (groupTransfer.isNew) {
                for (ChatMessage2 nextMessage : (ArrayList<ChatMessage2>) messages) {
                    if (nextMessage.state != 1) {
                        continue;
                    }
                    groupTransfer.createdAt = Math.min(groupTransfer.createdAt, nextMessage.time);
                    break;
                }
            }
            Iterator messageIterator = messages.iterator();
            while (messageIterator.hasNext()) {
                // Any exception here ends the whole visit, so later attachments and the export are
                // skipped.
                for (ChatMessage nextAttachment : (ArrayList<ChatMessage>) ((ChatMessage2) messageIterator.next()).attachments) {
                    ChatRepository repository = ChatRepository.getInstance(context);
                    String attachmentId = nextAttachment.id;
                    String dirName = groupTransfer.dirName;
                    boolean found;
                    // A row in uploads with this attachment id and this dirName (kept in
                    // server_id) means the attachment is already on this target. In that case
                    // nothing is uploaded and uploadState stays null.
                    synchronized (repository) {
                        try (Cursor cursor = ((ChatDatabaseHelper) repository.store).getWritableDatabase().query(
                                "uploads",
                                new String[]{"server_id"},
                                "attachment_id=? AND server_id=?",
                                new String[]{attachmentId, dirName},
                                null, null, null
                        )) {
                            found = cursor.moveToFirst();
                        }
                    }
                    String uploadState;
                    if (found) {
                        uploadState = null;
                    } else {
                        // The size check runs first and the quota check second. The first non-null
                        // message stops the upload and becomes the attachment's error.
                        ServerStatus limitsState = ServerStatus.getLimits(context, groupTransfer.dirName);
                        uploadState = UsageLedger.checkSize(limitsState, DateUtils2.normalizeId(groupTransfer.server.id), nextAttachment.size);
                        if (uploadState == null) {
                            uploadState = UsageLedger.checkQuota(limitsState, groupTransfer.dirName, DateUtils2.normalizeId(groupTransfer.server.id), nextAttachment.size);
                        }
                        if (uploadState == null) {
                            File sourceFile = nextAttachment.localPath == null ? null : new File(nextAttachment.localPath);
                            if (sourceFile != null && sourceFile.exists()) {
                                byte[] attachmentKey = CryptoUtils.decodeBase64(nextAttachment.key);
                                byte[] chunkBuffer = new byte[2097152];
                                long uploadSize;
                                try (InputStream chunkStream = new FileInputStream(sourceFile)) {
                                    uploadSize = 0L;
                                    // Each part is read as one full 2 MiB chunk, or less at the end of the file
                                    for (int part = 0; part < nextAttachment.parts; part++) {
                                        int bytesRead = 0;
                                        while (bytesRead < chunkBuffer.length) {
                                            // read may return fewer bytes than asked, so the loop
                                            // keeps filling the buffer until it is full or the
                                            // stream ends with -1.
                                            int readCount = chunkStream.read(chunkBuffer, bytesRead, chunkBuffer.length - bytesRead);
                                            if (readCount < 0) break;
                                            bytesRead += readCount;
                                        }
                                        // copyOf trims the data to bytesRead, so bytes left from
                                        // the previous part are never encrypted. If parts is
                                        // larger than the file needs, each extra part is encrypted
                                        // from an empty array.
                                        byte[] encrypted = ValueRounder.encrypt(attachmentKey, Arrays.copyOf(chunkBuffer, bytesRead), false);
                                        // For example, id a1 at part 3 gives m_a1_03.enc, and at
                                        // part 12 gives m_a1_12.enc.
                                        String fileName = String.format(Locale.US, "m_%s_%02d.enc", new Object[]{nextAttachment.id, Integer.valueOf(part)});
                                        groupTransfer.uploadFile(fileName, encrypted);
                                        // uploadSize counts encrypted bytes, not file bytes, and
                                        // that total is what goes to the usage ledger.
                                        uploadSize += (long) encrypted.length;
                                    }
                                }
                                // A missing thumbnail is not an error; the upload is simply made
                                // without one.
                                if (nextAttachment.hasThumb && nextAttachment.thumbPath != null && new File(nextAttachment.thumbPath).exists()) {
                                    File thumbFile = new File(nextAttachment.thumbPath);
                                    byte[] thumbData;
                                    try (InputStream thumbStream = new FileInputStream(thumbFile)) {
                                        ByteArrayOutputStream thumbBuffer = new ByteArrayOutputStream();
                                        byte[] thumbChunk = new byte[8192];
                                        while (true) {
                                            int readCount = thumbStream.read(thumbChunk);
                                            // The loop ends at end of stream (-1), and also on a 0
                                            // return.
                                            if (readCount <= 0) break;
                                            thumbBuffer.write(thumbChunk, 0, readCount);
                                        }
                                        thumbData = thumbBuffer.toByteArray();
                                    }
                                    byte[] encrypted = ValueRounder.encrypt(attachmentKey, thumbData, false);
                                    String fileName = "m_" + nextAttachment.id + "_t.enc";
                                    groupTransfer.uploadFile(fileName, encrypted);
                                    uploadSize += (long) encrypted.length;
                                }
                                // The usage key joins dirName and group name, for example
                                // srv1|Family. The usage merge, the uploads row and the source
                                // record all come after every part and the thumbnail are uploaded.
                                // An exception before that leaves no row, so a later visit uploads
                                // the attachment again.
                                String usageKey = groupTransfer.dirName + "|" + groupTransfer.group.name;
                                UsageLedger.usage.merge(usageKey, uploadSize, new SumReducer(1));
                                String attachmentId2 = nextAttachment.id;
                                String dirName2 = groupTransfer.dirName;
                                // Conflict mode 4 is SQLiteDatabase.CONFLICT_IGNORE: if the insert
                                // conflicts with an existing row, that row is kept and the insert
                                // is skipped.
                                synchronized (repository) {
                                    ContentValues recordedValues = new ContentValues();
                                    recordedValues.put("attachment_id", attachmentId2);
                                    recordedValues.put("server_id", dirName2);
                                    ((ChatDatabaseHelper) repository.store).getWritableDatabase().insertWithOnConflict("uploads", null, recordedValues, 4);
                                }
                                repository.addAttachmentSource(nextAttachment.id, groupTransfer.dirName, groupTransfer.dirPath);
                                uploadState = null;
                            } else {
                                // This also covers an attachment with no local path at all.
                                uploadState = "The file is no longer on this phone";
                            }
                        }
                    }
                    // Only a new, different error is written. A null state, after a success or an
                    // earlier upload, leaves any old error in place.
                    if (uploadState != null && !uploadState.equals(nextAttachment.error)) {
                        nextAttachment.error = uploadState;
                        this.store.updateAttachment(nextAttachment);
                    }
                }
            }
            byte[] exportBytes;
            try {
                JSONArray messageArray = new JSONArray();
                // Produces {"v":2,"messages":[{"id","time","text","att":[...]}]}, with one entry
                // per message in list order.
                for (ChatMessage2 nextMessage : (ArrayList<ChatMessage2>) messages) {
                    JSONObject messageJson = new JSONObject()
                            .put("id", nextMessage.id)
                            .put("time", nextMessage.time)
                            .put("text", nextMessage.text);
                    // The att key is left out when a message has no attachments.
                    if (!nextMessage.attachments.isEmpty()) {
                        JSONArray attachmentArray = new JSONArray();
                        for (ChatMessage att : (ArrayList<ChatMessage>) nextMessage.attachments) {
                            attachmentArray.put(att.toJson());
                        }
                        messageJson.put("att", attachmentArray);
                    }
                    messageArray.put(messageJson);
                }
                exportBytes = new JSONObject()
                        .put("v", 2)
                        .put("messages", messageArray)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception conversionError) {
                // JSON failures are wrapped here, then rethrown as they are by the outer catch.
                throw new IllegalStateException(conversionError);
            }
            // Group chats hand the export bytes unchanged to uploadEncrypted (group key).
            if (this.isGroup) {
                groupTransfer.uploadEncrypted("chat_" + this.chatKey + ".enc", exportBytes);
                return;
            }
            // The signing key is an HMAC-SHA256 over the label key with the pair key, so it is the
            // same for every visit of this chat.
            byte[] fileKey = CryptoUtils.hmacSha256("key", this.keys.key);
            // For example, dirName s1 and chatKey c9 give dm_, then the first 12 hex digits (6
            // bytes) of the HMAC over file:s1, then _c9.enc. So the name differs for each dirName.
            String encryptedName = "dm_" + CryptoUtils.toHex(CryptoUtils.hmacSha256(
                    "file:" + groupTransfer.dirName,
                    this.keys.key
            )).substring(0, 12) + "_" + this.chatKey + ".enc";
            // Wall-clock milliseconds, signed together with the export bytes and the transfer's
            // device key.
            long uploadTime = System.currentTimeMillis();
            byte[] signedPayload = SignedEnvelope.sign(
                    fileKey,
                    groupTransfer.deviceKey,
                    uploadTime,
                    exportBytes
            );
            groupTransfer.uploadFile(encryptedName, signedPayload);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves visit unwrapped. sneakyThrow never returns;
            // the throw is there only to satisfy Java's flow rules.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
