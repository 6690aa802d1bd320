package app.runnables;

import android.media.MediaCodecInfo;
import android.util.Pair;
import android.util.Range;
import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.codec.BleHeartRateManager;
import app.codec.CodecScorer;
import app.codec.TickDeliveryTask;

import app.collect.SortOrder;

import app.common.Checks;
import app.common.ListenerBroadcaster;
import app.common.MarkerStyle;

import app.core.ContentHelper;

import app.media.ColorInfo;
import app.media.ModeSelector;
import app.media.TrimpState;
import app.media.UploadTask;

import app.playback.HeartRateDataConverter;

import app.task.DatabaseProvider;
import app.task.GattSession;
import app.task.Guards;
import app.task.LactateCurve;
import app.task.QueuedEntry;
import app.task.RepositoryHolder;
import app.task.ScanTask;

import app.view.TrimpUiUpdate;

/** Callback shared by several call sites; {@code kind} selects what {@link #invoke} does. */
public final class MultiTypeCallback implements TrimpUiUpdate, GattSession, ListenerBroadcaster, CodecScorer {
    public final Object target;
    public final int index;
    public final int kind;

    public MultiTypeCallback(int index, int kind, Object target) {
      super();
      this.kind = kind;
      this.target = target;
      this.index = index;
    }

    @Override
    public void submit(LactateCurve lactateCurve, UploadTask uploadTask, long lifeSignConnectDelay) {
      // Here target must be a TickDeliveryTask and index selects the provider entry.
      TickDeliveryTask task = (TickDeliveryTask)this.target;
      int entryIndex = this.index;
      Guards.verify();
      DatabaseProvider provider = task.provider;
      provider.getClass();
      ColorInfo colorInfo = task.colorInfo;
      // The entry checks, the ColorInfo latch and the queueing share the provider lock, so
      // concurrent submits to one provider cannot interleave.
      synchronized(provider) {
         // index must address an existing entry, and that entry must not be closed.
         Checks.check(MarkerStyle.contains(provider.entries, entryIndex));
         RepositoryHolder holder = (RepositoryHolder)provider.entries.get(entryIndex);
         Checks.check(!holder.closed);
         ColorInfo defaultColorInfo = ColorInfo.DEFAULT;
         // The first submission fixes the provider's ColorInfo; every later one must be equal to
         // it.
         if (provider.colorInfo == null) {
            provider.colorInfo = colorInfo;
         }
         Checks.checkWithMessage("Mixing different ColorInfos is not supported.", provider.colorInfo.equals(colorInfo));

         provider.config.getClass();
         Float one = 1.0F;
         Float zero = 0.0F;
         Pair first = Pair.create(zero, zero);
         Pair second = Pair.create(zero, zero);
         Pair third = Pair.create(one, one);
         ContentHelper helper = new ContentHelper(first, second, third, 3);

         QueuedEntry entry = new QueuedEntry(lactateCurve, uploadTask, lifeSignConnectDelay, helper);
         holder.items.add(entry);
         // The active entry is flushed at once; any other entry is scheduled instead.
         if (entryIndex == provider.activeIndex) {
            provider.flush();
         } else {
            provider.schedule(holder);
         }

         // A ScanTask is posted after every submission, whichever branch ran.
         provider.executor.post(new ScanTask(provider, 0));
      }
   }

    @Override
    public boolean perform(View v) {
      ((SideSheetBehavior)this.target).v(this.index);
      return true;
   }

    @Override
    public void invoke(Object listener) {
      // Kind 2 delivers the converter's payload with index; every other kind treats target as a
      // ModeSelector.
      switch (this.kind) {
         case 2:
            HeartRateDataConverter converter = (HeartRateDataConverter)this.target;
            ((TrimpState)listener).onPayload(converter.payload, this.index);
            break;
         default:
            ModeSelector selector = (ModeSelector)this.target;
            int position = this.index;
            ((TrimpState)listener).onMode(selector, position);
      }
   }

    @Override
    public int score(MediaCodecInfo codec) {
      String mimeType = (String)this.target;
      SortOrder order = BleHeartRateManager.ordering;
      // getVideoCapabilities is null for non-video types, so mimeType must name a video type.
      Range<Integer> bitrateRange = codec.getCapabilitiesForType(mimeType).getVideoCapabilities().getBitrateRange();
      int bitrate = this.index;
      // The score is the distance from the requested bitrate to the nearest supported one, 0 when
      // inside the range; e.g. range 1000..5000 with 8000 scores 3000.
      return Math.abs(bitrateRange.clamp(Integer.valueOf(bitrate)).intValue() - bitrate);
   }
}
