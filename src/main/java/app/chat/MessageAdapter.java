/*
 * RecyclerView adapter for one conversation. items holds ChatMessage2 rows, and each row binds to
 * a sent or received bubble picked by isMine. Binding fills the header, body and time, then
 * rebuilds the attachment column from scratch. Each attachment becomes a vertical block with an
 * optional thumbnail, a caption from describeAttachment and an optional error line, and a tap on
 * the block goes to ActionClickListener. Thumbnails are loaded on the background executor by
 * SaveNameTask mode 4.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.chart.ActionClickListener;
import app.concurrent.AppExecutors;
import app.text.NameFormatter;
import app.tasks.SaveNameTask;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.chat.ChatActivity;
import androidx.recyclerview.widget.RecyclerView;

public final class MessageAdapter extends RecyclerView.Adapter {
    public final ChatActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rows in display order, indexed by adapter position.
     */
    public final ArrayList items = new ArrayList();

    public MessageAdapter(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 inflates the sent layout, and any other value, including 2, inflates the
        // received one.
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.item_chat_message_sent : R.layout.item_chat_message_received, parent, false));
    }

    @Override
    public final int getItemViewType(int position) {
        // isMine true maps to view type 1 (sent layout), and false to 2.
        return ((ChatMessage2) this.items.get(position)).isMine ? 1 : 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        ChatMessage2 chatMessage2 = (ChatMessage2) this.items.get(position);
        View itemView = messageViewHolder.itemView;
        View bubble = messageViewHolder.bubble;
        ViewGroup viewGroup = messageViewHolder.attachments;
        TextView textView = messageViewHolder.header;
        TextView textView2 = messageViewHolder.body;
        Context context = itemView.getContext();
        // The sender header shows only on received rows whose conv is "g".
        boolean showHeader = !chatMessage2.isMine && "g".equals(chatMessage2.conv);
        // 0 and 8 are View.VISIBLE and View.GONE. GONE takes the header out of the layout instead
        // of leaving a blank gap.
        textView.setVisibility(showHeader ? 0 : 8);
        textView.setText(NameFormatter.format(chatMessage2.senderName, chatMessage2.senderId));
        String text = chatMessage2.text;
        boolean hasBody = text != null && !text.isEmpty();
        // A message with only attachments hides the body completely.
        textView2.setVisibility(hasBody ? 0 : 8);
        textView2.setText(chatMessage2.text);
        // The arguments 3, 3 are DateFormat.SHORT for both date and time, in the device locale.
        String format = DateFormat.getDateTimeInstance(3, 3, Locale.getDefault()).format(new Date(chatMessage2.time));
        // Status suffixes apply only to sent rows: state 1 is pending and state 2 failed.
        if (chatMessage2.isMine && chatMessage2.state == 1) {
            format = format + " \u00b7 Sending\u2026";
        } else if (chatMessage2.isMine && chatMessage2.state == 2) {
            format = format + " \u00b7 Not sent, tap to retry";
        }
        messageViewHolder.time.setText(format);
        // A recycled holder still holds the previous row's attachment views, so they are cleared
        // before this row's are added.
        viewGroup.removeAllViews();
        Iterator it = chatMessage2.attachments.iterator();
        while (it.hasNext()) {
            ChatMessage chatMessage = (ChatMessage) it.next();
            // The attachment text copies the body's current color so it matches the sent or
            // received bubble.
            int currentTextColor = textView2.getCurrentTextColor();
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(1);
            // Bottom padding of 4 dp, converted to pixels. Density 2.0 gives 8 px.
            linearLayout.setPadding(0, 0, 0, Math.round(4 * context.getResources().getDisplayMetrics().density));
            if ("image".equals(chatMessage.kind) || "video".equals(chatMessage.kind)) {
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                // The thumbnail is capped at 240 dp in each direction, and adjustViewBounds keeps
                // its aspect ratio.
                imageView.setMaxWidth(Math.round(context.getResources().getDisplayMetrics().density * 240));
                imageView.setMaxHeight(Math.round(context.getResources().getDisplayMetrics().density * 240));
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                imageView.setContentDescription("image".equals(chatMessage.kind) ? "Photo" : "Video");
                linearLayout.addView(imageView);
                String thumbPath = chatMessage.thumbPath;
                if (thumbPath == null) {
                    thumbPath = null;
                }
                // The tag lets the background loader check the view still shows this thumbnail.
                imageView.setTag(thumbPath);
                if (thumbPath == null) {
                    // Without a thumbnail the image is hidden, but the caption below still shows.
                    imageView.setVisibility(8);
                } else {
                    AppExecutors.getInstance().background.execute(new SaveNameTask(this, thumbPath, imageView, 4));
                }
            }
            TextView textView3 = new TextView(context);
            textView3.setTextSize(2, 14.0f);
            textView3.setTextColor(currentTextColor);
            textView3.setText(describeAttachment(chatMessage));
            linearLayout.addView(textView3);
            if (chatMessage.error != null && !chatMessage.error.isEmpty()) {
                TextView textView4 = new TextView(context);
                textView4.setTextSize(2, 14.0f);
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.colorError, typedValue, true);
                textView4.setTextColor(typedValue.data);
                textView4.setText(chatMessage.error);
                linearLayout.addView(textView4);
            }
            // Each attachment block takes its own taps, separate from the bubble's retry click.
            linearLayout.setOnClickListener(new ActionClickListener(this, chatMessage2, chatMessage));
            viewGroup.addView(linearLayout);
        }
        bubble.setOnLongClickListener(new ChatLongClickListener(this, 0, chatMessage2));
        // Only failed rows (state 2) get tap-to-retry. Other rows set null to drop a listener left
        // from recycling.
        bubble.setOnClickListener(chatMessage2.state == 2 ? new ActionClickListener(this, 10, chatMessage2) : null);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Sizes under 1 MiB show whole KB with a floor of 1, so 500 and 1536 bytes both show "1 KB".
     * From 1048576 bytes up it shows MB with one decimal, so 1572864 shows "1.5 MB". Both units
     * are 1024-based.
     */
    public static String formatSize(long size) {
        if (size < 1024 * 1024) {
            return Math.max(1, size / 1024) + " KB";
        }
        return String.format(Locale.getDefault(), "%.1f MB", Double.valueOf(size / 1048576.0d));
    }

    /**
     * Builds the caption from kind, state and localPath. For files, state 1 adds "loading…" and a
     * null localPath adds "tap to load".
     */
    public static String describeAttachment(ChatMessage at) {
        boolean v;
        String size = formatSize(at.size);
        if ("image".equals(at.kind)) v = true;
        else if ("video".equals(at.kind)) v = false;
        else return "File: " + at.name + " (" + size + ")" + (at.state == 1 ? " · loading…" : at.localPath == null ? " · tap to load" : "");
        // A photo shows a bare "Photo" in state 2 or once localPath is set. The size shows only
        // while the photo still has to be loaded.
        if (v && (at.state == 2 || at.localPath != null)) return "Photo";
        if (v) {
            if (at.state == 1) return "Photo · loading…";
            return "Photo · " + size + " · tap to load";
        }
        String dur = "";
        // Duration shows as m:ss, so 125000 ms gives " 2:05". Minutes are not folded into hours.
        if (at.durationMs > 0) {
            long s = at.durationMs / 1000;
            dur = " " + String.format(Locale.getDefault(), "%d:%02d", s / 60, s % 60);
        }
        // Unlike photos, videos in state 2 go on to the localPath checks.
        if (at.state == 1) return "▶ Video" + dur + " · loading…";
        if (at.localPath != null) return "▶ Video" + dur;
        return "▶ Video" + dur + " · " + size + " · tap to load";
    }
}
