/*
 * Stores chat messages, their attachments and group members in SQLite behind one process-wide
 * instance, and uploads gzipped CSV reports over HTTP. Reads turn cursor rows into plain objects
 * by column name; queryMessages then fills each message's attachments with one more query per
 * message. Inserting or deleting a message together with its attachments runs inside one
 * transaction, and most writes then run every Runnable in listeners. Many methods are
 * @Synchronized on the instance, which keeps their multi-query reads and writes from interleaving.
 * The companion builds the gzipped CSV body, posts it, and maps attachments to table rows.
 */
package app.chat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.analysis.HeartRateSample
import app.device.ChatDatabaseHelper
import app.device.DeviceInfo2
import app.device.ExportUtils
import app.log.AppLogger
import app.dates.DateUtils2
import app.sharing.VersionRejectedException
import app.healthconnect.AppUtils
import app.text.NameFormatter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlin.math.max

/**
 * Only getInstance creates this, so all callers share one repository and one database helper.
 */
class ChatRepository private constructor(context: Context) {

    @JvmField val store = ChatDatabaseHelper(context)
    /**
     * Used only by deleteMessages to remove an attachment's media files; it is the application
     * context passed in by getInstance.
     */
    private val appCtx = context
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListeners is iterating
     * over it.
     */
    @JvmField val listeners = CopyOnWriteArrayList<Runnable>()

    private fun db(): SQLiteDatabase = store.writableDatabase

    /**
     * Works in two passes: one grouped query for conversation rows, then one query per
     * conversation for its newest message and one member lookup for its name.
     */
    @Synchronized fun getConversations(): ArrayList<ConversationInfo> {
        val list = ArrayList<ConversationInfo>()
        // Unread counts only incoming unread rows; for example one unread message of mine, one
        // read incoming and one unread incoming give unreadCount 1.
        db().rawQuery(
            "SELECT group_name, conv, MAX(time), SUM(CASE WHEN is_read=0 AND is_mine=0 THEN 1 ELSE 0 END) " +
                "FROM messages GROUP BY group_name, conv ORDER BY MAX(time) DESC", null
        ).use { c ->
            while (c.moveToNext()) {
                val ci = ConversationInfo()
                ci.groupName = c.getString(0)
                ci.kind = c.getString(1)
                ci.lastTimestamp = c.getLong(2)
                ci.unreadCount = c.getInt(3)
                list.add(ci)
            }
        }
        // Runs once per conversation, so the number of queries grows with the number of
        // conversations.
        for (ci in list) {
            // preview: text of the newest message, or a label for its attachment
            db().query(
                "messages", arrayOf("text", "sender_name", "is_mine", "id"),
                "group_name=? AND conv=?", arrayOf(ci.groupName, ci.kind), null, null, "time DESC", "1"
            ).use { c ->
                if (c.moveToFirst()) {
                    var t = c.getString(0)
                    // A message with empty text is shown by its attachment label, or as "" when it
                    // has no attachment.
                    if (t.isNullOrEmpty()) t = describeMessage(c.getString(3))
                    val who = if (c.getInt(2) == 1) "You" else c.getString(1)
                    // Only "g" conversations prefix the sender, giving for example "You: Photo";
                    // other kinds show the text alone.
                    ci.lastMessage = if ("g" == ci.kind) "$who: $t" else t
                }
            }
            // For kinds other than "g" the conv value is looked up as a member id within the
            // group.
            ci.peerName = if ("g" == ci.kind) ci.groupName else getSenderName(ci.groupName, ci.kind)
        }
        return list
    }

    @Synchronized fun getSenderName(groupName: String, senderId: String): String {
        val m = findMember(groupName, senderId)
        // "Former member" is returned when the group has no member with this id.
        return if (m != null) NameFormatter.format(m.name, m.memberId) else "Former member"
    }

    @Synchronized fun findMember(groupName: String, memberId: String): Member? {
        // Loads the whole member list and returns the first match in name order, or null when none
        // matches.
        for (m in queryMembers(groupName)) if (m.memberId == memberId) return m
        return null
    }

    @Synchronized fun queryMembers(groupName: String): java.util.ArrayList<Member> {
        val out = java.util.ArrayList<Member>()
        // Members come back sorted by name, ignoring case.
        db().query("members", null, "group_name=?", arrayOf(groupName), null, null, "name COLLATE NOCASE").use { c ->
            while (c.moveToNext()) {
                val m = Member()
                c.getString(c.getColumnIndexOrThrow("group_name"))
                m.memberId = c.getString(c.getColumnIndexOrThrow("member_id"))
                m.name = c.getString(c.getColumnIndexOrThrow("name"))
                c.getString(c.getColumnIndexOrThrow("sign_pub"))
                m.dhPub = c.getString(c.getColumnIndexOrThrow("dh_pub"))
                c.getLong(c.getColumnIndexOrThrow("last_seen_ms"))
                out.add(m)
            }
        }
        return out
    }

    /**
     * Returns my messages at or after since plus any of mine still in state 1 whatever their time,
     * oldest first.
     */
    @Synchronized fun getOutgoingSince(since: Long, groupName: String, conv: String): java.util.ArrayList<ChatMessage2> {
        return queryMessages(
            "group_name=? AND conv=? AND is_mine=1 AND (time>=? OR state=?)",
            arrayOf(groupName, conv, since.toString(), 1.toString()), "time ASC")
    }

    @Synchronized
    fun insertMessage(m: ChatMessage2): Boolean {
        // The message row and its attachments are written in one transaction, so either all are
        // added or none.
        val db = db()
        db.beginTransaction()
        try {
            val vals = ContentValues()
            vals.put("id", m.id)
            vals.put("group_name", m.groupName)
            vals.put("conv", m.conv)
            vals.put("sender_id", m.senderId)
            // Null sender name and null text are stored as "".
            vals.put("sender_name", if (m.senderName != null) m.senderName else "")
            vals.put("time", m.time)
            vals.put("text", if (m.text != null) m.text else "")
            vals.put("is_mine", if (m.isMine) 1 else 0)
            vals.put("is_read", if (m.isRead) 1 else 0)
            vals.put("state", m.state)
            val id = db.insertWithOnConflict("messages", null, vals, SQLiteDatabase.CONFLICT_IGNORE)
            // An existing row with the same id makes insertWithOnConflict return -1; the call then
            // returns false without adding attachments or notifying listeners.
            if (id == -1L) { db.setTransactionSuccessful(); return false }
            // Each attachment is given the message's id before it is stored, which also changes
            // the caller's objects; an attachment whose id already exists is skipped.
            for (a in m.attachments as ArrayList<ChatMessage>) {
                a.messageId = m.id
                db.insertWithOnConflict("attachments", null, attachmentToValues(a), SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Listeners run after the transaction has ended, on the calling thread and while this
        // instance's lock is still held.
        notifyListeners()
        return true
    }

    /**
     * An exception from one listener is swallowed, so the remaining listeners still run and the
     * caller is not interrupted.
     */
    fun notifyListeners() { for (r in listeners) try { r.run() } catch (e: Exception) {} }

    @Synchronized fun getAttachmentsForMessage(messageId: String): ArrayList<ChatMessage> =
        queryAttachments("message_id=?", arrayOf(messageId))

    /** preview label for a message by the kind of one of its attachments. */
    fun describeMessage(messageId: String): String {
        // Only one attachment row is read, without any ordering, and its kind picks the label; any
        // kind other than image or video gives "File", and no attachment gives "".
        db().query("attachments", arrayOf("kind"), "message_id=?", arrayOf(messageId), null, null, null, "1")
            .use { c -> if (c.moveToFirst()) {
                val k = c.getString(0)
                return if ("image" == k) "Photo" else if ("video" == k) "Video" else "File"
            } }
        return ""
    }

    @Synchronized fun updateAttachment(a: ChatMessage) {
        // Overwrites every column of the row with the same id; an unknown id updates nothing, yet
        // listeners still run.
        db().update("attachments", attachmentToValues(a), "id=?", arrayOf(a.id))
        notifyListeners()
    }

    @Synchronized fun findAttachment(id: String): ChatMessage? {
        val l = queryAttachments("id=?", arrayOf(id))
        return if (l.isEmpty()) null else l[0]
    }

    /** records a further source for an attachment; no write when the source list is unchanged. */
    @Synchronized fun addAttachmentSource(id: String, memberId: String?, source: String?) {
        // An unknown attachment id is ignored.
        val a = findAttachment(id) ?: return
        val merged = ChatMessage.addSource(a.sources, memberId, source)
        // When the merged source list equals the stored one nothing is written; this method never
        // notifies listeners.
        if (merged == a.sources) return
        val vals = ContentValues()
        vals.put("sources", merged)
        db().update("attachments", vals, "id=?", arrayOf(id))
    }

    /**
     * Not synchronized itself; getAttachmentsForMessage and findAttachment call it under the
     * instance lock.
     */
    fun queryAttachments(where: String, args: Array<String?>?): ArrayList<ChatMessage> {
        val out = ArrayList<ChatMessage>()
        // Columns are read by name, so a missing column throws instead of returning a default.
        db().query("attachments", null, where, args, null, null, null).use { c ->
            while (c.moveToNext()) {
                val a = ChatMessage()
                a.id = c.getString(c.getColumnIndexOrThrow("id"))
                a.messageId = c.getString(c.getColumnIndexOrThrow("message_id"))
                a.kind = c.getString(c.getColumnIndexOrThrow("kind"))
                a.mime = c.getString(c.getColumnIndexOrThrow("mime"))
                a.name = c.getString(c.getColumnIndexOrThrow("name"))
                a.size = c.getLong(c.getColumnIndexOrThrow("size"))
                a.sha256 = c.getString(c.getColumnIndexOrThrow("sha256"))
                a.key = c.getString(c.getColumnIndexOrThrow("key"))
                a.parts = c.getInt(c.getColumnIndexOrThrow("parts"))
                a.hasThumb = c.getInt(c.getColumnIndexOrThrow("has_thumb")) == 1
                a.width = c.getInt(c.getColumnIndexOrThrow("width"))
                a.height = c.getInt(c.getColumnIndexOrThrow("height"))
                a.durationMs = c.getLong(c.getColumnIndexOrThrow("duration_ms"))
                a.sources = c.getString(c.getColumnIndexOrThrow("sources"))
                a.localPath = c.getString(c.getColumnIndexOrThrow("local_path"))
                a.thumbPath = c.getString(c.getColumnIndexOrThrow("thumb_path"))
                a.state = c.getInt(c.getColumnIndexOrThrow("state"))
                a.error = c.getString(c.getColumnIndexOrThrow("error"))
                out.add(a)
            }
        }
        return out
    }

    /**
     * The where text and orderBy are passed to SQLite as given, and args fill its ? placeholders
     * in order.
     */
    fun queryMessages(where: String, args: Array<String?>?, orderBy: String?): ArrayList<ChatMessage2> {
        val list = ArrayList<ChatMessage2>()
        db().query("messages", null, where, args, null, null, orderBy).use { c ->
            while (c.moveToNext()) {
                val m = ChatMessage2()
                m.id = c.getString(c.getColumnIndexOrThrow("id"))
                m.groupName = c.getString(c.getColumnIndexOrThrow("group_name"))
                m.conv = c.getString(c.getColumnIndexOrThrow("conv"))
                m.senderId = c.getString(c.getColumnIndexOrThrow("sender_id"))
                m.senderName = c.getString(c.getColumnIndexOrThrow("sender_name"))
                m.time = c.getLong(c.getColumnIndexOrThrow("time"))
                m.text = c.getString(c.getColumnIndexOrThrow("text"))
                m.isMine = c.getInt(c.getColumnIndexOrThrow("is_mine")) == 1
                m.isRead = c.getInt(c.getColumnIndexOrThrow("is_read")) == 1
                m.state = c.getInt(c.getColumnIndexOrThrow("state"))
                list.add(m)
            }
        }
        // Attachments are loaded only after the message cursor is closed, one query per message.
        for (m in list) {
            m.attachments = getAttachmentsForMessage(m.id)
        }
        return list
    }

    @Synchronized fun updateMessageState(state: Int, id: String) {
        val vals = ContentValues()
        vals.put("state", state)
        // An unknown id changes no row, but listeners are still notified.
        db().update("messages", vals, "id=?", arrayOf(id))
        notifyListeners()
    }

    /**
     * Ids are collected first, then each message's media files, upload rows, attachment rows and
     * message row are removed inside one transaction; a null where matches every message.
     */
    fun deleteMessages(where: String?, args: Array<String?>?) {
        val ids = ArrayList<String>()
        db().query("messages", arrayOf("id"), where, args, null, null, null).use { c ->
            while (c.moveToNext()) ids.add(c.getString(0))
        }
        // When nothing matches, the method returns without logging or notifying.
        if (ids.isEmpty()) return
        val db = db()
        db.beginTransaction()
        try {
            for (id in ids) {
                for (a in getAttachmentsForMessage(id)) {
                    AppUtils.deleteMediaFiles(appCtx, a)
                    db.delete("uploads", "attachment_id=?", arrayOf(a.id))
                }
                db.delete("attachments", "message_id=?", arrayOf(id))
                db.delete("messages", "id=?", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        AppLogger.info("ChatRepository", "deleted ${ids.size} message(s)")
        notifyListeners()
    }

    companion object {
        /**
         * The field is volatile and getInstance is synchronized on the companion, so at most one
         * instance is created.
         */
        @Volatile private var instance: ChatRepository? = null
        @JvmStatic
        @Synchronized fun getInstance(context: Context): ChatRepository {
            // Keeps the application context, so the shared instance holds no Activity-scoped
            // context.
            if (instance == null) instance = ChatRepository(context.applicationContext)
            return instance!!
        }

        @JvmStatic
        @Throws(IOException::class)
        fun sendCsvReport(
            serverUrl: String?,
            apiKey: String?,
            userId: String?,
            groupId: String?,
            deviceId: String?,
            date: String?,
            kind: String?,
            gzCsv: ByteArray?,
        ) {
            // Each value is form-encoded as UTF-8; serverUrl is used as given with "?" appended
            // directly, so it is expected to carry no query part of its own.
            val u = StringBuilder(serverUrl).append("?u=")
                .append(URLEncoder.encode(userId, "UTF-8"))
                .append("&g=").append(URLEncoder.encode(groupId, "UTF-8"))
                .append("&dev=").append(URLEncoder.encode(deviceId, "UTF-8"))
                .append("&d=").append(URLEncoder.encode(date, "UTF-8"))
                .append("&kind=").append(URLEncoder.encode(kind, "UTF-8"))
                .toString()
            val conn = URL(u).openConnection() as HttpURLConnection
            conn.setDoOutput(true)
            conn.setRequestMethod("POST")
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setRequestProperty("X-Api-Key", apiKey)
            conn.setRequestProperty("User-Agent", "Paiesque/143")
            conn.setRequestProperty(
                "X-Paiesque-Protocol", 4.toString()
            )
            // The connection attempt may take up to 10 seconds and each read up to 30 seconds.
            conn.setConnectTimeout(10000)
            conn.setReadTimeout(30000)
            val code: Int
            val body: String
            try {
                // gzCsv is sent unchanged as the request body.
                conn.getOutputStream().use { os -> os.write(gzCsv) }
                code = conn.getResponseCode()
                // Non-200 replies are read from the error stream, which may be null, in which case
                // the body is "".
                val stream = if (code == 200) conn.getInputStream() else conn.getErrorStream()
                body = if (stream == null) "" else stream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                // The connection is closed before the status is checked, since the body is already
                // read.
                conn.disconnect()
            }
            if (code != 200) {
                // A 401 or 403 sets authRejected; if the error body names a missing or outdated
                // protocol, VersionRejectedException is thrown instead of the general IOException.
                if (code == 401 || code == 403) {
                    DateUtils2.authRejected = true
                    val code2 = DateUtils2.parseErrorCode(body)
                    if ("protocol_missing" == code2 || "protocol_too_old" == code2) {
                        throw VersionRejectedException("Server rejected this app version: $code2")
                    }
                }
                // Every other non-200 status also ends up here, with the status code and body in
                // the message.
                throw IOException("Upload failed: HTTP $code $body")
            }
            // Only a 200 reply clears the flag again.
            DateUtils2.authRejected = false
        }

        @JvmStatic
        /** raw csv -> gzip bytes, in memory (no temp file). */
        @Throws(IOException::class)
        fun buildGzipCsv(samples: MutableList<HeartRateSample>, device: DeviceInfo2, names: String?): ByteArray {
            // The buffer is sized at about 80 bytes per sample with a floor of 256, for example
            // 80000 for 1000 samples; it grows if the CSV turns out larger.
            val bos = ByteArrayOutputStream(max(256, samples.size * 80))
            ExportUtils.writeCsv(samples, bos, device.displayName, names, device.manufacturer, device.model, false)
            val csv = bos.toByteArray()
            // The compressed output is sized at a third of the CSV with a floor of 64, for example
            // 10000 for a 30000-byte CSV.
            val out = ByteArrayOutputStream(max(64, csv.size / 3))
            // Closing the gzip stream through use writes its trailer, so out holds complete gzip
            // data only after this line.
            GZIPOutputStream(out).use { gz -> gz.write(csv) }
            return out.toByteArray()
        }

        @JvmStatic
        fun attachmentToValues(a: ChatMessage): ContentValues {
            val v = ContentValues()
            v.put("id", a.id)
            v.put("message_id", a.messageId)
            v.put("kind", a.kind)
            v.put("mime", a.mime)
            v.put("name", a.name)
            v.put("size", a.size)
            v.put("sha256", a.sha256)
            v.put("key", a.key)
            v.put("parts", a.parts)
            v.put("has_thumb", if (a.hasThumb) 1 else 0)
            v.put("width", a.width)
            v.put("height", a.height)
            v.put("duration_ms", a.durationMs)
            v.put("sources", if (a.sources != null) a.sources else "[]")
            v.put("local_path", a.localPath)
            v.put("thumb_path", a.thumbPath)
            v.put("state", a.state)
            v.put("error", a.error)
            return v
        }
    }
}
