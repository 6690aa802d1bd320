/*
 * The class has two roles, and the same four fields carry different meanings in each. With kind 1
 * it is a fixed-size OpenGL texture pool: allocate fills the free queue, useTexture moves the head
 * texture to the in-use queue, ensureTextures rebuilds on a size change, and releaseAll frees both
 * queues. With kinds 0 and 2, inUseTextures holds the sheet behaviour, freeTextures the runnable
 * to post, capacity the last value given to scheduleDraw, and halfFloat whether that runnable is
 * pending. The GL methods call GLES20, so they need a current GL context on the calling thread.
 */
package app.runnables;

import android.opengl.GLES20;
import android.view.View;

import sheets.BottomSheetBehavior;
import sheets.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.WeakHashMap;

import k6.InfoPanel;

import n0.ViewCompatCache;

import w1.TrimpUiUpdate;
import w1.UploadTask;

// kind 0 and 2 settle a side or bottom sheet; kind 1 pools GL textures.
public final class TexturePool {
    public final int kind;
    public final Object freeTextures;
    public final Object inUseTextures;


    /**
     * Kind 1: how many textures allocate creates. Kinds 0 and 2: the value scheduleDraw stores for
     * the posted runnable to read.
     */
    public int capacity;
    /**
     * Kind 1: selects the higher-precision texture format when true. Kinds 0 and 2: true while a
     * posted runnable has not yet run.
     */
    public boolean halfFloat;

    /**
     * Both queues start empty with room for capacity entries; no texture exists until allocate or
     * ensureTextures is called.
     */
    public TexturePool(int capacity, boolean useHighPrecisionColorComponents) {
        this.kind = 1;
        this.capacity = capacity;
        this.halfFloat = useHighPrecisionColorComponents;
        freeTextures = new ArrayDeque<UploadTask>(capacity);
        inUseTextures = new ArrayDeque<UploadTask>(capacity);
    }
    public TexturePool(SideSheetBehavior sheetBehavior){
        this.kind = 0;
        this.inUseTextures = sheetBehavior;
        // One runnable is created here and reused for every post, and its kind 0 step calls back
        // into scheduleDraw to continue.
        this.freeTextures = new DispatchRunnable(this.kind, this);
    }
    public TexturePool(BottomSheetBehavior bottomSheetBehavior){
        this.kind = 2;
        this.inUseTextures = bottomSheetBehavior;
        this.freeTextures = new androidx.activity.i(6, this);

    }
    /**
     * Acts only while the sheet's view reference is set and not cleared. The value is stored on
     * every call, but the runnable is posted only when none is pending, so calls made before it
     * runs share one post. For example, calls with 3 then 4 post once, and kind 0 then reads 4.
     */
    public void scheduleDraw(int nextSettlingStartVelocity) {
        switch (kind){
            case 0:
                SideSheetBehavior sideSheet = (SideSheetBehavior)inUseTextures;
                Reference weakReference = sideSheet.p;
                if (weakReference != null && weakReference.get() != null) {
                    this.capacity = nextSettlingStartVelocity;
                    if (!this.halfFloat) {
                        View child = (View)sideSheet.p.get();
                        DispatchRunnable animationRunnable = (DispatchRunnable)this.freeTextures;
                        WeakHashMap weakHashMap = ViewCompatCache.cache;

                        child.postOnAnimation(animationRunnable);
                        this.halfFloat = true;
                    }
                    
                }
                return;
            default:
                BottomSheetBehavior bottomSheet = (BottomSheetBehavior)inUseTextures;
                Reference weakReference2 = bottomSheet.U;
                if (weakReference2 != null && weakReference2.get() != null) {
                    this.capacity = nextSettlingStartVelocity;
                    if (!this.halfFloat) {
                        View child2 = (View)bottomSheet.U.get();
                        androidx.activity.i animationRunnable2 = (androidx.activity.i)this.freeTextures;
                        WeakHashMap weakHashMap2 = ViewCompatCache.cache;


                        child2.postOnAnimation(animationRunnable2);
                        this.halfFloat = true;
                    }
                }
                return;
        }
    }
    /**
     * Both queues must be empty, which checkState enforces. It creates capacity textures of size
     * by size2, validating the size and checking for a GL error after each GL call, and queues
     * each wrapped texture as free. The two branches differ only in the internal format and data
     * type passed to glTexImage2D.
     */
    public void allocate(TrimpUiUpdate textureFactory, int size, int size2) throws z1.GlException {
        ArrayDeque<UploadTask> freeTextures = (ArrayDeque<UploadTask>)this.freeTextures;
        z1.MediaUtil.checkState(freeTextures.isEmpty());
        z1.MediaUtil.checkState(((ArrayDeque<?>) this.inUseTextures).isEmpty());

        for (int i = 0; i < this.capacity; i++) {
            int allocateTexture;
            if (this.halfFloat) {
                z1.MediaUtil.checkTextureSize(size, size2);
                int[] array = new int[1];
                GLES20.glGenTextures(1, array, 0);
                z1.MediaUtil.checkGlError();
                allocateTexture = array[0];
                z1.MediaUtil.bindTexture(3553, allocateTexture, 9729);
                GLES20.glTexImage2D(3553, 0, 34842, size, size2, 0, 6408, 5131, null);
                z1.MediaUtil.checkGlError();

            } else {
                z1.MediaUtil.checkTextureSize(size, size2);
                int[] array2 = new int[1];
                GLES20.glGenTextures(1, array2, 0);
                z1.MediaUtil.checkGlError();
                allocateTexture = array2[0];
                z1.MediaUtil.bindTexture(3553, allocateTexture, 9729);
                GLES20.glTexImage2D(3553, 0, 6408, size, size2, 0, 6408, 5121, null);
                z1.MediaUtil.checkGlError();
            }
            freeTextures.add(textureFactory.createTexture(allocateTexture, size, size2));
        }
    }
    /**
     * Releases every texture in both queues, then empties both, so allocate's empty-queue
     * precondition holds again.
     */
    public void releaseAll() throws z1.GlException {
        Iterator<UploadTask> iterator = this.allTextures();
        while (iterator.hasNext()) {
            iterator.next().release();
        }
        ((ArrayDeque<UploadTask>) this.freeTextures).clear();
        ((ArrayDeque<UploadTask>)this.inUseTextures).clear();
    }
    /**
     * Allocates on first use. Otherwise it compares the requested size with the first texture the
     * iterator returns and rebuilds only on a mismatch: 640x480 textures asked for 1280x720 are
     * released and reallocated, while a repeat 640x480 request keeps them, including those in use.
     */
    public void ensureTextures(TrimpUiUpdate textureFactory, int size, int size2) throws z1.GlException {
        if (!this.allTextures().hasNext()) {
            this.allocate(textureFactory, size, size2);
        } else {
            int n = this.allTextures().next().width;
            int n2 = this.allTextures().next().height;
            if (n != size || n2 != size2) {
                this.releaseAll();
                this.allocate(textureFactory, size, size2);
            }
        }
    }
    /**
     * Before any allocation this reports capacity, the number allocate would create; afterwards it
     * is the free-queue size, so capacity 3 with one texture in use gives 2.
     */
    public int available() {
        if (!this.allTextures().hasNext()) {
            return this.capacity;
        }
        return ((ArrayDeque<UploadTask>) this.freeTextures).size();
    }
    /**
     * Builds a fresh iterator on each call, made by InfoPanel from the free and in-use queues.
     */
    public Iterator<UploadTask> allTextures() {
        return new InfoPanel(new Iterable[] {
                (Iterable)this.freeTextures,
                (Iterable)this.inUseTextures
        }).iterator();
    }
    /**
     * Takes the head of the free queue and appends it to the in-use queue. An empty free queue
     * throws IllegalStateException, including before any allocation.
     */
    public UploadTask useTexture() {
        ArrayDeque<UploadTask> freeTextures = (ArrayDeque<UploadTask>) this.freeTextures;
        if (freeTextures.isEmpty()) {
            throw new IllegalStateException("Textures are all in use. Please release in-use textures before calling useTexture.");
        }
        UploadTask textureInfo = freeTextures.remove();
        ((ArrayDeque<UploadTask>)this.inUseTextures).add(textureInfo);
        return textureInfo;
    }

}
