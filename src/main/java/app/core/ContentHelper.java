/*
 * Packs many unrelated helpers into one class. Each constructor fixes kind and what primary,
 * secondary and extra hold, and each method casts those slots back to the types one constructor
 * stored. Calling a method on an instance built another way therefore fails at the cast or on a
 * null slot. The helpers are a child-index manager with a hidden-view list, a two-tier descriptor
 * store driven by an active key set, an SQLite upload queue with an HTTP POST sender, a natural
 * cubic spline, a block-switching bit-stream text decoder, a bordered bit-grid reader and work-tag
 * queries. Only toString reads kind.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import w3.RecyclerView;
import androidx.work.impl.WorkDatabase_Impl;

import app.chat.ChatRepository;
import app.chat.GroupShareUploader;
import app.curve.Anchor;
import app.curve.ColorSpaceProvider;
import app.descriptor.Descriptor;
import app.device.ChatDatabaseHelper;
import app.dispatch2.DispatchRunnable;
import app.concurrent.AppExecutors;
import app.listeners.ListenerHandle;
import app.log.AppLogger;
import app.share.ShareJsonBuilder;
import app.store.DescriptorCache;
import app.store.DescriptorListener;
import app.store.DescriptorStore;
import app.ui.dirmap.DirectoryKey;

import app.task.j0_2;
import app.task.x0_2;
import k7.f_2;
import n0.a0_2;
import org.cydarel.paiesque.MainActivity;

import s3.a_2;
import s3.c_2;
import s3.h0_2;
import s3.q_2;
import s3.v_2;

import w3.g1_2;
import w3.i0;

import x3.r_2;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ContentHelper implements s3.j_2, s3.b_2, ColorSpaceProvider, DescriptorListener {
   /**
    * Every constructor sets this to a fixed tag (0, 2, 4 to 9, 12 or 14 to 17), except the general
    * constructor, which takes the caller's value. toString is the only reader and treats only 16
    * specially.
    */
   public final int kind;
   /**
    * The three slots change meaning per constructor. For the spline, primary holds the x values,
    * secondary the y values and extra the second derivatives. For the decoder, they hold the input
    * read by readBits, the position and encoding state, and the text buffer.
    */
   public Object extra;
   public Object primary;
   public Object secondary;

   /**
    * General form that stores the slots unchanged. k is written against this one: it needs primary
    * to be a Context, secondary an s3.j_2 and extra a z1.r_2, a combination no other constructor
    * builds.
    */
   public ContentHelper(Object primary, Object secondary, Object extra, int kind) {
      this.kind = kind;
      this.primary = primary;
      this.secondary = secondary;
      this.extra = extra;
   }

   /**
    * Upload-queue form. Primary is a database helper on the application context, secondary is the
    * User-Agent value that sendPost sends, and extra is an unset flag that enqueueBinaryUpload
    * flips the first time it starts the worker.
    */
   public ContentHelper(Context context) {
      this.kind = 7;
      this.extra = new AtomicBoolean(false);
      context = context.getApplicationContext();
      this.primary = new ChatDatabaseHelper(context, "upload_queue.db", (SQLiteDatabase.CursorFactory)null, 2, 3);
      this.secondary = "Paiesque/143";
   }

   /**
    * Work-tag form. Primary answers the tag query and runs the transactions in replaceTags, and
    * secondary performs each tag insert inside them.
    */
   public ContentHelper(WorkDatabase_Impl database) {
      this.kind = 0;
      this.primary = database;
      this.secondary = new ChartRenderer(database, false, 6);
      this.extra = new ChartListener(database, 20);
   }

   /**
    * Share form. The uploader gets the application context, the settings store and a JSON builder
    * over that same store, and the store is also kept in extra, so all three refer to one store
    * object.
    */
   public ContentHelper(ContextWrapper wrapper, SettingsStore score) {
      this.kind = 6;
      this.extra = score;
      GroupShareUploader repository = new GroupShareUploader();
      repository.context = wrapper.getApplicationContext();
      repository.store = score;
      repository.holder = new ShareJsonBuilder(score);
      this.primary = repository;
      this.secondary = new DispatchHolder(wrapper, score);
   }

   /**
    * Delegate form. c and d forward to the wrapped delegate and remember b() of each returned
    * info, c's in secondary and d's in extra, with each call replacing the previous value.
    */
   public ContentHelper(s3.j_2 delegate) {
      this.kind = 12;
      this.primary = delegate;
   }

   /**
    * The arrays are kept by reference, so setFirstString writes into the caller's texts array and
    * the caller sees the change.
    */
   public ContentHelper(MainActivity activity, int[] indices, String[] texts) {
      this.kind = 9;
      this.extra = activity;
      this.primary = indices;
      this.secondary = texts;
   }

   public ContentHelper(Runnable callback) {
      this.kind = 8;
      this.secondary = new CopyOnWriteArrayList();
      this.extra = new HashMap();
      this.primary = callback;
   }

   /**
    * Two-tier form in which extra is a synchronized set of active keys. setActiveKeys refills it
    * and hands that same object to the store and the cache, and put writes to the store only for
    * keys in it.
    */
   public ContentHelper(DescriptorStore store, DescriptorCache cache) {
      this.kind = 17;
      this.primary = store;
      this.secondary = cache;
      this.extra = Collections.synchronizedSet(new HashSet<>());
   }

   /**
    * Child-manager form. Primary's a is the parent group that views go into, and secondary is
    * x0_2(5), queried through z, B, w and y as views come and go. Extra lists the views hidden by
    * hideView.
    */
   public ContentHelper(i0 callback) {
      this.kind = 16;
      this.primary = callback;
      this.secondary = new x0_2(5);
      this.extra = new ArrayList<>();
   }

   public ContentHelper(x8.c_2 argumentRange, List[] parameterLists, Method method) {
      this.kind = 2;
      s8.i.e("argumentRange", argumentRange);
      this.primary = argumentRange;
      this.secondary = parameterLists;
      this.extra = method;
   }

   public ContentHelper(h9.j_2 classifierDescriptor, List arguments, ContentHelper outer) {
      this.kind = 4;
      s8.i.e("classifierDescriptor", classifierDescriptor);
      s8.i.e("arguments", arguments);
      this.primary = classifierDescriptor;
      this.secondary = arguments;
      this.extra = outer;
   }

   /**
    * Grid form. It accepts only an even height from 8 to 144 and finds the first of the 30 scanned
    * entries of f_2.h whose b and c equal the height and width. Any other size throws z6.e_2.a(),
    * and extra keeps the matching entry.
    */
   public ContentHelper(g7.b_2 bitMatrix) throws z6.e_2 {
      this.kind = 5;
      int height = bitMatrix.d;
      if (height >= 8 && height <= 144 && (height & 1) == 0) {
         int width = bitMatrix.a;
         f_2[] versions = f_2.h;
         if ((height & 1) != 0 || (width & 1) != 0) {
            throw z6.e_2.a();
         } else {
            int index = 0;

            f_2 version;
            f_2[] candidates;
            found: {
               candidates = f_2.h;

               // Linear search where the first matching entry wins. Breaking out jumps past the
               // throw, so falling out of the loop means no entry fits.
               while(index < 30) {
                  version = candidates[index];
                  if (version.b == height && version.c == width) {
                     this.extra = version;
                     break found;
                  }

                  ++index;
               }

               throw z6.e_2.a();
            }

            if (height != version.b) {
               throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
            } else {
               int regionRows = version.d;
               int regionColumns = version.e;
               // Each entry divides its size into regions of d by e data modules. For example, b
               // and c of 16 with d and e of 14 give one region each way and a 14 by 14 mapping.
               int regionsVertical = version.b / regionRows;
               int regionsHorizontal = version.c / regionColumns;
               g7.b_2 mapping = new g7.b_2(regionColumns * regionsHorizontal, regionRows * regionsVertical);

               // Copy the data regions without their alignment patterns into one matrix
               for(int regionRow = 0; regionRow < regionsVertical; ++regionRow) {
                  int rowOffset = regionRow * regionRows;

                  for(int regionColumn = 0; regionColumn < regionsHorizontal; ++regionColumn) {
                     int columnOffset = regionColumn * regionColumns;

                     for(int i = 0; i < regionRows; ++i) {
                        // Source regions are two modules larger than their data, so region r
                        // starts at r*(regionRows+2) and the +1 skips its border. With regionRows
                        // 14, region row 1 and i 0, this reads row 17 and writes row 14.
                        int readRow = regionRow * (regionRows + 2) + 1 + i;
                        int writeRow = rowOffset + i;

                        for(int j = 0; j < regionColumns; ++j) {
                           // Columns follow the same offset rule. Only positions where b is true
                           // in the source are passed to f on mapping, at their border-free
                           // coordinates.
                           if (bitMatrix.b(regionColumn * (regionColumns + 2) + 1 + j, readRow)) {
                              mapping.f(columnOffset + j, writeRow);
                           }
                        }
                     }
                  }
               }

               this.primary = mapping;
               // Secondary is a fresh matrix built from mapping's a and d. isDarkModule calls f on
               // it for every position it reads from primary.
               this.secondary = new g7.b_2(mapping.a, mapping.d);
            }
         }
      } else {
         throw z6.e_2.a();
      }
   }

   /**
    * Decoder form. state.a is the bit position and state.d the encoding, which starts as NUMERIC.
    * Extra is the single text buffer that decodeField clears and refills on each call; results
    * leave it as toString copies.
    */
   public ContentHelper(g7.a_2 information) {
      this.kind = 14;
      b3.e_2 state = new b3.e_2();
      state.a = 0;
      state.d = s7.g_2.NUMERIC;
      this.secondary = state;
      this.extra = new StringBuilder();
      this.primary = information;
   }

   public ContentHelper(ArrayList anchors) {
      this.kind = 15;
      int size = anchors.size();
      // Anchors are used in list order without sorting, so evaluate needs strictly ascending x.
      // Two neighbors with the same x give a zero width, and the divisions below then yield
      // infinite or NaN values.
      if (size >= 2) {
         this.primary = new double[size];
         this.secondary = new double[size];

         for(int i = 0; i < size; ++i) {
            ((double[])this.primary)[i] = ((Anchor)anchors.get(i)).x;
            ((double[])this.secondary)[i] = ((Anchor)anchors.get(i)).y;
         }

         // With two anchors both second derivatives are zero, so evaluate reduces to linear
         // interpolation between them.
         if (size == 2) {
            this.extra = new double[]{0.0, 0.0};
         } else {
            // Natural cubic spline: solve the tridiagonal system for the second derivatives
            int last = size - 1;
            double[] widths = new double[last];

            for(int i = 0; i < last; ++i) {
               double[] xs = (double[])this.primary;
               widths[i] = xs[i + 1] - xs[i];
            }

            // Only interior points are unknowns because both ends are fixed at zero, which gives a
            // system of size - 2 rows.
            int inner = size - 2;
            double[] lower = new double[inner];
            double[] diagonal = new double[inner];
            double[] upper = new double[inner];
            double[] rhs = new double[inner];

            // Row i encodes widths[i-1]*M[i-1] + 2*(widths[i-1]+widths[i])*M[i] + widths[i]*M[i+1]
            // = 6*(right slope - left slope). For anchors (0,0), (1,1), (2,0), this gives diagonal
            // 4 and rhs -12.
            for(int i = 1; i <= inner; ++i) {
               lower[i - 1] = widths[i - 1];
               diagonal[i - 1] = (widths[i - 1] + widths[i]) * 2.0;
               upper[i - 1] = widths[i];
               double[] ys = (double[])this.secondary;
               double next = ys[i + 1];
               double current = ys[i];
               rhs[i - 1] = ((next - current) / widths[i] - (current - ys[i - 1]) / widths[i - 1]) * 6.0;
            }

            // Forward sweep of the tridiagonal solve: each row subtracts factor times the row
            // above so its lower entry drops out. lower[0] is never read because the first unknown
            // has no unknown to its left.
            for(int i = 1; i < inner; ++i) {
               double factor = lower[i] / diagonal[i - 1];
               diagonal[i] -= upper[i - 1] * factor;
               rhs[i] -= factor * rhs[i - 1];
            }

            double[] secondDerivatives = new double[size];
            secondDerivatives[0] = 0.0;
            secondDerivatives[last] = 0.0;
            // The last interior value comes straight from its reduced row. In the three-anchor
            // example, rhs[0]/diagonal[0] = -12/4 = -3, and the loop below does not run because
            // size - 4 is negative.
            secondDerivatives[inner] = rhs[size - 3] / diagonal[size - 3];

            // Back substitution runs from right to left: row i yields secondDerivatives[i+1],
            // offset by one because index 0 is the fixed left end.
            for(int i = size - 4; i >= 0; --i) {
               secondDerivatives[i + 1] = (rhs[i] - upper[i] * secondDerivatives[i + 2]) / diagonal[i];
            }

            this.extra = secondDerivatives;
         }
      } else {
         throw new IllegalArgumentException("Need at least 2 anchors");
      }
   }

   /**
    * Reads count bits from start as an unsigned number, with the first bit most significant. If
    * bits.d is true only at start and start+2, count 3 gives 4 | 1 = 5; positions where d is false
    * add nothing.
    */
   public static int readBits(int start, int count, g7.a_2 bits) {
      int value = 0;

      for(int i = 0; i < count; ++i) {
         if (bits.d(start + i)) {
            value |= 1 << count - i - 1;
         }
      }

      return value;
   }

   /**
    * A negative index appends. Otherwise the visible index goes through toChildIndex, which can
    * give -1 (always for an index at or past the child count), and addView treats -1 as the end. z
    * is told the final position and the hidden flag before the view is added.
    */
   public final void attachView(View view, int index, boolean hidden) {
      ViewGroup parent = ((i0)this.primary).a;
      if (index < 0) {
         index = parent.getChildCount();
      } else {
         index = this.toChildIndex(index);
      }

      ((x0_2)this.secondary).z(index, hidden);
      if (hidden) {
         this.hideView(view);
      }

      parent.addView(view, index);
      RecyclerView.I(view);
   }

   /**
    * Reattach path for a view detached by detachViewAt. Index handling matches attachView, but
    * instead of addView the view goes back through RecyclerView.b with the given layout params.
    */
   public final void attachViewWithLayout(View view, int index, ViewGroup.LayoutParams params, boolean hidden) {
      RecyclerView recyclerView = ((i0)this.primary).a;
      if (index < 0) {
         index = recyclerView.getChildCount();
      } else {
         index = this.toChildIndex(index);
      }

      ((x0_2)this.secondary).z(index, hidden);
      if (hidden) {
         this.hideView(view);
      }

      g1_2 holder = RecyclerView.I(view);
      if (holder != null) {
         // Only a holder for which j() or o() is true may be reattached. This clears the 256 bit
         // of holder.j, the same value detachViewAt passes to a; any other holder throws
         // IllegalArgumentException naming the holder and y().
         if (holder.j() || holder.o()) {
            holder.j &= -257;
         } else {
            StringBuilder message = new StringBuilder();
            message.append("Called attach on a child which is not detached: ");
            message.append(holder);
            message.append(recyclerView.y());
            throw new IllegalArgumentException(message.toString());
         }
      }

      RecyclerView.b(recyclerView, view, index, params);
   }

   /**
    * Refills the shared set in place instead of replacing it, so the store and cache, both handed
    * this same set object, work from the new keys. Then each active key held only by the cache is
    * copied into the store.
    */
   @Override
   public final void setActiveKeys(Set keys) {
      ((Set)this.extra).clear();
      ((Set)this.extra).addAll(keys);
      ((DescriptorStore)this.primary).setActiveKeys((Set)this.extra);
      ((DescriptorCache)this.secondary).setActiveKeys((Set)this.extra);
      // Iterating a synchronized set requires holding its lock. Without it, a concurrent add or
      // clear from another thread could throw ConcurrentModificationException mid-loop.
      synchronized ((Set)this.extra) {
         // Load active keys missing from the store out of the cache
         for (DirectoryKey key : (Set<DirectoryKey>)this.extra) {
            if (!((DescriptorStore)this.primary).contains(key) && ((DescriptorCache)this.secondary).contains(key)) {
               Descriptor descriptor = ((DescriptorCache)this.secondary).get(key);
               // The cache's contains does not guarantee that get returns a descriptor, so a null
               // is skipped rather than stored.
               if (descriptor != null) {
                  ((DescriptorStore)this.primary).put(key, descriptor);
               }
            }
         }
      }
   }

   /**
    * The same listener goes to both tiers, cache first; removeListener takes it off in the
    * opposite order.
    */
   @Override
   public final void addListener(ListenerHandle listener) {
      ((DescriptorCache)this.secondary).addListener(listener);
      ((DescriptorStore)this.primary).addListener(listener);
   }

   /**
    * Secondary keeps b() of the latest result, so a second call overwrites the first. An h0_2
    * thrown by the delegate passes through and leaves secondary unchanged.
    */
   @Override
   public final q_2 c(w1.o_2 format) throws h0_2 {
      q_2 info = ((s3.j_2)this.primary).c(format);
      this.secondary = info.b();
      return info;
   }

   /**
    * Works like c but for the surface variant, storing b() of the latest result in extra.
    */
   @Override
   public final q_2 d(w1.o_2 format, Surface surface, boolean secure) throws h0_2 {
      q_2 info = ((s3.j_2)this.primary).d(format, surface, secure);
      this.extra = info.b();
      return info;
   }

   /**
    * Outside the anchor range the curve is clamped to the first or last y, with no extrapolation.
    * Inside, a binary search finds the interval, and the cubic formula adds a curvature term to
    * the straight line between the interval's ends.
    */
   @Override
   public final double evaluate(double x) {
      int low = 0;
      double[] ys = (double[])this.secondary;
      double[] xs = (double[])this.primary;
      int high = xs.length;
      if (x <= xs[0]) {
         return ys[0];
      } else if (x >= xs[high - 1]) {
         return ys[high - 1];
      } else {
         // Keeps xs[low] <= x < xs[high] while narrowing, until the two indices are neighbors.
         high -= 1;

         while(low < high - 1) {
            int mid = low + high >>> 1;
            if (xs[mid] <= x) {
               low = mid;
            } else {
               high = mid;
            }
         }

         int next = low + 1;
         double width = xs[next] - xs[low];
         // t is the fraction of the way from xs[low] to xs[next]. With anchors (0,0), (1,1), (2,0)
         // and M = 0, -3, 0, x = 0.5 gives linear 0.5 and a next term of (0.125 - 0.5) * -3 =
         // 1.125. Times 1/6 that is 0.1875, so the result is 0.6875.
         double t = (x - xs[low]) / width;
         double u = 1.0 - t;
         double linear = ys[next] * t + ys[low] * u;
         double[] secondDerivatives = (double[])this.extra;
         double lowerTerm = (u * u * u - u) * secondDerivatives[low];
         return ((t * t * t - t) * secondDerivatives[next] + lowerTerm) * (width * width / 6.0) + linear;
      }
   }

   /**
    * get reads only the store, while contains also counts the cache, so the two can disagree for a
    * key held only in the cache.
    */
   @Override
   public final Descriptor get(DirectoryKey key) {
      return ((DescriptorStore)this.primary).get(key);
   }

   @Override
   public final boolean contains(DirectoryKey key) {
      return ((DescriptorStore)this.primary).contains(key) || ((DescriptorCache)this.secondary).contains(key);
   }

   @Override
   public final void removeListener(ListenerHandle listener) {
      ((DescriptorStore)this.primary).removeListener(listener);
      ((DescriptorCache)this.secondary).removeListener(listener);
   }

   /**
    * The cache receives every descriptor and the store only those whose key is active, which
    * matches what setActiveKeys copies from cache to store.
    */
   @Override
   public final void put(DirectoryKey key, Descriptor descriptor) {
      if (((Set)this.extra).contains(key)) {
         ((DescriptorStore)this.primary).put(key, descriptor);
      }

      ((DescriptorCache)this.secondary).put(key, descriptor);
   }

   /**
    * Builds the z1.o_2 from the general constructor's slots. request.getClass() throws
    * NullPointerException for a null request before anything is built. Every call makes a new
    * i2.o_2 over the context with fresh l2.k_2 defaults.
    */
   @Override
   public final s3.d k(v_2 request, Looper looper, c_2 callback, a_2 settings) {
      Context context = (Context)this.primary;
      l2.k_2 defaults = new l2.k_2();
      request.getClass();
      return new z1.o_2(context, request, new i2.o_2(context, defaults), (s3.j_2)this.secondary, settings.a, looper, callback, (z1.r_2)this.extra);
   }

   /**
    * Inverse of attachViewWithLayout. It translates the visible index and tells B, then passes 256
    * to a on the child's holder. If j() is true and o() false, the child counts as already
    * detached and the call throws. A null child, which getChildAt gives for -1, skips the holder
    * step.
    */
   public final void detachViewAt(int index) {
      index = this.toChildIndex(index);
      ((x0_2)this.secondary).B(index);
      RecyclerView recyclerView = ((i0)this.primary).a;
      View child = recyclerView.getChildAt(index);
      if (child != null) {
         g1_2 holder = RecyclerView.I(child);
         if (holder != null) {
            if (!holder.j() || holder.o()) {
               holder.a(256);
            } else {
               StringBuilder message = new StringBuilder();
               message.append("called detach on an already detached child ");
               message.append(holder);
               message.append(recyclerView.y());
               throw new IllegalArgumentException(message.toString());
            }
         }
      }

      RecyclerView.c(recyclerView, index);
   }

   /**
    * A non-null tag first deletes earlier rows with that tag, so each tag keeps only its newest
    * body. A null tag deletes nothing and is stored as NULL, so untagged uploads accumulate.
    */
   public final void enqueueBinaryUpload(String url, String apiKey, String tag, byte[] body) {
      SQLiteDatabase database = null;

      try {
         database = ((ChatDatabaseHelper)this.primary).getWritableDatabase();
         if (tag != null) {
            database.delete("upload_queue", "tag = ?", new String[]{tag});
            AppLogger.debug("UploadQueueManager", "Removed old queue entries for tag: " + tag);
         }

         ContentValues values = new ContentValues();
         values.put("url", url);
         values.put("api_key", apiKey);
         values.put("body", body);
         values.put("content_type", "application/octet-stream");
         // retries starts at 0 and next_attempt_ms at the enqueue time, so a new row's first
         // attempt time is never in the future.
         values.put("retries", 0);
         values.put("next_attempt_ms", System.currentTimeMillis());
         values.put("tag", tag);
         database.insert("upload_queue", (String)null, values);
         StringBuilder message = new StringBuilder();
         message.append("Enqueued binary upload to ");
         message.append(url);
         String tagSuffix;
         if (tag != null) {
            tagSuffix = " tag=" + tag;
         } else {
            tagSuffix = "";
         }

         message.append(tagSuffix);
         AppLogger.debug("UploadQueueManager", message.toString());
      } finally {
         // The database is closed even when a step throws, and such an exception leaves the method
         // before the worker start below.
         if (database != null && database.isOpen()) {
            database.close();
         }

      }

      // Start the queue worker only once
      if (((AtomicBoolean)this.extra).compareAndSet(false, true)) {
         // The worker receives this helper. Because the flag is set by compareAndSet, only one of
         // several racing first calls submits it.
         AppExecutors.getInstance().backgroundExecutor.execute(new DispatchRunnable(1, this));
      }
   }

   /**
    * Hidden views count only through toChildIndex. An out-of-range visible index gives -1, for
    * which getChildAt returns null.
    */
   public final View getViewAt(int index) {
      index = this.toChildIndex(index);
      return ((i0)this.primary).a.getChildAt(index);
   }

   /**
    * Child count minus the hidden list's size. This is accurate only while every hidden-list entry
    * is still a child and none appears twice.
    */
   public final int getVisibleCount() {
      return ((i0)this.primary).a.getChildCount() - ((ArrayList)this.extra).size();
   }

   /**
    * Hidden views stay children: they count toward getTotalChildCount but not getVisibleCount. The
    * holder's importance is saved in p, taking the pending q instead when q is not -1. It is then
    * set to 4, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, so accessibility skips the
    * view and its subtree.
    */
   public final void hideView(View view) {
      ((ArrayList)this.extra).add(view);
      i0 callback = (i0)this.primary;
      g1_2 holder = RecyclerView.I(view);
      if (holder != null) {
         View itemView = holder.a;
         RecyclerView recyclerView = callback.a;
         int pendingImportance = holder.q;
         if (pendingImportance != -1) {
            holder.p = pendingImportance;
         } else {
            WeakHashMap viewCompatMap = a0_2.a;
            holder.p = itemView.getImportantForAccessibility();
         }

         // When L() is true, the new value is parked in q and the holder queued in x0 instead of
         // touching the view; unhideView makes the same split.
         if (recyclerView.L()) {
            holder.q = 4;
            recyclerView.x0.add(holder);
         } else {
            WeakHashMap viewCompatMap = a0_2.a;
            itemView.setImportantForAccessibility(4);
         }
      }

   }

   /**
    * Decodes field after field into buffer. Each field's c goes through s7.k_2.a and is appended
    * when that returns non-null. When e is set, the pending value d is passed on as the next
    * field's leading text.
    */
   public final String decodeAll(StringBuilder buffer, int position) throws z6.e_2, z6.i {
      String remaining = null;

      while(true) {
         s7.i decoded = this.decodeField(position, remaining);
         String parsed = s7.k_2.a(decoded.c);
         if (parsed != null) {
            buffer.append(parsed);
         }

         if (decoded.e) {
            remaining = String.valueOf(decoded.d);
         } else {
            remaining = null;
         }

         int next = decoded.b;
         // A field that consumes no bits means no progress, so the loop ends instead of spinning
         // on the same position.
         if (position == next) {
            return buffer.toString();
         }

         position = next;
      }
   }

   /**
    * Decodes one field from position. The buffer is cleared and seeded with remaining, then each
    * pass of the do-loop decodes one block in the encoding held by state.d. It ends when a block
    * finishes a field or leaves the position where it started. Encoding changes persist in state
    * for the next call.
    */
   public final s7.i decodeField(int position, String remaining) throws z6.e_2 {
      g7.a_2 information = (g7.a_2)this.primary;
      b3.e_2 state = (b3.e_2)this.secondary;
      StringBuilder buffer = (StringBuilder)this.extra;
      buffer.setLength(0);
      if (remaining != null) {
         buffer.append(remaining);
      }

      state.a = position;
      j0_2 result;
      boolean finished;
      boolean positionChanged;
      int endPosition;
      do {
         int startPosition = state.a;
         s7.g_2 encoding = (s7.g_2)state.d;
         // Any encoding other than ALPHA or ISO_IEC_646 is handled as the numeric block.
         if (encoding != s7.g_2.ALPHA) {
            if (encoding != s7.g_2.ISO_IEC_646) {
               // Numeric block
               while(true) {
                  int current = state.a;
                  int size = information.d;
                  boolean stillNumeric;
                  // With at least 7 bits left, a numeric pair follows unless the next four bits
                  // are all zero. With 4 to 6 bits left the tail is always read as numeric, and
                  // with fewer it is not.
                  numericCheck: {
                     if (current + 7 <= size) {
                        for(int bit = current; bit < current + 3; ++bit) {
                           if (information.d(bit)) {
                              stillNumeric = true;
                              break numericCheck;
                           }
                        }

                        stillNumeric = information.d(current + 3);
                     } else {
                        stillNumeric = current + 4 <= size;
                     }
                  }

                  // In the non-numeric case, if at least one bit remains and every remaining bit
                  // among the next four is zero, the block latches to ALPHA and skips four bits.
                  // Otherwise nothing moves and the outer loop stops with no field.
                  if (!stillNumeric) {
                     positionChanged = true;
                     int latchStart = state.a;
                     boolean latchToAlpha = false;
                     if (latchStart + 1 <= information.d) {
                        latchToAlpha = true;

                        for(int i = 0; i < 4 && i + latchStart < information.d; ++i) {
                           if (information.d(i + latchStart)) {
                              latchToAlpha = false;
                              break;
                           }
                        }
                     }

                     if (latchToAlpha) {
                        state.d = s7.g_2.ALPHA;
                        state.a += 4;
                     }

                     result = new j0_2(null, false, 5);
                     break;
                  }

                  int numericStart = state.a;
                  int numericEnd = numericStart + 7;
                  s7.j_2 numeric;
                  // With fewer than 7 bits left, 4 bits are read and the position jumps to the
                  // end. 0 yields (10, 10) and any other v yields (v - 1, 10); for example, 6
                  // appends 5 and then ends the field.
                  if (numericEnd > information.d) {
                     int value = readBits(numericStart, 4, information);
                     if (value == 0) {
                        numeric = new s7.j_2(information.d, 10, 10);
                     } else {
                        numeric = new s7.j_2(information.d, value - 1, 10);
                     }
                  } else {
                     // Seven bits hold 8 + 11 * first + second, with each digit 0 to 10 and 10
                     // marking an end. Bits 0101011 are 43, minus 8 is 35, giving 3 and 2.
                     int value = readBits(numericStart, 7, information) - 8;
                     numeric = new s7.j_2(numericEnd, value / 11, value % 11);
                  }

                  int newPosition = numeric.b;
                  state.a = newPosition;
                  int firstDigit = numeric.c;
                  int secondDigit = numeric.d;
                  // A leading 10 ends the field. A second digit other than 10 travels with it, and
                  // decodeAll turns it into the next field's leading text.
                  if (firstDigit == 10) {
                     s7.i decoded;
                     if (secondDigit == 10) {
                        decoded = new s7.i(newPosition, buffer.toString());
                     } else {
                        decoded = new s7.i(newPosition, secondDigit, buffer.toString());
                     }

                     positionChanged = true;
                     result = new j0_2(decoded, true, 5);
                     break;
                  }

                  buffer.append(firstDigit);
                  // A trailing 10 after a real digit ends the field, keeping that digit.
                  if (secondDigit != 10) {
                     buffer.append(secondDigit);
                     continue;
                  }

                  s7.i decoded = new s7.i(state.a, buffer.toString());
                  positionChanged = true;
                  result = new j0_2(decoded, true, 5);
                  break;
               }

               finished = result.d;
            } else {
               // ISO/IEC 646 block
               while(true) {
                  int current = state.a;
                  isoChar: {
                     // A character is present when 5 bits read 5 to 15, 7 bits read 64 to 115, or
                     // 8 bits read 232 to 252. Anything else, or too few bits, falls through to
                     // the latch checks.
                     if (current + 5 <= information.d) {
                        int fiveBits = readBits(current, 5, information);
                        if (fiveBits < 5 || fiveBits >= 16) {
                           if (current + 7 > information.d) {
                              break isoChar;
                           }

                           int sevenBits = readBits(current, 7, information);
                           if (sevenBits < 64 || sevenBits >= 116) {
                              if (current + 8 > information.d) {
                                 break isoChar;
                              }

                              int eightBits = readBits(current, 8, information);
                              if (eightBits < 232 || eightBits >= 253) {
                                 break isoChar;
                              }
                           }
                        }

                        int charStart = state.a;
                        int value = readBits(charStart, 5, information);
                        s7.h decodedChar;
                        // Value 15 stands for '$', which ends the field instead of being appended;
                        // 5 to 14 plus 43 give '0' to '9'.
                        if (value == 15) {
                           decodedChar = new s7.h('$', charStart + 5);
                        } else if (value >= 5 && value < 15) {
                           decodedChar = new s7.h((char)(value + 43), charStart + 5);
                        } else {
                           int sevenBitValue = readBits(charStart, 7, information);
                           // 64 to 89 become 'A' to 'Z', and 90 to 115 become 'a' to 'z'.
                           if (sevenBitValue >= 64 && sevenBitValue < 90) {
                              decodedChar = new s7.h((char)(sevenBitValue + 1), charStart + 7);
                           } else if (sevenBitValue >= 90 && sevenBitValue < 116) {
                              decodedChar = new s7.h((char)(sevenBitValue + 7), charStart + 7);
                           } else {
                              int code;
                              // The 8-bit values 232 to 252 map one to one onto ASCII punctuation,
                              // with 252 giving a space.
                              switch(readBits(charStart, 8, information)) {
                              case 232:
                                 code = 33;
                                 break;
                              case 233:
                                 code = 34;
                                 break;
                              case 234:
                                 code = 37;
                                 break;
                              case 235:
                                 code = 38;
                                 break;
                              case 236:
                                 code = 39;
                                 break;
                              case 237:
                                 code = 40;
                                 break;
                              case 238:
                                 code = 41;
                                 break;
                              case 239:
                                 code = 42;
                                 break;
                              case 240:
                                 code = 43;
                                 break;
                              case 241:
                                 code = 44;
                                 break;
                              case 242:
                                 code = 45;
                                 break;
                              case 243:
                                 code = 46;
                                 break;
                              case 244:
                                 code = 47;
                                 break;
                              case 245:
                                 code = 58;
                                 break;
                              case 246:
                                 code = 59;
                                 break;
                              case 247:
                                 code = 60;
                                 break;
                              case 248:
                                 code = 61;
                                 break;
                              case 249:
                                 code = 62;
                                 break;
                              case 250:
                                 code = 63;
                                 break;
                              case 251:
                                 code = 95;
                                 break;
                              case 252:
                                 code = 32;
                                 break;
                              default:
                                 throw z6.e_2.a();
                              }

                              decodedChar = new s7.h((char)code, charStart + 8);
                           }
                        }

                        // Advances past the character by 5, 7 or 8 bits, depending on the form
                        // read.
                        int charEnd = state.a = decodedChar.b;
                        char symbol = decodedChar.c;
                        if (symbol == '$') {
                           s7.i decoded = new s7.i(charEnd, buffer.toString());
                           result = new j0_2(decoded, true, 5);
                           break;
                        }

                        buffer.append(symbol);
                        continue;
                     }
                  }

                  // Three zero bits latch to NUMERIC and are skipped. Otherwise a 00100 pattern
                  // found by isValidAlphaStart latches to ALPHA, skipping five bits or jumping to
                  // the end. If neither applies, nothing moves and the outer loop ends.
                  int latchStart = state.a;
                  int latchEnd = latchStart + 3;
                  latchCheck: {
                     if (latchEnd <= information.d) {
                        int bit = latchStart;

                        while(true) {
                           if (bit >= latchEnd) {
                              state.a += 3;
                              state.d = s7.g_2.NUMERIC;
                              break latchCheck;
                           }

                           if (information.d(bit)) {
                              break;
                           }

                           ++bit;
                        }
                     }

                     if (this.isValidAlphaStart(state.a)) {
                        int alphaStart = state.a;
                        int size = information.d;
                        if (alphaStart + 5 < size) {
                           state.a = alphaStart + 5;
                        } else {
                           state.a = size;
                        }

                        state.d = s7.g_2.ALPHA;
                     }
                  }

                  result = new j0_2(null, false, 5);
                  break;
               }

               finished = result.d;
               positionChanged = true;
            }
         } else {
            // Alphanumeric block
            while(true) {
               // A character is present when 5 bits read 5 to 15 or 6 bits read 16 to 62;
               // otherwise the latch checks below run.
               int current = state.a;
               alphaChar: {
                  if (current + 5 <= information.d) {
                     int fiveBits = readBits(current, 5, information);
                     if (fiveBits < 5 || fiveBits >= 16) {
                        if (current + 6 > information.d) {
                           break alphaChar;
                        }

                        int sixBits = readBits(current, 6, information);
                        if (sixBits < 16 || sixBits >= 63) {
                           break alphaChar;
                        }
                     }

                     int charStart = state.a;
                     int value = readBits(charStart, 5, information);
                     s7.h decodedChar;
                     if (value == 15) {
                        decodedChar = new s7.h('$', charStart + 5);
                     } else if (value >= 5 && value < 15) {
                        decodedChar = new s7.h((char)(value + 43), charStart + 5);
                     } else {
                        int sixBitValue = readBits(charStart, 6, information);
                        // Six-bit values 32 to 57 plus 33 give 'A' to 'Z', and 58 to 62 give '*',
                        // ',', '-', '.' and '/'.
                        if (sixBitValue >= 32 && sixBitValue < 58) {
                           decodedChar = new s7.h((char)(sixBitValue + 33), charStart + 6);
                        } else {
                           int code;
                           switch(sixBitValue) {
                           case 58:
                              code = 42;
                              break;
                           case 59:
                              code = 44;
                              break;
                           case 60:
                              code = 45;
                              break;
                           case 61:
                              code = 46;
                              break;
                           case 62:
                              code = 47;
                              break;
                           default:
                              throw new IllegalStateException("Decoding invalid alphanumeric value: ".concat(String.valueOf(sixBitValue)));
                           }

                           decodedChar = new s7.h((char)code, charStart + 6);
                        }
                     }

                     int charEnd = state.a = decodedChar.b;
                     char symbol = decodedChar.c;
                     if (symbol == '$') {
                        s7.i decoded = new s7.i(charEnd, buffer.toString());
                        result = new j0_2(decoded, true, 5);
                        break;
                     }

                     buffer.append(symbol);
                     continue;
                  }
               }

               // Same latches as the ISO block, except that here the 00100 pattern switches to
               // ISO_IEC_646.
               int latchStart = state.a;
               int latchEnd = latchStart + 3;
               latchCheck: {
                  if (latchEnd <= information.d) {
                     int bit = latchStart;

                     while(true) {
                        if (bit >= latchEnd) {
                           state.a += 3;
                           state.d = s7.g_2.NUMERIC;
                           break latchCheck;
                        }

                        if (information.d(bit)) {
                           break;
                        }

                        ++bit;
                     }
                  }

                  if (this.isValidAlphaStart(state.a)) {
                     int isoStart = state.a;
                     int size = information.d;
                     if (isoStart + 5 < size) {
                        state.a = isoStart + 5;
                     } else {
                        state.a = size;
                     }

                     state.d = s7.g_2.ISO_IEC_646;
                  }
               }

               result = new j0_2(null, false, 5);
               break;
            }

            finished = result.d;
            positionChanged = true;
         }

         // Each block sets positionChanged, but it is cleared when state.a did not move. The loop
         // therefore repeats only while a block advances without finishing a field.
         endPosition = state.a;
         if (startPosition == endPosition) {
            positionChanged = false;
         }
      } while((positionChanged || finished) && !finished);

      // result.g holds the field a block finished, if any. When that field carries a pending digit
      // (e), the returned field keeps d; otherwise it holds only the end position and text.
      s7.i decoded = (s7.i)result.g;
      if (decoded != null && decoded.e) {
         return new s7.i(endPosition, decoded.d, buffer.toString());
      } else {
         return new s7.i(endPosition, buffer.toString());
      }
   }

   /**
    * Sends one POST with the given content type, the API key header, secondary as User-Agent and a
    * protocol header of 4, and returns the HTTP status. Any exception returns -1 instead, whether
    * from a malformed URL, the 5000 ms connect or read timeouts, or the write.
    */
   public final int sendPost(String url, String apiKey, String contentType, byte[] body) {
      HttpURLConnection connection = null;

      int responseCode;
      try {
         URL target = new URL(url);
         connection = (HttpURLConnection)target.openConnection();
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", contentType);
         connection.setRequestProperty("X-Api-Key", apiKey);
         connection.setRequestProperty("User-Agent", (String)this.secondary);
         connection.setRequestProperty("X-Paiesque-Protocol", String.valueOf(4));
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         OutputStream output = connection.getOutputStream();
         output.write(body);
         output.flush();
         output.close();
         responseCode = connection.getResponseCode();
      } catch (Exception e) {
         responseCode = -1;
         return responseCode;
      } finally {
         // The connection is disconnected on both the success path and the -1 path.
         if (connection != null) {
            connection.disconnect();
         }

      }

      return responseCode;
   }

   @Override
   public final String toString() {
      // Only the child-manager form gets a custom text: secondary's toString plus the hidden
      // list's size.
      switch(this.kind) {
      case 16:
         StringBuilder text = new StringBuilder();
         text.append(((x0_2)this.secondary).toString());
         text.append(", hidden list:");
         text.append(((ArrayList)this.extra).size());
         return text.toString();
      default:
         return super.toString();
      }
   }

   /**
    * Binds workSpecId as the only argument and calls assertNotMainThread before querying. It
    * returns distinct tags in cursor order, or an empty list when none match. The finally block
    * closes the cursor and calls i() on the query even if reading throws.
    */
   public final ArrayList getTagsByWorkSpecId(String workSpecId) {
      r_2 query = r_2.d(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?");
      query.f(1, workSpecId);
      WorkDatabase_Impl database = (WorkDatabase_Impl)this.primary;
      database.assertNotMainThread();
      Cursor cursor = database.query(query);

      ArrayList tags;
      try {
         tags = new ArrayList(cursor.getCount());

         while(cursor.moveToNext()) {
            tags.add(cursor.getString(0));
         }
      } finally {
         cursor.close();
         query.i();
      }

      return tags;
   }

   /**
    * Counts hidden children too, unlike getVisibleCount.
    */
   public final int getTotalChildCount() {
      return ((i0)this.primary).a.getChildCount();
   }

   /**
    * Takes a raw child position with no toChildIndex translation, so hidden children are
    * reachable.
    */
   public final View getRawChildAt(int index) {
      return ((i0)this.primary).a.getChildAt(index);
   }

   /**
    * A negative row wraps to the bottom and moves the column by 4 - ((numRows + 4) & 7). A
    * negative column wraps to the right and moves the row by 4 - ((numColumns + 4) & 7). For
    * example, numRows 14 gives 18 & 7 = 2, so row -1 becomes 13 and the column grows by 2. The
    * result is primary's b at the final position, after f is called on secondary there.
    */
   public final boolean isDarkModule(int row, int column, int numRows, int numColumns) {
      if (row < 0) {
         row += numRows;
         column += 4 - (numRows + 4 & 7);
      }

      if (column < 0) {
         column += numColumns;
         row += 4 - (numColumns + 4 & 7);
      }

      ((g7.b_2)this.secondary).f(column, row);
      return ((g7.b_2)this.primary).b(column, row);
   }

   /**
    * True when the next bits read 0, 0, 1, 0, 0. Bits past the end count as matching once at least
    * one bit remains, so with only 00 left the result is true, while no bits at all give false.
    */
   public final boolean isValidAlphaStart(int position) {
      g7.a_2 information = (g7.a_2)this.primary;
      if (position + 1 > information.d) {
         return false;
      } else {
         for(int offset = 0; offset < 5; ++offset) {
            if (offset + position >= information.d) {
               return true;
            }

            if (offset == 2) {
               if (!information.d(position + 2)) {
                  return false;
               }
            } else if (information.d(offset + position)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Packs eight positions into 0 to 255, with the first read in the top bit: (row-2, col-2),
    * (row-2, col-1), (row-1, col-2), (row-1, col-1), (row-1, col), (row, col-2), (row, col-1),
    * (row, col). Only (row, col) true gives 1, and only the first gives 128. Each read also goes
    * through isDarkModule's wrapping.
    */
   public final int readNeighborBits(int row, int column, int numRows, int numColumns) {
      int upperRow = row - 2;
      int leftColumn = column - 2;
      int bits = (this.isDarkModule(upperRow, leftColumn, numRows, numColumns) ? 1 : 0) << 1;
      int middleColumn = column - 1;
      if (this.isDarkModule(upperRow, middleColumn, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      int middleRow = row - 1;
      if (this.isDarkModule(middleRow, leftColumn, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      if (this.isDarkModule(middleRow, middleColumn, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      if (this.isDarkModule(middleRow, column, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      if (this.isDarkModule(row, leftColumn, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      if (this.isDarkModule(row, middleColumn, numRows, numColumns)) {
         bits |= 1;
      }

      bits <<= 1;
      if (this.isDarkModule(row, column, numRows, numColumns)) {
         return bits | 1;
      }

      return bits;
   }

   /**
    * Inserts one entry per tag, each in its own transaction, so an exception partway leaves the
    * earlier tags committed; an empty set does nothing.
    */
   public final void replaceTags(String id, Set tags) {
      s8.i.e("id", id);
      s8.i.e("tags", tags);

      for (String tag : (Set<String>)tags) {
         WorkTagEntry entry = new WorkTagEntry(tag, id);
         WorkDatabase_Impl database = (WorkDatabase_Impl)this.primary;
         database.assertNotMainThread();
         database.beginTransaction();

         try {
            ((ChartRenderer)this.secondary).insert(entry);
            database.setTransactionSuccessful();
         } finally {
            database.endTransaction();
         }
      }

   }

   /**
    * Walks forward from offset = index. Each step works out index - (offset - w(offset)) and jumps
    * by that amount; when that is zero, it moves past positions where y is true and returns. A
    * negative index, or running off the child count, gives -1. If w returned 0 everywhere and y
    * were false, index itself would come back at once.
    */
   public final int toChildIndex(int index) {
      x0_2 bucket = (x0_2)this.secondary;
      if (index < 0) {
         return -1;
      } else {
         int childCount = ((i0)this.primary).a.getChildCount();

         for(int offset = index; offset < childCount; offset += index - (offset - bucket.w(offset))) {
            if (index - (offset - bucket.w(offset)) == 0) {
               while(bucket.y(offset)) {
                  ++offset;
               }

               return offset;
            }
         }

         return -1;
      }
   }

   /**
    * Does nothing unless the view is in the hidden list. ArrayList.remove drops only the first
    * occurrence, so a view hidden twice needs two calls. The importance saved in p is restored to
    * the view, or parked in q with the holder queued when L() is true, and p is then reset to 0.
    */
   public final void unhideView(View view) {
      if (((ArrayList)this.extra).remove(view)) {
         i0 callback = (i0)this.primary;
         g1_2 holder = RecyclerView.I(view);
         if (holder != null) {
            RecyclerView recyclerView = callback.a;
            int savedImportance = holder.p;
            if (recyclerView.L()) {
               holder.q = savedImportance;
               recyclerView.x0.add(holder);
            } else {
               View itemView = holder.a;
               WeakHashMap viewCompatMap = a0_2.a;
               itemView.setImportantForAccessibility(savedImportance);
            }

            holder.p = 0;
         }
      }

   }

   /**
    * Writes into the caller's texts array stored by the activity form; an empty array throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void setFirstString(String value) {
      ((String[])this.secondary)[0] = value;
   }
}
