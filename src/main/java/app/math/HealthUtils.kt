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
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Temperature
import android.health.connect.datatypes.units.Velocity
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.createBitmap

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import java.util.regex.Pattern

import kotlin.math.pow

abstract class HealthUtils {
    companion object {
        /**
         * Reports false for profile users, when the Health Connect service is absent, and when the
         * check throws.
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
                AppLogger.exception("HealthConnectHelper", "Error checking Health Connect availability", e)
                false
            }
        }

        @JvmStatic
        fun createManageHealthDataIntent(context: Context): android.content.Intent {
            val packageManager = context.packageManager
            val manageHealthData = android.content.Intent("android.health.connect.action.MANAGE_HEALTH_DATA")
            val userManager = context.getSystemService(Context.USER_SERVICE) as android.os.UserManager
            val unlocked = !userManager.isProfile
            // Thanks to short-circuit &&, resolveActivity runs only when the earlier checks pass.
            val resolved = unlocked && context.getSystemService(Context.HEALTHCONNECT_SERVICE) != null &&
                packageManager.resolveActivity(manageHealthData, 0) != null
            // Falls back to the Health Connect home settings action when the manage action can't
            // be used.
            if (!unlocked || !resolved) {
                return android.content.Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")
            }
            return manageHealthData
        }

        @JvmStatic
        fun withFontWeightAdjustment(config: Configuration, typeface: Typeface?): Typeface? {
            val adjustment = config.fontWeightAdjustment
            // Int.MAX_VALUE is the platform's undefined adjustment. In both cases null means the
            // typeface needs no change.
            if (adjustment == Int.MAX_VALUE || adjustment == 0) return null
            return typeface?.let {
                // Clamped to 1..1000, the range Typeface.create accepts; 400 with an adjustment of
                // 300 gives 700.
                val newWeight = (it.weight + config.fontWeightAdjustment).coerceIn(1, 1000)
                Typeface.create(it, newWeight, it.isItalic)
            }
        }

        /**
         * Trims both ends and collapses each inner whitespace run to one space: "  Pixel   Watch "
         * becomes "Pixel Watch". Null gives "Unknown", and an all-whitespace string gives "".
         */
        @JvmStatic
        fun normalizeWhitespace(input: String?): String {
            if (input != null) {
                var startIndex = 0
                var endIndex = input.length - 1
                var startFound = false

                // First advances startIndex past leading whitespace, then moves endIndex back past
                // trailing whitespace.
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

        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean {
            // Inclusive: a scale of exactly 1.3 counts as large.
            return context.resources.configuration.fontScale >= 1.3f
        }

        @JvmStatic
        fun K1.O_2.isNullValue(): Boolean {
            return b() == null
        }

        /**
         * Interpolates linearly between table rows, the first column being the intensity
         * breakpoint. For intensity 50 the 33 and 67 rows give t = 0.5 and the result [0.9, 2.75,
         * 9.0].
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

            val x0 = data[idx][0]
            val x1 = data[upperIdx][0]
            // Outside 0..100, t falls below 0 or above 1, so values are extrapolated along the
            // line from the first row to the last.
            val t = (intensity - x0) / (x1 - x0)
            val cA0 = data[idx][1] * (1 - t) + data[upperIdx][1] * t
            val cA1 = data[idx][2] * (1 - t) + data[upperIdx][2] * t
            val cA2 = data[idx][3] * (1 - t) + data[upperIdx][3] * t

            return doubleArrayOf(cA0, cA1, cA2)
        }

        @JvmStatic
        fun getAnnotationParameterByName(name: i2.f, annotationClass: K1.e_2): N1.W_2? {
            val constructors = annotationClass.Q()
            // Null unless the annotation class has exactly one constructor, and null when no
            // parameter carries the name.
            if (constructors.size != 1) return null

            val typeInfo = constructors.iterator().next()
            val parameters = (typeInfo as N1.x_2).x0()

            for (parameter in parameters) {
                if ((parameter as N1.W_2).name == name) {
                    return parameter
                }
            }

            return null
        }

        @JvmStatic
        fun getFitnessCategory(ctl: Int) = when {
            ctl < 25 -> "Untrained"
            ctl < 50 -> "Recreational"
            ctl < 75 -> "Trained"
            else -> "Elite"
        }

        /**
         * Up to cA1 the factor rises linearly from b0 at cA0 to b1 at cA1. Above cA1 it grows
         * geometrically, reaching b2 at cA2. With intensity 50, cA0 = 0, cA1 = 100 and cA2 = 200,
         * a load of 50 gives 1.825 and a load of 150 about 4.97.
         */
        @JvmStatic
        fun interpolateLoadFactor(load: Int, cA0: Int, cA1: Int, cA2: Int, intensity: Double): Double {
            val coeffs = interpolateCoefficients(intensity)
            val b0 = coeffs[0]
            val b1 = coeffs[1]
            val b2 = coeffs[2]

            return if (load <= cA1) {
                // A zero or negative span between cA0 and cA1 returns b0 rather than dividing by
                // it.
                if (cA1 - cA0 > 0) b0 + (b1 - b0) * ((load - cA0).toDouble() / (cA1 - cA0)) else b0
            } else {
                // The exponent divides by cA2 - cA1, so cA2 has to differ from cA1 for a finite
                // result.
                b1 * (b2 / b1).pow((load - cA1).toDouble() / (cA2 - cA1))
            }
        }

        /**
         * Multiplies minutes by a factor that grows with ratio: 0.65 at 0, 0.75 at 25, 0.82 at 50,
         * 0.88 at 75 and 0.94 at 100, with no jumps between bands. Ratio 60 over 30 minutes gives
         * 30 × 0.844 = 25.32, rounded to 25.
         */
        @JvmStatic
        fun computeIntensityScore(ratio: Double, durationMin: Int): Int {
            // Above 100 the last band keeps growing without a cap, and a negative ratio pulls the
            // factor below 0.65.
            val (baseIntensity, scale) = when {
                ratio <= 25.0 -> Pair(0.65, 0.1 * (ratio / 25.0))
                ratio <= 50.0 -> Pair(0.75, 0.07 * ((ratio - 25.0) / 25.0))
                ratio <= 75.0 -> Pair(0.82, 0.06 * ((ratio - 50.0) / 25.0))
                else -> Pair(0.88, 0.06 * ((ratio - 75.0) / 25.0))
            }
            return Math.round(durationMin * (baseIntensity + scale)).toInt()
        }

        @JvmStatic
        fun lengthToModel(length: Length): h0.q_2 {
            return X0.e_2.k(length.inMeters)
        }

        @JvmStatic
        fun energyToModel(energy: Energy): h0.j_2 {
            return h0.j_2(energy.inCalories, h0.i_2.CALORIES)
        }

        @JvmStatic
        fun energyToModelOrNull(energy: Energy): h0.j_2? {
            // Double.MIN_VALUE, the smallest positive double, serves as the no-value marker, so
            // zero calories still map to a model.
            val notNull = energy.takeIf { it.inCalories != Double.MIN_VALUE }
            return notNull?.let { energyToModel(it) }
        }

        @JvmStatic
        fun massToModelOrNull(mass: Mass): h0.y_2? {
            // Same marker as for energy, so zero grams still map to a model.
            val value = mass.takeIf { it.inGrams != Double.MIN_VALUE }
            return value?.let { w2.d_2.m(it.inGrams) }
        }

        @JvmStatic
        fun toHealthConnectEnergy(energy: h0.j_2): Energy = Energy.fromCalories(energy.a())
        @JvmStatic
        fun toHealthConnectMass(mass: h0.y_2): Mass = Mass.fromGrams(mass.a())
        @JvmStatic
        fun toHealthConnectLength(length: h0.q_2): Length = Length.fromMeters(length.a())
        @JvmStatic
        fun toHealthConnectTemperature(temperature: h0.I_2): Temperature = Temperature.fromCelsius(temperature.c)
        @JvmStatic
        fun toHealthConnectVelocity(speed: h0.S_2): Velocity = Velocity.fromMetersPerSecond(speed.a())
        @JvmStatic
        fun toHealthConnectPower(power: h0.D_2): Power {
            return Power.fromWatts(power.a())
        }

        @JvmStatic
        fun fromHealthConnectMetadata(meta: Metadata): d0.c_2 {
            val id = meta.id
            val dataOrigin = d0.a_2(meta.dataOrigin.packageName)
            val lastModified = meta.lastModifiedTime
            val clientId = meta.clientRecordId
            val clientVersion = meta.clientRecordVersion
            // Recording methods and device types missing from the lookup maps become 0.
            val recordingMethod = Z.a_2.P[meta.recordingMethod] ?: 0
            // A device equal to a default-built Device counts as no device, leaving deviceInfo
            // null.
            val deviceInfo = meta.device.takeIf { it != Device.Builder().build() }?.let {
                d0.b(
                    Z.a_2.O[it.type] ?: 0,
                    it.manufacturer,
                    it.model
                )
            }
            return d0.c_2(recordingMethod, id, dataOrigin, lastModified, clientId, clientVersion, deviceInfo)
        }

        @JvmStatic
        fun toHealthConnectMetadata(meta: d0.c_2): Metadata {
            val builder = Metadata.Builder()
            // The device is set only when meta.g is present, and manufacturer and model only when
            // non-null.
            meta.g?.let {
                val deviceBuilder = Device.Builder()
                deviceBuilder.setType(it.a)
                it.b?.let { man -> deviceBuilder.setManufacturer(man) }
                it.c?.let { mod -> deviceBuilder.setModel(mod) }
                builder.setDevice(deviceBuilder.build())
            }
            builder.setLastModifiedTime(meta.d)
            builder.setId(meta.b)
            val originBuilder = DataOrigin.Builder()
            originBuilder.setPackageName(meta.c.a)
            builder.setDataOrigin(originBuilder.build())
            builder.setClientRecordId(meta.e)
            builder.setClientRecordVersion(meta.f_2)
            // Recording methods missing from the map become 0.
            builder.setRecordingMethod((Z.a_2.K as Map<*, *>)[meta.a] as Int? ?: 0)
            return builder.build()
        }

        @JvmStatic
        fun deleteAllRecordsAsync(context: Context): CompletableFuture<*> {
            return J1.s_2.u(M2.t_2.a(M2.z_2.b), HrvMonthReader(context, null))
        }

        @JvmStatic
        fun deleteRecordsBeforeAsync(context: Context, threshold: Long): CompletableFuture<*> {
            return J1.s_2.u(M2.t_2.a(M2.z_2.b), HeartRateReader(context, threshold, null))
        }

        @JvmStatic
        fun readRecordsSinceAsync(context: Context, since: Long): CompletableFuture<*> {
            return J1.s_2.u(M2.t_2.a(M2.z_2.b), HrvRecentReader(context, since, null))
        }

        @JvmStatic
        fun getReadPermission(type: B1.c_2): String {
            val permissions = a0.a_2.a as Map<*, *>
            // Record types absent from the permission map throw IllegalArgumentException.
            return if (permissions[type] == null) {
                throw IllegalArgumentException("Given recordType is not valid : $type.simpleName")
            } else "android.permission.health.READ_" + permissions[type] as String?
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFontMetadata(buffer: MappedByteBuffer): T.b {
            // Works on a duplicate so the caller's buffer keeps its own position and byte order
            // while this method moves and switches them.
            val duplicate = buffer.duplicate()
            duplicate.order(ByteOrder.BIG_ENDIAN)
            duplicate.position(duplicate.position() + 4)

            // The table count is read as an unsigned 16-bit value, and more than 100 tables is
            // rejected before any directory record is walked.
            val numTables = duplicate.short.toInt() and 0xffff

            if (numTables > 100) throw IOException("Cannot read metadata.")

            duplicate.position(duplicate.position() + 6)

            // Look for the 'meta' table in the font's table directory
            var metaOffset: Long = -1L
            // Each directory record takes 16 bytes: the tag, 4 skipped bytes, the 32-bit offset
            // and 4 more skipped bytes. This keeps every read aligned on a record boundary.
            for (i in 0 until numTables) {
                val tag = duplicate.int
                duplicate.position(duplicate.position() + 4)
                // Masking keeps offsets of 2^31 and above positive instead of negative.
                val offset = duplicate.int.toLong() and 0xFFFFFFFFL
                duplicate.position(duplicate.position() + 4)

                if (1835365473 == tag) {
                    metaOffset = offset
                    break
                }
            }

            if (metaOffset == -1L) throw IOException("Cannot read metadata.")

            // Sets the position to metaOffset, counted from the start of the buffer rather than
            // from the current record.
            duplicate.position(duplicate.position() + (metaOffset - duplicate.position()).toInt())
            duplicate.position(duplicate.position() + 12)
            // Entry count, read unsigned; each entry below takes 12 bytes: tag, offset and one
            // skipped int.
            val mapSize = duplicate.int.toLong() and 0xFFFFFFFFL

            for (i in 0 until mapSize) {
                val mapTag = duplicate.int
                val mapOffset = duplicate.int.toLong() and 0xFFFFFFFFL
                duplicate.int

                // 'Emji' or 'emji' entry of the 'meta' table
                if (1164798569 == mapTag || 1701669481 == mapTag) {
                    // Entry offsets are relative to the start of the table, so the table offset is
                    // added back.
                    duplicate.position((mapOffset + metaOffset).toInt())
                    val b = T.b()
                    // From here on the payload is read little-endian, unlike the big-endian
                    // directory above.
                    duplicate.order(ByteOrder.LITTLE_ENDIAN)
                    // Indexed getInt calls read without moving the position. The int at the entry
                    // start is added to reach c, d lies the int stored at c bytes before c, and e
                    // is the 16-bit value at d.
                    val count = duplicate.getInt(duplicate.position())
                    val start = duplicate.position() + count
                    b.f = duplicate
                    b.c = start
                    val end = start - duplicate.getInt(start)
                    b.d = end
                    b.e = (b.f as ByteBuffer).getShort(end).toInt()
                    return b
                }
            }

            // Also reached when the table has no matching entry, so every failure surfaces as the
            // same IOException.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun savePngToPictures(context: Context, svgString: String, summaryLabel: String): Boolean {
            // Every failure path returns false, including thrown exceptions, which are logged
            // rather than passed on.
            return try {
                AppLogger.debug("ChartSaveHelper", "Starting PNG generation")

                val svg = z0.s0_2.b(svgString)
                if (svg == null) {
                    AppLogger.error("ChartSaveHelper", "Failed to parse SVG for PNG generation")
                    return false
                }

                val screenWidth = context.resources.displayMetrics.widthPixels
                val exportWidth = screenWidth
                // The export is 1.3 times as tall as wide: a 1080-pixel screen gives 1080 × 1404.
                val exportHeight = (screenWidth * 1.3).toInt()

                val safeLabel = summaryLabel
                val fileName = "Paiesque_Chart_$safeLabel.png"

                val picture = svg.d(null)
                val bitmap = createBitmap(exportWidth, exportHeight)
                // Margins left unpainted by the scaled picture stay transparent in the PNG.
                bitmap.eraseColor(android.graphics.Color.TRANSPARENT)

                val canvas = android.graphics.Canvas(bitmap)
                val svgWidth = picture.width.toFloat()
                val svgHeight = picture.height.toFloat()

                // Scales to fit while keeping the aspect ratio, then centres the drawing. A 400 ×
                // 300 SVG on 1080 × 1404 scales by 2.7 to 1080 × 810 with a vertical offset of
                // 297.
                val scale = minOf(exportWidth / svgWidth, exportHeight / svgHeight)
                val offsetX = (exportWidth - svgWidth * scale) / 2
                val offsetY = (exportHeight - svgHeight * scale) / 2

                // save and restore keep the translate and scale from reaching any later drawing on
                // this canvas.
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

                // use closes the stream even when compress throws; the catch below then returns
                // false.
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

                // String.toByteArray encodes as UTF-8.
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

        @JvmStatic
        fun openSettings(context: Context?, action: String?) {
            // Null arguments and unknown actions return without starting anything; unknown actions
            // are logged as warnings.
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

        @JvmStatic
        fun getThemeBoolean(context: Context, attr: Int, defaultValue: Boolean): Boolean {
            val typedValue = resolveThemeAttribute(context, attr)
            // An unresolved attribute or a value of any other type yields defaultValue.
            return if (typedValue != null && typedValue.type == 18)
                typedValue.data != 0
            else
                defaultValue
        }


        @JvmStatic
        fun resolveThemeAttribute(context: Context, attr: Int): TypedValue? {
            val typedValue = TypedValue()
            // resolveRefs set to true follows references through to the final value.
            return if (context.theme.resolveAttribute(attr, typedValue, true))
                typedValue
            else
                null
        }


        @JvmStatic
        fun getThemeAttributeOrThrow(context: Context, attr: Int, tag: String): TypedValue {
            // The message names the attribute resource, so a missing theme attribute is easy to
            // trace.
            return resolveThemeAttribute(context, attr)
                ?: throw IllegalArgumentException(
                    String.format(
                        "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                        tag,
                        context.resources.getResourceName(attr)
                    )
                )
        }


        @JvmStatic
        fun selectEnumConstant(
            availableTypes: Set<Enum<*>?>,
            primaryOverride: Enum<*>?,
            defaultOption: Enum<*>?,
            fallbackOption: Enum<*>?,
            strict: Boolean
        ): Any? {
            // Picks primaryOverride if available, else defaultOption if available, else null. Null
            // is returned when that pick equals primaryOverride and fallbackOption equals
            // defaultOption; otherwise a non-null fallbackOption wins over the pick.
            if (strict) {
                val resolved = if (availableTypes.contains(primaryOverride)) {
                    primaryOverride
                } else if (availableTypes.contains(defaultOption)) {
                    defaultOption
                } else {
                    null
                }

                return if (resolved == primaryOverride && fallbackOption == defaultOption) {
                    null
                } else {
                    fallbackOption ?: resolved
                }
            } else {
                val preferredSet = if (fallbackOption != null) {
                    j1.l_2.C0(j1.A_2.R(availableTypes, fallbackOption))
                } else {
                    availableTypes
                }

                return j1.l_2.w0(preferredSet)
            }
        }


        @JvmStatic
        fun getThemedDrawable(context: Context, attrs: TypedArray, index: Int): Drawable? {
            // The resource id is tried first. attrs.getDrawable is the fallback when the id is 0
            // or yields nothing.
            if (attrs.hasValue(index)) {
                val value = attrs.getResourceId(index, 0)
                if (value != 0) {
                    val val1 = value
                    val d2 = androidx.fragment.app.t_2.v(context, val1)
                    if (d2 != null) {
                        return d2
                    }
                }
            }
            return attrs.getDrawable(index)
        }


        @JvmStatic
        fun orTransparentColors(list: ColorStateList?): ColorStateList =
            list ?: ColorStateList.valueOf(0)

        @JvmStatic
        fun getDimensionPixelSizeResolved(
            context: Context,
            attrs: TypedArray,
            index: Int,
            defaultValue: Int
        ): Int {
            val outValue = TypedValue()
            // A value that is itself a theme attribute reference is resolved against the theme
            // before the size is read.
            return if (attrs.getValue(index, outValue) && outValue.type == TypedValue.TYPE_ATTRIBUTE) {
                val attributes = context.theme.obtainStyledAttributes(intArrayOf(outValue.data))
                val size = attributes.getDimensionPixelSize(0, defaultValue)
                // The styled attributes are recycled before returning.
                attributes.recycle()
                size
            } else {
                attrs.getDimensionPixelSize(index, defaultValue)
            }
        }

        @JvmStatic
        fun I.e_2.withDefaultAnnotations(containingDeclaration: K1.g, typeParameterOwner: Q1.o_2? = null): I.e_2 {
            val lazyValue = androidx.fragment.app.t_2.H(i1.d_2.NONE, A2.k_2(this, 10, containingDeclaration))
            val components = this.d as W1.a_2
            // A type parameter owner gets its own resolver, else the current one is kept
            val resolver: W1.f = if (typeParameterOwner != null) {
                W1.e_2(this, containingDeclaration, typeParameterOwner, 0)
            } else {
                this.e as W1.f
            }
            return I.e_2(components, resolver, lazyValue)
        }

        @JvmStatic
        fun I.e_2.withAdditionalAnnotations(additionalAnnotations: L1.i_2): I.e_2 {
            // An empty set returns the receiver itself, not a copy.
            if (additionalAnnotations.isEmpty()) {
                return this
            }
            val lazyValue = androidx.fragment.app.t_2.H(i1.d_2.NONE, A2.k_2(this, 11, additionalAnnotations))
            val components = this.d as W1.a_2
            val resolver = this.e as W1.f
            return I.e_2(components, resolver, lazyValue)
        }

        @JvmStatic
        fun I.e_2.createAnnotations(annotationsOwner: Z1.b): W1.c_2 {
            return W1.c_2(this, annotationsOwner, false)
        }

        @JvmStatic
        fun K1.e_2.findClassDeclaration(): X1.E_2? {
            // First supertype that is a class or an enum class
            var superClass: K1.e_2? = null
            for (supertype in r().I0().c()) {
                supertype as z2.w_2
                if (H1.i_2.w(supertype)) continue
                val classifier = supertype.I0().b()
                if (l2.e_2.o(classifier, K1.f.CLASS) || l2.e_2.o(classifier, K1.f.ENUM_CLASS)) {
                    superClass = classifier as K1.e_2
                    break
                }
            }
            // Null when no supertype is a class or enum class. Otherwise the search repeats up the
            // chain until Z() yields an X1.E_2.
            if (superClass == null) return null
            return superClass.Z() as? X1.E_2 ?: superClass.findClassDeclaration()
        }

        @JvmStatic
        fun z2.U_2.createDefaultOptions(
            formatParamsWithName: Boolean = false,
            collectUnknownExceptions: Boolean = false,
            importedDeclarations: X1.G? = null
        ): Y1.a_2 {
            val importForcingOptions = importedDeclarations?.let { j1.j_2.O(it) }
            return Y1.a_2(
                this,
                collectUnknownExceptions,
                formatParamsWithName,
                importForcingOptions,
                34
            )
        }

        @JvmStatic
        fun copyValueParameters(
            newValueParameterTypes: List<*>,
            oldValueParameters: List<*>,
            newOwner: K1.u_2
        ): ArrayList<N1.W_2> {
            // assert checks only when JVM assertions are enabled.
            assert(newValueParameterTypes.size == oldValueParameters.size)

            val pairs = j1.l_2.E0(newValueParameterTypes, oldValueParameters)
            val result = ArrayList<N1.W_2>(j1.n_2.W(pairs))
            for (pair in pairs) {
                pair as i1.e_2
                val newType = pair.c as z2.w_2
                val oldParameter = pair.d as N1.W_2
                // Each new parameter keeps the old one's fields except owner and type. The value
                // at l is rebuilt from newType only when the old parameter had one.
                result.add(
                    N1.W_2(
                        newOwner,
                        null,
                        oldParameter.h,
                        oldParameter.t(),
                        oldParameter.name,
                        newType,
                        oldParameter.N0(),
                        oldParameter.j,
                        oldParameter.k,
                        if (oldParameter.l != null) p2.d_2.j(newOwner).g().f(newType) else null,
                        oldParameter.n()
                    )
                )
            }
            return result
        }

        @JvmStatic
        fun getColorStateListFromArray(
            context: Context,
            attrs: TypedArray,
            index: Int
        ): ColorStateList? {
            // The resource id is tried first, with attrs.getColorStateList as the fallback.
            if (attrs.hasValue(index)) {
                val id = attrs.getResourceId(index, 0)
                if (id != 0) {
                    val list = B.d_2.b(context, id)
                    if (list != null) {
                        return list
                    }
                }
            }
            return attrs.getColorStateList(index)
        }

        /**
         * Weighted mean of the days in [startDate, endDate], both ends included. A day n days
         * before endDate weighs 1 / (n + 1). Values 40 on the day before endDate and 10 on endDate
         * give (10 + 20) / 1.5 = 20.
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

                // Dates after endDate were skipped above, so the distance is never negative.
                val distanceFromEnd = ChronoUnit.DAYS.between(date, endDate).toDouble()
                val weight = 1.0 / (distanceFromEnd + 1.0)

                totalWeightedSum += metric * weight
                totalWeightSum += weight
                dayCount++
            }

            // -1 signals that no day fell inside the range.
            if (dayCount == 0 || totalWeightSum == 0.0) return -1
            return Math.round(totalWeightedSum / totalWeightSum).toInt()
        }

        /**
         * Updates three exponential averages for one day, so arrays must hold at least three
         * values. With alpha 0.2, a previous 10 and a current 20 give 12.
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
                    // With alpha 0.2 a previous 10 becomes 8.
                    val decay = 1.0 - alpha
                    return doubleArrayOf(previous[0] * decay, previous[1] * decay, previous[2] * decay)
                }
                // Null only when there is neither a value for the day nor a previous average.
                return null
            }
            if (previous == null) {
                // A copy is returned so later updates never write into the array stored in
                // dailyValues.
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
         * Exponential acute and chronic load averages up to date, with their ratio. Returns null
         * for an empty map, for a date before the first entry, or when either average never got a
         * value.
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
        ): F1.B_2? {
            if (dailyLoads.isEmpty()) return null

            // Smoothing factor 2 / (window + 1): a 7-day window gives 0.25, a 28-day window about
            // 0.069.
            val acuteAlpha = 2.0 / (acuteWindow + 1.0)
            val chronicAlpha = 2.0 / (chronicWindow + 1.0)
            // Resuming needs the saved date and both saved averages; any one missing forces a full
            // pass from the first date.
            val canIterate = lastProcessedDate != null && lastAcuteEwma != null && lastChronicEwma != null

            val firstDate = dailyLoads.firstKey()
            val lastDate = dailyLoads.lastKey()

            if (date.isBefore(firstDate)) return null

            var acuteValue = lastAcuteEwma
            var chronicValue = lastChronicEwma
            var currentDate: LocalDate = if (canIterate) lastProcessedDate!! else firstDate

            // Starts over from the first day when no state is saved or the requested date lies
            // before the saved one.
            if (!canIterate || date.isBefore(lastProcessedDate)) {
                acuteValue = dailyLoads[firstDate]
                currentDate = firstDate
            }

            while (!currentDate.isAfter(date)) {
                // The first day only seeds the average, so it is not folded in a second time.
                if (currentDate.isAfter(firstDate)) {
                    val load = dailyLoads[currentDate]
                    if (load != null) {
                        // A day with no entry still decays the average: with alpha 0.25 a value of
                        // 100 drops to 75.
                        acuteValue = if (acuteValue == null) load else load * acuteAlpha + (1.0 - acuteAlpha) * acuteValue
                    } else if (acuteValue != null) {
                        acuteValue = (1.0 - acuteAlpha) * acuteValue
                    }
                }
                currentDate = currentDate.plusDays(1)
            }

            // The chronic pass goes on from where the acute pass stopped unless it starts over
            if (!canIterate || date.isBefore(lastProcessedDate)) {
                chronicValue = dailyLoads[firstDate]
                currentDate = firstDate
            }

            // With coupling, the chronic pass stops before the most recent acuteWindow days that
            // have loads. With a load every day, a window of 7 and date D, it ends at D-7 and
            // leaves out D-6 through D.
            val chronicRangeEnd = if (applyCoupling) {
                var lookbackDate: LocalDate = date
                var windowCount = 0
                // Also stops once firstDate is passed when fewer than acuteWindow loaded days
                // exist, ending one day before it.
                while (windowCount < acuteWindow && !lookbackDate.isBefore(firstDate)) {
                    if (dailyLoads.containsKey(lookbackDate)) windowCount++
                    lookbackDate = lookbackDate.minusDays(1)
                }
                lookbackDate
            } else {
                date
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

            // A date before the saved one returns the saved averages and their ratio, not the
            // values just computed.
            return if (canIterate && date.isBefore(lastProcessedDate)) {
                F1.B_2(lastAcuteEwma, lastChronicEwma, lastAcuteEwma!! / lastChronicEwma!!, 5)
            } else if (acuteValue == null || chronicValue == null) {
                null
            } else {
                // The ratio is acute over chronic, for example 60 / 40 = 1.5. A chronic value of
                // 0.0 yields an infinite or NaN ratio.
                F1.B_2(acuteValue, chronicValue, acuteValue / chronicValue, 5)
            }
        }

        @JvmStatic
        fun resolveOverrides(
            name: i2.f,
            membersFromSupertypes: Collection<*>,
            membersFromCurrent: Collection<*>?,
            classDescriptor: K1.e_2,
            errorReporter: v2.m_2,
            overridingUtil: l2.l_2,
            isStaticContext: Boolean
        ): LinkedHashSet<Any?> {
            // The set keeps insertion order and drops duplicates.
            val result = LinkedHashSet<Any?>()
            overridingUtil.h(
                name,
                membersFromSupertypes,
                membersFromCurrent,
                classDescriptor,
                U1.a_2(errorReporter, result, isStaticContext)
            )
            return result
        }

        /**
         * Same as resolveOverrides with isStaticContext false; resolveOverridesForStaticMembers
         * passes true.
         */
        @JvmStatic
        fun resolveOverridesForNonStaticMembers(
            name: i2.f,
            membersFromSupertypes: java.util.AbstractCollection<*>,
            membersFromCurrent: Collection<*>?,
            classDescriptor: K1.e_2,
            errorReporter: v2.m_2,
            overridingUtil: l2.l_2
        ): LinkedHashSet<Any?> {
            return resolveOverrides(
                name, membersFromSupertypes, membersFromCurrent, classDescriptor, errorReporter, overridingUtil, false
            )
        }

        @JvmStatic
        fun resolveOverridesForStaticMembers(
            name: i2.f,
            membersFromSupertypes: Collection<*>,
            membersFromCurrent: java.util.AbstractCollection<*>?,
            classDescriptor: X1.j_2,
            errorReporter: P1.e_2,
            overridingUtil: l2.l_2
        ): LinkedHashSet<Any?> {
            return resolveOverrides(
                name, membersFromSupertypes, membersFromCurrent, classDescriptor, errorReporter, overridingUtil, true
            )
        }

        @JvmStatic
        fun createEmojiConfig(context: Context): androidx.emoji2.text.o_2? {
            val packageManager = context.packageManager
            J1.s_2.i(packageManager, "Package manager required to locate emoji font provider")
            val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")

            val providerInfo = packageManager.queryIntentContentProviders(emojiProviderIntent, /* flags= */ 0)
                .firstNotNullOfOrNull { resolveInfo ->
                    resolveInfo.providerInfo?.takeIf {
                        // We only allow system apps to install emoji fonts.
                        ((it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM) ==
                                ApplicationInfo.FLAG_SYSTEM
                    }
                }

            // A provider was not found, so a compatible emoji font does not exist.
            if (providerInfo == null) return null

            // A NameNotFoundException from getPackageInfo, when the package is not installed, is
            // logged and yields null.
            val fontRequest = try {
                val query = providerInfo.authority
                val packageName = providerInfo.packageName
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

                // The provider package's signatures form a single certificate set inside the outer
                // list.
                I.e_2(
                    query, packageName,
                    "emojicompat-emoji-font",
                    listOf(packageInfo.signatures.map { it.toByteArray() })
                )
            } catch (e: PackageManager.NameNotFoundException) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                null
            }

            return fontRequest?.let { androidx.emoji2.text.o_2(androidx.emoji2.text.n_2(context, it)) }
        }

        @JvmStatic
        fun getThemedColorStateList(context: Context, styledAttributes: F1.B_2, index: Int): ColorStateList? {
            val typedArray = styledAttributes.e as TypedArray
            // The resource id is tried first, with styledAttributes.l as the fallback.
            if (typedArray.hasValue(index)) {
                val drawableId = typedArray.getResourceId(index, 0)
                if (drawableId != 0) {
                    val colorStateList = B.d_2.b(context, drawableId)
                    if (colorStateList != null) return colorStateList
                }
            }
            return styledAttributes.l(index)
        }

        @JvmStatic
        fun createStrategyForIndex(index: Int): HealthUtils = when (index) {
            0 -> X0.k_2()
            1 -> X0.d_2()
            else -> X0.k_2()
        }

        /**
         * Devices are keyed by normalised name and model, and the first record per key fixes srcId
         * and type. Records without device info all share the key "Unknown|Unknown".
         */
        @JvmStatic
        fun extractUniqueDevices(records: List<c0.Q_2>): LinkedHashMap<String, HealthConnectDevice> {
            val devices = LinkedHashMap<String, HealthConnectDevice>()

            for (record in records) {
                val srcId = record.f_2.c.a

                val deviceInfo = record.f_2.g

                val deviceName = normalizeWhitespace(deviceInfo?.b)

                val model = normalizeWhitespace(deviceInfo?.c)

                val type = deviceInfo?.a ?: 0

                val key = "$deviceName|$model"

                if (!devices.containsKey(key)) {
                    devices[key] = HealthConnectDevice(srcId, deviceName, model, type)

                    AppLogger.debug("HealthConnectHelper", "Found device: $model ($deviceName)")
                }
            }

            AppLogger.info("HealthConnectHelper", "Extracted ${devices.size} unique devices from ${records.size} records")

            return devices
        }

        @JvmStatic
        fun updateParentElevation(view: View, drawable: X0.h_2) {
            val overlayProvider = drawable.c.b
            // Only acts when an overlay provider exists and its flag a is set.
            if (overlayProvider != null && overlayProvider.a) {
                // Sum the elevation of all parent views
                var parent = view.parent
                var elevation = 0f
                while (parent is View) {
                    elevation += L.A_2.i(parent)
                    parent = parent.parent
                }
                val state = drawable.c
                // drawable.s() runs only when the summed elevation changes.
                if (state.l != elevation) {
                    state.l = elevation
                    drawable.s()
                }
            }
        }
    }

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

    abstract fun handleDescriptor(descriptor: K1.G)

    abstract fun getMarginStart(params: ViewGroup.MarginLayoutParams): Int

    abstract fun getFraction(index: Int): Float

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun shouldHideView(view: View, velocity: Float): Boolean

    abstract fun buildPath(shapePath: X0.w_2, angle: Float, interpolation: Float)

    abstract fun getCollapsedOffset(): Int

    abstract fun wrapInputFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun getHiddenOffset(): Int
}
