package app.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import androidx.fragment.app.m0_2;
import androidx.fragment.app.o0_2;
import androidx.fragment.app.t0_2;
import h9.c0_2;
import h9.r0_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import app.device.HttpRequest;
import app.net.HttpUtil;
import media.store.HeaderList;

/**
 * Library code that the shrinker had merged into ChatSyncManager (OkHttp Request.Builder, a Media3
 * PGS subtitle decoder, the fragment store of androidx.fragment, Kotlin-reflection annotation
 * visitors and class descriptors), with the four state fields they keep their objects in. Nothing
 * in the app calls it; it stays out of the build.
 */
public final class MergedSyncLibraryParts implements g3.f_2, z9.o_2 {
    public Object context;
    public Object running;
    public Object pending;
    public Object listeners;
    private y8.c0_2 body;

    public void url(String url) {
        if (jb.m_2.a0(url, "ws:", true)) {
            String rest = url.substring(3);
            url = "http:".concat(rest);
        } else if (jb.m_2.a0(url, "wss:", true)) {
            String rest = url.substring(4);
            url = "https:".concat(rest);
        }
        tb.l_2 builder = new tb.l_2();
        builder.c(null, url);
        context = builder.a();
    }

    @Override
    public void Y(byte[] data, int offset, int length, g3.e_2 options, z1.e_2 output) {
        i3.a_2 cueBuilder = (i3.a_2) this.pending;
        z1.p_2 buffer = (z1.p_2) this.context;
        buffer.D(offset + length, data);
        buffer.F(offset);
        z1.p_2 inflatedBuffer = (z1.p_2) this.running;
        // zlib-compressed data starts with 0x78
        if (buffer.a() > 0 && (buffer.a[buffer.b] & 0xff) == 120) {
            if ((Inflater) this.listeners == null) {
                this.listeners = new Inflater();
            }
            Inflater inflater = (Inflater) this.listeners;
            if (buffer.a() > 0) {
                if (inflatedBuffer.a.length < buffer.a()) {
                    // The output starts at twice the compressed size and grows later if needed.
                    inflatedBuffer.b(buffer.a() * 2);
                }
                Inflater activeInflater = inflater == null ? new Inflater() : inflater;
                activeInflater.setInput(buffer.a, buffer.b, buffer.a());
                int written = 0;
                boolean inflated = false;
                try {
                    while (true) {
                        byte[] target = inflatedBuffer.a;
                        written += activeInflater.inflate(target, written, target.length - written);
                        if (activeInflater.finished()) {
                            inflatedBuffer.E(written);
                            inflated = true;
                            break;
                        }
                        // Stopping without finished() leaves inflated false, so the buffer keeps
                        // the bytes as received.
                        if (activeInflater.needsDictionary() || activeInflater.needsInput()) {
                            break;
                        }
                        byte[] grown = inflatedBuffer.a;
                        // The output buffer doubles whenever it fills before the stream ends.
                        if (written == grown.length) {
                            inflatedBuffer.b(grown.length * 2);
                        }
                    }
                } catch (DataFormatException e) {
                    // undecodable data is parsed as it was received
                } finally {
                    // Resetting lets the same Inflater be reused on the next call with no leftover
                    // state.
                    activeInflater.reset();
                }
                if (inflated) {
                    byte[] inflatedData = inflatedBuffer.a;
                    // The input buffer is replaced only by a completely inflated stream.
                    buffer.D(inflatedBuffer.c, inflatedData);
                }
            }
        }
        // Builder state is reset at the start of each call, so a display set never carries over
        // between calls.
        cueBuilder.d = 0;
        int[] palette = cueBuilder.b;
        z1.p_2 bitmapData = cueBuilder.a;
        cueBuilder.e = 0;
        cueBuilder.f = 0;
        cueBuilder.g = 0;
        cueBuilder.h = 0;
        cueBuilder.i = 0;
        bitmapData.C(0);
        cueBuilder.c = false;
        ArrayList<y1.b_2> cues = new ArrayList<>();
        // A section header takes 3 bytes, 1 for the type and 2 for the length, so fewer left
        // cannot start a section.
        while (buffer.a() >= 3) {
            int limit = buffer.c;
            int sectionType = buffer.t();
            int sectionLength = buffer.z();
            int nextSection = buffer.b + sectionLength;
            y1.b_2 cue;
            // A section that claims more bytes than remain jumps to the end of the data and yields
            // no cue.
            if (nextSection > limit) {
                buffer.F(limit);
                cue = null;
            } else {
                if (sectionType != 128) {
                    switch (sectionType) {
                        case 20:
                            {
                                // palette
                                if (sectionLength % 5 != 2) {
                                    break;
                                }
                                buffer.G(2);
                                Arrays.fill(palette, 0);
                                int entryCount = sectionLength / 5;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    int index = buffer.t();
                                    int luma = buffer.t();
                                    int chromaRed = buffer.t();
                                    int chromaBlue = buffer.t();
                                    int alpha = buffer.t();
                                    double y = luma;
                                    double cr = chromaRed - 128;
                                    double cb = chromaBlue - 128;
                                    // Each channel is clamped to 0..255 and alpha goes in the top
                                    // byte; for example, luma 128 with both chroma values at 128
                                    // gives grey 128, 128, 128.
                                    palette[index] = z1.v_2.g((int) (1.402 * cr + y), 0, 255) << 16 | alpha << 24
                                            | z1.v_2.g((int) (y - 0.34414 * cb - cr * 0.71414), 0, 255) << 8
                                            | z1.v_2.g((int) (cb * 1.772 + y), 0, 255);
                                }
                                cueBuilder.c = true;
                                break;
                            }
                        case 21:
                            {
                                // bitmap object data
                                if (sectionLength < 4) {
                                    break;
                                }
                                buffer.G(3);
                                // Only a fragment with the top flag bit set carries the size
                                // header; later fragments append to the bitmap already started.
                                boolean firstFragment = (0x80 & buffer.t()) != 0;
                                int remaining = sectionLength - 4;
                                if (firstFragment) {
                                    if (remaining < 7) {
                                        break;
                                    }
                                    // The declared total counts the 4 bytes of width and height
                                    // read next, hence the subtraction of 4 below.
                                    int totalLength = buffer.w();
                                    if (totalLength < 4) {
                                        break;
                                    }
                                    cueBuilder.h = buffer.z();
                                    cueBuilder.i = buffer.z();
                                    totalLength -= 4;
                                    bitmapData.C(totalLength);
                                    // A first fragment spends 7 more bytes on total length, width
                                    // and height, so 4 + 7 = 11 bytes come before the pixel data.
                                    remaining = sectionLength - 11;
                                }
                                int position = bitmapData.b;
                                int bitmapLimit = bitmapData.c;
                                if (position < bitmapLimit && remaining > 0) {
                                    // The copy is clipped to the room left in bitmapData, so
                                    // fragments longer than the declared total are cut rather than
                                    // written past it.
                                    int count = Math.min(remaining, bitmapLimit - position);
                                    buffer.e(bitmapData.a, position, count);
                                    bitmapData.F(position + count);
                                }
                                break;
                            }
                        case 22:
                            // presentation composition
                            if (sectionLength < 19) {
                                break;
                            }
                            cueBuilder.d = buffer.z();
                            cueBuilder.e = buffer.z();
                            buffer.G(11);
                            cueBuilder.f = buffer.z();
                            cueBuilder.g = buffer.z();
                            break;
                        default:
                            break;
                    }
                    cue = null;
                } else {
                    // end of display set: build the cue from the collected sections
                    int dataLimit;
                    // A cue is built only when plane and object sizes are nonzero, a palette was
                    // seen, and the bitmap data has arrived in full, meaning the write position
                    // has reached its limit.
                    if (cueBuilder.d != 0 && cueBuilder.e != 0 && cueBuilder.h != 0 && cueBuilder.i != 0
                            && (dataLimit = bitmapData.c) != 0 && bitmapData.b == dataLimit && cueBuilder.c) {
                        bitmapData.F(0);
                        int pixelCount = cueBuilder.h * cueBuilder.i;
                        int[] pixels = new int[pixelCount];
                        int pixel = 0;
                        while (pixel < pixelCount) {
                            int colorIndex = bitmapData.t();
                            int next;
                            if (colorIndex != 0) {
                                next = pixel + 1;
                                pixels[pixel] = palette[colorIndex];
                            } else {
                                // A zero flags byte writes no pixels and moves to the next code.
                                int runFlags = bitmapData.t();
                                if (runFlags == 0) {
                                    continue;
                                }
                                // Bit 0x40 picks a 14-bit run length (low six bits, then one more
                                // byte) over a 6-bit one, so flags 0x45 followed by 0x10 give (5
                                // << 8) | 16 = 1296 pixels.
                                int runLength = (runFlags & 0x40) == 0 ? runFlags & 0x3f : (runFlags & 0x3f) << 8 | bitmapData.t();
                                // Bit 0x80 means a palette index byte follows; without it the run
                                // uses palette[0].
                                int runColor = (runFlags & 0x80) == 0 ? palette[0] : palette[bitmapData.t()];
                                next = runLength + pixel;
                                Arrays.fill(pixels, pixel, next, runColor);
                            }
                            pixel = next;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(pixels, cueBuilder.h, cueBuilder.i, Bitmap.Config.ARGB_8888);
                        float left = cueBuilder.f;
                        float planeWidth = cueBuilder.d;
                        float top = cueBuilder.g;
                        float planeHeight = cueBuilder.e;
                        // Position and size are stored as fractions of the plane; an object 960
                        // wide on a plane 1920 wide gives 0.5.
                        float widthFraction = cueBuilder.h / planeWidth;
                        float heightFraction = cueBuilder.i / planeHeight;
                        cue = new y1.b_2(null, null, null, bitmap, top / planeHeight, 0, 0, left / planeWidth, 0, Integer.MIN_VALUE,
                                -3.4028235E38F, widthFraction, heightFraction, -16777216, Integer.MIN_VALUE, 0.0F);
                    } else {
                        cue = null;
                    }
                    // Collected state is cleared at every end section, whether or not a cue was
                    // built.
                    cueBuilder.d = 0;
                    cueBuilder.e = 0;
                    cueBuilder.f = 0;
                    cueBuilder.g = 0;
                    cueBuilder.h = 0;
                    cueBuilder.i = 0;
                    bitmapData.C(0);
                    cueBuilder.c = false;
                }
                // Reading resumes at the declared end of the section, so bytes a case left unread
                // are skipped.
                buffer.F(nextSection);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        output.accept(new g3.a_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    public void addFragment(androidx.fragment.app.v_2 fragment) {
        if (((ArrayList) context).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized ((ArrayList) context) {
            ((ArrayList) context).add(fragment);
        }
        fragment.q = true;
    }

    public void addHeader(String name, String value) {
        HeaderList headers = (HeaderList) this.pending;
        HttpUtil.checkHeaderName(name);
        HttpUtil.checkHeaderValue(value, name);
        headers.add(name, value);
    }

    /**
     * Throws when no url was set; non-empty tags are copied, so later builder changes do not reach
     * the built request.
     */
    public HttpRequest build() {
        tb.m_2 url = (tb.m_2) this.context;
        if (url == null) {
            throw new IllegalStateException("url == null");
        }
        String method = (String) this.running;
        tb.k_2 headers = ((HeaderList) pending).build();
        Map tags = (LinkedHashMap) this.listeners;
        Map immutableTags;
        if (tags.isEmpty()) {
            immutableTags = f8.w_2.a;
        } else {
            immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        }
        return new HttpRequest(url, method, headers, this.body, immutableTags);
    }

    public androidx.fragment.app.v_2 findActiveFragment(String who) {
        t0_2 stateManager = (t0_2) ((HashMap) running).get(who);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    public androidx.fragment.app.v_2 findFragmentByWho(String who) {
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                androidx.fragment.app.v_2 fragment = stateManager.c;
                if (!who.equals(fragment.k)) {
                    fragment = fragment.B.c.findFragmentByWho(who);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void g() {
        ((m4.w_2) running).g();
        ((ArrayList) ((lf.e_2) pending).d_2).add(new la.a_2((i9.b_2) f8.n_2.x0((ArrayList) listeners)));
    }

    @Override
    public void h(ga.g_2 name, la.f_2 value) {
        ((m4.w_2) context).h(name, value);
    }

    @Override
    public z9.o_2 i(ga.b_2 classId, ga.g_2 name) {
        return ((m4.w_2) context).i(classId, name);
    }

    @Override
    public void j(ga.g_2 name, Object value) {
        ((m4.w_2) context).j(name, value);
    }

    public ArrayList getActiveFragmentStateManagers() {
        ArrayList result = new ArrayList<>();
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                result.add(stateManager);
            }
        }
        return result;
    }

    @Override
    public z9.p_2 l(ga.g_2 name) {
        return ((m4.w_2) context).l(name);
    }

    @Override
    public void m(ga.g_2 name, ga.b_2 enumClassId, ga.g_2 enumEntryName) {
        ((m4.w_2) context).m(name, enumClassId, enumEntryName);
    }

    /**
     * Null slots are returned as null, unlike getActiveFragmentStateManagers, which skips them.
     */
    public ArrayList getActiveFragments() {
        ArrayList result = new ArrayList<>();
        for (t0_2 stateManager : (Collection<t0_2>) ((HashMap) running).values()) {
            if (stateManager != null) {
                result.add(stateManager.c);
                continue;
            }
            result.add(null);
        }
        return result;
    }

    public h9.f_2 getClassDescriptor(ga.b_2 classId, List typeParameterCounts) {
        return (h9.f_2) ((wa.e_2) listeners).c(new c0_2(classId, typeParameterCounts));
    }

    /**
     * The list is copied under the lock; an empty list returns a shared immutable one.
     */
    public List getFragments() {
        if (((ArrayList) context).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized ((ArrayList) context) {
            return new ArrayList<>((ArrayList) context);
        }
    }

    /**
     * Existing values of the name are dropped first; addHeader appends instead.
     */
    public void setHeader(String name, String value) {
        HeaderList headers = (HeaderList) this.pending;
        HttpUtil.checkHeaderName(name);
        HttpUtil.checkHeaderValue(value, name);
        headers.removeAll(name);
        headers.add(name, value);
    }

    /**
     * True when scope matches this one or any ancestor reached through context; a null parent ends
     * the chain with false.
     */
    public boolean isInChain(r0_2 scope) {
        if (!((r0_2) running).equals(scope)) {
            ChatSyncManager parent = (ChatSyncManager) this.context;
            if (parent == null || !parent.isInChain(scope)) {
                return false;
            }
        }
        return true;
    }

    public void makeActive(t0_2 stateManager) {
        androidx.fragment.app.v_2 fragment = stateManager.c;
        String who = fragment.k;
        HashMap active = (HashMap) this.running;
        // An id already in the active set is left as it is.
        if (active.get(who) != null) {
            return;
        }
        active.put(fragment.k, stateManager);
        if (m0_2.J(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    public void makeInactive(t0_2 stateManager) {
        HashMap active = (HashMap) this.running;
        androidx.fragment.app.v_2 fragment = stateManager.c;
        if (fragment.I) {
            ((o0_2) listeners).e(fragment);
        }
        // Only a slot still holding this same state manager is cleared, and it is set to null, so
        // the key stays in the map.
        if (active.get(fragment.k) == stateManager && (t0_2) active.put(fragment.k, null) != null && m0_2.J(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    /**
     * The method must be non-empty; POST, PUT, PATCH, PROPPATCH and REPORT need a body, and a body
     * is refused where permitsRequestBody says no.
     */
    public void method(String method, y8.c0_2 body) {
        if (method.length() <= 0) {
            throw new IllegalArgumentException("method.isEmpty() == true");
        }
        if (body == null) {
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("PROPPATCH")
                    || method.equals("REPORT")) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
        } else if (!HttpUtil.permitsRequestBody(method)) {
            throw new IllegalArgumentException("method " + method + " must not have a request body.");
        }
        this.running = method;
        this.body = body;
    }

    /**
     * A null bundle removes the entry; the previous bundle is returned either way.
     */
    public Bundle setSavedState(String who, Bundle bundle) {
        HashMap savedState = (HashMap) this.pending;
        if (bundle != null) {
            return (Bundle) savedState.put(who, bundle);
        }
        return (Bundle) savedState.remove(who);
    }

    public MergedSyncLibraryParts(wa.l_2 storageManager, h9.a0_2 module) {
        this.context = storageManager;
        this.running = module;
        pending = storageManager.b(new h9.e0_2(this, 1));
        listeners = storageManager.b(new h9.e0_2(this, 0));
    }

    public MergedSyncLibraryParts(int kind) {
        switch (kind) {
            case 3:
                context = new z1.p_2();
                running = new z1.p_2();
                pending = new i3.a_2();
                return;
            case 6:
                context = new ArrayList<>();
                running = new ArrayList<>();
                pending = new ArrayList<>();
                listeners = new ArrayList<>();
                return;
            case 8:
                listeners = new LinkedHashMap<>();
                // Requests default to GET.
                running = "GET";
                pending = new HeaderList((byte) 0, 3);
                return;
            default:
                context = new ArrayList<>();
                running = new HashMap<>();
                pending = new HashMap<>();
                return;
        }
    }

}
