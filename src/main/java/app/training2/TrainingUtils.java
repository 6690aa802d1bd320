/*
 * Static helpers used across the app, with no shared state between them. They build fixed
 * explanatory texts for training metrics and parse HTTP status lines and packet timestamps. They
 * resolve theme easing attributes, resample a bit grid through a perspective transform and do
 * overflow-aware long arithmetic. They convert type references into reflection types, map a track
 * status to and from UTF-8 JSON, render barcodes to bitmaps, format elapsed times and rank
 * location fixes. Only a few methods call each other: resolveMotionEasing uses matchesCall and
 * parseControlPoint; toJavaType, createParameterizedType and toJavaTypeArgument recurse into each
 * other; encodeChannelPayload and decodeChannelPayload use the same key-to-field pairing.
 */
package app.training2;

import android.animation.TimeInterpolator;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.location.Location;
import android.os.Binder;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import annotated.AnnotationRef;
import annotated.ClassIds;
import annotations.AnnotationSet;
import annotations.CombinedAnnotations;
import app.codec.CodecHub;
import app.healthconnect.AppUtils;
import app.log.AppLogger;
import attrs.UsageFlags;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import binaries.BinaryClass;
import binaries.BinaryLookup;
import builders.FrozenSet;
import builders.MapCore;
import builtins.KnownTypes;
import collections.ArrayOps;
import collections.IterableOps;
import collections.Sizes;
import compat.OpsHelper;
import compat.OpsHelperQ;
import core.Done;
import descriptors.DescriptorNode;
import dialog.SpeedLimitDialogTask;
import dispatch.Resumer;
import fn.BiCallable;
import fn.Mapper;
import grid.GridTransform;
import okhttp3.Protocol;
import okhttp3.internal.http.StatusLine;
import labels.PlacedItem;
import lists.CompactList;
import lookup.DescriptorIds;
import mapview.MapRotation;
import media.store.TrackStatus;
import meta.VersionInfo;
import names.ClassKey;
import names.QualifiedName;
import parse.ByteReader;
import resolve.DescriptorTests;
import checks.NullChecks;
import runtime.TypeRef;
import scheduler.ScheduledTask;
import scheduler.WorkQueue;
import scheduler.WorkRunner;
import scopes.ChainedScope;
import scopes.Scope;
import scopes.Scopes;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import session.GattSession;
import shared.ValueRounder;
import starts.StepFactory;
import tasks.Step;
import text.StringJoiner;
import theme.DateUtils2;
import typeimpl.DeviceEntry;
import androidx.core.graphics.PathParser;
import androidx.core.view.animation.PathInterpolatorCompat;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Declares no fields, and every method except describe is static, so the helpers are called
 * without an instance.
 */
public abstract class TrainingUtils {
    /**
     * True when value has the form name(...). For example, "path(M 0,0 L 1,1)" matches "path". The
     * argument text is not checked.
     */
    public static boolean matchesCall(String value, String function) {
        return value.startsWith(function + '(') && value.endsWith(")");
    }

    /**
     * A descriptor counts only if DescriptorTests accepts it and the key of its id is in
     * KnownTypes.IDS. A null id passes null to the membership test.
     */
    public static final boolean isInKnownSet(DescriptorNode descriptor) {
        LinkedHashSet set = KnownTypes.IDS;
        boolean candidate = DescriptorTests.isCandidate(descriptor);
        LinkedHashSet known = KnownTypes.IDS;
        if (candidate) {
            ClassKey id = DescriptorIds.idOf(descriptor);
            if (IterableOps.containsElement(known, id != null ? id.key() : null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uncoupled flag only replaces the closing period with the note that the limits are
     * app-defined guides.
     */
    public static String acwrText(int acuteDays, int chronicDays, boolean uncoupled) {
        return "ACWR: acute:chronic workload ratio, your load of the last " + acuteDays + " days divided by your usual load of the last " + chronicDays + " days, both as EWMA (exponentially weighted moving average). The limits 0.8, 1.3 and 1.5 follow the guide of Gabbett (2016) [Convention]" + (uncoupled ? "; it comes from coupled ratios, so in the uncoupled mode the limits are only app-defined guides [App-defined]." : ".");
    }

    /**
     * Only the exact strings "female" and "male" select sex-specific figures. Any other value,
     * null included, gives the text with both sets of figures.
     */
    public static String paiText(String sex) {
        return "PAI: Personal Activity Intelligence, a weekly score from heart rate; PAI-like is this app's transparent approximation of it [Proprietary-inspired]. In the Norwegian HUNT study (39,298 adults, 26 years), 100 PAI or more per week went with " + ("female".equals(sex) ? "17 % lower all-cause and 23 % lower cardiovascular mortality" : "male".equals(sex) ? "13 % lower all-cause and 17 % lower cardiovascular mortality" : "13 % (men) and 17 % (women) lower all-cause and 17 % (men) and 23 % (women) lower cardiovascular mortality") + " than inactivity (Nes et al. 2017). In a US cohort of 56,175 adults it went with 21 % lower all-cause and 28 % lower cardiovascular mortality (Nauman et al. 2021). Staying at 100 or more over ten years went with 20 % lower all-cause and 32 % lower cardiovascular mortality than staying below 100 (Kieffer et al. 2019) [Peer-reviewed]. These are associations in observational studies, not proof of cause. The weeks count the 7-day value of every 7th day.";
    }

    /**
     * Accepts "HTTP/1.0", "HTTP/1.1" and the "ICY " form, which is read as HTTP/1.0. For example,
     * "HTTP/1.1 200 OK" gives HTTP_1_1, 200 and "OK". "ICY 200 OK" gives HTTP_1_0, 200 and "OK".
     */
    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        int codeStart;
        Protocol version;
        NullChecks.checkParameter("statusLine", statusLine);
        // Character 8 must be the space after the version, so anything shorter than nine
        // characters is rejected before charAt(7) is read.
        if (statusLine.startsWith("HTTP/1.")) {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            // The minor version is the single digit at index 7. Any digit other than 0 or 1, or a
            // non-digit, ends in the exception below.
            int minorVersion = statusLine.charAt(7) - '0';
            if (minorVersion == 0) {
                version = Protocol.HTTP_1_0;
            } else {
                if (minorVersion != 1) {
                    throw new ProtocolException("Unexpected status line: " + statusLine);
                }
                version = Protocol.HTTP_1_1;
            }
            codeStart = 9;
        } else {
            if (!statusLine.startsWith("ICY ")) {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            version = Protocol.HTTP_1_0;
            codeStart = 4;
        }
        // The three-digit code must fit after codeStart. For example, "HTTP/1.1 20" has 11
        // characters, fewer than 12, and is rejected.
        if (statusLine.length() < codeStart + 3) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        try {
            String codeText = statusLine.substring(codeStart, codeStart + 3);
            NullChecks.checkValue("this as java.lang.String\u2026ing(startIndex, endIndex)", codeText);
            int code = Integer.parseInt(codeText);
            String message = "";
            // A line that ends right after the code, such as "HTTP/1.1 200", keeps the empty
            // message. Otherwise a single space must separate the code from the message.
            if (statusLine.length() > codeStart + 3) {
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException("Unexpected status line: " + statusLine);
                }
                String rest = statusLine.substring(codeStart + 4);
                NullChecks.checkValue("this as java.lang.String).substring(startIndex)", rest);
                message = rest;
            }
            return new StatusLine(version, code, message);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
    }

    /**
     * The explain flag only inserts the spelled-out name after "VO2max".
     */
    public static String vo2maxText(boolean explain) {
        return "The dose matters: adults whose VO2max " + (explain ? "(maximal oxygen uptake) " : "") + "had not risen after 6 weeks of endurance training all improved when two sessions per week were added (Montero & Lundby 2017) [Peer-reviewed].";
    }

    // Reads the 33-bit timestamp from a packet header at the given position, or the unset value.
    public static long parsePacketTimestamp(ByteReader reader, int position, int expectedId) {
        reader.setPosition(position);
        // Five bytes are needed for the 4-byte header word and the byte read after it. With fewer
        // left, the unset value is returned without reading.
        if (reader.remaining() < 5) {
            return -9223372036854775807L;
        }
        int header = reader.readInt();
        // Rejects the header if the bit under the first mask is set, or if the 13 bits under the
        // second mask, shifted down by 8, differ from expectedId.
        if ((8388608 & header) != 0 || ((2096896 & header) >> 8) != expectedId) {
            return -9223372036854775807L;
        }
        // Requires the flag bit with value 32 in the header, a following length byte of at least
        // 7, and at least 7 more bytes to read.
        if ((header & 32) == 0 || reader.readUnsignedByte() < 7 || reader.remaining() < 7) {
            return -9223372036854775807L;
        }
        // The next byte must have its 16 bit set. Otherwise no timestamp is taken from this
        // position.
        if ((reader.readUnsignedByte() & 16) != 16) {
            return -9223372036854775807L;
        }
        byte[] bytes = new byte[6];
        reader.read(bytes, 0, 6);
        // Bytes 0 to 3 fill bits 32 down to 1, and the top bit of byte 4 becomes bit 0. For
        // example, bytes 00 00 00 01 80 give (1 << 1) | 1 = 3.
        return ((bytes[0] & 0xffL) << 25) | ((bytes[1] & 0xffL) << 17) | ((bytes[2] & 0xffL) << 9) | ((bytes[3] & 0xffL) << 1) | ((bytes[4] & 0xffL) >> 7);
    }

    /**
     * The uncoupled flag only adds the app-defined note inside the parenthesis that the first
     * fragment opens and the last fragment closes.
     */
    public static String overloadText(int days, boolean uncoupled) {
        return StringJoiner.appendTwo(StringJoiner.numberBuilder(days, "Your load of the last ", " days is at least 30 % above your usual load (ACWR, acute:chronic workload ratio, 1.3 or more; limit from the guide of Gabbett 2016 [Convention]"), uncoupled ? "; in the uncoupled mode used as an app-defined limit [App-defined]" : "", "). Gabbett's guide concerns injury risk; reading resting HR and HRV against its limit is this app's rule [App-defined]. Short-term overload raised resting HR moderately in a meta-analysis (Bosquet et al. 2008), and after hard sessions the parasympathetic activity can stay lower for up to about two days, very differently between people (Stanley et al. 2013) [Peer-reviewed]. In HRV-guided training, intensity is lowered on such days; a meta-analysis of 8 studies found benefits for submaximal measures, but not for performance or VO2peak (highest oxygen uptake) (D\u00fcking et al. 2021) [Peer-reviewed]. A coincidence in time is no proof of cause: an illness can start at the same time.");
    }

    /**
     * Mirrors overloadText for the below-limit case, with the same placement of the uncoupled
     * note.
     */
    public static String noOverloadText(int days, boolean uncoupled) {
        return StringJoiner.appendTwo(StringJoiner.numberBuilder(days, "Your load of the last ", " days is less than 30 % above your usual load (ACWR, acute:chronic workload ratio, below 1.3; limit from the guide of Gabbett 2016 [Convention]"), uncoupled ? "; in the uncoupled mode used as an app-defined limit [App-defined]" : "", "), so recent training is a less likely explanation, though not ruled out. Gabbett's guide concerns injury risk; reading resting HR and HRV against its limit is this app's rule [App-defined]. Lower HRV went with alcohol (review: Romanowicz et al. 2011), sleep problems (Jackowska et al. 2012) and work stress (Chandola et al. 2008). In smartwatch data analysed afterwards, a rise of the resting HR would have flagged 63 % of COVID-19 cases before the first symptoms (Mishra et al. 2020) [Peer-reviewed]. This is no diagnosis.");
    }

    /**
     * Only a value of TypedValue type 16, a decimal integer, is used. A missing attribute or any
     * other type gives defaultValue.
     */
    public static int getThemeInt(Context context, int attribute, int defaultValue) {
        TypedValue value = DateUtils2.resolveAttribute(context, attribute);
        if (value == null || value.type != 16) {
            return defaultValue;
        }
        return value.data;
    }

    /**
     * A string value may be cubic-bezier(x1,y1,x2,y2) or path(data); any other resolved string is
     * loaded as an interpolator resource by its resource id. A missing attribute gives the
     * default, and any non-string value throws.
     */
    public static TimeInterpolator resolveMotionEasing(Context context, int attribute, TimeInterpolator defaultInterpolator) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, typedValue, true)) {
            return defaultInterpolator;
        }
        // Type 3 is the string type of TypedValue.
        if (typedValue.type == 3) {
            String value = String.valueOf(typedValue.string);
            if (matchesCall(value, "cubic-bezier") || matchesCall(value, "path")) {
                if (matchesCall(value, "cubic-bezier")) {
                    // "cubic-bezier(" is 13 characters, so this cuts out the text between the
                    // parentheses. For example, "cubic-bezier(0.4,0,0.2,1)" gives four points, and
                    // each must lie in [0, 1].
                    String[] points = value.substring(13, value.length() - 1).split(",");
                    if (points.length != 4) {
                        throw new IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + points.length);
                    }
                    return PathInterpolatorCompat.create(parseControlPoint(points, 0), parseControlPoint(points, 1), parseControlPoint(points, 2), parseControlPoint(points, 3));
                }
                if (matchesCall(value, "path")) {
                    Path path = new Path();
                    // "path(" is 5 characters. The parser's failure is rethrown with the path data
                    // attached, to show which value was bad.
                    String pathData = value.substring(5, value.length() - 1);
                    PathParser.PathDataNode[] nodes = PathParser.createNodesFromPathData(pathData);
                    try {
                        PathParser.PathDataNode.nodesToPath(nodes, path);
                    } catch (RuntimeException e) {
                        throw new RuntimeException("Error in parsing " + pathData, e);
                    }
                    return PathInterpolatorCompat.create(path);
                }
                throw new IllegalArgumentException("Invalid motion easing type: " + value);
            }
            // Strings that are neither function form are taken as a resolved reference, and
            // loadInterpolator uses their resource id.
            return AnimationUtils.loadInterpolator(context, typedValue.resourceId);
        }
        throw new IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.");
    }

    // Samples the source grid through the transform; points just outside the edges are nudged inside.
    public static BitMatrix transformBitmap(BitMatrix source, int width, int height, GridTransform transform) throws NotFoundException {
        // Each output cell (x, row) samples the source at the transform of its centre (x + 0.5,
        // row + 0.5). A zero or negative size fails with NotFoundException, like any sample that
        // falls outside the source.
        if (width <= 0 || height <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix result = new BitMatrix(width, height);
        // Holds x and y interleaved for one output row, so a width of 3 uses 6 floats: x0, y0, x1,
        // y1, x2, y2.
        int length = width * 2;
        float[] points = new float[length];
        for (int row = 0; row < height; row++) {
            float rowCenter = row + 0.5f;
            for (int index = 0; index < length; index += 2) {
                points[index] = (index / 2) + 0.5f;
                points[index + 1] = rowCenter;
            }
            float a11 = transform.a11;
            float a12 = transform.a12;
            float a13 = transform.a13;
            float a21 = transform.a21;
            float a22 = transform.a22;
            float a23 = transform.a23;
            float a31 = transform.a31;
            float a32 = transform.a32;
            float a33 = transform.a33;
            int last = length - 1;
            for (int index = 0; index < last; index += 2) {
                float x = points[index];
                float y = points[index + 1];
                // Projective mapping: x' = (a11*x + a21*y + a31) / d and y' = (a12*x + a22*y +
                // a32) / d, with d = a13*x + a23*y + a33.
                float denominator = (a23 * y) + (a13 * x) + a33;
                points[index] = ((a21 * y) + (a11 * x) + a31) / denominator;
                points[index + 1] = ((y * a22) + (x * a12) + a32) / denominator;
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            boolean nudged = true;
            // Walks in from the left while points keep needing a nudge. A coordinate of -1 after
            // truncation is clamped to 0, one equal to the source size is clamped to size - 1, and
            // any point further out throws. For example, x = -1.4 truncates to -1 and becomes 0.
            for (int index = 0; index < last && nudged; index += 2) {
                int x = (int) points[index];
                int y = (int) points[index + 1];
                if (x < -1 || x > sourceWidth || y < -1 || y > sourceHeight) {
                    throw NotFoundException.getNotFoundInstance();
                }
                if (x == -1) {
                    points[index] = 0.0f;
                    nudged = true;
                } else if (x != sourceWidth) {
                    nudged = false;
                } else {
                    points[index] = sourceWidth - 1;
                    nudged = true;
                }
                if (y == -1) {
                    points[index + 1] = 0.0f;
                    nudged = true;
                } else if (y == sourceHeight) {
                    points[index + 1] = sourceHeight - 1;
                    nudged = true;
                }
            }
            nudged = true;
            // The same walk from the right end of the row. The interior points are then left to
            // the bounds check inside get.
            for (int index = length - 2; index >= 0 && nudged; index -= 2) {
                int x = (int) points[index];
                int y = (int) points[index + 1];
                if (x < -1 || x > sourceWidth || y < -1 || y > sourceHeight) {
                    throw NotFoundException.getNotFoundInstance();
                }
                if (x == -1) {
                    points[index] = 0.0f;
                    nudged = true;
                } else if (x != sourceWidth) {
                    nudged = false;
                } else {
                    points[index] = sourceWidth - 1;
                    nudged = true;
                }
                if (y == -1) {
                    points[index + 1] = 0.0f;
                    nudged = true;
                } else if (y == sourceHeight) {
                    points[index + 1] = sourceHeight - 1;
                    nudged = true;
                }
            }
            // An out-of-range read during sampling becomes NotFoundException, so callers only see
            // that one failure type.
            for (int index = 0; index < length; index += 2) {
                try {
                    if (source.get((int) points[index], (int) points[index + 1])) {
                        result.set(index / 2, row);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw NotFoundException.getNotFoundInstance();
                }
            }
        }
        return result;
    }

    // Multiplies, clamping to Long.MIN_VALUE or Long.MAX_VALUE on overflow.
    public static long saturatingMultiply(long a, long b) {
        // Each nlz(v) + nlz(~v) pair measures the spare sign bits of one operand. Above 65 in
        // total, the product surely fits in 64 bits. For example, a = b = 1000 gives 54 + 0 + 54 +
        // 0 = 108.
        int leadingZeros = Long.numberOfLeadingZeros(a) + Long.numberOfLeadingZeros(~a) + Long.numberOfLeadingZeros(b) + Long.numberOfLeadingZeros(~b);
        if (leadingZeros > 65) {
            return a * b;
        }
        // Long.MAX_VALUE when the signs agree. When they differ, adding 1 wraps it to
        // Long.MIN_VALUE.
        long saturated = ((a ^ b) >>> 63) + Long.MAX_VALUE;
        // Totals below 64 saturate at once. Otherwise the product is verified by division. The
        // pair a < 0, b = Long.MIN_VALUE is sent straight to saturation, because a = -1 gives
        // product MIN_VALUE and MIN_VALUE / -1 == b would pass the division test.
        if (!(leadingZeros < 64 | b == Long.MIN_VALUE & a < 0)) {
            long product = a * b;
            if (a == 0 || product / a == b) {
                return product;
            }
        }
        return saturated;
    }

    /**
     * Wraps the immutable one-element set from Collections.singleton. It may hold null.
     */
    public static Set singletonSet(Object obj) {
        Set singleton = Collections.singleton(obj);
        NullChecks.checkValue("singleton(...)", singleton);
        return singleton;
    }

    /**
     * Builds the step from block, receiver and completion, then resumes its intercepted form with
     * Done.INSTANCE.
     */
    public static void startAndReportErrors(Step receiver, Step completion, BiCallable block) {
        try {
            Resumer.resumeCancellable(StepFactory.intercepted(StepFactory.create(receiver, completion, block)), Done.INSTANCE);
        } catch (Throwable e) {
            // A failure while starting is handed to completion as a failure result and also
            // rethrown, so both the caller and the completion see it.
            completion.resume(StepFactory.failure(e));
            throw e;
        }
    }

    /**
     * Mask bits select defaults: bit 1 forces flag to false, bit 2 makes defaultFlag false, and
     * bit 4 drops the session. For example, mask 5 gives flag false, defaultFlag true and no
     * session set. The session, if kept, is passed as a one-element set.
     */
    public static UsageFlags createDescriptor(SpeedLimitDialogTask task, boolean flag, GattSession session, int mask) {
        if ((mask & 1) != 0) {
            flag = false;
        }
        boolean defaultFlag = (mask & 2) == 0;
        if ((mask & 4) != 0) {
            session = null;
        }
        NullChecks.checkParameter("<this>", task);
        return new UsageFlags(task, defaultFlag, flag, session != null ? singletonSet(session) : null, 34);
    }

    /**
     * For example, a 200-character string keeps its first 127 characters. Shorter strings are
     * returned as they are.
     */
    public static String truncateTo127(String value) {
        return value.length() <= 127 ? value : value.substring(0, 127);
    }

    public static final void logFormatted(ScheduledTask task, WorkQueue queue, String message) {
        WorkRunner.COMPANION.getClass();
        // "%-22s" left-aligns the message in at least 22 columns, so "start" is followed by 17
        // spaces before the colon.
        WorkRunner.LOGGER.fine(queue.label + " " + String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1)) + ": " + task.name);
    }

    /**
     * Classes give their name with arrays written in source form, for example int[][] instead of
     * "[[I". Any other Type uses toString.
     */
    public static final String typeName(Type type) {
        if (type instanceof Class) {
            Class<?> cls = (Class) type;
            String name;
            // Class.getName() gives forms such as "[Ljava.lang.String;" for arrays. Here the name
            // is rebuilt from the chain's last element plus one "[]" per array level in the chain.
            if (cls.isArray()) {
                Sequence chain = SequencesKt.generateSequence((Object) type, c -> ((Class) c).getComponentType());
                StringBuilder sb = new StringBuilder();
                Iterator iterator = chain.iterator();
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Sequence is empty.");
                }
                Object innermost = iterator.next();
                while (iterator.hasNext()) {
                    innermost = iterator.next();
                }
                sb.append(((Class) innermost).getName());
                // The chain holds the array class and each component down to the element, so
                // int[][] gives 3 entries and 2 bracket pairs.
                int count = SequencesKt.count(chain) - 1;
                if (count < 0) {
                    throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + count + '.');
                }
                String brackets;
                if (count == 0) {
                    brackets = "";
                } else if (count == 1) {
                    brackets = "[]";
                } else {
                    StringBuilder repeated = new StringBuilder("[]".length() * count);
                    for (int n = 1; n <= count; n++) {
                        repeated.append((CharSequence) "[]");
                    }
                    brackets = repeated.toString();
                }
                name = sb.append(brackets).toString();
            } else {
                name = cls.getName();
            }
            NullChecks.checkValue(name);
            return name;
        }
        return type.toString();
    }

    /**
     * The mapper, when given, decides the text for every value.
     */
    public static void appendValue(Appendable appendable, Object obj, Mapper mapper) throws IOException {
        NullChecks.checkParameter("<this>", appendable);
        if (mapper != null) {
            appendable.append((CharSequence) mapper.apply(obj));
            return;
        }
        // Null goes through append(CharSequence), which the Appendable contract writes as "null".
        // A Character is appended as one char, and anything else as String.valueOf.
        if (obj == null ? true : obj instanceof CharSequence) {
            appendable.append((CharSequence) obj);
        } else if (obj instanceof Character) {
            appendable.append(((Character) obj).charValue());
        } else {
            appendable.append(String.valueOf(obj));
        }
    }

    /**
     * The backing count is read only after ensureReady. An empty set is swapped for the shared
     * FrozenSet.EMPTY.
     */
    public static FrozenSet ifNotEmpty(FrozenSet set) {
        MapCore core = set.backing;
        core.ensureReady();
        return core.count > 0 ? set : FrozenSet.EMPTY;
    }

    // 0 if granted, -1 if the permission is denied, -2 if its app op is not allowed.
    public static int hasPermission(Context context, String permission) {
        // The permission check comes first and ends the method on -1. The app-op check runs only
        // when the permission maps to an op.
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, myPid, myUid) == -1) {
            return -1;
        }
        String op = OpsHelper.permissionToOp(permission);
        if (op != null) {
            // With no package name, the first package registered for the uid stands in. A uid with
            // no packages counts as denied.
            if (packageName == null) {
                String[] packages = context.getPackageManager().getPackagesForUid(myUid);
                if (packages == null || packages.length <= 0) {
                    return -1;
                }
                packageName = packages[0];
            }
            int currentUid = android.os.Process.myUid();
            String currentPackageName = context.getPackageName();
            int mode;
            // For the own uid and package, the op is checked for the calling uid first. If that is
            // allowed, it is checked again for the own uid with the op package name.
            if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                AppOpsManager manager = OpsHelperQ.appOps(context);
                mode = OpsHelperQ.checkOp(manager, op, Binder.getCallingUid(), packageName);
                if (mode == 0) {
                    mode = OpsHelperQ.checkOp(manager, op, myUid, OpsHelperQ.opPackageName(context));
                }
            } else {
                // Otherwise the op is noted as a proxy op for packageName. Any mode other than 0
                // turns into -2.
                mode = OpsHelper.noteProxyOp(OpsHelper.systemService(context, AppOpsManager.class), op, packageName);
            }
            if (mode != 0) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * Returns a + b or throws ArithmeticException when the sum leaves the long range.
     */
    public static long checkedAdd3(long a, long b) {
        long sum = a + b;
        // Overflow needs operands of equal sign and a sum of the other sign. For example,
        // Long.MAX_VALUE + 1 has a ^ b >= 0 and a ^ sum < 0, so it throws.
        if (((a ^ b) < 0) | ((a ^ sum) >= 0)) {
            return sum;
        }
        throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
    }

    /**
     * Keeps each item that overlaps none of the items kept before it under the given rotation.
     * Because of the reverse sort, higher-ordered items take priority.
     */
    public static LinkedList removeOverlaps(List list, MapRotation rotation, boolean prepend) {
        LinkedList kept = new LinkedList();
        // Sorts the caller's list in place, so its order changes. The elements must be mutually
        // Comparable.
        Collections.sort(list, Collections.reverseOrder());
        outer:
        for (PlacedItem item : (List<PlacedItem>) list) {
            Iterator it = kept.iterator();
            while (it.hasNext()) {
                if (((PlacedItem) it.next()).overlaps(item, rotation)) {
                    continue outer;
                }
            }
            // With prepend, the result comes out in ascending order. Without it, the result keeps
            // the descending priority order.
            if (prepend) {
                kept.addFirst(item);
                continue;
            }
            kept.add(item);
        }
        return kept;
    }

    /**
     * Returns an existing set when the other one is empty, including second when both are empty.
     * Only two non-empty sets are wrapped in a combined view.
     */
    public static final AnnotationSet concatenate(AnnotationSet first, AnnotationSet second) {
        NullChecks.checkParameter("first", first);
        NullChecks.checkParameter("second", second);
        return first.isEmpty() ? second : second.isEmpty() ? first : new CombinedAnnotations(new AnnotationSet[]{first, second});
    }

    /**
     * A ParameterClassifier becomes a ParameterType. A DayChartData becomes a class, possibly
     * parameterized. Anything else throws. For nested array arguments, calls into
     * toJavaTypeArgument and createParameterizedType recurse back here.
     */
    public static final Type toJavaType(TypeRef typeRef, boolean asTypeArgument) {
        DeviceEntry deviceEntry = (DeviceEntry) typeRef;
        DayReadingSink classifier = deviceEntry.classifier();
        if (classifier instanceof ParameterClassifier) {
            return new ParameterType((ParameterClassifier) classifier);
        }
        if (!(classifier instanceof DayChartData)) {
            throw new UnsupportedOperationException("Unsupported type classifier: " + deviceEntry);
        }
        DayChartData dayChartData = (DayChartData) classifier;
        // For a type argument, javaObjectClassOf is used in place of javaClassOf.
        Class cls = asTypeArgument ? ValueRounder.javaObjectClassOf(dayChartData) : ValueRounder.javaClassOf(dayChartData);
        Type result = cls;
        List arguments = deviceEntry.arguments();
        if (!arguments.isEmpty()) {
            // Non-array classes with arguments become a parameterized type. Primitive-component
            // arrays ignore their arguments and stay plain classes.
            if (!cls.isArray()) {
                return createParameterizedType(cls, arguments);
            }
            // An object array must have exactly one argument. Only INVARIANT or OUT with an
            // element type that is not a plain Class gives an ArrayElementType. IN keeps the
            // class.
            if (!cls.getComponentType().isPrimitive()) {
                MarkerStyle markerStyle = (MarkerStyle) IterableOps.onlyOrNull(arguments);
                if (markerStyle == null) {
                    throw new IllegalArgumentException("kotlin.Array must have exactly one type argument: " + deviceEntry);
                }
                MarkerSpan variance = markerStyle.variance;
                TypeRef elementType = markerStyle.type;
                if (variance != null) {
                    switch (variance) {
                        case IN:
                            break;
                        case INVARIANT:
                        case OUT:
                            NullChecks.checkValue(elementType);
                            Type elementJavaType = toJavaType(elementType, false);
                            if (!(elementJavaType instanceof Class)) {
                                result = new ArrayElementType(elementJavaType);
                            }
                            break;
                        default:
                            throw new androidx.fragment.app.u_2();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Flattens the scopes, dropping Scopes.EMPTY and splicing in the parts of each ChainedScope.
     * The nesting is flattened one level deep.
     */
    public static Scope unionType(String debugName, List list) {
        NullChecks.checkParameter("debugName", debugName);
        CompactList scopes = new CompactList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Scope scope = (Scope) it.next();
            if (scope != Scopes.EMPTY) {
                if (scope instanceof ChainedScope) {
                    ArrayOps.addAll(scopes, ((ChainedScope) scope).parts);
                } else {
                    scopes.add(scope);
                }
            }
        }
        int size = scopes.size;
        Scope empty = Scopes.EMPTY;
        // No scopes left gives Scopes.EMPTY and one gives that scope itself. Only two or more
        // create a new ChainedScope named debugName.
        return size != 0 ? size != 1 ? new ChainedScope(debugName, (Scope[]) scopes.toArray(new Scope[0])) : (Scope) scopes.get(0) : empty;
    }

    /**
     * A top-level class takes all arguments, with no owner. A static nested class takes all
     * arguments and its declaring class as a raw owner. An inner class splits the list between
     * itself and its outer class.
     */
    public static final ImportState createParameterizedType(Class cls, List list) {
        Class<?> declaringClass = cls.getDeclaringClass();
        if (declaringClass == null) {
            ArrayList arguments = new ArrayList(Sizes.sizeHint(list));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                arguments.add(toJavaTypeArgument((MarkerStyle) it.next()));
            }
            return new ImportState(cls, null, arguments);
        }
        if (Modifier.isStatic(cls.getModifiers())) {
            ArrayList arguments = new ArrayList(Sizes.sizeHint(list));
            Iterator it = list.iterator();
            while (it.hasNext()) {
                arguments.add(toJavaTypeArgument((MarkerStyle) it.next()));
            }
            return new ImportState(cls, declaringClass, arguments);
        }
        // The list holds the class's own arguments first, then the outer class's. For example,
        // Outer<A>.Inner<B> with [B, A] gives Inner <B> and an owner Outer<A>.
        int length = cls.getTypeParameters().length;
        List outerArguments = list.subList(length, list.size());
        ImportState owner = createParameterizedType(declaringClass, outerArguments);
        List ownArguments = list.subList(0, length);
        ArrayList arguments = new ArrayList(Sizes.sizeHint(ownArguments));
        Iterator it = ownArguments.iterator();
        while (it.hasNext()) {
            arguments.add(toJavaTypeArgument((MarkerStyle) it.next()));
        }
        return new ImportState(cls, owner, arguments);
    }

    /**
     * Returns null on any failure and logs whether the input was rejected or could not be parsed.
     * Missing optional keys fall back to 0, 0.0, "" or null.
     */
    public static TrackStatus decodeChannelPayload(byte[] bytes) {
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            TrackStatus trackStatus = new TrackStatus();
            trackStatus.version = json.optInt("format_version", 1);
            String shareKind = json.optString("share_kind", null);
            // An absent or unknown share_kind does not reject the payload. It is logged and
            // treated as "location".
            if (!"track".equals(shareKind) && !"location".equals(shareKind) && !"browser".equals(shareKind)) {
                AppLogger.warn("EncryptedChannelPayload", "decode: missing or invalid share_kind (" + shareKind + "), defaulting to location");
                shareKind = "location";
            }
            trackStatus.kind = shareKind;
            // recording_active is the one required key. Its absence is reported as a rejection by
            // the IllegalStateException handler below.
            if (!json.has("recording_active")) {
                throw new IllegalStateException("status is missing recording_active");
            }
            trackStatus.dirty = json.optBoolean("recording_active", false);
            trackStatus.trackId = json.optString("user_name", "");
            trackStatus.title = json.optString("device_display_name", "");
            trackStatus.sourceId = json.optString("device_manufacturer", "");
            trackStatus.type = json.optString("device_model", "");
            trackStatus.startTime = json.optLong("timestamp", 0);
            trackStatus.latitude = json.optDouble("latitude", 0.0d);
            trackStatus.longitude = json.optDouble("longitude", 0.0d);
            trackStatus.altitude = json.optDouble("altitude", 0.0d);
            // Keys map onto differently named fields, for example speed_kmh into accuracy and
            // heart_rate into zoom. encodeChannelPayload uses the same pairing, so values survive
            // a round trip.
            trackStatus.accuracy = (float) json.optDouble("speed_kmh", 0.0d);
            trackStatus.speed = (float) json.optDouble("distance_km", 0.0d);
            trackStatus.heading = (float) json.optDouble("accuracy_m", 0.0d);
            trackStatus.zoom = json.optInt("heart_rate", 0);
            trackStatus.sampleRate = json.optInt("hrv", 0);
            trackStatus.duration = json.optLong("recording_start_time_epoch", 0L);
            trackStatus.count = json.optInt("publisher_interval_sec", 0);
            trackStatus.trimpProfile = json.optJSONObject("trimp_profile");
            trackStatus.polarizedTargets = json.optJSONObject("polarized_targets");
            trackStatus.ascentConfig = json.optJSONObject("ascent_config");
            trackStatus.distanceConfig = json.optJSONObject("distance_config");
            trackStatus.extraConfig = json.optJSONObject("summary");
            trackStatus.validate();
            return trackStatus;
        } catch (IllegalStateException e) {
            AppLogger.warn("EncryptedChannelPayload", "decode rejected: " + e.getMessage());
            return null;
        } catch (Exception e) {
            AppLogger.warn("EncryptedChannelPayload", "decode failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Divides with the given rounding mode. Division by zero throws ArithmeticException at the
     * first division.
     */
    public static long divideRounded(long dividend, long divisor, RoundingMode roundingMode) {
        Objects.requireNonNull(roundingMode);
        // Java division truncates toward zero, so the modes below only decide whether to step one
        // unit away from zero.
        long quotient = dividend / divisor;
        long remainder = dividend - divisor * quotient;
        if (remainder == 0) {
            return quotient;
        }
        // +1 or -1, the sign of the exact quotient
        int sign = (int) ((dividend ^ divisor) >> 63) | 1;
        // For example, -7 / 2 gives quotient -3, remainder -1 and sign -1. FLOOR and UP return -4.
        // DOWN and CEILING return -3.
        switch (roundingMode) {
            // Reaching this case means the remainder is non-zero, so this mode always throws here.
            case UNNECESSARY:
                if (remainder != 0) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                return quotient;
            case DOWN:
                return quotient;
            case FLOOR:
                if (sign < 0) {
                    break;
                }
                return quotient;
            case UP:
                break;
            case CEILING:
                if (sign > 0) {
                    break;
                }
                return quotient;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN: {
                long absRemainder = Math.abs(remainder);
                // Compares the remainder with the distance to the next multiple: positive means
                // more than half, zero means exactly half. For -7 / 2 the difference is 0, so
                // HALF_UP gives -4, HALF_DOWN gives -3 and HALF_EVEN gives -4 because -3 is odd.
                long difference = absRemainder - (Math.abs(divisor) - absRemainder);
                if (difference == 0 ? roundingMode == RoundingMode.HALF_UP || roundingMode == RoundingMode.HALF_EVEN && (1L & quotient) != 0
                        : difference > 0) {
                    break;
                }
                return quotient;
            }
            default:
                throw new AssertionError();
        }
        // Steps one unit away from zero in the direction of the exact quotient.
        return quotient + sign;
    }

    /**
     * Null text fields are written as "". An org.json put of a NaN or infinite double throws,
     * which ends in the RuntimeException below after logging.
     */
    public static byte[] encodeChannelPayload(TrackStatus trackStatus) {
        try {
            JSONObject json = new JSONObject();
            json.put("format_version", trackStatus.version);
            json.put("share_kind", trackStatus.kind);
            json.put("recording_active", trackStatus.dirty);
            String userName = trackStatus.trackId;
            if (userName == null) {
                userName = "";
            }
            json.put("user_name", userName);
            String displayName = trackStatus.title;
            if (displayName == null) {
                displayName = "";
            }
            json.put("device_display_name", displayName);
            String manufacturer = trackStatus.sourceId;
            if (manufacturer == null) {
                manufacturer = "";
            }
            json.put("device_manufacturer", manufacturer);
            String model = trackStatus.type;
            if (model == null) {
                model = "";
            }
            json.put("device_model", model);
            json.put("timestamp", trackStatus.startTime);
            json.put("latitude", trackStatus.latitude);
            json.put("longitude", trackStatus.longitude);
            json.put("altitude", trackStatus.altitude);
            json.put("speed_kmh", trackStatus.accuracy);
            json.put("distance_km", trackStatus.speed);
            json.put("accuracy_m", trackStatus.heading);
            json.put("publisher_interval_sec", trackStatus.count);
            // Heart rate, HRV, start time and the optional JSON blocks are written only for the
            // "track" kind. Null blocks are left out, and decoding then reads them as absent.
            if ("track".equals(trackStatus.kind)) {
                json.put("heart_rate", trackStatus.zoom);
                json.put("hrv", trackStatus.sampleRate);
                json.put("recording_start_time_epoch", trackStatus.duration);
                JSONObject trimpProfile = trackStatus.trimpProfile;
                if (trimpProfile != null) {
                    json.put("trimp_profile", trimpProfile);
                }
                JSONObject polarizedTargets = trackStatus.polarizedTargets;
                if (polarizedTargets != null) {
                    json.put("polarized_targets", polarizedTargets);
                }
                JSONObject ascentConfig = trackStatus.ascentConfig;
                if (ascentConfig != null) {
                    json.put("ascent_config", ascentConfig);
                }
                JSONObject distanceConfig = trackStatus.distanceConfig;
                if (distanceConfig != null) {
                    json.put("distance_config", distanceConfig);
                }
                JSONObject summary = trackStatus.extraConfig;
                if (summary != null) {
                    json.put("summary", summary);
                }
            }
            // Encoded as UTF-8 to match the charset decodeChannelPayload reads with.
            return json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            AppLogger.error("EncryptedChannelPayload", "encode failed", e);
            throw new RuntimeException("Encode failed", e);
        }
    }

    /**
     * WriterException passes through unchanged. Any other failure from the writer is wrapped in
     * one, so callers handle a single exception type.
     */
    public static Bitmap renderQrBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix encoded;
        try {
            encoded = new com.google.zxing.MultiFormatWriter().encode(contents, format, width, height);
        } catch (WriterException e) {
            throw e;
        } catch (Exception e) {
            throw new WriterException(e);
        }
        int matrixWidth = encoded.getWidth();
        int matrixHeight = encoded.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                // Set modules become opaque black (-16777216) and clear ones opaque white (-1),
                // stored row by row with a stride of matrixWidth.
                pixels[offset + x] = encoded.get(x, y) ? -16777216 : -1;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * Returns the first annotation whose class has the qualified name fqName, wrapped in an
     * AnnotationRef, or null if none matches.
     */
    public static final AnnotationRef findAnnotation(Annotation[] annotations, QualifiedName fqName) {
        Annotation annotation;
        NullChecks.checkParameter("<this>", annotations);
        NullChecks.checkParameter("fqName", fqName);
        int length = annotations.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                annotation = null;
                break;
            }
            annotation = annotations[index];
            if (ClassIds.forClass(ValueRounder.javaClassOf(ValueRounder.annotationClassOf(annotation))).qualifiedName().equals(fqName)) {
                break;
            }
            index++;
        }
        if (annotation != null) {
            return new AnnotationRef(annotation);
        }
        return null;
    }

    /**
     * Unwraps the lookup result's target. A missing result gives null.
     */
    public static final BinaryClass findKotlinClass(BinaryLookup lookup, ClassKey classId, VersionInfo jvmMetadataVersion) {
        NullChecks.checkParameter("<this>", lookup);
        NullChecks.checkParameter("classId", classId);
        NullChecks.checkParameter("jvmMetadataVersion", jvmMetadataVersion);
        binaries.FoundClass found = lookup.find(classId, jvmMetadataVersion);
        if (found != null) {
            return (BinaryClass) found.target;
        }
        return null;
    }

    /**
     * Timestamps of 0 or less give "". Future timestamps give "just now". Anything more than 24
     * hours old shows date and time, and newer updates show the elapsed time with the clock time.
     */
    public static String formatLastUpdate(Context context, long timestamp) {
        String elapsed;
        if (timestamp <= 0) {
            return "";
        }
        long elapsedMillis = System.currentTimeMillis() - timestamp;
        if (elapsedMillis < 0) {
            return "just now";
        }
        long seconds = elapsedMillis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Exactly 86,400,000 ms is not more than a day, so it still reads "24 hours".
        if (elapsedMillis > 86400000) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            return "Last update: " + dateFormat.format(new Date(timestamp)) + " " + timeFormat.format(new Date(timestamp));
        }
        String time = android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
        // Only the two largest units are shown. For example, 3,725,000 ms gives "1 hour, 2 mins".
        // 45,000 ms gives "45 secs", and under one second gives "0 sec".
        if (hours > 0) {
            elapsed = hours + " hour" + (hours > 1 ? "s" : "");
            long restMinutes = minutes % 60;
            if (restMinutes > 0) {
                elapsed = elapsed + ", " + restMinutes + " min" + (restMinutes > 1 ? "s" : "");
            }
        } else if (minutes > 0) {
            elapsed = minutes + " min" + (minutes > 1 ? "s" : "");
            long restSeconds = seconds % 60;
            if (restSeconds > 0) {
                elapsed = elapsed + ", " + restSeconds + " sec" + (restSeconds > 1 ? "s" : "");
            }
        } else {
            elapsed = seconds + " sec" + (seconds > 1 ? "s" : "");
        }
        return "Last update: " + elapsed + " ago (" + time + ")";
    }

    /**
     * Rounds half away from zero to the unit that keeps the number below 1000, then right-aligns
     * it in 6 columns.
     */
    public static final String formatNanos(long nanos) {
        String text;
        // The limits sit at 999,500 rather than 1,000,000, so a value that would round up to 1000
        // of a unit uses the next unit. For example, 999,499 ns gives "999 µs", 999,500 ns gives
        // "1 ms" and -1,500,000 ns gives "-2 ms".
        if (nanos <= -999500000) {
            text = ((nanos - 500000000) / 1000000000) + " s ";
        } else if (nanos <= -999500) {
            text = ((nanos - 500000) / 1000000) + " ms";
        } else if (nanos <= 0) {
            text = ((nanos - 500) / 1000) + " µs";
        } else if (nanos < 999500) {
            text = ((nanos + 500) / 1000) + " µs";
        } else if (nanos < 999500000) {
            text = ((nanos + 500000) / 1000000) + " ms";
        } else {
            text = ((nanos + 500000000) / 1000000000) + " s ";
        }
        // The seconds strings end with a space, so "s " takes two columns like "ms" and "µs" in
        // the padded output.
        return String.format("%6s", Arrays.copyOf(new Object[]{text}, 1));
    }

    // Binary GCD of two non-negative values.
    public static long gcd(long a, long b) {
        // Zero for either argument returns the other, so gcd(0, 0) is 0.
        AppUtils.requireNonNegative("a", a);
        AppUtils.requireNonNegative("b", b);
        if (a == 0) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        // The common power of two is set aside and only the odd parts are reduced.
        int aTwos = Long.numberOfTrailingZeros(a);
        long oddA = a >> aTwos;
        int bTwos = Long.numberOfTrailingZeros(b);
        long oddB = b >> bTwos;
        while (oddA != oddB) {
            long delta = oddA - oddB;
            // minDeltaOrZero is min(delta, 0). It moves oddB to the smaller odd value while oddA
            // becomes |delta| with its factors of two removed. For example, gcd(12, 18): the odd
            // parts are 3 and 9, one step gives 3 and 3, and the result is 3 << 1 = 6.
            long minDeltaOrZero = (delta >> 63) & delta;
            long absDelta = (delta - minDeltaOrZero) - minDeltaOrZero;
            oddB += minDeltaOrZero;
            oddA = absDelta >> Long.numberOfTrailingZeros(absDelta);
        }
        return oddA << Math.min(aTwos, bTwos);
    }

    /**
     * Keeps the array's order, one AnnotationRef per annotation.
     */
    public static final ArrayList wrapAnnotations(Annotation[] annotations) {
        NullChecks.checkParameter("<this>", annotations);
        ArrayList list = new ArrayList(annotations.length);
        for (Annotation annotation : annotations) {
            list.add(new AnnotationRef(annotation));
        }
        return list;
    }

    /**
     * No variance gives the shared unbounded wildcard, and INVARIANT gives the converted type
     * itself. IN and OUT give wildcards with the converted type as the second and the first
     * constructor argument.
     */
    public static final Type toJavaTypeArgument(MarkerStyle markerStyle) {
        MarkerSpan variance = markerStyle.variance;
        if (variance == null) {
            return WildcardEntry.UNBOUNDED;
        }
        TypeRef type = markerStyle.type;
        NullChecks.checkValue(type);
        switch (variance) {
            case IN:
                return new WildcardEntry(null, toJavaType(type, true));
            case INVARIANT:
                return toJavaType(type, true);
            case OUT:
                return new WildcardEntry(toJavaType(type, true), null);
            default:
                throw new androidx.fragment.app.u_2();
        }
    }

    /**
     * Rejects values outside [0, 1], for example "1.2". Text that is not a number throws
     * NumberFormatException from parseFloat.
     */
    public static float parseControlPoint(String[] points, int index) {
        float value = Float.parseFloat(points[index]);
        if (value >= 0.0f && value <= 1.0f) {
            return value;
        }
        throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: " + value);
    }

    /**
     * trainingPeriod only switches the period name inserted after the day count between "training
     * period" and "week".
     */
    public static String zoneDistributionText(int days, boolean trainingPeriod) {
        return StringJoiner.appendTwo(StringJoiner.numberBuilder(days, "Shares of your heart-rate time in the low, moderate and high zone over the last ", " days (your "), trainingPeriod ? "training period" : "week", ", set in Intensity distribution), next to your targets: time, not the load (TRIMP) of the minutes, as in the studies (Treff et al. 2019) [Peer-reviewed]. Pattern: named by the order of the shares \u2013 pyramidal low > moderate > high, polarized low > high > moderate with a Polarization-Index above 2.00, threshold moderate > low > high \u2013 the rules Sperlich et al. (2023) used for 175 distributions of elite athletes [Peer-reviewed]; high intensity = high zone largest [App-defined]. Match: per zone share \u00f7 target or target \u00f7 share, whichever is smaller (100 % = on target, 50 % = half or double), overall the mean of the three zones; \u25b2 more time than the target, \u25bc less, \u25cf on target. No study grades the distance to a target, so this rule is the app's [App-defined]; it uses ratios because the small zones define a pattern. Polarization-Index (PI), shown only for a polarized target: above 2.00 a distribution counts as polarized; values up to 2.00 do not say \"more or less polarized\", and it is not defined when there is more high than low time (Treff et al. 2019) [Peer-reviewed]. Counted by heart-rate minutes the Polarization-Index often stays at or below 2.00 even when the plan is polarized: the shares Seiler & Kjerland (2006) report for the same 32 days give 2.20 counted by sessions (75 / 8 / 17 %) and 1.66 counted by heart-rate minutes (91 / 6 / 3 %). No distribution is clearly best: in a meta-analysis of 17 studies polarized training raised VO2peak (highest oxygen uptake) a little more than other distributions, but not performance (Oliveira et al. 2024), and individual data of 13 studies showed no overall difference to pyramidal training; competitive athletes did better with polarized, recreational athletes with pyramidal training (Rosenblat et al. 2025) [Peer-reviewed]. So the hint compares only with your own target; gaps under 5 percentage points are ignored [App-defined]. Heart-rate minutes show less high-intensity time than counting whole sessions: in 11 junior skiers 3 % instead of 17 % (Seiler & Kjerland 2006) [Peer-reviewed].");
    }

    // Decides whether a new fix should replace the current one, by age, accuracy and provider.
    public static boolean isBetterLocation(Location location, Location current) {
        // Any fix replaces a missing one.
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        // 120000 ms is two minutes. A fix that much newer wins at once, and one that much older
        // loses at once.
        boolean significantlyNewer = timeDelta > 120000;
        boolean significantlyOlder = timeDelta < -120000;
        boolean newer = timeDelta > 0;
        if (significantlyNewer) {
            return true;
        }
        if (significantlyOlder) {
            return false;
        }
        // Location accuracy is a radius in metres, so a positive difference means the new fix is
        // less accurate. The float difference is truncated, so a gap under one metre counts as
        // equal.
        int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
        boolean lessAccurate = accuracyDelta > 0;
        boolean moreAccurate = accuracyDelta < 0;
        boolean significantlyLessAccurate = accuracyDelta > 200;
        String provider = location.getProvider();
        String currentProvider = current.getProvider();
        boolean sameProvider = provider == null ? currentProvider == null : provider.equals(currentProvider);
        // A fix wins if it is more accurate, or newer and not less accurate, or newer from the
        // same provider and at most 200 m less accurate. For example, a newer fix from the same
        // provider that is 150 m less accurate still wins.
        return moreAccurate || (newer && !lessAccurate) || (newer && !significantlyLessAccurate && sameProvider);
    }

    /**
     * The one instance member that subclasses must supply.
     */
    public abstract String describe();
}
