package app.math

/**
 * Library code that the shrinker had merged into HealthUtils (Kotlin reflection descriptors and
 * annotations, Health Connect client unit and metadata conversions, emoji2 font metadata and config,
 * material sheet strategies, elevation and colour-state helpers). Nothing in the app calls it; it
 * stays out of the build.
 */

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Device
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Temperature
import android.health.connect.datatypes.units.Velocity
import android.util.Log
import android.view.View
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer

abstract class MergedHealthLibraryParts {
    companion object {
        @JvmStatic
        fun K1.O_2.isNullValue(): Boolean {
            return b() == null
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

    abstract fun handleDescriptor(descriptor: K1.G)
    abstract fun buildPath(shapePath: X0.w_2, angle: Float, interpolation: Float)
}
