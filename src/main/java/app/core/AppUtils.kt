/*
 * Holds static helpers, exposed to Java through @JvmStatic, that serve several separate areas:
 * fetching a media listing over HTTP, mapping Kotlin types to JVM types, emitting subtitle cues
 * with timing, skipping bit fields in a bitstream, and building heart-rate session summaries.
 * listFiles reads the response with readAllBytes and hands any non-200 result to handleFailure,
 * which never returns normally. Both update the shared Helpers.keyRejected flag and the
 * ServerStatusStore records. mapType recurses into itself for wrapped, aliased and element types,
 * and uses getInternalName for class names. toCuesWithTiming drives outputSubtitleEvent, and
 * skipDurationInfo depends on iterAlign, which checks its limits with checkedAdd.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Drawable
import android.os.Looper
import androidx.fragment.app.WrongThreadException
import annotations.AnnotationDescriptor
import annotations.Annotations
import app.analysis.HeartRateSample
import app.analysis.LoadCalculator as SessionAccumulator
import app.analysis.SessionSettings
import app.analysis.SessionSummary
import app.analysis.StyleFunctionSpec
import app.chat.ChatSyncManager
import app.chat.ShareTask
import app.device.ExpFit
import app.health.ServerConfig
import app.health.ServerStatus
import app.health.ServerStatusStore
import app.sharing.SharingException
import app.concurrent.AppExecutors
import bits.ParsableBitArray
import builtins.KotlinBuiltIns
import builtins.PrimitiveType
import builtins.StandardFqNames
import builtins.SuspendFunctionTypes
import checker.ClassicTypeSystem
import components.CollectingOverridingStrategy
import descriptorutil.DescriptorUtil
import descriptors.CallableDescriptor
import descriptors.ClassDescriptor
import descriptors.ClassKind
import descriptors.CodingKeys
import descriptors.DescriptorVisibilities
import descriptors.DescriptorVisibility
import descriptors.PackageFragmentDescriptor
import descriptors.TypeAliasDescriptor
import descriptors.TypeParameterDescriptor
import descriptors.Visibility
import deserialization.DeserializedTypeAliasDescriptor
import download.DownloadResult
import errors.ErrorUtils
import functions.FunctionTypes
import http.Headers
import httputil.HttpUtil
import impl.FunctionDescriptorImpl
import impl.PackageFragmentDescriptorImpl
import impl.ValueParameterDescriptorImpl
import intensity.TrimpCalculator as TrimpModel
import javaload.JavaDescriptorVisibilities
import javaload.JvmAnnotationNames
import jvmnames.JvmClassName
import jvmnames.JvmPrimitiveType
import lazyjava.LazyJavaClassDescriptor
import lazyjava.LazyJavaStaticClassScope
import mapping.JavaToKotlinClassMap
import mapping.PlatformMutabilityMapping
import media.Assertions
import media.Consumer
import media.store.FileInfo
import media.store.MediaException
import media.store.MediaGroup
import media.store.MediaListing
import model.ProjectionKind
import names.FqName
import names.Name
import names.SpecialNames
import org.json.JSONObject
import presets.CurvePresets
import resolve.DescriptorUtils
import resolve.InlineClasses
import resolve.OverridingUtil
import results.SynchronousResult
import serialization.ErrorReporter
import sqlite.DbRefHolder
import sqlite.FrameworkSQLiteDatabase
import storage.NotNullLazyValue
import subtitle.CuesWithTiming
import subtitle.OutputOptions
import subtitle.Subtitle
import support.Helpers
import tasks.TaskRunnable
import typemapping.JvmType
import typemapping.JvmTypeFactory
import typemapping.TypeMappingMode
import types.ExpandedTypes
import types.IntersectionTypeConstructor
import types.KotlinType
import types.KotlinTypeFactory
import types.TypeAttributes
import types.TypeConstructor
import types.Variance
import androidx.appcompat.app.AppCompatActivity
import util.Numbers
import util.TypeBoxing
import widget.ResourceManagerInternal
import writers.NoOpWriter
import zones.HeartRateZones
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.AbstractCollection
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import kotlin.reflect.KProperty

/**
 * Subclasses supply the abstract contract: whether a type is supported, how to build an Intent
 * from an input, and how to turn an Intent and result code back into a value. createCustomView
 * returns null unless it is overridden. The companion holds the static helpers, which do not
 * depend on any instance.
 */
abstract class AppUtils {

    abstract fun supportsType(type: Class<*>): Boolean

    abstract fun createIntent(context: AppCompatActivity, input: Any): Intent

    abstract fun parseResult(intent: Intent?, resultCode: Int): Any?

    open fun createCustomView(context: AppCompatActivity, input: Any): SynchronousResult? = null

    /**
     * findConstructor, getFieldNames and findAccessor form a reflective lookup over a Class, and
     * each signature allows null for "not found".
     */
    abstract fun findConstructor(c: Class<*>): Constructor<*>?

    abstract fun getFieldNames(c: Class<*>): Array<String>?

    abstract fun findAccessor(c: Class<*>, field: Field): Method?

    companion object {
        // @JvmField turns this into a plain static field, so Java code reads and writes it
        // directly, with no accessor.
        @JvmField
        var sharedScope: ChatSyncManager? = null

        // Must be assigned before checkMainThread is called, or that call throws
        // IllegalStateException. Setting it to false turns the thread check off entirely.
        @JvmField
        var mainThreadCheck: Boolean? = null

        // Marker for "no start time" in subtitle output options.
        private const val TIME_UNSET = -9223372036854775807L

        // Looks up the annotation through findAnnotation; lookupAnnotation further down does the
        // same match by iterating the collection itself.
        @JvmStatic
        fun hasAnnotation(annotations: Annotations, fqName: FqName): Boolean {
            return annotations.findAnnotation(fqName) != null
        }

        // Counts a descriptor as unbound purely because its ownerType is null.
        @JvmStatic
        fun isUnbound(descriptor: CodingKeys): Boolean {
            return descriptor.ownerType == null
        }

        @JvmStatic
        fun isWhitespaceOrSpace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        // Matches the same keys as maxHeartRate, case-sensitively. A null or unrecognised key
        // falls through to the final label, which corresponds to maxHeartRate's default
        // sex-specific formulas.
        @JvmStatic
        fun formulaLabel(formula: String?): String {
            if ("tanaka" == formula) {
                return "Tanaka"
            }
            if ("hunt" == formula) {
                return "HUNT"
            }
            if ("fox" == formula) {
                return "220 \u2212 age"
            }
            return "Shargal"
        }

        @JvmStatic
        @Throws(IOException::class)
        fun listFiles(context: Context, config: ServerConfig, groupId: String): MediaListing {
            // groupId is URL-encoded as UTF-8, so a group named "a b" is sent as "a+b". The base
            // URL comes from Helpers.serverBaseUrl and is expected to end where "list.php" can be
            // appended directly.
            val url = Helpers.serverBaseUrl(config.address) + "list.php?g=" + URLEncoder.encode(groupId, "UTF-8")
            val responseCode: Int
            val body: String?
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("X-Api-Key", config.apiKey)
                connection.setRequestProperty("User-Agent", "Paiesque/143")
                connection.setRequestProperty("X-Paiesque-Protocol", 4.toString())
                connection.setRequestProperty("Accept", "application/json")
                // Connecting may take up to 10 seconds and each read up to 30 seconds before an
                // IOException is thrown, which the catch below handles.
                connection.connectTimeout = 10000
                connection.readTimeout = 30000
                // Reading responseCode is what sends the request, so every header has to be set
                // above this line.
                responseCode = connection.responseCode
                if (responseCode == 200) {
                    body = String(readAllBytes(connection.inputStream), Charsets.UTF_8)
                } else {
                    // When the status is not 200, the body comes from the error stream. Failing to
                    // read it gives a null body rather than an exception, so handleFailure still
                    // receives the status code.
                    val errorStream = connection.errorStream
                    body = if (errorStream != null) {
                        try {
                            String(readAllBytes(errorStream), Charsets.UTF_8)
                        } catch (e: IOException) {
                            null
                        }
                    } else {
                        null
                    }
                }
                connection.disconnect()
            } catch (e: IOException) {
                ServerStatusStore.markFailure(Helpers.serverKey(config.address))
                throw e
            }
            if (responseCode != 200) {
                // handleFailure returns Nothing, so execution continues past this point only for a
                // 200 response.
                handleFailure(context, config, responseCode, body, "list")
            }
            // A successful response clears the global key-rejected flag that handleFailure sets on
            // a 401 or 403.
            Helpers.keyRejected = false
            try {
                // Every failure from here on, including a missing "dir" or "name" field, is
                // rethrown as an IOException prefixed with "list parse failed".
                val json = JSONObject(body)
                // The server's status record is refreshed from the same JSON before the listing is
                // built.
                ServerStatusStore.update(context, Helpers.serverKey(config.address), json)
                val listing = MediaListing(0.toByte(), 0)
                listing.dirs = ArrayList()
                json.optInt("max_file_age_days", 7)
                json.optInt("min_interval_seconds", 60)
                json.optInt("max_members", 3)
                // If "dirs" is missing, the listing is returned with an empty dirs list. Likewise,
                // a directory without "files" gets an empty file list.
                val dirs = json.optJSONArray("dirs")
                if (dirs != null) {
                    for (i in 0 until dirs.length()) {
                        val dirJson = dirs.getJSONObject(i)
                        val mediaGroup = MediaGroup()
                        mediaGroup.files = ArrayList()
                        mediaGroup.path = dirJson.getString("dir")
                        val files = dirJson.optJSONArray("files")
                        if (files != null) {
                            for (j in 0 until files.length()) {
                                val fileJson = files.getJSONObject(j)
                                val file = FileInfo()
                                file.name = fileJson.getString("name")
                                // A missing mtime_ms or size defaults to 0 rather than failing the
                                // parse.
                                file.mtimeMs = fileJson.optLong("mtime_ms", 0L)
                                file.size = fileJson.optLong("size", 0L)
                                mediaGroup.files.add(file)
                            }
                        }
                        listing.dirs.add(mediaGroup)
                    }
                }
                return listing
            } catch (e: Exception) {
                throw IOException("list parse failed: " + e.message, e)
            }
        }

        @JvmStatic
        fun mapType(
            kotlinType: KotlinType,
            mode: TypeMappingMode,
            writeGenericType: (KotlinType, Any, TypeMappingMode) -> Unit
        ): Any {
            // Used only when mapping a class type to its internal name.
            val config = JvmTypeFactory.INSTANCE
            val isForAnnotationParameter = mode.isForAnnotationParameter
            if (FunctionTypes.isSuspendFunctionType(kotlinType)) {
                // Suspend function types are mapped as plain function types with a trailing continuation parameter.
                val builtIns = Helpers.builtIns(kotlinType)
                val annotations = kotlinType.annotations
                val receiverType = FunctionTypes.getReceiverTypeFromFunctionType(kotlinType)
                val contextReceiverTypes = FunctionTypes.getContextReceiverTypesFromFunctionType(kotlinType)
                val parameterTypes = FunctionTypes.getValueParameterTypesFromFunctionType(kotlinType).map { it.type }
                val continuationConstructor = SuspendFunctionTypes.fakeContinuationClassDescriptor.typeConstructor
                // The last type argument of a function type is its return type. It becomes the
                // argument of the appended continuation parameter, and the new return type is
                // Any?. So a suspend (Int) -> String is mapped like a plain (Int, continuation of
                // String) -> Any?.
                val returnType = kotlinType.arguments.last().type
                val allParameterTypes = parameterTypes + KotlinTypeFactory.simpleType(
                    TypeAttributes.empty,
                    continuationConstructor,
                    listOf(Helpers.asTypeProjection(returnType)),
                    false
                )
                val nullableAnyType = Helpers.builtIns(kotlinType).nullableAnyType
                // makeNullableAsSpecified keeps the suspend type's own nullability on the
                // rewritten function type before it is mapped again.
                return mapType(
                    FunctionTypes.createFunctionType(
                        builtIns, annotations, receiverType, contextReceiverTypes, allParameterTypes, nullableAnyType, false
                    ).makeNullableAsSpecified(kotlinType.isMarkedNullable),
                    mode,
                    writeGenericType
                )
            }
            // A flexible type, which has a lower and an upper bound, is mapped through its lower
            // bound. Any other non-simple type reaches the !! assertion and throws.
            var simpleType = ClassicTypeSystem.asSimpleType(kotlinType)
            if (simpleType == null) {
                val flexibleType = ClassicTypeSystem.asFlexibleType(kotlinType)
                if (flexibleType != null) {
                    simpleType = ClassicTypeSystem.lowerBound(flexibleType)
                    if (simpleType == null) {
                        simpleType = ClassicTypeSystem.asSimpleType(kotlinType)!!
                    }
                } else {
                    simpleType = ClassicTypeSystem.asSimpleType(kotlinType)!!
                }
            }
            val constructor = ClassicTypeSystem.typeConstructor(simpleType)
            var mapped: Any? = null
            if (ClassicTypeSystem.isClassTypeConstructor(constructor)) {
                if (constructor !is TypeConstructor) {
                    throw IllegalArgumentException(
                        "ClassicTypeSystemContext couldn't handle: $constructor, ${constructor::class}"
                    )
                }
                val classDescriptor = constructor.declarationDescriptor as ClassDescriptor
                // Primitive builtins map to their JVM primitive. They are boxed when the Kotlin
                // type is nullable or carries the enhanced-nullability annotation, so Int maps to
                // the primitive while Int? maps to its boxed form.
                val primitiveType = KotlinBuiltIns.getPrimitiveType(classDescriptor)
                if (primitiveType != null) {
                    val jvmPrimitive = when (primitiveType) {
                        PrimitiveType.BOOLEAN -> JvmType.BOOLEAN
                        PrimitiveType.CHAR -> JvmType.CHAR
                        PrimitiveType.BYTE -> JvmType.BYTE
                        PrimitiveType.SHORT -> JvmType.SHORT
                        PrimitiveType.INT -> JvmType.INT
                        PrimitiveType.FLOAT -> JvmType.FLOAT
                        PrimitiveType.LONG -> JvmType.LONG
                        PrimitiveType.DOUBLE -> JvmType.DOUBLE
                    }
                    val needBoxing = ClassicTypeSystem.isMarkedNullable(kotlinType) ||
                        ClassicTypeSystem.hasAnnotation(kotlinType, JvmAnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)
                    mapped = TypeBoxing.boxIfNeeded(jvmPrimitive, needBoxing)
                } else {
                    val arrayType = KotlinBuiltIns.getPrimitiveArrayType(classDescriptor)
                    if (arrayType != null) {
                        // Primitive arrays are built as "[" followed by the element's primitive
                        // descriptor, which is the JVM array descriptor form.
                        mapped = JvmTypeFactory.createFromString("[" + JvmPrimitiveType.get(arrayType).desc)
                    } else if (KotlinBuiltIns.isUnderKotlinPackage(classDescriptor)) {
                        val fqName = DescriptorUtil.getFqNameUnsafe(classDescriptor)
                        val classId = JavaToKotlinClassMap.mapKotlinToJava(fqName)
                        if (classId != null) {
                            // Mutable collections are left to the generic class mapping below.
                            val isMutableCollection = !mode.kotlinCollectionsToJavaCollections &&
                                JavaToKotlinClassMap.mutabilityMappings.any {
                                    (it as PlatformMutabilityMapping).javaClassId == classId
                                }
                            if (!isMutableCollection) {
                                mapped = JvmTypeFactory.createObjectType(JvmClassName.byClassId(classId).internalName)
                            }
                        }
                    }
                }
            }
            if (mapped != null) {
                // A result from the builtin mappings is boxed once more if the mode asks for
                // primitive boxing. writeGenericType is then told about the type before it is
                // returned.
                val boxed = TypeBoxing.boxIfNeeded(mapped, mode.needPrimitiveBoxing)
                writeGenericType(kotlinType, boxed, mode)
                return boxed
            }
            val typeConstructor = kotlinType.constructor
            // An intersection type can only be mapped through its alternative type, with
            // star-projected arguments. Without an alternative type, mapping fails with an
            // AssertionError.
            if (typeConstructor is IntersectionTypeConstructor) {
                val alternativeType = typeConstructor.alternativeType
                if (alternativeType == null) {
                    val types = typeConstructor.intersectedTypes
                    throw AssertionError(
                        "There should be no intersection type in existing descriptors, but found: " + types.joinToString()
                    )
                }
                return mapType(Helpers.replaceArgumentsWithStarProjections(alternativeType), mode, writeGenericType)
            }
            val descriptor = typeConstructor.declarationDescriptor
                ?: throw UnsupportedOperationException("no descriptor for type constructor of $kotlinType")
            // Error descriptors map to a fixed placeholder object type instead of failing, so
            // mapping can go on over code that contains errors.
            if (ErrorUtils.isError(descriptor)) {
                val errorType = JvmTypeFactory.createObjectType("error/NonExistentClass")
                descriptor as ClassDescriptor
                return errorType
            }
            val isClass = descriptor is ClassDescriptor
            // Array<T> must have exactly one argument, and the result is "[" plus the element's
            // descriptor.
            if (isClass && KotlinBuiltIns.isArray(kotlinType)) {
                if (kotlinType.arguments.size != 1) {
                    throw UnsupportedOperationException("arrays must have one type argument")
                }
                val memberProjection = kotlinType.arguments[0]
                val memberType = memberProjection.type
                val elementType: Any
                // For an in-projected element there is no usable element type, so Object is used
                // as the element. Otherwise the element mode is chosen from the projection's
                // variance, falling back to the current mode when the specific mode is null.
                if (memberProjection.projectionKind == Variance.IN_VARIANCE) {
                    elementType = JvmTypeFactory.createObjectType("java/lang/Object")
                } else {
                    val projectionKind = memberProjection.projectionKind
                    val elementMode = if (!isForAnnotationParameter) {
                        when (projectionKind) {
                            Variance.IN_VARIANCE -> mode.genericContravariantArgumentMode ?: mode
                            Variance.INVARIANT -> mode.genericInvariantArgumentMode ?: mode
                            else -> mode.genericArgumentMode ?: mode
                        }
                    } else {
                        mode
                    }
                    elementType = mapType(memberType, elementMode, writeGenericType)
                }
                return JvmTypeFactory.createFromString("[" + JvmTypeFactory.descriptorOf(elementType as JvmType))
            }
            if (isClass) {
                // An inline class whose expanded type can be computed is mapped as that expanded
                // type. The new mode copies every setting of the current one except the second
                // constructor flag, which is forced to true.
                if (InlineClasses.isInlineClass(descriptor) && !mode.needInlineClassWrapping) {
                    val expandedType = ExpandedTypes.computeExpandedType(kotlinType, HashSet()) as KotlinType?
                    if (expandedType != null) {
                        return mapType(
                            expandedType,
                            TypeMappingMode(
                                mode.needPrimitiveBoxing,
                                true,
                                mode.isForAnnotationParameter,
                                mode.skipDeclarationSiteWildcards,
                                mode.skipDeclarationSiteWildcardsIfPossible,
                                mode.genericArgumentMode,
                                mode.kotlinCollectionsToJavaCollections,
                                mode.genericContravariantArgumentMode,
                                mode.genericInvariantArgumentMode
                            ),
                            writeGenericType
                        )
                    }
                }
                // Inside annotation parameters, KClass maps to java/lang/Class.
                if (isForAnnotationParameter &&
                    KotlinBuiltIns.isConstructedFromGivenClass(descriptor as ClassDescriptor, StandardFqNames.kClass)
                ) {
                    val classType = JvmTypeFactory.createObjectType("java/lang/Class")
                    writeGenericType(kotlinType, classType, mode)
                    return classType
                }
                var classDescriptor = descriptor as ClassDescriptor
                // An enum entry with its own class body is represented by the enum class that
                // contains it.
                if (classDescriptor.kind == ClassKind.ENUM_ENTRY) {
                    classDescriptor = classDescriptor.containingDeclaration as ClassDescriptor
                }
                // Uses the original descriptor, so substituted copies of a class map to the same
                // internal name.
                val classType = JvmTypeFactory.createObjectType(getInternalName(classDescriptor.original, config))
                writeGenericType(kotlinType, classType, mode)
                return classType
            }
            // A type parameter maps to its representative upper bound, made nullable if the use
            // was marked nullable. NoOpWriter keeps any generic signature from being written for
            // the bound.
            if (descriptor is TypeParameterDescriptor) {
                val upperBound = Helpers.representativeUpperBound(descriptor)
                return mapType(
                    if (kotlinType.isMarkedNullable) Helpers.makeNullable(upperBound) else upperBound,
                    mode,
                    NoOpWriter.INSTANCE
                )
            }
            // Type aliases are expanded only when mode.mapTypeAliases is set. Every other
            // descriptor kind ends here with UnsupportedOperationException.
            if (descriptor !is TypeAliasDescriptor || !mode.mapTypeAliases) {
                throw UnsupportedOperationException("Unknown type $kotlinType")
            }
            return mapType((descriptor as DeserializedTypeAliasDescriptor).expandedType, mode, writeGenericType)
        }

        @JvmStatic
        fun headersOf(vararg namesAndValues: String?): Headers {
            // Arguments alternate name, value, name, value, so an odd count is rejected before
            // anything else is checked.
            require(namesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
            // The spread creates a new array, so trimming does not modify the caller's array. Any
            // null entry fails here, and every entry is trimmed, so " json " is stored as "json".
            val trimmed = arrayOf(*namesAndValues)
            for (i in trimmed.indices) {
                val value = trimmed[i] ?: throw IllegalArgumentException("Headers cannot be null")
                trimmed[i] = value.trim()
            }
            // Steps through the pairs, checking each name at an even index against the value that
            // follows it.
            for (i in 0..< trimmed.size - 1 step 2) {
                val name = trimmed[i]!!
                val value = trimmed[i + 1]!!
                checkHeaderName(name)
                checkHeaderValue(value, name)
            }
            @Suppress("UNCHECKED_CAST")
            return Headers(trimmed as Array<String>)
        }

        @JvmStatic
        fun outputSubtitleEvent(subtitle: Subtitle, eventIndex: Int, output: Consumer) {
            // Emits the cues active at one event, lasting until the next event's time.
            val startTimeUs = subtitle.getEventTime(eventIndex)
            val cues = subtitle.getCues(startTimeUs)
            if (!cues.isEmpty()) {
                // Non-empty cues at the last event have no following time to end them, so that
                // case throws. Empty cues at the last event are simply skipped.
                if (eventIndex == subtitle.eventTimeCount - 1) {
                    throw IllegalStateException()
                }
                // With events at 1,000,000 and 3,000,000 microseconds, the duration is 2,000,000.
                // A duration of zero or less is not emitted.
                val durationUs = subtitle.getEventTime(eventIndex + 1) - subtitle.getEventTime(eventIndex)
                if (durationUs > 0L) {
                    output.accept(CuesWithTiming(cues, startTimeUs, durationUs))
                }
            }
        }

        @JvmStatic
        fun requiresRequestBody(method: String): Boolean {
            // The comparison is case-sensitive, so only the exact upper-case "GET" and "HEAD"
            // count as methods without a body.
            return method != "GET" && method != "HEAD"
        }

        /**
         * Reads a value stored in up to three escalating bit fields: each field that is all ones
         * is followed by the next one, whose value is added. Returns -1 if the data runs out.
         */
        @JvmStatic
        fun iterAlign(data: ParsableBitArray, needed: Int, window: Int, aligned: Int): Int {
            // All widths must be at most 31 bits, so each mask below fits in an Int.
            Assertions.checkArgument(Math.max(Math.max(needed, window), aligned) <= 31)
            val win = (1 shl needed) - 1
            val sub = (1 shl window) - 1
            // The sum is discarded. The call only makes sure that the largest total the fields
            // could produce does not overflow an Int, and throws ArithmeticException if it would.
            checkedAdd(checkedAdd(win, sub), 1 shl aligned)
            if (data.bitsLeft() >= needed) {
                // With widths 5, 8 and 16: a first field of 12 returns 12. A first field of 31
                // followed by 10 returns 41. A first field of 31 followed by 255 adds the next
                // 16-bit value to 286.
                var value = data.readBits(needed)
                if (value == win) {
                    if (data.bitsLeft() < window) {
                        return -1
                    }
                    val extra = data.readBits(window)
                    value += extra
                    if (extra == sub) {
                        if (data.bitsLeft() < aligned) {
                            return -1
                        }
                        return data.readBits(aligned) + value
                    }
                }
                return value
            }
            return -1
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(stream: InputStream): ByteArray {
            // use closes the stream even if a read throws. An empty stream produces an empty
            // array.
            stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                return output.toByteArray()
            }
        }

        @JvmStatic
        fun resolveOverrides(
            name: Name,
            membersFromSupertypes: Collection<*>,
            membersFromCurrent: Collection<*>?,
            classDescriptor: ClassDescriptor,
            errorReporter: ErrorReporter,
            overridingUtil: OverridingUtil,
            isStaticContext: Boolean
        ): LinkedHashSet<Any?> {
            // Override generation reports its results through CollectingOverridingStrategy into
            // this set. Being a LinkedHashSet, it keeps the order in which members were added and
            // holds each member once.
            val result = LinkedHashSet<Any?>()
            overridingUtil.generateOverridesInFunctionGroup(
                name,
                membersFromSupertypes,
                membersFromCurrent,
                classDescriptor,
                CollectingOverridingStrategy(errorReporter, result, isStaticContext)
            )
            return result
        }

        @JvmStatic
        fun resolveOverridesForNonStaticMembers(
            name: Name,
            membersFromSupertypes: AbstractCollection<*>,
            membersFromCurrent: Collection<*>?,
            classDescriptor: ClassDescriptor,
            errorReporter: ErrorReporter,
            overridingUtil: OverridingUtil
        ): LinkedHashSet<Any?> {
            // Same as resolveOverrides, with isStaticContext set to false.
            return resolveOverrides(
                name, membersFromSupertypes, membersFromCurrent, classDescriptor, errorReporter, overridingUtil, false
            )
        }

        @JvmStatic
        fun resolveOverridesForStaticMembers(
            name: Name,
            membersFromSupertypes: Collection<*>,
            membersFromCurrent: AbstractCollection<*>?,
            classDescriptor: LazyJavaClassDescriptor,
            errorReporter: ErrorReporter,
            overridingUtil: OverridingUtil
        ): LinkedHashSet<Any?> {
            // Same as resolveOverrides, with isStaticContext set to true.
            return resolveOverrides(
                name, membersFromSupertypes, membersFromCurrent, classDescriptor, errorReporter, overridingUtil, true
            )
        }

        @JvmStatic
        fun skipFlagFields(data: ParsableBitArray) {
            // Always skips 11 fixed bits, then reads two flags before any optional field. Each
            // flag adds its field afterwards, so 13 to 24 bits are consumed.
            data.skipBits(3)
            data.skipBits(8)
            val firstFlag = data.readBit()
            val secondFlag = data.readBit()
            if (firstFlag) {
                data.skipBits(5)
            }
            if (secondFlag) {
                data.skipBits(6)
            }
        }

        @JvmStatic
        fun skipDurationInfo(data: ParsableBitArray) {
            // A 2-bit type selects the layout that follows. Type 0 is a single 6-bit field. The
            // other types start with an entry count.
            val type = data.readBits(2)
            var valueBits = 6
            if (type == 0) {
                data.skipBits(6)
                return
            }
            var fieldBits = 5
            // iterAlign returns -1 when the data runs out, which makes count 0.
            val count = iterAlign(data, 5, 8, 16) + 1
            if (type == 1) {
                // Type 1 entries are a fixed 7 bits each.
                data.skipBits(count * 7)
                return
            }
            if (type == 2) {
                // A set extended bit switches the inner fields to 7 and 8 bits and the value scale
                // from 5 to 1.
                val extended = data.readBit()
                val scale = if (extended) 1 else 5
                if (extended) {
                    fieldBits = 7
                }
                if (extended) {
                    valueBits = 8
                }
                var i = 0
                while (i < count) {
                    val value: Int
                    // Each entry either starts with a set bit followed by 7 skipped bits, with
                    // value 0, or reads its variable fields. A value other than 0 and 180 carries
                    // one more bit.
                    if (data.readBit()) {
                        data.skipBits(7)
                        value = 0
                    } else {
                        if (data.readBits(2) == 3 && data.readBits(fieldBits) * scale != 0) {
                            data.skipBit()
                        }
                        value = data.readBits(valueBits) * scale
                        if (value != 0 && value != 180) {
                            data.skipBit()
                        }
                        data.skipBit()
                    }
                    // When the final bit of an entry is set, i advances by 2, so that entry uses
                    // up two of count. Type 3 reads nothing beyond the count.
                    if (value != 0 && value != 180 && data.readBit()) {
                        i++
                    }
                    i++
                }
            }
        }

        @JvmStatic
        fun shareUrl(config: ServerConfig, shareId: String, fileName: String): String {
            // The share path is base URL + "share/" + shareId + "/" + fileName, joined as given.
            return Helpers.serverBaseUrl(config.address) + "share/" + shareId + "/" + fileName
        }

        @JvmStatic
        fun runInBackground(activity: AppCompatActivity, runnable: Runnable, task: ShareTask) {
            // The runnable is wrapped in a TaskRunnable together with the activity and task, and
            // runs on the shared background executor rather than the calling thread.
            AppExecutors.get().background.execute(TaskRunnable(activity, runnable, task, 10))
        }

        @JvmStatic
        fun pairOf(first: Int?, second: Int?): Pair<Int?, Int?> {
            return Pair(first, second)
        }

        @JvmStatic
        fun toCuesWithTiming(subtitle: Subtitle, outputOptions: OutputOptions, output: Consumer) {
            // Emits cues from the requested start time onward and, if asked, then wraps round to
            // emit the earlier cues.
            val startTimeUs = outputOptions.startTimeUs
            var i = 0
            var startIndex: Int
            if (startTimeUs == TIME_UNSET) {
                startIndex = 0
            } else {
                // A lookup result of -1 means there is no event to start from, so startIndex is
                // set past the last event and the main loop emits nothing.
                startIndex = subtitle.getNextEventTimeIndex(startTimeUs)
                if (startIndex == -1) {
                    startIndex = subtitle.eventTimeCount
                }
                // If the event just before startIndex falls exactly on the start time, startIndex
                // steps back so that event is emitted whole rather than split.
                if (startIndex > 0 && subtitle.getEventTime(startIndex - 1) == startTimeUs) {
                    startIndex--
                }
            }
            // Set when the start time falls inside a cue and only its remainder was emitted.
            var startedInMiddleOfCue = false
            // When the start time falls inside active cues before the event at startIndex, only
            // the remainder is emitted. For example, with events at 0, 2 and 5 seconds, a start of
            // 3 seconds and a lookup result of index 2, it emits from 3 s lasting 2 s.
            if (startTimeUs != TIME_UNSET && startIndex < subtitle.eventTimeCount) {
                val cues = subtitle.getCues(startTimeUs)
                val eventTimeUs = subtitle.getEventTime(startIndex)
                if (!cues.isEmpty()) {
                    val requestedStartUs = outputOptions.startTimeUs
                    if (requestedStartUs < eventTimeUs) {
                        output.accept(CuesWithTiming(cues, requestedStartUs, eventTimeUs - requestedStartUs))
                        startedInMiddleOfCue = true
                    }
                }
            }
            // Emits every event from startIndex to the end. Each event ends at the following event
            // time.
            for (index in startIndex until subtitle.eventTimeCount) {
                outputSubtitleEvent(subtitle, index, output)
            }
            if (outputOptions.outputAllCues) {
                // With the start in the middle of a cue, the event that holds the start time is
                // left out of the wrap-round loop. Its first part is then emitted on its own.
                // Continuing the example, index 0 is emitted whole, and the cue at 2 s is emitted
                // with a duration of 1 s, up to the start time.
                if (startedInMiddleOfCue) {
                    startIndex--
                }
                while (i < startIndex) {
                    outputSubtitleEvent(subtitle, i, output)
                    i++
                }
                if (startedInMiddleOfCue) {
                    output.accept(
                        CuesWithTiming(
                            subtitle.getCues(startTimeUs),
                            subtitle.getEventTime(startIndex),
                            startTimeUs - subtitle.getEventTime(startIndex)
                        )
                    )
                }
            }
        }

        @JvmStatic
        fun mapVisibility(visibility: Visibility): DescriptorVisibility {
            // Java-specific visibilities are taken from JavaDescriptorVisibilities first. Any
            // other visibility falls back to the general conversion.
            val mapped = JavaDescriptorVisibilities.visibilityMapping[visibility] as DescriptorVisibility?
            if (mapped == null) {
                return DescriptorVisibilities.toDescriptorVisibility(visibility)
            }
            return mapped
        }

        @JvmStatic
        fun buildSummary(samples: ArrayList<HeartRateSample?>, settings: SessionSettings): SessionSummary? {
            // Returns null unless there are samples, mode is positive, and resting and maximum
            // heart rate are both set.
            if (!samples.isEmpty() && settings.mode > 0 && settings.restingHr > 0 && settings.maxHr > 0) {
                val profileId = settings.profileId
                // A profile id is also required, and mode 1 additionally needs a positive
                // threshold. Note that a NaN threshold passes this check.
                if (profileId != null && !profileId.isEmpty() && (settings.mode != 1 || !(settings.thresholdHr <= 0.0))) {
                    val baselineSetting = settings.baselineHr
                    // An unset baseline defaults to half the maximum using integer division, so a
                    // maximum of 185 gives 92.
                    val baseline = if (baselineSetting <= 0) settings.maxHr / 2 else baselineSetting
                    val restingHr = settings.restingHr
                    val maxHr = settings.maxHr
                    var lowerThreshold = settings.lowerThresholdHr
                    var upperThreshold = settings.upperThresholdHr
                    // If either threshold is missing, zero or NaN, both are replaced: the single
                    // thresholdHr becomes the upper threshold and the lower threshold becomes 0.
                    if (!(lowerThreshold > 0.0) || !(upperThreshold > 0.0)) {
                        upperThreshold = settings.thresholdHr
                        lowerThreshold = 0.0
                    }
                    var curveA = settings.curveA
                    val curveB: Double
                    val curveC: Double
                    val curveD: Double
                    if (curveA > 0.0 && settings.curveD > 0.0 && settings.curveC > 0.0) {
                        curveD = settings.curveD
                        curveC = settings.curveC
                        curveB = settings.curveB
                    } else {
                        // Fall back to preset coefficients chosen by where the threshold sits between 80% and 98% of max HR.
                        val thresholdPercent = if (maxHr > 0) settings.thresholdHr / maxHr * 100.0 else 0.0
                        // The preset index is clamped to 0..100. For a threshold of 170 and a
                        // maximum of 190, the percentage is 89.47, (89.47 − 80) / 18 × 100 = 52.6,
                        // and the index is 53. The presets supply A, C and D in that order, and B
                        // becomes 0.
                        val coefficients = CurvePresets.coefficientsFor(
                            Math.round(Math.max(0.0, Math.min(100.0, (thresholdPercent - 80.0) / 18.0 * 100.0))).toInt()
                        )
                        curveA = coefficients[0]
                        curveC = coefficients[1]
                        curveD = coefficients[2]
                        curveB = 0.0
                    }
                    // The zones and the curve get the possibly replaced thresholds, while
                    // TrimpModel below still receives the raw lowerThresholdHr and
                    // upperThresholdHr from the settings.
                    val zones = HeartRateZones.create(
                        settings.zoneScheme, restingHr, upperThreshold, lowerThreshold, maxHr, curveA, curveB, curveC, curveD
                    )
                    val curve = ExpFit.create(
                        settings.restingHr,
                        settings.maxHr,
                        lowerThreshold,
                        upperThreshold,
                        curveA,
                        curveB,
                        curveC,
                        curveD
                    )
                    val coefficient = settings.intensityCoefficient
                    // The exponential scale is used only for the "hrr_exp" model with a positive
                    // coefficient. Every other case scales by 1.
                    val intensityScale = if ("hrr_exp" == settings.intensityModel && coefficient > 0.0) {
                        Numbers.expScale(coefficient)
                    } else {
                        1.0
                    }
                    val modelRestingHr = settings.restingHr
                    // Places the moderate level 30% of the way from resting to maximum. Resting 50
                    // and maximum 190 give 50 + round(140 × 0.3) = 92.
                    val moderateHr = modelRestingHr + Math.round((settings.maxHr - modelRestingHr) * 0.3).toInt()
                    val modelMaxHr = settings.maxHr
                    val thresholdHr = settings.thresholdHr
                    val trimpFactorSetting = settings.trimpFactor
                    // A factor or exponent that is not positive, including NaN, falls back to 0.64
                    // and 1.92 respectively.
                    val trimpFactor = if (!(trimpFactorSetting > 0.0)) 0.64 else trimpFactorSetting
                    val trimpExponentSetting = settings.trimpExponent
                    val trimpExponent = if (!(trimpExponentSetting > 0.0)) 1.92 else trimpExponentSetting
                    val thresholdPercent = if (modelMaxHr > 0) thresholdHr / modelMaxHr * 100.0 else 0.0
                    val model = TrimpModel(
                        settings.restingHr,
                        modelMaxHr,
                        thresholdHr,
                        thresholdPercent,
                        0.085,
                        trimpFactor,
                        trimpExponent,
                        curve,
                        intensityScale,
                        baseline,
                        baseline,
                        baseline,
                        moderateHr,
                        settings.lowerThresholdHr,
                        settings.upperThresholdHr,
                        zones
                    )
                    // The accumulator is fed the samples in list order, and build returns its
                    // summary of everything it was given.
                    val accumulator = SessionAccumulator(
                        model,
                        settings.mode,
                        settings.lowerLimit,
                        settings.upperLimit,
                        settings.filterEnabled,
                        settings.weight,
                        settings.windowSize,
                        Long.MAX_VALUE
                    )
                    for (sample in samples) {
                        // Null samples are skipped rather than counted.
                        if (sample != null) {
                            accumulator.add(sample)
                        }
                    }
                    return accumulator.build()
                }
            }
            return null
        }

        @JvmStatic
        fun buildSummaryFromStore(samples: List<HeartRateSample?>?, store: SettingsStore, mode: Int): SessionSummary? {
            // Unlike buildSummary, this only requires a non-empty list. The model takes its
            // heart-rate values straight from the store without any further checks.
            if (samples != null && !samples.isEmpty()) {
                val model = TrimpModel(store.restingHr, store.maxHr, store)
                val accumulator = SessionAccumulator(
                    model,
                    mode,
                    store.lowerLimit,
                    store.upperLimit,
                    store.isFilterEnabled,
                    store.weight,
                    store.windowSize,
                    Long.MAX_VALUE
                )
                for (sample in samples) {
                    if (sample != null) {
                        accumulator.add(sample)
                    }
                }
                return accumulator.build()
            }
            return null
        }

        @JvmStatic
        fun checkHeaderName(name: String) {
            // A valid name is non-empty and made only of printable ASCII from '!' to '~', so a
            // space or a control character is rejected. The message gives the character in hex and
            // its index.
            require(name.isNotEmpty()) { "name is empty" }
            for (i in name.indices) {
                val c = name[i]
                require(c in '!'..'~') {
                    HttpUtil.format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
                }
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // The radix must lie between Character.MIN_RADIX and Character.MAX_RADIX, that is 2 to
            // 36.
            if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
                throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(Character.MIN_RADIX, Character.MAX_RADIX)}")
            }
        }

        @JvmStatic
        fun checkMainThread(component: String) {
            // An unset flag is treated as a setup error. When the flag is true, any call from a
            // thread whose Looper is not the main Looper throws WrongThreadException.
            val check = mainThreadCheck ?: throw IllegalStateException("ThreadUtils isn't correctly initialised")
            if (check && Looper.myLooper() !== Looper.getMainLooper()) {
                throw WrongThreadException(component + " interactions should happen on the UI thread.", 0)
            }
        }

        @JvmStatic
        fun checkHeaderValue(value: String, name: String) {
            for (i in value.indices) {
                val c = value[i]
                // A valid value allows tab and printable ASCII including space. For sensitive
                // headers, the value is left out of the error message, so it does not end up in
                // exceptions or logs.
                require(c == '\t' || c in ' '..'~') {
                    HttpUtil.format("Unexpected char %#04x at %d in %s value", c.code, i, name) +
                        if (HttpUtil.isSensitiveHeader(name)) "" else ": $value"
                }
            }
        }

        @JvmStatic
        fun checkedAdd(a: Int, b: Int): Int {
            // The sum is computed in Long and narrowed back. Overflow shows up as a mismatch:
            // Int.MAX_VALUE + 1 gives 2147483648 as a Long but -2147483648 as an Int, so it
            // throws.
            val sum = a.toLong() + b
            val result = sum.toInt()
            if (sum != result.toLong()) {
                throw ArithmeticException("overflow: checkedAdd($a, $b)")
            }
            return result
        }

        @JvmStatic
        fun getInternalName(klass: ClassDescriptor, typeMappingConfiguration: JvmTypeFactory): String {
            val container = klass.containingDeclaration
            var name: Name? = klass.name
            // A missing or special name is replaced by a safe identifier, so the result always has
            // a usable last segment.
            if (name == null || name.isSpecial) {
                name = SpecialNames.safeIdentifierForNoName
            }
            val shortName = name!!.identifier
            // Package segments are joined with '/', and a class in the root package gets just its
            // short name. Class Inner inside Outer in package a.b gives "a/b/Outer$Inner".
            if (container is PackageFragmentDescriptor) {
                val fqName = (container as PackageFragmentDescriptorImpl).fqName
                if (fqName.isRoot) {
                    return shortName
                }
                return fqName.asString().replace('.', '/') + "/" + shortName
            }
            // Nested classes recurse into the outer class and append "$" + name. Any container
            // other than a package or a class throws.
            val outerClass = container as? ClassDescriptor
                ?: throw IllegalArgumentException("Unexpected container: $container for $klass")
            return getInternalName(outerClass, typeMappingConfiguration) + "\$" + shortName
        }

        @JvmStatic
        fun toVariance(variance: Variance): ProjectionKind {
            // Maps each variance one-to-one to its projection kind.
            return when (variance) {
                Variance.INVARIANT -> ProjectionKind.INV
                Variance.IN_VARIANCE -> ProjectionKind.IN
                Variance.OUT_VARIANCE -> ProjectionKind.OUT
            }
        }

        @JvmStatic
        fun copyValueParameters(
            newValueParameterTypes: ArrayList<KotlinType>,
            oldValueParameters: List<ValueParameterDescriptorImpl>,
            newOwner: CallableDescriptor
        ): ArrayList<ValueParameterDescriptorImpl> {
            // zip stops at the shorter list, so extra types or extra old parameters are dropped
            // without error.
            val pairs = newValueParameterTypes.zip(oldValueParameters)
            val result = ArrayList<ValueParameterDescriptorImpl>(pairs.size)
            for ((newType, oldParameter) in pairs) {
                // The vararg element type is recomputed from the new parameter type, but only for
                // parameters that were varargs before. Index, name, annotations, flags and source
                // are all carried over.
                val varargElementType = if (oldParameter.varargElementType != null) {
                    DescriptorUtil.getModule(newOwner).builtIns.getArrayElementType(newType)
                } else {
                    null
                }
                result.add(
                    ValueParameterDescriptorImpl(
                        newOwner,
                        null,
                        oldParameter.index,
                        oldParameter.annotations,
                        oldParameter.name,
                        newType,
                        oldParameter.declaresDefaultValue(),
                        oldParameter.isCrossinline,
                        oldParameter.isNoinline,
                        varargElementType,
                        oldParameter.source
                    )
                )
            }
            return result
        }

        @JvmStatic
        fun charEquals(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
            // Compares upper case first, then the lower case of those upper-case forms. This
            // catches characters whose upper-case forms differ but whose lower-case forms match.
            if (c1 == c2) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper1 = Character.toUpperCase(c1)
            val upper2 = Character.toUpperCase(c2)
            return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
        }

        @JvmStatic
        fun maxHeartRate(age: Int, formula: String?, female: Boolean): Int {
            // Formula keys are matched case-sensitively. At age 40: the first formula gives 208 −
            // 28 = 180, the default male formula 208.609 − 28.64 = 179.969, which rounds to 180,
            // and the default female formula 209.273 − 32.16 = 177.113, which rounds to 177.
            val maxHr: Double = if ("tanaka" == formula) {
                208.0 - age * 0.7
            } else if ("hunt" == formula) {
                211.0 - age * 0.64
            } else if ("fox" == formula) {
                (220 - age).toDouble()
            } else if (female) {
                209.273 - age * 0.804
            } else {
                208.609 - age * 0.716
            }
            // Math.round rounds half up, so a result of 179.5 becomes 180.
            return Math.round(maxHr).toInt()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun download(url: String): DownloadResult {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Asks the server for no content encoding, so the bytes that are read are the raw
            // body.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            val responseCode = connection.responseCode
            val result = DownloadResult()
            result.code = responseCode
            connection.lastModified
            // The body is read only for a 200 response. For any other code, the result carries
            // just the code and leaves body at whatever DownloadResult sets by default.
            if (responseCode == 200) {
                result.body = readAllBytes(connection.inputStream)
            }
            connection.disconnect()
            return result
        }

        @JvmStatic
        fun lookupAnnotation(annotations: Annotations, fqName: FqName): AnnotationDescriptor? {
            // Returns the first annotation whose fqName matches, or null if none does.
            for (annotation in annotations) {
                if (annotation.fqName == fqName) {
                    return annotation
                }
            }
            return null
        }

        @JvmStatic
        fun getAnnotationParameterByName(name: Name, annotationClass: ClassDescriptor): ValueParameterDescriptorImpl? {
            val constructors = annotationClass.constructors
            // Only an annotation class with exactly one constructor is searched. With more or
            // fewer constructors, the result is null.
            if (constructors.size != 1) {
                return null
            }
            @Suppress("UNCHECKED_CAST")
            val parameters = (constructors.iterator().next() as FunctionDescriptorImpl).valueParameters
                as List<ValueParameterDescriptorImpl>
            for (parameter in parameters) {
                if (parameter.name == name) {
                    return parameter
                }
            }
            return null
        }

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable? {
            return ResourceManagerInternal.get().getDrawable(context, resId)
        }

        @JvmStatic
        fun getParentJavaStaticClassScope(classDescriptor: ClassDescriptor): LazyJavaStaticClassScope? {
            var superClass: ClassDescriptor? = null
            // Takes the first supertype, skipping Any, that is a class or an enum class.
            // Interfaces are therefore never chosen.
            for (supertype in classDescriptor.defaultType.constructor.supertypes) {
                if (KotlinBuiltIns.isAnyOrNullableAny(supertype)) {
                    continue
                }
                val descriptor = supertype.constructor.declarationDescriptor
                if (DescriptorUtils.isKindOf(descriptor, ClassKind.CLASS) ||
                    DescriptorUtils.isKindOf(descriptor, ClassKind.ENUM_CLASS)
                ) {
                    superClass = descriptor as ClassDescriptor
                    break
                }
            }
            if (superClass == null) {
                return null
            }
            // If that superclass has no lazy Java static scope, the search continues up its own
            // superclass chain. It yields null once a class has no class supertype.
            val staticScope = superClass.staticScope as? LazyJavaStaticClassScope
            if (staticScope == null) {
                return getParentJavaStaticClassScope(superClass)
            }
            return staticScope
        }

        @JvmStatic
        fun getValue(value: NotNullLazyValue<*>, property: KProperty<*>): Any? {
            // Lets a NotNullLazyValue act as a property delegate. The property is ignored and the
            // value is computed on first access.
            return value.invoke()
        }

        @JvmStatic
        fun getOrCreateDatabase(refHolder: DbRefHolder, sqLiteDatabase: SQLiteDatabase): FrameworkSQLiteDatabase {
            val existing = refHolder.db
            // The cached wrapper is reused only while it wraps this same SQLiteDatabase. Otherwise
            // a new wrapper replaces it in the holder.
            if (existing != null && existing.delegate == sqLiteDatabase) {
                return existing
            }
            val created = FrameworkSQLiteDatabase(sqLiteDatabase)
            refHolder.db = created
            return created
        }

        @JvmStatic
        @Throws(IOException::class)
        fun handleFailure(context: Context, config: ServerConfig, code: Int, body: String?, operation: String): Nothing {
            // Codes other than 401 and 403 throw a plain IOException, and codes of 500 and above
            // also mark the server as failed. For example, a 404 from listFiles gives "list
            // failed: HTTP 404" and no failure mark.
            if (code != 403 && code != 401) {
                if (code >= 500) {
                    ServerStatusStore.markFailure(Helpers.serverKey(config.address))
                }
                throw IOException("$operation failed: HTTP $code")
            }
            // A 401 or 403 sets the global key-rejected flag, which the next successful listFiles
            // clears.
            Helpers.keyRejected = true
            val errorCode = Helpers.parseErrorCode(body)
            // A protocol error code from the body is reported as SharingException, before any key
            // status is saved.
            if ("protocol_missing" == errorCode || "protocol_too_old" == errorCode) {
                throw SharingException("Server rejected this app version: $errorCode")
            }
            val serverKey = Helpers.serverKey(config.address)
            // Locking on the store class makes the load, update and save of the status map one
            // step, so two failures at once cannot overwrite each other's change.
            synchronized(ServerStatusStore::class.java) {
                ServerStatusStore.load(context)
                var status = ServerStatusStore.statuses[serverKey] as ServerStatus?
                if (status == null) {
                    status = ServerStatus()
                }
                status.keyRejected = true
                ServerStatusStore.statuses[serverKey] = status
                ServerStatusStore.save(context)
            }
            throw MediaException("$operation failed: HTTP $code (key rejected)")
        }

        // The names the Java analysis code calls buildSummary and buildSummaryFromStore by; a
        // shared device's summary is built from its track profile.
        @JvmStatic
        fun buildPlot(samples: ArrayList<HeartRateSample?>, profile: StyleFunctionSpec): SessionSummary? {
            // A SessionSettings is built from the profile, so the result is subject to all of
            // buildSummary's null checks.
            return buildSummary(samples, SessionSettings(profile))
        }

        @JvmStatic
        fun buildPlotFromList(samples: List<HeartRateSample?>?, store: SettingsStore, mode: Int): SessionSummary? {
            return buildSummaryFromStore(samples, store, mode)
        }
    }
}

// The names buildSummary and buildSummaryFromStore use for the LoadCalculator's steps and for the
// settings and server values, as LiveTickController reads them.
private fun SessionAccumulator.add(sample: HeartRateSample) = addSample(sample)

/**
 * Both helpers forward to the accumulator's own methods: add to addSample and build to summarize.
 */
private fun SessionAccumulator.build(): SessionSummary = summarize()

private val SettingsStore.restingHr: Int get() = restingHeartRateSetting

private val SettingsStore.maxHr: Int get() = hrMax

/**
 * lowerLimit and upperLimit are passed to the accumulator in that order, so swapping these two
 * mappings would swap its limits.
 */
private val SettingsStore.lowerLimit: Double get() = ascentBaroThreshold

private val SettingsStore.upperLimit: Double get() = ascentGpsThreshold

private val SettingsStore.isFilterEnabled: Boolean get() = isConservativeAscent

private val SettingsStore.weight: Float get() = distanceStepMeters

private val SettingsStore.windowSize: Int get() = distanceMinIntervalSec

/**
 * Supplies the value that listFiles sends in its X-Api-Key header. A null key is passed on as is.
 */
private val ServerConfig.apiKey: String? get() = key
