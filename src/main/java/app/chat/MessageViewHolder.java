/*
 * Caches the views of one chat message row so binding doesn't search the view tree each time. Both
 * the sent and received layouts must define msg_bubble, msg_header, msg_attachments, msg_body and
 * msg_time, and msg_attachments must be a LinearLayout for the cast to succeed.
 */
package app.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydarel.paiesque.R;
import androidx.recyclerview.widget.RecyclerView;

public final class MessageViewHolder extends RecyclerView.ViewHolder {
    public final View bubble;
    public final LinearLayout attachments;
    public final TextView header;
    public final TextView body;
    public final TextView time;

    public MessageViewHolder(View itemView) {
        super(itemView);
        this.bubble = itemView.findViewById(R.id.msg_bubble);
        this.header = (TextView) itemView.findViewById(R.id.msg_header);
        this.attachments = (LinearLayout) itemView.findViewById(R.id.msg_attachments);
        this.body = (TextView) itemView.findViewById(R.id.msg_body);
        this.time = (TextView) itemView.findViewById(R.id.msg_time);
    }
}
