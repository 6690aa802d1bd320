/*
 * Receives ACTION_SEND or ACTION_SEND_MULTIPLE shares and collects their stream uris into
 * pendingUris and any EXTRA_TEXT into sharedText. When both are empty the screen finishes.
 * Otherwise a background DispatchRunnable starts the work. processSharedUris handles one uri per
 * call through ActionTask and ReadingStreamTask. When index passes the end, it shows a dialog that
 * lists the prepared attachments, offers a caption field, and sends or cancels.
 */
package org.cydarel.paiesque.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.emoji2.text.n_2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.dispatch.CancelActionListener;

import androidx.appcompat.app.AppCompatActivity;

import app.trends.ReadingStreamTask;
import app.trends.ActionTask;

import java.util.ArrayList;

import app.device.ChoiceClickListener;

import app.dispatch2.DispatchRunnable;

import app.chat.ChatMessage;
import app.chat.MessageAdapter;

import app.analysis.DialogClickListener;

import screens.ScreenScaffold;

import app.concurrent.AppExecutors;

public final class ShareIntoActivity extends AppCompatActivity {
	public static final int NO_OPTIONS = 0;
	/** The same shrinker-left constant under the name other screens read it by. */
	public static final int initialMode = NO_OPTIONS;
	/**
	 * Filled only in onCreate from the incoming intent, in the order the sender gave.
	 */
	public final ArrayList pendingUris = new ArrayList();
	/**
	 * Starts empty, not null, so the isEmpty checks work when no text was shared.
	 */
	public String sharedText = "";
	public n_2 viewFactory;
	public LinearLayout contentLayout;

	/** Prepares the shared uris one after another; then asks for a caption and sends. */
	public void processSharedUris(final int index, final ArrayList results, final String groupName, final String conversationKind) {
		final ArrayList pending = pendingUris;
		// With two uris, calls with index 0 or 1 prepare that uri, and index 2 shows the send
		// dialog.
		if (index >= pending.size()) {
			// Nothing was prepared and there is no text, so there is nothing to send.
			if (results.isEmpty() && sharedText.isEmpty()) {
				finish();
				return;
			}
			final LinearLayout box = viewFactory.f();
			box.setPadding(viewFactory.g(20), viewFactory.g(8), viewFactory.g(20), 0);
			for (final ChatMessage offer : (ArrayList<ChatMessage>) results) {
				// The " · tap to load" hint makes no sense before sending, so it is removed. The
				// size is appended, giving one line per attachment.
				box.addView(viewFactory.b(MessageAdapter.describeAttachment(offer).replace(" · tap to load", "") + " · " + MessageAdapter.formatSize(offer.size)));
			}
			// The field is titled "Message" when only text is being shared, and "Add a caption"
			// when there are attachments.
			final TextView caption = viewFactory.s(box, results.isEmpty() ? "Message" : "Add a caption", false);
			caption.setText(sharedText);
			final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
			builder.setTitle("Send");
			builder.setView(box);
			builder.setPositiveButton("Send", new ChoiceClickListener(this, caption, results, groupName, conversationKind, 4));
			// Cancel passes the results to DialogClickListener. Back or a tap outside goes through
			// the separate cancel listener.
			builder.setNegativeButton("Cancel", new DialogClickListener(this, 7, results));
			builder.setOnCancelListener(new CancelActionListener(2, this));
			builder.show();
			return;
		}
		final ReadingStreamTask task = new ReadingStreamTask(this, results, index, groupName, conversationKind);
		// The ReadingStreamTask carries the results list and the index, so the next step knows
		// where the sequence stands.
		AppExecutors.get().background.execute(new ActionTask(getApplicationContext(), (Uri) pending.get(index), new Handler(Looper.getMainLooper()), task, 13));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewFactory = new n_2(this, '\0');
		final ScrollView scroll = new ScrollView(this);
		contentLayout = viewFactory.f();
		contentLayout.setPadding(viewFactory.g(16), viewFactory.g(8), viewFactory.g(16), viewFactory.g(32));
		scroll.addView(contentLayout);

		ScreenScaffold.setContent(this, scroll, "Send to a chat");

		final Intent caught = getIntent();
		final String currentAction = caught.getAction();
		// Any other action adds no uris, and only EXTRA_TEXT is read.
		final boolean isSingleShare = Intent.ACTION_SEND.equals(currentAction);
		final ArrayList uris = pendingUris;
		if (isSingleShare) {
			final Uri single = caught.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
			// A missing stream extra is skipped, not added as null.
			if (single != null) uris.add(single);

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(currentAction)) {
			final ArrayList several = caught.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
			if (several != null) uris.addAll(several);
		}

		// Text is read for either action, so a share can carry text alone or text together with
		// files.
		final CharSequence typedText = caught.getCharSequenceExtra(Intent.EXTRA_TEXT);

		if (typedText != null) sharedText = typedText.toString();

		// The work is started only when there is a uri or some text; otherwise the screen closes.
		if (uris.isEmpty() && sharedText.isEmpty()) finish();

		else AppExecutors.get().background.execute(new DispatchRunnable(24, this));
	}
}
