package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import app.chat.ChatMessage;
import app.chat.ChatRepository;
import app.crypto.CryptoUtils;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.healthconnect.AppUtils;
import app.http.HttpResponse;
import app.log.AppLogger;
import app.net.HttpUtil;
import app.text.NameFormatter;
import bc.ValueRounder;

/** Small shared helpers. */
public final class AppUtil {
    private AppUtil() {
    }

    /** A member as shown in a chat: the name followed by a short id, e.g. "Anna (3f9a2c)". */
    public static String formatDisplay(String name, String memberId) {
        return NameFormatter.format(name, memberId);
    }

    /**
     * Fetches an attachment's parts (m_&lt;id&gt;_NN.enc) from the first of its sources that has
     * them all, opens them with the attachment key, checks the SHA-256 and stores the file in
     * chat_media. The attachment shows state 1 while loading, then 2 with local_path set, or 0
     * with an error. True when the file is on the phone.
     */
    public static boolean downloadAttachment(Context context, ChatMessage attachment) {
        ChatRepository repository = ChatRepository.getInstance(context);
        attachment.state = 1;
        repository.updateAttachment(attachment);
        byte[] key = CryptoUtils.decodeBase64(attachment.key);
        File out = AppUtils.getMediaFile(context, attachment);
        for (String[] source : (ArrayList<String[]>) ChatMessage.parseSources(attachment.sources)) {
            ServerConfig config = PrefsProvider.serverConfig(context, source[0]);
            if (config == null || !config.enabled) continue;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                boolean complete = true;
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int part = 0; part < attachment.parts && complete; part++) {
                        String name = String.format(Locale.US, "m_%s_%02d.enc", attachment.id, part);
                        HttpResponse response = HttpUtil.execute(HttpUtil.newGetRequest(config, source[1], name));
                        byte[] plain = response.code == 200 ? ValueRounder.open(key, response.body) : null;
                        if (plain == null) {
                            complete = false;
                        } else {
                            digest.update(plain);
                            os.write(plain);
                        }
                    }
                }
                if (complete && CryptoUtils.toHex(digest.digest()).equalsIgnoreCase(attachment.sha256)) {
                    attachment.localPath = out.getAbsolutePath();
                    attachment.state = 2;
                    attachment.error = null;
                    repository.updateAttachment(attachment);
                    return true;
                }
            } catch (Exception e) {
                AppLogger.warn("AttachmentTransfer", "download failed: " + e.getMessage());
            }
            out.delete();
        }
        attachment.state = 0;
        attachment.error = "Could not load the file. Tap to try again.";
        repository.updateAttachment(attachment);
        return false;
    }

    /** Data Matrix encoding: the mode the encoder should switch to at startpos (ZXing's look-ahead test). */
    public static int findBreakPoint(String msg, int startpos, int currentMode) {
        return com.google.zxing.datamatrix.encoder.EncoderAccess.lookAheadTest(msg, startpos, currentMode);
    }

    /** Data Matrix encoding: throws IllegalArgumentException for a character the mode cannot encode. */
    public static void throwIllegalChar(char c) {
        com.google.zxing.datamatrix.encoder.EncoderAccess.illegalCharacter(c);
    }
}
