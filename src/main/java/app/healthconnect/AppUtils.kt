package app.healthconnect

import android.content.Context
import android.os.Looper
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.TransformationMethod
import android.text.style.StyleSpan
import app.explain.InfoRow
import app.log.AppLogger
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Locale
import app.analysis.GeoPoint
import app.analysis.HeartRateSample
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import chart.LegendItem as Section
import app.chat.ChatMessage
import app.chat.ZoneSegments

abstract class AppUtils {

    abstract fun getFilters(filters: Array<InputFilter>?): Array<InputFilter>?

    abstract fun isEnabled(): Boolean

    abstract fun describe(): String?

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun wrapTransformationMethod(method: TransformationMethod?): TransformationMethod?

    companion object {
        /**
         * Runs task on the UI thread once the user has a name for sharing ("sharing_user_name");
         * without one, a dialog asks for it first and onCancel (may be null) runs if it is
         * dismissed. The name is read off the UI thread.
         */
        @JvmStatic
        fun runAsync(activity: androidx.appcompat.app.AppCompatActivity, task: Runnable, onCancel: Runnable?) {
            app.concurrent.AppExecutors.get().background.execute {
                val hasName = app.health.PrefsProvider.getSenderName(activity).trim().isNotEmpty()
                activity.runOnUiThread(app.analysis.UiActionTask(activity, hasName, task, onCancel, 7))
            }
        }

        /** Stores a finished polyline of at least two points in the list for its zone. */
        @JvmStatic
        fun addSegmentList(points: ArrayList<*>, zone: Int, segments: ZoneSegments) {
            // A single point cannot be drawn as a line, so it is discarded. Any zone other than 0
            // to 2, including -1 and 3, lands in subSegments.
            if (points.size < 2) {
                return
            }
            val target = when (zone) {
                0 -> segments.lowSegments
                1 -> segments.moderateSegments
                2 -> segments.highSegments
                else -> segments.subSegments
            }
            @Suppress("UNCHECKED_CAST")
            (target as ArrayList<Any?>).add(ArrayList(points))
        }

        /** The name the trends coordinator peeks the queue under. */
        @JvmStatic
        fun peekNextRange(context: Context): ImportJob? = peekImportRange(context)

        /** Next range to import; an UPDATE range goes before all others. */
        @JvmStatic
        fun peekImportRange(context: Context): ImportJob? {
            synchronized(AppUtils::class.java) {
                try {
                    val ranges = loadQueue(context).getJSONArray("ranges")
                    if (ranges.length() == 0) {
                        return null
                    }
                    // When no UPDATE range exists, the oldest range wins, since ranges are
                    // appended in insertion order. Any read or parse error yields null after
                    // logging.
                    var head = ranges.getJSONObject(0)
                    for (i in 0 until ranges.length()) {
                        if (ImportMode.UPDATE.name == ranges.getJSONObject(i).getString("kind")) {
                            head = ranges.getJSONObject(i)
                            break
                        }
                    }
                    return ImportJob(
                        head.getLong("id"), ImportMode.valueOf(head.getString("kind")),
                        head.getLong("start"), head.getLong("end"), head.getLong("cursor")
                    )
                } catch (e: Exception) {
                    AppLogger.error("HcImportQueue", "head failed", e)
                    return null
                }
            }
        }

        /** Loads the queue file and folds any legacy pending-ranges file into it. */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun loadQueue(context: Context): JSONObject {
            // Callers below hold the AppUtils class lock around every load, change and save. Any
            // new caller must do the same, or concurrent read-modify-write cycles can lose ranges.
            val file = File(context.filesDir, "hc_import_queue.json")
            val queue = if (file.exists()) {
                JSONObject(String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
            } else {
                JSONObject()
            }
            if (!queue.has("ranges")) {
                queue.put("ranges", JSONArray())
            }
            val pendingFile = File(context.filesDir, "hc_pending_ranges.txt")
            if (!pendingFile.exists()) {
                return queue
            }
            var nextId = queue.optLong("nextId", 1L)
            val ranges = queue.getJSONArray("ranges")
            // Each legacy line is "start,end". A line is skipped if it has no comma, a comma at
            // index 0, a number that does not parse, a negative start, or end <= start. For
            // example, "100,50" is dropped.
            BufferedReader(FileReader(pendingFile)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    val comma = line.indexOf(',')
                    if (comma <= 0) {
                        continue
                    }
                    val start = try {
                        line.substring(0, comma).trim().toLong()
                    } catch (e: NumberFormatException) {
                        continue
                    }
                    val end = try {
                        line.substring(comma + 1).trim().toLong()
                    } catch (e: NumberFormatException) {
                        continue
                    }
                    if (start < 0L || end <= start) {
                        continue
                    }
                    val range = JSONObject()
                    range.put("id", nextId)
                    range.put("kind", ImportMode.FILE.name)
                    range.put("start", start)
                    range.put("end", end)
                    // A new range starts with its cursor at end. advanceImportRange moves the
                    // cursor down toward start and drops the range once the cursor reaches start.
                    range.put("cursor", end)
                    ranges.put(range)
                    nextId++
                }
            }
            queue.put("nextId", nextId)
            if (!pendingFile.delete()) {
                AppLogger.warn("HcImportQueue", "Could not delete hc_pending_ranges.txt")
            }
            AppLogger.info("HcImportQueue", "Folded hc_pending_ranges.txt into the import queue")
            // The folded queue is saved right away, so later loads find the legacy ranges in the
            // queue file instead of the deleted text file.
            saveQueue(context, queue)
            return queue
        }

        @JvmStatic
        fun getZoneLabel(method: String?): String = when (method) { "hrrest" -> "Resting HR"; "30_hrr" -> "30% of HRR"; "50_hrr" -> "50% of HRR"; "45_hrr" -> "45% of HRR"; "50_hrmax" -> "50% of HRmax"; else -> "Resting HR" }

        @JvmStatic
        fun getZoneDescription(method: String?): String? = when (method) { "30_hrr" -> "For less-fit people, or if you do not train regularly. About 30% of the oxygen-uptake reserve was the lowest intensity that still raised VO2max (maximal oxygen uptake) in less-fit people; a share of the oxygen-uptake reserve corresponds roughly to the same share of the heart-rate reserve (Swain & Franklin, 2002, review of training studies; Swain & Leutholtz, 1997) [Peer-reviewed]. Heart rates too low to improve fitness add no load. Limit: the review defined a minimum training intensity, not a TRIMP threshold. PAI-like uses this threshold."; "45_hrr" -> "For regularly trained people (VO2max above about 40 ml/kg/min). In them, training below about 45% of the oxygen-uptake reserve did not raise VO2max (maximal oxygen uptake); a share of the oxygen-uptake reserve corresponds roughly to the same share of the heart-rate reserve (Swain & Franklin, 2002, review of training studies; Swain & Leutholtz, 1997) [Peer-reviewed]. Limit: the review defined a minimum training intensity, not a TRIMP threshold. If you do not know your VO2max, 30% is the more inclusive choice."; "50_hrr" -> "Based on Karvonen's heart rate reserve method (1957) [Convention]. This is an adaptation for TRIMP; Karvonen originally defined exercise intensity, not training load thresholds. It filters everyday movement and is not derived from a training study. ACSM guidelines (Garber et al., 2011) recommend 40-50% HRR for low-intensity training."; "50_hrmax" -> "Based on Edwards' five-zone model (1993), a practical coaching convention [Convention]. Filters everyday movement such as slow walking; it is not derived from a training study. Note: Edwards (1993) is not peer-reviewed; use as a practical starting point."; else -> null }

        @JvmStatic
        fun describeZone(rest: Int, max: Int, method: String?): String {
            val source = when (method) {
                "50_hrmax" -> "[Edwards, 1993]"
                "30_hrr", "45_hrr" -> "[Swain & Franklin, 2002]"
                "50_hrr" -> "[Karvonen, 1957]"
                else -> "[Banister, 1991]"
            }
            // Example result: "30% of HRR [Swain & Franklin, 2002] = 96 bpm" for rest 60 and max
            // 180.
            return "${getZoneLabel(method)} $source = ${computeHeartZones(rest, max, method)} bpm"
        }

        /** The name the trends coordinator queues ranges under. */
        @JvmStatic
        fun enqueueRange(context: Context, mode: ImportMode, start: Long, end: Long) = addImportRange(context, mode, start, end)

        @JvmStatic
        fun addImportRange(context: Context, mode: ImportMode, start: Long, end: Long) {
            synchronized(AppUtils::class.java) {
                // Empty or inverted ranges, and negative starts, are silently ignored. For
                // example, start 100 with end 100 adds nothing and logs nothing.
                if (start >= 0L && end > start) {
                    try {
                        val queue = loadQueue(context)
                        val nextId = queue.optLong("nextId", 1L)
                        val range = JSONObject()
                        range.put("id", nextId)
                        range.put("kind", mode.name)
                        range.put("start", start)
                        range.put("end", end)
                        range.put("cursor", end)
                        queue.getJSONArray("ranges").put(range)
                        // Ids only ever grow, including across ranges that have been removed, so
                        // an id always refers to one range.
                        queue.put("nextId", nextId + 1L)
                        saveQueue(context, queue)
                        AppLogger.info("HcImportQueue", "Added $mode range $start..$end")
                    } catch (e: Exception) {
                        AppLogger.error("HcImportQueue", "add failed", e)
                    }
                }
            }
        }

        /** Moves the cursor of range [id]; a cursor at or before its start removes the range. */
        @JvmStatic
        fun advanceImportRange(context: Context, id: Long, cursor: Long) {
            synchronized(AppUtils::class.java) {
                try {
                    val queue = loadQueue(context)
                    val ranges = queue.getJSONArray("ranges")
                    val kept = JSONArray()
                    for (i in 0 until ranges.length()) {
                        val range = ranges.getJSONObject(i)
                        if (range.getLong("id") == id) {
                            // A cursor at or below start means the range is finished, and it is
                            // left out of the rewritten array. An id that is not in the queue
                            // leaves the queue content unchanged, though the queue is still saved.
                            if (cursor <= range.getLong("start")) {
                                AppLogger.info("HcImportQueue", "Range $id done")
                                continue
                            }
                            range.put("cursor", cursor)
                        }
                        kept.put(range)
                    }
                    queue.put("ranges", kept)
                    saveQueue(context, queue)
                } catch (e: Exception) {
                    AppLogger.error("HcImportQueue", "advance failed", e)
                }
            }
        }

        @JvmStatic
        fun computeHeartZones(rest: Int, max: Int, method: String?): Int {
            // Worked example with rest 60 and max 180: 30_hrr gives 96, 45_hrr gives 114, 50_hrr
            // gives 120, and 50_hrmax gives 90. An unknown or null method falls back to rest,
            // which matches the Resting HR label.
            return when (method) {
                "hrrest" -> rest
                "50_hrmax" -> Math.round(max * 0.5).toInt()
                "30_hrr" -> rest + Math.round((max - rest) * 0.3).toInt()
                "45_hrr" -> rest + Math.round((max - rest) * 0.45).toInt()
                "50_hrr" -> rest + Math.round((max - rest) * 0.5).toInt()
                else -> rest
            }
        }

        @JvmStatic
        fun resetRange(array: Array<Any?>, from: Int, to: Int) {
            // from is inclusive and to is exclusive; from >= to changes nothing.
            for (i in from until to) {
                array[i] = null
            }
        }

        @JvmStatic
        fun roundHalfAway(value: Float): Int = (value + (if (value < 0f) -0.5f else 0.5f)).toInt()

        /** Writes the queue to a temporary file first, then renames it over the old one. */
        @JvmStatic
        @Throws(IOException::class)
        fun saveQueue(context: Context, queue: JSONObject) {
            val filesDir = context.filesDir
            val tmp = File(filesDir, "hc_import_queue.json.tmp")
            FileOutputStream(tmp).use { stream ->
                stream.write(queue.toString().toByteArray(StandardCharsets.UTF_8))
                // The data is synced to disk before the rename. A crash during the write then
                // leaves the previous queue file as it was, not a truncated one.
                stream.fd.sync()
            }
            if (!tmp.renameTo(File(filesDir, "hc_import_queue.json"))) {
                // A failed rename is reported as IllegalStateException rather than IOException.
                // The queue callers catch Exception, so it is logged there.
                throw IllegalStateException("rename failed")
            }
        }

        @JvmStatic
        fun requireNonNegative(name: String, value: Long) { if (value < 0) throw IllegalArgumentException("$name ($value) must be >= 0") }

        @JvmStatic
        fun markOlderDataImported(context: Context) {
            synchronized(AppUtils::class.java) {
                try {
                    val queue = loadQueue(context)
                    // The flag lives in the queue file, so clearImportQueue resets it as well.
                    // Repeated calls skip the write.
                    if (queue.optBoolean("olderDataImported", false)) {
                        return
                    }
                    queue.put("olderDataImported", true)
                    saveQueue(context, queue)
                } catch (e: Exception) {
                    AppLogger.error("HcImportQueue", "setOlderDataImported failed", e)
                }
            }
        }

        @JvmStatic
        fun clearImportQueue(context: Context) {
            synchronized(AppUtils::class.java) {
                val file = File(context.filesDir, "hc_import_queue.json")
                if (file.exists() && !file.delete()) {
                    AppLogger.warn("HcImportQueue", "Could not delete hc_import_queue.json")
                }
                // The legacy file is removed too; otherwise the next load would fold its ranges
                // back into a fresh queue.
                val pendingFile = File(context.filesDir, "hc_pending_ranges.txt")
                if (pendingFile.exists() && !pendingFile.delete()) {
                    AppLogger.warn("HcImportQueue", "Could not delete hc_pending_ranges.txt")
                }
            }
        }

        @JvmStatic
        fun buildComparisonText(rows: ArrayList<InfoRow>): Section {
            val prefix = SpannableString("\u25bc COMPARED WITH THE STUDIES")
            prefix.setSpan(StyleSpan(1), 0, prefix.length, 33)

            val text = SpannableStringBuilder()
            text.append("Your current settings next to what the cited studies did:\n\n")
            rows.forEach { r: InfoRow ->
                val start = text.length
                text.append(r.title).append('\n')
                // Each span covers only the text appended since the captured start. Only the
                // headline and the "You:" and "Studies:" labels get the style, not the values
                // after them.
                text.setSpan(StyleSpan(1), start, text.length, 33)

                val start2 = text.length
                text.append("  You: ")
                text.setSpan(StyleSpan(1), start2, text.length, 33)
                text.append(r.value).append('\n')

                val start3 = text.length
                text.append("  Studies: ")
                text.setSpan(StyleSpan(1), start3, text.length, 33)
                text.append(r.reference).append("\n\n")
            }
            return Section(prefix, text, null)
        }

        /**
         * Splits a track into polylines by heart-rate zone. A new polyline starts on a zone change
         * (joined to the previous point) or after a gap of more than 90 seconds.
         */
        @JvmStatic
        fun buildZoneSegments(samples: List<HeartRateSample>?, lowThreshold: Int, midThreshold: Int, highThreshold: Int): ZoneSegments {
            val tuple = ZoneSegments()
            if (samples.isNullOrEmpty()) return tuple

            var prevZone = -1
            var points = ArrayList<GeoPoint>()
            var prevTs = -1L
            var hasDrawn = false
            var lastLatitude = 0.0
            var lastLongitude = 0.0

            for (sample in samples) {
                val latitude = sample.latitude
                val ts = sample.timestamp
                val longitude = sample.longitude
                // A position of exactly 0,0 is treated as having no fix. The sample is dropped
                // entirely and does not advance prevTs.
                if (latitude == 0.0 && longitude == 0.0) continue

                val heartRate = sample.heartRate
                // Zone numbers here feed addSegmentList. 0, 1 and 2 select the low, medium and
                // high lists, and 3 falls into its else branch, which is subSegments. The
                // thresholds are expected to rise from low to mid to high; if they do not, some
                // zones can never be reached.
                val parsedZone = when {
                    heartRate < lowThreshold -> 3
                    heartRate < midThreshold -> 0
                    heartRate < highThreshold -> 1
                    else -> 2
                }

                // A gap longer than 90000 ms between kept samples closes the current polyline. The
                // gap is measured from the last sample with a position, because skipped samples
                // never update prevTs. The prevTs > 0 test keeps the first sample from counting as
                // a gap.
                val cut = prevTs > 0L && ts - prevTs > 90000L
                if (cut) {
                    addSegmentList(points, prevZone, tuple)
                    points = ArrayList()
                    // Resetting to -1 forces the zone-change branch below for the next sample,
                    // which clears the list again and skips the join point because cut is true.
                    prevZone = -1
                }

                if (prevZone != parsedZone) {
                    if (prevZone >= 0 && points.isNotEmpty()) {
                        addSegmentList(points, prevZone, tuple)
                    }
                    points = ArrayList()
                    // On a zone change the new polyline starts with the previous point, so the two
                    // colours meet without a hole. For example, points A and B in zone 0 followed
                    // by C in zone 1 give [A, B] and [B, C]. After a time gap no join point is
                    // added, so the line stays broken there.
                    if (hasDrawn && !cut) points.add(GeoPoint(lastLatitude, lastLongitude))
                    prevZone = parsedZone
                }

                points.add(GeoPoint(latitude, longitude))
                hasDrawn = true
                lastLatitude = latitude
                lastLongitude = longitude
                prevTs = ts
            }

            // This flushes the last polyline. If every sample was skipped, the list is empty and
            // prevZone is -1, and addSegmentList drops it because it has fewer than 2 points.
            addSegmentList(points, prevZone, tuple)
            return tuple
        }

        @JvmStatic
        fun sumInts(values: IntArray): Int = values.fold(0) { acc, v -> acc + v }

        @JvmStatic
        fun getThumbnailFile(context: Context, message: ChatMessage): File =
            File(getChatMediaDir(context), "${message.id}_t.jpg")

        /** The names the trends tasks read and write the import queue under. */
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun loadQueueState(context: Context): JSONObject = loadQueue(context)

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun loadImportQueue(context: Context): JSONObject = loadQueue(context)

        @JvmStatic
        @Throws(IOException::class)
        fun saveQueueState(context: Context, queue: JSONObject) = saveQueue(context, queue)

        @JvmStatic
        @Throws(IOException::class)
        fun saveImportQueue(context: Context, queue: JSONObject) = saveQueue(context, queue)

        /** The name NavButtonController checks the thread under. */
        @JvmStatic
        fun ensureMainThread() = checkMainThread()

        @JvmStatic
        fun checkMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw IllegalStateException("Must be called from the main thread.")
            }
        }

        @JvmStatic
        fun deleteMediaFiles(context: Context, message: ChatMessage) {
            message.localPath?.let { File(it).delete() }
            message.thumbPath?.let { File(it).delete() }
            // Both the stored paths and the derived paths are deleted, and failed deletes are
            // ignored, so missing files are not an error.
            getMediaFile(context, message).delete()
            getThumbnailFile(context, message).delete()
        }

        @JvmStatic
        fun getChatMediaDir(context: Context): File {
            val file = File(context.filesDir, "chat_media")
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        @JvmStatic
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return Math.sqrt(dy * dy + dx * dx).toFloat()
        }

        @JvmStatic
        fun intDistance(x1: Int, y1: Int, x2: Int, y2: Int): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return Math.sqrt(dy * dy + dx * dx).toFloat()
        }

        /** Media file named after the message id, keeping a short alphanumeric extension of the original name. */
        @JvmStatic
        fun getMediaFile(context: Context, message: ChatMessage): File {
            val directory = getChatMediaDir(context)
            val original = message.name ?: ""
            val lastDot = original.lastIndexOf('.')
            // The original extension is kept only if the dot is not the first character and the
            // extension is at most 6 characters including the dot. ".jpeg" passes, ".backup1" does
            // not, and ".hidden" as a whole name falls back.
            var extension = if (lastDot > 0 && original.length - lastDot <= 6) {
                original.substring(lastDot).lowercase(Locale.ROOT)
            } else {
                ""
            }
            // After lowercasing, only a dot followed by ASCII letters or digits is allowed, so
            // "Photo.JPG" becomes "<id>.jpg". The file name comes from the message id, never from
            // the user's name.
            if (!extension.matches(Regex("^\\.[a-z0-9]+$"))) {
                extension = when (message.kind) { "image" -> ".jpg"; "video" -> ".mp4"; else -> ".bin" }
            }
            return File(directory, "${message.id}$extension")
        }
    }
}
