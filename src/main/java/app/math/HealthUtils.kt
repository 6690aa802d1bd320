/*
 * Holds stateless companion helpers for Health Connect access, training-load arithmetic, chart
 * export to shared storage, theme and attribute lookup, and settings navigation, plus a set of
 * abstract members that subclasses must implement. Several helpers build on others:
 * interpolateLoadFactor takes its coefficients from interpolateCoefficients, extractUniqueDevices
 * cleans names through normalizeWhitespace, and getThemeBoolean and getThemeAttributeOrThrow both
 * go through resolveThemeAttribute. The load helpers take maps ordered by date and walk them day
 * by day, and computeAcwrRatio can resume from saved averages instead of starting over. No
 * companion helper calls the abstract members.
 */
package app.math

import app.health.lambda.HealthConnectDevice
import app.health.lambda.HeartRateReader
import app.health.lambda.HrvMonthReader
import app.health.lambda.HrvRecentReader
import app.log.AppLogger
import org.cydarel.paiesque.settings.AcwrSettingsActivity
import org.cydarel.paiesque.settings.BanisterSettingsActivity
import org.cydarel.paiesque.settings.GlobalSettingsActivity
import org.cydarel.paiesque.settings.ITrimpSettingsActivity
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity
import org.cydarel.paiesque.settings.PAISettingsActivity
import org.cydarel.paiesque.settings.PolarizedSettingsActivity
import org.cydarel.paiesque.settings.SleepSettingsActivity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import android.health.connect.datatypes.HeartRateRecord
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * The companion keeps no fields, so its helpers depend only on their arguments and the passed
 * Context; the abstract members have no implementation or caller here.
 */
abstract class HealthUtils {
    companion object {
        /**
         * Reports availability only when the user is not in a profile and the Health Connect
         * system service exists; a profile user always gets false.
         */
        @JvmStatic
        fun isHealthConnectAvailable(context: Context): Boolean {
            return try {
                val userManager = context.getSystemService(Context.USER_SERVICE) as android.os.UserManager
                val unlocked = !userManager.isProfile
                if (unlocked && context.getSystemService(Context.HEALTHCONNECT_SERVICE) != null) {
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                // Any exception raised while querying either system service is logged and turned
                // into false, so callers never see it.
                AppLogger.exception("HealthConnectHelper", "Error checking Health Connect availability", e)
                false
            }
        }

        /**
         * Returns the manage-data intent only when the user is not in a profile, the Health
         * Connect service exists and some activity resolves that action; otherwise it returns the
         * home-settings intent without checking whether anything resolves it.
         */
        @JvmStatic
        fun createManageHealthDataIntent(context: Context): android.content.Intent {
            val packageManager = context.packageManager
            val manageHealthData = android.content.Intent("android.health.connect.action.MANAGE_HEALTH_DATA")
            val userManager = context.getSystemService(Context.USER_SERVICE) as android.os.UserManager
            val unlocked = !userManager.isProfile
            val resolved = unlocked && context.getSystemService(Context.HEALTHCONNECT_SERVICE) != null &&
                packageManager.resolveActivity(manageHealthData, 0) != null
            if (!unlocked || !resolved) {
                return android.content.Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")
            }
            return manageHealthData
        }

        /**
         * Returns null both when the configuration carries no adjustment (the undefined marker or
         * 0) and when the typeface is null. For example, weight 400 with adjustment 300 gives 700,
         * while 900 with 300 is clamped to 1000; the italic flag is kept.
         */
        @JvmStatic
        fun withFontWeightAdjustment(config: Configuration, typeface: Typeface?): Typeface? {
            val adjustment = config.fontWeightAdjustment
            if (adjustment == Int.MAX_VALUE || adjustment == 0) return null
            return typeface?.let {
                val newWeight = (it.weight + config.fontWeightAdjustment).coerceIn(1, 1000)
                Typeface.create(it, newWeight, it.isItalic)
            }
        }

        /**
         * Trims the ends with a manual scan, then collapses each inner run of whitespace to one
         * space, so "  Acme   Watch " becomes "Acme Watch". Null input returns "Unknown", while an
         * all-whitespace string ends with startIndex past endIndex and returns "".
         */
        @JvmStatic
        fun normalizeWhitespace(input: String?): String {
            if (input != null) {
                var startIndex = 0
                var endIndex = input.length - 1
                var startFound = false

                // The scan has two phases: it first advances startIndex to the first
                // non-whitespace char, then walks endIndex back until it also meets one.
                while (startIndex <= endIndex) {
                    val char = input[if (!startFound) startIndex else endIndex]
                    val isWhitespace = char.isWhitespace() || char.isWhitespace()

                    if (!startFound) {
                        if (!isWhitespace) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else if (!isWhitespace) {
                        break
                    } else {
                        endIndex--
                    }
                }

                val trimmed = input.subSequence(startIndex, endIndex + 1).toString()
                if (trimmed != null) {
                    return Pattern.compile("\\s+").matcher(trimmed).replaceAll(" ")
                }
            }
            return "Unknown"
        }

        /**
         * The threshold is inclusive, so a scale of exactly 1.3 counts as large.
         */
        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean {
            return context.resources.configuration.fontScale >= 1.3f
        }

        /**
         * Each row holds an intensity breakpoint followed by three coefficients, and the result
         * interpolates linearly between the two rows around the intensity. For intensity 50 the
         * segment is 33 to 67 with t = 0.5, giving 0.9, 2.75 and 9.0. A breakpoint such as 33
         * matches the lower segment first, where t = 1 yields that row's values.
         */
        @JvmStatic
        fun interpolateCoefficients(intensity: Double): DoubleArray {
            val data = arrayOf(
                doubleArrayOf(0.0, 1.2, 2.0, 6.0),
                doubleArrayOf(33.0, 1.0, 2.5, 8.0),
                doubleArrayOf(67.0, 0.8, 3.0, 10.0),
                doubleArrayOf(100.0, 0.6, 4.0, 12.0)
            )

            // Outside every segment the first and last rows are used
            var idx = 0
            var upperIdx = 3
            for (i in 0..2) {
                if (intensity >= data[i][0] && intensity <= data[i + 1][0]) {
                    idx = i
                    upperIdx = i + 1
                    break
                }
            }

            // Out of range, t leaves 0..1 and the values extrapolate along the 0 to 100 line:
            // intensity 150 gives t = 1.5 and a first coefficient of 1.2 * -0.5 + 0.6 * 1.5 = 0.3.
            val x0 = data[idx][0]
            val x1 = data[upperIdx][0]
            val t = (intensity - x0) / (x1 - x0)
            val cA0 = data[idx][1] * (1 - t) + data[upperIdx][1] * t
            val cA1 = data[idx][2] * (1 - t) + data[upperIdx][2] * t
            val cA2 = data[idx][3] * (1 - t) + data[upperIdx][3] * t

            return doubleArrayOf(cA0, cA1, cA2)
        }

        /**
         * Each bound is the start of the next band, so 25 is "Recreational" and 75 is "Elite";
         * negative values fall into "Untrained".
         */
        @JvmStatic
        fun getFitnessCategory(ctl: Int) = when {
            ctl < 25 -> "Untrained"
            ctl < 50 -> "Recreational"
            ctl < 75 -> "Trained"
            else -> "Elite"
        }

        /**
         * Here cA0, cA1 and cA2 are integer load breakpoints, and b0 to b2 are the interpolated
         * coefficients. Up to cA1 the factor rises linearly from b0 at cA0 to b1 at cA1; above cA1
         * it grows geometrically and reaches b2 at cA2. With intensity 50 and breakpoints 0, 100
         * and 200, a load of 50 gives 1.825, 150 gives about 4.975 and 200 gives 9.0. When cA1 is
         * not above cA0 the lower branch is flat at b0.
         */
        @JvmStatic
        fun interpolateLoadFactor(load: Int, cA0: Int, cA1: Int, cA2: Int, intensity: Double): Double {
            val coeffs = interpolateCoefficients(intensity)
            val b0 = coeffs[0]
            val b1 = coeffs[1]
            val b2 = coeffs[2]

            return if (load <= cA1) {
                if (cA1 - cA0 > 0) b0 + (b1 - b0) * ((load - cA0).toDouble() / (cA1 - cA0)) else b0
            } else {
                b1 * (b2 / b1).pow((load - cA1).toDouble() / (cA2 - cA1))
            }
        }

        /**
         * Each ratio band adds a linear ramp to its base factor, and the bands meet at 25, 50 and
         * 75 (0.75, 0.82, 0.88), so the factor is continuous. Ratio 60 over 40 minutes gives 0.82
         * + 0.024 = 0.844, and 40 * 0.844 = 33.76 rounds to 34. Ratios past 100 keep the last ramp
         * rising.
         */
        @JvmStatic
        fun computeIntensityScore(ratio: Double, durationMin: Int): Int {
            val (baseIntensity, scale) = when {
                ratio <= 25.0 -> Pair(0.65, 0.1 * (ratio / 25.0))
                ratio <= 50.0 -> Pair(0.75, 0.07 * ((ratio - 25.0) / 25.0))
                ratio <= 75.0 -> Pair(0.82, 0.06 * ((ratio - 50.0) / 25.0))
                else -> Pair(0.88, 0.06 * ((ratio - 75.0) / 25.0))
            }
            return Math.round(durationMin * (baseIntensity + scale)).toInt()
        }

        /**
         * Each async wrapper starts a fresh IO-dispatcher scope per call and exposes the reader
         * object, cast to a suspend block, as a CompletableFuture whose result type is left open.
         */
        @JvmStatic
        fun deleteAllRecordsAsync(context: Context): CompletableFuture<*> {
            return CoroutineScope(Dispatchers.IO).future(block = HrvMonthReader(context, null) as suspend CoroutineScope.() -> Any?)
        }

        /**
         * This wrapper passes the threshold straight into the reader, in the same pattern as
         * above.
         */
        @JvmStatic
        fun deleteRecordsBeforeAsync(context: Context, threshold: Long): CompletableFuture<*> {
            return CoroutineScope(Dispatchers.IO).future(block = HeartRateReader(context, threshold, null) as suspend CoroutineScope.() -> Any?)
        }

        /**
         * This wrapper passes the since value to the reader, in the same pattern as above.
         */
        @JvmStatic
        fun readRecordsSinceAsync(context: Context, since: Long): CompletableFuture<*> {
            return CoroutineScope(Dispatchers.IO).future(block = HrvRecentReader(context, since, null) as suspend CoroutineScope.() -> Any?)
        }

        /**
         * Parses the SVG, draws it centred and scaled to fit a transparent bitmap, and writes a
         * PNG into the Pictures subfolder through MediaStore. It returns true only when
         * compression succeeds; a parse failure, a missing entry, a missing stream or any
         * exception gives false. The label goes into the file name unchanged.
         */
        @JvmStatic
        fun savePngToPictures(context: Context, svgString: String, summaryLabel: String): Boolean {
            return try {
                AppLogger.debug("ChartSaveHelper", "Starting PNG generation")

                val svg = SVG.getFromString(svgString)
                if (svg == null) {
                    AppLogger.error("ChartSaveHelper", "Failed to parse SVG for PNG generation")
                    return false
                }

                val screenWidth = context.resources.displayMetrics.widthPixels
                val exportWidth = screenWidth
                // The canvas is the screen width wide and 1.3 times that tall, so a 1080 px screen
                // exports at 1080 by 1404.
                val exportHeight = (screenWidth * 1.3).toInt()

                val safeLabel = summaryLabel
                val fileName = "Paiesque_Chart_$safeLabel.png"

                val picture = svg.renderToPicture()
                val bitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(android.graphics.Color.TRANSPARENT)

                val canvas = android.graphics.Canvas(bitmap)
                val svgWidth = picture.width.toFloat()
                val svgHeight = picture.height.toFloat()

                // The smaller axis ratio keeps the whole drawing visible. A 540 by 540 picture on
                // 1080 by 1404 scales by min(2, 2.6) = 2, which leaves offsets of 0 and 162.
                val scale = minOf(exportWidth / svgWidth, exportHeight / svgHeight)
                val offsetX = (exportWidth - svgWidth * scale) / 2
                val offsetY = (exportHeight - svgHeight * scale) / 2

                // The save and restore pair keeps the translate and scale limited to this one
                // drawPicture call.
                canvas.save()
                canvas.translate(offsetX, offsetY)
                canvas.scale(scale, scale)
                canvas.drawPicture(picture)
                canvas.restore()

                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Paiesque")
                }

                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                if (uri == null) {
                    AppLogger.error("ChartSaveHelper", "Failed to create MediaStore entry for PNG")
                    return false
                }

                // The use block closes the stream, and its last expression becomes the return
                // value; a null stream falls through to the run branch and returns false.
                resolver.openOutputStream(uri)?.use { outputStream ->
                    val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()

                    if (success) {
                        AppLogger.debug("ChartSaveHelper", "PNG saved successfully to Pictures/Paiesque: $fileName")
                        true
                    } else {
                        AppLogger.error("ChartSaveHelper", "Failed to compress PNG")
                        false
                    }
                } ?: run {
                    AppLogger.error("ChartSaveHelper", "Failed to open output stream for PNG")
                    false
                }
            } catch (e: Exception) {
                AppLogger.exception("ChartSaveHelper", "Error saving PNG to Pictures", e)
                false
            }
        }

        /**
         * Writes the SVG text as-is without parsing it, encoded by Kotlin's default UTF-8, into
         * the same Pictures subfolder. It returns false when the entry or stream cannot be created
         * or any exception occurs.
         */
        @JvmStatic
        fun saveSvgToPictures(context: Context, svgString: String, summaryLabel: String): Boolean {
            return try {
                val safeLabel = summaryLabel

                val fileName = "Paiesque_Chart_$safeLabel.svg"

                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/svg+xml")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Paiesque")
                }

                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                if (uri == null) {
                    AppLogger.error("ChartSaveHelper", "Failed to create MediaStore entry for SVG")
                    return false
                }

                resolver.openOutputStream(uri)?.use { outputStream ->
                    outputStream.write(svgString.toByteArray())
                    outputStream.flush()
                    AppLogger.debug("ChartSaveHelper", "SVG saved successfully to Pictures/Paiesque: $fileName")
                    true
                } ?: run {
                    AppLogger.error("ChartSaveHelper", "Failed to open output stream for SVG")
                    false
                }
            } catch (e: Exception) {
                AppLogger.exception("ChartSaveHelper", "Error saving SVG to Pictures", e)
                false
            }
        }

        /**
         * A null context or action is ignored without logging, and an unknown action is logged and
         * returns before any activity starts.
         */
        @JvmStatic
        fun openSettings(context: Context?, action: String?) {
            if (context == null || action == null) return

            AppLogger.debug("SettingsNavigator", "Opening settings for: $action")

            val activityClass = when (action) {
                "banister" -> BanisterSettingsActivity::class.java
                "global" -> GlobalSettingsActivity::class.java
                "itrimp" -> ITrimpSettingsActivity::class.java
                "polarized" -> PolarizedSettingsActivity::class.java
                "pai" -> PAISettingsActivity::class.java
                "acwr" -> AcwrSettingsActivity::class.java
                "sleep" -> SleepSettingsActivity::class.java
                "lttrimp" -> LTTrimpSettingsActivity::class.java
                else -> {
                    AppLogger.warn("SettingsNavigator", "Unknown settings action: $action")
                    return
                }
            }

            val intent = Intent(context, activityClass)
            context.startActivity(intent)
        }

        /**
         * Only a resolved value of that one type code counts, with any nonzero data read as true;
         * every other type, or a missing attribute, yields defaultValue.
         */
        @JvmStatic
        fun getThemeBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean {
            val typedValue = resolveThemeAttribute(context, attr)
            return if (typedValue != null && typedValue.type == 18)
                typedValue.data != 0
            else
                defaultValue
        }

        /**
         * Passing true to resolveAttribute follows resource references to the final value; null
         * means the theme does not define the attribute.
         */
        @JvmStatic
        fun resolveThemeAttribute(context: Context, attr: Int): TypedValue? {
            val typedValue = TypedValue()
            return if (context.theme.resolveAttribute(attr, typedValue, true))
                typedValue
            else
                null
        }

        /**
         * The exception message names the caller's tag and the attribute's resource name, so a
         * missing theme attribute can be traced.
         */
        @JvmStatic
        fun getThemeAttributeOrThrow(context: Context, attr: Int, tag: String): TypedValue {
            return resolveThemeAttribute(context, attr)
                ?: throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        tag,
                        context.resources.getResourceName(attr)
                    )
                )
        }

        /**
         * Prefers loading the referenced resource through AppCompatResources and falls back to the
         * TypedArray's own drawable when there is no resource id or that load returns null.
         */
        @JvmStatic
        fun getThemedDrawable(context: Context, attrs: TypedArray, index: Int): Drawable? {
            if (attrs.hasValue(index)) {
                val value = attrs.getResourceId(index, 0)
                if (value != 0) {
                    val val1 = value
                    val d2 = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, val1)
                    if (d2 != null) {
                        return d2
                    }
                }
            }
            return attrs.getDrawable(index)
        }

        /**
         * A null list becomes a state list of color 0, which is fully transparent.
         */
        @JvmStatic
        fun orTransparentColors(list: ColorStateList?): ColorStateList =
            list ?: ColorStateList.valueOf(0)

        /**
         * When the attribute holds a reference to another theme attribute, it is resolved against
         * the current theme; otherwise the TypedArray supplies the size directly.
         */
        @JvmStatic
        fun getDimensionPixelSizeResolved(
            context: Context,
            attrs: TypedArray,
            index: Int,
            defaultValue: Int
        ): Int {
            val outValue = TypedValue()
            return if (attrs.getValue(index, outValue) && outValue.type == TypedValue.TYPE_ATTRIBUTE) {
                val attributes = context.theme.obtainStyledAttributes(intArrayOf(outValue.data))
                val size = attributes.getDimensionPixelSize(0, defaultValue)
                // The temporary styled attributes are recycled before the size is returned.
                attributes.recycle()
                size
            } else {
                attrs.getDimensionPixelSize(index, defaultValue)
            }
        }

        /**
         * The bounds are inclusive, and each day is weighted 1 / (days before endDate + 1). Metric
         * 60 on endDate and 30 the day before give (60 + 15) / 1.5 = 50. It returns -1 when no
         * entry falls in range, and it walks the whole map instead of stopping early.
         */
        @JvmStatic
        fun computeWeightedAverage(
            dailyData: TreeMap<LocalDate, Int>,
            startDate: LocalDate,
            endDate: LocalDate
        ): Int {
            var totalWeightedSum = 0.0
            var totalWeightSum = 0.0
            var dayCount = 0

            for ((date, metric) in dailyData) {
                if (date.isBefore(startDate) || date.isAfter(endDate)) continue

                val distanceFromEnd = ChronoUnit.DAYS.between(date, endDate).toDouble()
                val weight = 1.0 / (distanceFromEnd + 1.0)

                totalWeightedSum += metric * weight
                totalWeightSum += weight
                dayCount++
            }

            if (dayCount == 0 || totalWeightSum == 0.0) return -1
            return Math.round(totalWeightedSum / totalWeightSum).toInt()
        }

        /**
         * Advances three exponential averages by one day. With alpha 0.2, a previous 10 and a
         * current 20 give 12. The first observed day starts the averages from a copy, so the map's
         * own array is never returned.
         */
        @JvmStatic
        fun updateExponentialAverages(
            dailyValues: TreeMap<LocalDate, DoubleArray>,
            date: LocalDate,
            alpha: Double,
            previous: DoubleArray?
        ): DoubleArray? {
            val current = dailyValues[date]
            if (current == null) {
                // No value for the day: the previous averages only decay
                if (previous != null) {
                    val decay = 1.0 - alpha
                    return doubleArrayOf(previous[0] * decay, previous[1] * decay, previous[2] * decay)
                }
                return null
            }
            if (previous == null) {
                return current.clone()
            }
            val decay = 1.0 - alpha
            return doubleArrayOf(
                previous[0] * decay + current[0] * alpha,
                previous[1] * decay + current[1] * alpha,
                previous[2] * decay + current[2] * alpha
            )
        }

        /**
         * Computes an acute and a chronic exponential average of daily loads up to date and
         * returns them with their ratio. Each alpha is 2 / (window + 1), so window 7 gives 0.25.
         * It resumes from the saved state only when all three saved values exist and date is not
         * before lastProcessedDate; otherwise both passes restart from the first day's load.
         */
        @JvmStatic
        fun computeAcwrRatio(
            dailyLoads: TreeMap<LocalDate, Double>,
            date: LocalDate,
            acuteWindow: Int,
            chronicWindow: Int,
            applyCoupling: Boolean,
            lastProcessedDate: LocalDate?,
            lastAcuteEwma: Double?,
            lastChronicEwma: Double?
        ): Triple<Double, Double, Double>? {
            if (dailyLoads.isEmpty()) return null

            val acuteAlpha = 2.0 / (acuteWindow + 1.0)
            val chronicAlpha = 2.0 / (chronicWindow + 1.0)
            val canIterate = lastProcessedDate != null && lastAcuteEwma != null && lastChronicEwma != null

            val firstDate = dailyLoads.firstKey()
            val lastDate = dailyLoads.lastKey()

            // A date before the first recorded load has no averages, so it returns null.
            if (date.isBefore(firstDate)) return null

            var acuteValue = lastAcuteEwma
            var chronicValue = lastChronicEwma
            // When resuming, the acute pass starts the day after the saved date; if date equals
            // that saved date, the loop runs zero times and the saved acute value is returned.
            var currentDate: LocalDate = if (canIterate) lastProcessedDate!!.plusDays(1) else firstDate

            if (!canIterate || date.isBefore(lastProcessedDate)) {
                acuteValue = dailyLoads[firstDate]
                currentDate = firstDate
            }

            while (!currentDate.isAfter(date)) {
                // The first day is skipped because both passes are seeded with its load; a day
                // with no entry only decays the average.
                if (currentDate.isAfter(firstDate)) {
                    val load = dailyLoads[currentDate]
                    if (load != null) {
                        acuteValue = if (acuteValue == null) load else load * acuteAlpha + (1.0 - acuteAlpha) * acuteValue
                    } else if (acuteValue != null) {
                        acuteValue = (1.0 - acuteAlpha) * acuteValue
                    }
                }
                currentDate = currentDate.plusDays(1)
            }

            // With coupling, the chronic pass ends just before the last acuteWindow days that
            // carry loads. For example, window 3 with daily loads ending at D counts D, D-1 and
            // D-2 and returns D-3. With fewer loads the lookback passes firstDate, so the chronic
            // value stays at the first day's load.
            fun chronicEndFor(end: LocalDate): LocalDate = if (applyCoupling) {
                var lookbackDate: LocalDate = end
                var windowCount = 0
                while (windowCount < acuteWindow && !lookbackDate.isBefore(firstDate)) {
                    if (dailyLoads.containsKey(lookbackDate)) windowCount++
                    lookbackDate = lookbackDate.minusDays(1)
                }
                lookbackDate
            } else {
                end
            }
            val chronicRangeEnd = chronicEndFor(date)

            // The chronic pass resumes the day after the saved date's range end unless it starts
            // over
            if (!canIterate || date.isBefore(lastProcessedDate)) {
                chronicValue = dailyLoads[firstDate]
                currentDate = firstDate
            } else {
                // On resume, the saved chronic value already covers days up to the range end for
                // lastProcessedDate, so the pass continues the next day.
                currentDate = chronicEndFor(lastProcessedDate!!).plusDays(1)
            }

            while (!currentDate.isAfter(chronicRangeEnd)) {
                if (currentDate.isAfter(firstDate)) {
                    val load = dailyLoads[currentDate]
                    if (load != null) {
                        chronicValue = if (chronicValue == null) load else load * chronicAlpha + (1.0 - chronicAlpha) * chronicValue
                    } else if (chronicValue != null) {
                        chronicValue = (1.0 - chronicAlpha) * chronicValue
                    }
                }
                currentDate = currentDate.plusDays(1)
            }

            // A date before the saved one returns the values just recomputed from the first day.
            return if (acuteValue == null || chronicValue == null) {
                null
            } else {
                Triple(acuteValue, chronicValue, acuteValue / chronicValue)
            }
        }

        /**
         * Devices are keyed by the normalized manufacturer and model, so records from several apps
         * with the same device collapse, and the first record keeps its package name. Missing
         * device info gives the key "Unknown|Unknown" and type 0, and LinkedHashMap keeps the
         * order in which devices were first seen.
         */
        @JvmStatic
        fun extractUniqueDevices(records: List<HeartRateRecord>): LinkedHashMap<String, HealthConnectDevice> {
            val devices = LinkedHashMap<String, HealthConnectDevice>()

            for (record in records) {
                val srcId = record.metadata.dataOrigin.packageName

                val deviceInfo = record.metadata.device

                val deviceName = normalizeWhitespace(deviceInfo?.manufacturer)

                val model = normalizeWhitespace(deviceInfo?.model)

                val type = deviceInfo?.type ?: 0

                val key = "$deviceName|$model"

                if (!devices.containsKey(key)) {
                    devices[key] = HealthConnectDevice(srcId, deviceName, model, type)

                    AppLogger.debug("HealthConnectHelper", "Found device: $model ($deviceName)")
                }
            }

            AppLogger.info("HealthConnectHelper", "Extracted ${devices.size} unique devices from ${records.size} records")

            return devices
        }

    }

    /**
     * These abstract members have no body or caller in this class; each subclass decides their
     * meaning.
     */
    abstract fun getMinOffset(): Int

    abstract fun getMaxOffset(): Int

    abstract fun applyLayoutMargins(params: ViewGroup.MarginLayoutParams, start: Int, end: Int)

    abstract fun getViewEdge(view: View): Int

    abstract fun transformText(method: TransformationMethod?): TransformationMethod?

    abstract fun getParentEdge(parent: CoordinatorLayout): Int

    abstract fun getExpandedOffset(): Int

    abstract fun isActive(): Boolean

    abstract fun isBeyondThreshold(value: Float): Boolean

    abstract fun isViewPastEdge(view: View): Boolean

    abstract fun isDragSignificant(first: Float, second: Float): Boolean

    abstract fun onFailure(exception: Throwable)

    abstract fun onLoadFailed(reason: Int)

    abstract fun onTypefaceLoaded(typeface: Typeface, synchronous: Boolean)

    abstract fun getMarginStart(params: ViewGroup.MarginLayoutParams): Int

    abstract fun getFraction(index: Int): Float

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun shouldHideView(view: View, velocity: Float): Boolean

    abstract fun getCollapsedOffset(): Int

    abstract fun wrapInputFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun getHiddenOffset(): Int
}
