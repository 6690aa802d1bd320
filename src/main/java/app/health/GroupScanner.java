package app.health;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import app.crypto.CryptoUtils;
import app.crypto.SignedEnvelope;
import app.log.AppLogger;
import app.theme.ThemeColors;

import media.store.FileInfo;
import media.store.MediaGroup;
import media.store.MediaListing;

import org.json.JSONObject;

/**
 * One look at a group on its server: the transfer used (empty when the server could not be listed,
 * so callers leave their member lists alone), the members whose profiles check out, and every file
 * in the members' directories.
 *
 * A member's profile is profile.enc in its directory: a SignedEnvelope under the group key whose
 * payload is {"v":1,"id":fingerprint,"name":...,"x":base64 X25519 public key}; the signing key is
 * the Ed25519 key in the envelope, and id must be hex(SHA-256(ed || x))[:32].
 */
public final class GroupScanner {
    public static final String PROFILE_FILE = "profile.enc";

    public final ArrayList<GroupTransfer> transfers = new ArrayList<>();
    /** member id -> member */
    public final LinkedHashMap<String, MemberRecord> members = new LinkedHashMap<>();
    public final ArrayList<GroupItem> files = new ArrayList<>();

    public static GroupScanner scan(Context context, EntryKey group) {
        GroupScanner scan = new GroupScanner();
        ServerConfig server = ThemeColors.findServer(context, group);
        if (server == null || !server.enabled) return scan;
        GroupTransfer transfer = GroupTransfer.open(context, group, server);
        if (transfer == null) return scan;
        MediaListing listing;
        try {
            listing = app.core.AppUtils.listFiles(context, server, transfer.groupHash);
        } catch (Exception e) {
            AppLogger.warn("GroupScanner", "listing failed: " + e.getMessage());
            return scan;
        }
        scan.transfers.add(transfer);
        for (MediaGroup dir : (ArrayList<MediaGroup>) listing.dirs) {
            for (FileInfo file : (ArrayList<FileInfo>) dir.files) {
                GroupItem.Meta meta = GroupItem.Meta.parse(file.name);
                if (meta.topic == media.store.MediaType.PROFILE) {
                    MemberRecord member = readProfile(transfer, dir.path, file);
                    if (member != null) scan.members.put(member.id, member);
                } else {
                    scan.files.add(new GroupItem(transfer, dir.path, file, meta));
                }
            }
        }
        return scan;
    }

    /** The member whose signing key made the envelope; null for a null envelope or a stranger. */
    public MemberRecord findSigner(SignedEnvelope envelope) {
        if (envelope == null) return null;
        for (MemberRecord member : members.values()) {
            if (Arrays.equals(member.signPub, envelope.publicKey)) return member;
        }
        return null;
    }

    /** Null when the profile cannot be read, is not sealed with the group key, or its id does not fit its keys. */
    private static MemberRecord readProfile(GroupTransfer transfer, String dir, FileInfo file) {
        try {
            byte[] content = transfer.download(dir, file.name);
            if (content == null) return null;
            SignedEnvelope envelope = SignedEnvelope.verify(transfer.groupKey.groupKey, content);
            if (envelope == null) return null;
            JSONObject profile = new JSONObject(new String(envelope.payload, StandardCharsets.UTF_8));
            byte[] dhPub = CryptoUtils.decodeBase64(profile.optString("x", ""));
            if (dhPub == null || dhPub.length != 32) return null;
            byte[] keys = new byte[64];
            System.arraycopy(envelope.publicKey, 0, keys, 0, 32);
            System.arraycopy(dhPub, 0, keys, 32, 32);
            String id = CryptoUtils.toHex(MessageDigest.getInstance("SHA-256").digest(keys)).substring(0, 32);
            if (!id.equals(profile.optString("id", ""))) return null;
            return new MemberRecord(id, profile.optString("name", ""), envelope.publicKey, dhPub, file.mtimeMs);
        } catch (Exception e) {
            AppLogger.warn("GroupScanner", "profile unreadable: " + e.getMessage());
            return null;
        }
    }
}
