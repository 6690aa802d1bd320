/*
 * Click handler for the media viewer; the type code picks the effect. Code 0 closes the viewer.
 * Code 1 offers the attachment in a share chooser. Code 2 hands it to BackgroundTask with code 24
 * on the shared executor. Any other code tries to open it in another app. Every code except 0 does
 * nothing when the activity has no attachment.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.analysis.BackgroundTask;
import app.concurrent.AppExecutors;

import org.cydarel.paiesque.chat.MediaViewerActivity;

public final class MediaViewerClickListener implements View.OnClickListener {
    public final int type;
    public final MediaViewerActivity activity;

    public MediaViewerClickListener(MediaViewerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                activity.finish();
                break;

            case 1:
                if (activity.attachment != null) {
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read
                    // the attachment's content URI.
                    Intent share = new Intent("android.intent.action.SEND")
                            .setType(activity.attachment.mime)
                            .putExtra("android.intent.extra.STREAM", activity.getAttachmentUri())
                            .addFlags(1);
                    activity.startActivity(Intent.createChooser(share, "Share"));
                }
                break;

            case 2: {
                ChatMessage attachment = activity.attachment;
                if (attachment != null) {
                    AppExecutors.get().executor.execute(new BackgroundTask(
                            activity,
                            24,
                            attachment
                    ));
                }
                break;
            }

            default:
                if (activity.attachment != null) {
                    // Uses the same read grant as sharing, with the attachment's MIME type so a
                    // matching viewer app is chosen.
                    Intent open = new Intent("android.intent.action.VIEW")
                            .setDataAndType(activity.getAttachmentUri(), activity.attachment.mime)
                            .addFlags(1);
                    try {
                        activity.startActivity(open);
                    } catch (ActivityNotFoundException e) {
                        // Thrown when no app handles VIEW for this type. The user then gets a
                        // toast with duration 1 (LENGTH_LONG) instead of a crash.
                        Toast.makeText(activity,
                                "No app on this phone opens this type of file. Use Share or Save.",
                                1).show();
                    }
                }
                break;
        }
    }
}
