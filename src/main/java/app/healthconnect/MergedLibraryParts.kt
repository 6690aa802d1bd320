package app.healthconnect

/**
 * Library code that the shrinker had merged into AppUtils (Kotlin reflection descriptors, protobuf-lite
 * extensions, coroutine flow helpers, guava AbstractFuture atomics, Media3 audio mixing, mapsforge
 * viewport, WorkManager tracing, Health Connect units). Nothing in the app calls it; it stays out of
 * the build.
 */

import androidx.fragment.app.u_2
import androidx.lifecycle.z_2
import ba.e0_2
import app.task.c0_2
import f8.a0_2
import f8.t_2
import f8.v_2
import f8.y_2
import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import k9.t0_2
import kb.a1_2
import kb.p0_2
import kb.s0_2
import kotlin.coroutines.coroutineContext
import app.dispatch2.b0_2
import q1.h0_2
import q1.j0_2
import xa.n0_2
import xa.w_2
import z9.s_2

abstract class MergedLibraryParts {
    abstract fun takeListeners(future: o6.l_2?): o6.d?
    abstract fun takeWaiters(future: o6.l_2?): o6.k_2?
    abstract fun putNext(waiter: o6.k_2?, next: o6.k_2?)
    abstract fun putThread(waiter: o6.k_2?, thread: Thread?)
    abstract fun casListeners(future: o6.l_2?, expect: o6.d?, update: o6.d?): Boolean
    abstract fun casValue(future: o6.l_2?, expect: Any?, update: Any?): Boolean
    abstract fun casWaiters(future: o6.l_2?, expect: o6.k_2?, update: o6.k_2?): Boolean

    companion object {
        @JvmStatic
        fun unionOfSets(list: Iterable<qa.n_2>): HashSet<Any?>? {
            val entries = HashSet<Any?>()
            for (item in list) {
                // One null container makes the whole result null, and the entries collected so far
                // are discarded.
                val container = item.g() ?: return null
                t_2.Z(entries, container)
            }
            return entries
        }

        @JvmStatic
        fun memberSignature(insn: a.a_2): s_2 {
            if (insn is fa.e_2) {
                val name = insn.b
                val desc = insn.c
                return s_2(name + desc)
            }
            if (insn !is fa.d) {
                throw u_2()
            }
            val name = insn.b
            val desc = insn.c
            return s_2(name + "#" + desc)
        }

        /** Bounding box of the visible area around [center], clamped to the map and widened for rotation. */
        @JvmStatic
        fun computeViewportRect(
            center: qd.c_2,
            zoom: Byte,
            rotation: qd.i,
            tileSize: Int,
            dimension: qd.b_2,
            pivotX: Float,
            pivotY: Float
        ): qd.a_2 {
            val mapSize = rd.d.a(zoom, tileSize)
            val pixelX = rd.d.d(center.d, mapSize)
            val pixelY = rd.d.b(center.a, mapSize)
            val width = dimension.d
            val height = dimension.a
            val halfWidth = (width * 0.5f).toDouble()
            // The pivot shifts the window away from the centre. With pivotX 0.5 there is no shift.
            // With width 1000 and pivotX 0.25 the offset is -250, so left becomes pixelX - 250.
            val pivotOffsetX = ((pivotX - 0.5f) * width).toDouble()
            val left = pixelX - halfWidth - pivotOffsetX
            val halfHeight = (height * 0.5f).toDouble()
            val pivotOffsetY = ((pivotY - 0.5f) * height).toDouble()
            val top = pixelY - halfHeight - pivotOffsetY
            val right = halfWidth + pixelX - pivotOffsetX
            val bottom = halfHeight + pixelY - pivotOffsetY
            val clampedLeft = Math.max(0.0, left)
            val clampedTop = Math.max(0.0, top)
            val mapSizeD = mapSize.toDouble()
            val clampedRight = Math.min(mapSizeD, right)
            val clampedBottom = Math.min(mapSizeD, bottom)
            val minLatitude: Double
            val minLongitude: Double
            val maxLongitude: Double
            val maxLatitude: Double
            // For a rotated view, all four unclamped corners are rotated around the centre pixel.
            // The box around them is then clamped to 0..mapSize, which makes it wider than the
            // unrotated rectangle.
            if (!qd.i.a(rotation)) {
                val rotated = qd.i(rotation.a, pixelX.toFloat(), pixelY.toFloat())
                val bottomRight = rotated.b(right, bottom, false)
                val topLeft = rotated.b(left, top, false)
                val bottomLeft = rotated.b(left, bottom, false)
                val topRight = rotated.b(right, top, false)
                var minX = if (topLeft.a < bottomLeft.a) topLeft.a else bottomLeft.a
                if (bottomRight.a < minX) {
                    minX = bottomRight.a
                }
                if (topRight.a < minX) {
                    minX = topRight.a
                }
                var maxX = if (topLeft.a > bottomLeft.a) topLeft.a else bottomLeft.a
                maxX = if (bottomRight.a > maxX) bottomRight.a else maxX
                maxX = if (topRight.a > maxX) topRight.a else maxX
                var maxY = if (topLeft.d > bottomLeft.d) topLeft.d else bottomLeft.d
                if (bottomRight.d > maxY) {
                    maxY = bottomRight.d
                }
                if (topRight.d > maxY) {
                    maxY = topRight.d
                }
                var minY = if (topLeft.d < bottomLeft.d) topLeft.d else bottomLeft.d
                minY = if (bottomRight.d < minY) bottomRight.d else minY
                minY = if (topRight.d < minY) topRight.d else minY
                qd.h.a(minX, minY, maxX, maxY)
                // A larger pixel y gives the minimum latitude, so the bottom edge (maxY) is used
                // for minLatitude and the top edge (minY) for maxLatitude.
                minLatitude = rd.d.g(Math.max(0.0, Math.min(mapSizeD, maxY)), mapSize)
                minLongitude = rd.d.f(Math.max(0.0, Math.min(mapSizeD, minX)), mapSize)
                maxLatitude = rd.d.g(Math.max(0.0, Math.min(mapSizeD, minY)), mapSize)
                maxLongitude = rd.d.f(Math.max(0.0, Math.min(mapSizeD, maxX)), mapSize)
            } else {
                // Without rotation, the edges clamped to 0..mapSize above are used directly, with
                // bottom giving minLatitude.
                minLatitude = rd.d.g(clampedBottom, mapSize)
                minLongitude = rd.d.f(clampedLeft, mapSize)
                maxLatitude = rd.d.g(clampedTop, mapSize)
                maxLongitude = rd.d.f(clampedRight, mapSize)
            }
            return qd.a_2(minLatitude, minLongitude, maxLatitude, maxLongitude)
        }

        @JvmStatic
        fun ofCelsius(value: Double): j0_2 = j0_2(value, h0_2.CELSIUS)

        @JvmStatic
        fun contextReceiverTypes(type: w_2): List<w_2> {
            isBuiltinFunctionalType(type)
            val count = contextReceiverCount(type)
            if (count == 0) {
                return v_2.a
            }
            return type.i0().subList(0, count).map { (it as n0_2).b() }
        }

        @JvmStatic
        fun initAndCreate(source: ic.e_2): z5.e_2 {
            source.b()
            return z5.e_2()
        }

        @JvmStatic
        fun getExtensionOrNull(message: ha.o_2, extension: ha.q_2): Any? {
            if (message.l(extension)) {
                return message.k(extension)
            }
            return null
        }

        @JvmStatic
        fun getRepeatedExtensionOrNull(message: ha.o_2, extension: ha.q_2, index: Int): Any? {
            message.o(extension)
            val extensions = message.a
            val descriptor = extension.d
            val fields = extensions.a
            if (!descriptor.g) {
                throw IllegalArgumentException("getRepeatedField() can only be called on repeated fields.")
            }
            val value = fields.get(descriptor)
            if (index < (if (value == null) 0 else (value as List<*>).size)) {
                message.o(extension)
                if (!descriptor.g) {
                    throw IllegalArgumentException("getRepeatedField() can only be called on repeated fields.")
                }
                val repeated = fields.get(descriptor) ?: throw IndexOutOfBoundsException()
                return extension.a((repeated as List<*>).get(index))
            }
            return null
        }

        @JvmStatic
        fun functionTypeKindOf(descriptor: h9.i): f9.l_2? {
            if (descriptor is h9.f_2 && e9.i.I(descriptor)) {
                val fqName = na.d.h(descriptor)
                if (fqName.d() && !fqName.a.isEmpty()) {
                    val kinds = f9.n_2.b
                    val packageName = fqName.g().e()
                    val className = fqName.f().b()
                    val kind = kinds.a(packageName, className)
                    if (kind != null) {
                        return kind.a
                    }
                }
            }
            return null
        }

        /** Reads one sample as float; 16-bit output works in the short range, float output in [-1, 1]. */
        @JvmStatic
        fun readSample(buffer: ByteBuffer, inputIsInt: Boolean, outputIsInt: Boolean): Float {
            if (outputIsInt) {
                if (inputIsInt) return buffer.short.toFloat()
                val value = buffer.float
                // Negative values scale by 32768 and positive values by 32767, so -1.0 maps to
                // -32768 and 1.0 maps to 32767. Both ends then fit in a short.
                var result = value * (if (value < 0f) 32768f else 32767f)
                result = z1.v_2.f(result, -32768f, 32767f)
                return result
            } else {
                if (inputIsInt) {
                    val value = buffer.short
                    // This uses the same asymmetric scale in reverse: -32768 becomes -1.0 and
                    // 32767 becomes 1.0. Each call consumes 2 bytes for shorts or 4 bytes for
                    // floats from the buffer position.
                    return value / (if (value < 0) 32768f else 32767f)
                }
                return buffer.float
            }
        }

        @JvmStatic
        fun receiverTypeOrNull(type: w_2): w_2? {
            isBuiltinFunctionalType(type)
            if (type.getAnnotations().f(e9.o_2.p) != null) {
                val index = contextReceiverCount(type)
                // The receiver sits immediately after the context receivers.
                return (type.i0().get(index) as n0_2).b()
            }
            return null
        }

        @JvmStatic
        fun valueParameterTypes(type: w_2): List<*> {
            isBuiltinFunctionalType(type)
            val arguments = type.i0()
            val count = contextReceiverCount(type)
            // Arguments are laid out as context receivers, an optional receiver, the parameters,
            // then the return type. For example, 1 context receiver plus a receiver and arguments
            // [C, R, P1, P2, Ret] give first = 2 and the result [P1, P2].
            val first = (if (isBuiltinFunctionalType(type) && type.getAnnotations().f(e9.o_2.p) != null) 1 else 0) + count
            return arguments.subList(first, arguments.size - 1)
        }

        @JvmStatic
        fun isBuiltinFunctionalType(type: w_2): Boolean {
            val descriptor = type.z0().c()
            if (descriptor != null) {
                val kind = functionTypeKindOf(descriptor)
                if (kind == f9.h.c || kind == f9.k_2.c) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isSuspendFunctionType(type: w_2): Boolean {
            val descriptor = type.z0().c()
            return (if (descriptor != null) functionTypeKindOf(descriptor) else null) == f9.k_2.c
        }

        @JvmStatic
        fun launchTraced(tracer: l4.j_2, label: String, executor: Executor, block: r8.a_2): l4.j_2 {
            val state = z_2(l4.j_2.d)
            bc.k_2.w(b0_2(executor, tracer, label, block, state))
            return l4.j_2(0)
        }

        @JvmStatic
        fun mixChannels(
            input: ByteBuffer,
            inputFormat: x1.b_2,
            output: ByteBuffer,
            outputFormat: x1.b_2,
            mixingMatrix: x1.f_2,
            frameCount: Int,
            accumulate: Boolean
        ) {
            val outputChannels = mixingMatrix.b
            // Encoding 2 is read and written as 16-bit shorts; every other encoding is handled as
            // 32-bit floats.
            val isInputInt = inputFormat.c == 2
            val isOutputInt = outputFormat.c == 2
            val inputChannels = mixingMatrix.a

            val inputFrame = FloatArray(inputChannels)
            val outputFrame = FloatArray(outputChannels)

            for (frameIndex in 0 until frameCount) {
                if (accumulate) {
                    // mix on top of what the output already holds
                    val position = output.position()
                    for (c in 0 until outputChannels) outputFrame[c] = readSample(output, isOutputInt, isOutputInt)
                    (output as Buffer).position(position)
                }

                // Input samples are converted to the output's scale here, so the matrix products
                // are already in output units.
                for (c in 0 until inputChannels) inputFrame[c] = readSample(input, isInputInt, isOutputInt)

                for (c in 0 until outputChannels) {
                    for (c2 in 0 until inputChannels) {
                        // The matrix is laid out one row per input channel. For example, with 2
                        // inputs, 1 output and weights [0.5, 0.5], the short inputs 1000 and 3000
                        // give 2000.
                        outputFrame[c] += mixingMatrix.c[c2 * outputChannels + c] * inputFrame[c2]
                    }
                    if (isOutputInt) {
                        var base = outputFrame[c]
                        base = z1.v_2.f(base, -32768f, 32767f)
                        output.putShort(base.toInt().toShort())
                    } else {
                        var base = outputFrame[c]
                        base = z1.v_2.f(base, -1f, 1f)
                        output.putFloat(base)
                    }
                    // The accumulator is zeroed after each write, so without accumulate each frame
                    // starts from silence.
                    outputFrame[c] = 0f
                }
            }
        }

        @JvmStatic
        fun collectionToString(array: Array<Any?>, offset: Int, length: Int, thisCollection: f8.f_2): String {
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (i in 0 until length) {
                if (i > 0) {
                    builder.append(", ")
                }
                val element = array[offset + i]
                if (element === thisCollection) {
                    // A collection that contains itself prints a marker instead of recursing into
                    // its own toString.
                    builder.append("(this Collection)")
                } else {
                    builder.append(element)
                }
            }
            return builder.append("]").toString()
        }

        /** Renders a name, quoting it in backticks when it is a keyword or not a plain identifier. */
        @JvmStatic
        fun renderName(name: ga.g_2): String {
            val asString = name.b()
            if (!ia.q_2.a.contains(asString)) {
                var i = 0
                while (true) {
                    if (i >= asString.length) {
                        // A name is left unquoted only if every char is a letter, a digit or '_',
                        // and the first code point can start a Java identifier. "1abc", "my name"
                        // and the empty name all get backticks.
                        if (asString.length == 0 || !Character.isJavaIdentifierStart(asString.codePointAt(0))) {
                            break
                        }
                        return name.b()
                    }
                    val ch = asString[i]
                    if (!Character.isLetterOrDigit(ch) && ch != '_') {
                        break
                    }
                    i++
                }
            }
            return "`" + name.b() + "`"
        }

        @JvmStatic
        fun renderFqName(names: List<ga.g_2>): String {
            val builder = StringBuilder()
            for (name in names) {
                if (builder.length > 0) {
                    builder.append(".")
                }
                // Each segment is quoted on its own, so only the offending part of a dotted name
                // gets backticks.
                builder.append(renderName(name))
            }
            return builder.toString()
        }

        @JvmStatic
        fun foldRenderedPrefix(
            lowerRendered: String,
            lowerPrefix: String,
            upperRendered: String,
            upperPrefix: String,
            foldedPrefix: String
        ): String? {
            if (jb.m_2.a0(lowerRendered, lowerPrefix, false) && jb.m_2.a0(upperRendered, upperPrefix, false)) {
                val lowerRest = lowerRendered.substring(lowerPrefix.length)
                val upperRest = upperRendered.substring(upperPrefix.length)
                val folded = foldedPrefix + lowerRest
                // The folded result is returned only when the remainders after the prefixes are
                // equal, or differ only by nullability marks, in which case "!" is appended.
                if (lowerRest == upperRest) {
                    return folded
                }
                if (matchesNullable(lowerRest, upperRest)) {
                    return "$folded!"
                }
            }
            return null
        }

        @JvmStatic
        fun isSupportedPcmFormat(format: x1.b_2): Boolean {
            if (format.a == -1) return false
            if (format.b == -1) return false
            val encoding = format.c
            return encoding == 2 || encoding == 4
        }

        /** Collects [flow] into [collector]; returns an upstream failure instead of throwing it. */
        @JvmStatic
        suspend fun catchFlowErrors(flow: nb.p_2, collector: nb.h): Throwable? {
            val downstreamError = jb.d()
            try {
                flow.a(nb.e_2(collector, downstreamError))
            } catch (e: Throwable) {
                val downstream = downstreamError.d as Throwable?
                if (downstream == null || downstream != e) {
                    val job = coroutineContext.get(kb.s_2.d) as s0_2?
                    val cancelledWithSame = job != null && (job as a1_2).H() && job.z() == e
                    if (!cancelledWithSame) {
                        if (downstream == null) {
                            return e
                        }
                        // When both sides failed, a CancellationException never hides the
                        // downstream failure; the downstream one is thrown instead.
                        if (e is CancellationException) {
                            nf.l_2.d(downstream, e)
                            throw downstream
                        }
                        nf.l_2.d(e, downstream)
                        throw e
                    }
                }
                throw e
            }
            return null
        }

        @JvmStatic
        fun childContext(context: gf.o_2, declaration: h9.h, parameterOwner: n9.n_2? = null): gf.o_2 {
            val qualifiers = nf.p_2.R(e8.f_2.NONE, b9.h0_2(context, 12, declaration))
            val components = context.d_2 as t9.a_2
            val resolver = if (parameterOwner != null) c0_2(context, declaration, parameterOwner, 0) else context.a as t9.e_2
            return gf.o_2(components, resolver, qualifiers)
        }

        @JvmStatic
        fun startUndispatched(coroutine: qb.t_2, receiver: qb.t_2, block: r8.c_2): Any? {
            val result: Any? = try {
                block.k(receiver, coroutine)
            } catch (e: Throwable) {
                kb.m_2(e, false)
            }
            val suspended = j8.a_2.COROUTINE_SUSPENDED
            if (result === suspended) {
                return suspended
            }
            val state = coroutine.J(result)
            if (state === kb.w_2.e) {
                return suspended
            }
            if (state is kb.m_2) {
                throw state.a
            }
            val inner = (state as? p0_2)?.a
            if (inner != null) {
                return inner
            }
            return state
        }

        @JvmStatic
        fun contextReceiverCount(type: w_2): Int {
            val annotation = type.getAnnotations().f(e9.o_2.q) ?: return 0
            val count = a0_2.X(annotation.b(), e9.p_2.e) as la.g_2
            return ((count as la.k_2).a as Number).toInt()
        }

        @JvmStatic
        fun withAnnotations(context: gf.o_2, annotations: i9.h): gf.o_2 {
            if (annotations.isEmpty()) {
                // Empty annotations reuse the same context instead of building a new one.
                return context
            }
            return gf.o_2(
                context.d_2 as t9.a_2,
                context.a as t9.e_2,
                nf.p_2.R(e8.f_2.NONE, b9.h0_2(context, 13, annotations))
            )
        }

        /** True when [upper] is [lower] with nullability marks only. */
        @JvmStatic
        fun matchesNullable(lower: String, upper: String): Boolean {
            // Examples that match: "String" with "String?", and "(Int) -> Unit" with "((Int) ->
            // Unit)?".
            return lower == jb.m_2.Y(upper, "?", "") || jb.m_2.U(upper, "?") && "$lower?" == upper ||
                "($lower)?" == upper
        }

        @JvmStatic
        fun createInvokeDescriptor(functionClass: f9.c_2, isSuspend: Boolean): f9.g_2 {
            val typeParameters = functionClass.q
            val descriptor = f9.g_2(functionClass, null, h9.c_2.DECLARATION, isSuspend)
            val dispatchReceiver = functionClass.E0()
            // the leading in-variance type parameters become the value parameters
            val parameterTypeParameters = typeParameters.takeWhile { (it as h9.s0_2).b0() == xa.a1_2.IN_VARIANCE }
            val valueParameters = f8.n_2.J0(parameterTypeParameters).map { element ->
                val indexed = element as y_2
                val typeParameter = indexed.b as h9.s0_2
                val name = typeParameter.getName().b()
                val parameterName = when (name) {
                    "T" -> "instance"
                    "E" -> "receiver"
                    else -> name.lowercase(Locale.ROOT)
                }
                t0_2(
                    descriptor, null, indexed.a, i9.g_2.a, ga.g_2.e(parameterName),
                    typeParameter.i(), false, false, false, null, h9.o0_2.e
                )
            }
            // The last type parameter is the return type; only the leading IN-variance ones become
            // value parameters.
            val returnType = (f8.n_2.q0(typeParameters) as h9.s0_2).i()
            descriptor.i1(null, dispatchReceiver, v_2.a, v_2.a, valueParameters, returnType, h9.z_2.ABSTRACT, h9.p_2.e)
            descriptor.C = true
            return descriptor
        }

        @JvmStatic
        fun loadBuiltInsFragment(fqName: ga.c_2, storageManager: wa.l_2, module: h9.a0_2, stream: InputStream): ua.c_2 {
            val version: ca.a_2
            val ourVersion: da.a_2
            val proto: e0_2?
            stream.use {
                version = nf.l_2.e0(stream)
                ourVersion = ca.a_2.f
                // With version.b of 0, the file's version.c must equal ours exactly. Otherwise
                // version.b must match ours and the file's version.c may not exceed ours. For
                // example, if ours is b=1, c=4, then 1.3 is accepted and 1.5 is rejected.
                val compatible = if (version.b == 0) {
                    ourVersion.b == 0 && version.c == ourVersion.c
                } else {
                    version.b == ourVersion.b && version.c <= ourVersion.c
                }
                proto = if (compatible) {
                    val registry = ha.i()
                    ca.b_2.a(registry)
                    val parser = e0_2.q
                    val input = ha.f_2(stream)
                    val message = parser.a(input, registry) as ha.b_2
                    try {
                        input.a(0)
                    } catch (e: ha.v_2) {
                        e.a = message
                        throw e
                    }
                    if (!message.b()) {
                        val exception = ha.v_2(u_2(5).message)
                        exception.a = message
                        throw exception
                    }
                    message as e0_2
                } else {
                    null
                }
            }
            // The stream is already closed by use here; an incompatible version throws instead of
            // returning a fragment.
            if (proto == null) {
                throw UnsupportedOperationException(
                    "Kotlin built-in definition format version is not supported: expected $ourVersion, actual $version. Please update Kotlin"
                )
            }
            return ua.c_2(fqName, storageManager, module, proto, version)
        }

        @JvmStatic
        fun createFunctionType(
            builtIns: e9.i,
            annotations: i9.h,
            receiverType: w_2?,
            contextReceiverTypes: List<w_2>,
            parameterTypes: ArrayList<w_2>,
            returnType: w_2,
            suspendFunction: Boolean
        ): xa.a0_2 {
            val arguments = ArrayList<Any?>(
                contextReceiverTypes.size + parameterTypes.size + (if (receiverType != null) 1 else 0) + 1
            )
            // The order must match what valueParameterTypes, receiverTypeOrNull and
            // contextReceiverTypes read back: context receivers, then the receiver, then the
            // parameters, then the return type.
            arguments.addAll(contextReceiverTypes.map { m4.s_2.c(it) })
            gb.k_2.a(arguments, if (receiverType != null) m4.s_2.c(receiverType) else null)
            for (type in parameterTypes) {
                arguments.add(m4.s_2.c(type))
            }
            arguments.add(m4.s_2.c(returnType))
            // The arity counts context receivers and the receiver as parameters. With 1 context
            // receiver, a receiver and 2 parameters, the non-suspend class is Function4.
            val parameterCount = contextReceiverTypes.size + parameterTypes.size + (if (receiverType == null) 0 else 1)
            val classDescriptor = if (suspendFunction) builtIns.v(parameterCount) else builtIns.j("Function$parameterCount")
            var typeAnnotations: i9.h = annotations
            val empty: i9.h = i9.g_2.a
            if (receiverType != null) {
                val extensionName = e9.o_2.p
                if (!typeAnnotations.c(extensionName)) {
                    val all = f8.n_2.t0(typeAnnotations, i9.j_2(builtIns, extensionName, f8.w_2.a))
                    typeAnnotations = if (all.isEmpty()) empty else i9.i(all, 0)
                }
            }
            if (!contextReceiverTypes.isEmpty()) {
                val count = contextReceiverTypes.size
                val countName = e9.o_2.q
                if (!typeAnnotations.c(countName)) {
                    val values = a0_2.Z(e8.g_2(e9.p_2.e, la.k_2(count)))
                    val all = f8.n_2.t0(typeAnnotations, i9.j_2(builtIns, countName, values))
                    typeAnnotations = if (!all.isEmpty()) i9.i(all, 0) else empty
                }
            }
            return xa.e_2.q(xa.c_2.v(typeAnnotations), classDescriptor, arguments)
        }

        @JvmStatic
        fun wrapIfNeeded(flow: nb.g_2): nb.f_2 = if (flow is nb.f_2) flow else nb.f_2(flow)

        @JvmStatic
        fun getNameFromAnnotation(type: w_2): ga.g_2? {
            val annotation = type.getAnnotations().f(e9.o_2.r) ?: return null
            // Only the first argument value of the annotation is read; any missing piece yields
            // null.
            val value = f8.n_2.y0(annotation.b().values) as? la.y_2 ?: return null
            val name = value.a as String? ?: return null
            if (!ga.g_2.f(name)) {
                return null
            }
            return ga.g_2.e(name)
        }

    }
}
