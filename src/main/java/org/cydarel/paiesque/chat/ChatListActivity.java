/*
 * Lists chats as cards and offers a join-group dialog, building its views in code through
 * viewFactory. onCreate sets up swipe-to-refresh, the bottom navigation, a notification permission
 * request and a barcode scan launcher. onResume schedules the navigation update, registers
 * refreshListener with ChatRepository, starts a background ChatListTask and asks ChatSyncManager
 * to sync. onPause cancels the update and unregisters the listener. showJoinDialog either takes a
 * name typed in by the user or locks the name and server taken from a scanned invite.
 */
package org.cydarel.paiesque.chat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.emoji2.text.n_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ChatListTask;
import app.chat.ChatRepository;
import app.chat.ChatSyncManager;
import app.core.SettingsStore;
import app.device.ConfirmClickListener;
import app.dispatch.DialogActionListener;
import app.dispatch.NavButtonController;
import app.health.ChatTarget;
import app.chat.LabelFormatter;
import refresh.Notifier;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanContract;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import app.util.DateUtils2;

import org.cydarel.paiesque.R;

import app.concurrent.AppExecutors;

public final class ChatListActivity extends AppCompatActivity {
	public static final int NO_OPTIONS = 0;
	/** The same shrinker-left constant under the name other screens read it by. */
	public static final int requestCode = NO_OPTIONS;
    public n_2 viewFactory;
	public LinearLayout contentLayout;
	public NavButtonController navController;
	public ActivityResultLauncher scanLauncher;
	public ActivityResultLauncher pickLauncher;
	/**
	 * Kept in a final field so onPause removes the exact instance that onResume added.
	 */
	public final ChatListTask refreshListener = new ChatListTask(this, 0);

	public MaterialButton createButton(final String label, final View.OnClickListener onClick) {
		final MaterialButton button = new MaterialButton(this, null);
		button.setText(label);
		button.setAllCaps(false);
		button.setOnClickListener(onClick);
		// -2 is WRAP_CONTENT for both width and height, so each button sizes to its label.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.setMarginEnd(viewFactory.g(8));
		button.setLayoutParams(params);

		return button;
	}

	public void showJoinDialog(final SettingsStore invite) {
		final LinearLayout box = viewFactory.f();
		box.setPadding(viewFactory.g(20), viewFactory.g(8), viewFactory.g(20), 0);

		final TextInputEditText name = viewFactory.s(box, "Group name", false);
		// With an invite, the name comes from invite.holder and is locked so it cannot be edited.
		// A null invite.store is shown as an empty server.
		if (invite != null) {
			name.setText((String) invite.holder);
			name.setEnabled(false);

			box.addView(viewFactory.n(new StringBuilder("From the join code. Server: ").append(DateUtils2.formatServer((invite.store == null) ? "" : ((String) invite.store).trim())).append("; it is added to your servers if needed.").toString()));

		} else {
			box.addView(viewFactory.n("Everyone who knows this name can join, read and write. Agree on it with your friends and pick one others cannot guess. Or scan a friend's join code."));
		}

		box.addView(viewFactory.l("What this group gets from your recordings"));

		final RadioGroup target = new RadioGroup(this);
		// Adds one radio per ChatTarget value. The enum is stored as the tag, so the Join listener
		// can read the choice from the checked button.
		for (final ChatTarget choice : ChatTarget.values()) {
			final RadioButton radio = new RadioButton(this);
			radio.setText(new StringBuilder().append(choice.label).append((choice == ChatTarget.NOTHING) ? " (chat only)" : "").toString());
			radio.setTextSize(16f);
			radio.setTag(choice);
			// RadioGroup keeps its buttons exclusive by view id, so each button needs a unique
			// generated id.
			radio.setId(View.generateViewId());
			target.addView(radio);
			// NOTHING is checked by default, so joining shares no recordings unless the user picks
			// otherwise.
			if (choice == ChatTarget.NOTHING) radio.setChecked(true);
		}
		box.addView(target);

		box.addView(viewFactory.n("Position only: where you are, while you record. Full recording: also heart rate and the track. You can change it later in the group info."));

		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Join a group");
		builder.setView(box);
		builder.setPositiveButton("Join", new ConfirmClickListener(this, name, target, invite, 3));
		builder.setNegativeButton("Cancel", null);

		// Scanning is offered only when no invite was passed in, since an invite already carries
		// the name and server.
		if (invite == null) {
			final DialogActionListener scan = new DialogActionListener(6, this);
			builder.setNeutralButton("Scan code", scan);
		}

		builder.show();
	}

	public MaterialCardView buildChatCard(final String name, final String preview, final long time, final int unread) {
		final ViewGroup row = viewFactory.f();

		final LinearLayout head = new LinearLayout(this);
		head.setOrientation(LinearLayout.HORIZONTAL);
		final TextView nameView = viewFactory.b(name);
		nameView.setTypeface(null, Typeface.BOLD);
		// Width 0 with weight 1 lets the name take all spare width, pushing the time to the right
		// edge.
		head.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1f));
		// The relative time is shown only for a positive timestamp, so 0 means no time is
		// displayed.
		if (time > 0) head.addView(viewFactory.n(DateUtils.getRelativeTimeSpanString(time).toString()));
		row.addView(head);

		final LinearLayout foot = new LinearLayout(this);
		foot.setOrientation(LinearLayout.HORIZONTAL);
		final TextView previewView = viewFactory.n((preview == null) ? "" : preview);
		previewView.setMaxLines(2);
		previewView.setEllipsize(TextUtils.TruncateAt.END);
		foot.addView(previewView, new LinearLayout.LayoutParams(0, -2, 1f));
		// The badge appears only when there are unread messages, padded with spaces. For example,
		// 3 becomes " 3 " on a primary-colored background.
		if (unread > 0) {
			final TextView badge = viewFactory.b(" " + unread + " ");
			badge.setTypeface(null, Typeface.BOLD);
			badge.setTextColor(viewFactory.e(org.cydarel.paiesque.R.attr.colorOnPrimary));
			badge.setBackgroundColor(viewFactory.e(org.cydarel.paiesque.R.attr.colorPrimary));
			foot.addView(badge);
		}
		row.addView(foot);

		return viewFactory.c(row);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		viewFactory = new n_2(this, '\0');
		contentLayout = findViewById(R.id.chat_list_content);
		final SwipeRefreshLayout refresh = findViewById(R.id.chat_list_refresh);
		refresh.setColorSchemeColors(viewFactory.e(org.cydarel.paiesque.R.attr.colorPrimary));
		refresh.setProgressBackgroundColorSchemeColor(viewFactory.e(org.cydarel.paiesque.R.attr.colorSurfaceContainerHigh));
		// Notifier with code 10 gets the layout, so it can handle the refresh and stop the
		// spinner.
		refresh.setOnRefreshListener(new Notifier(this, 10, refresh));

		final MaterialButtonToggleGroup buttonGroup = findViewById(R.id.nav_toggle_group);
		// R.id.btn_chat is passed as an id, not a view, unlike the other three buttons.
		navController = new NavButtonController(this,
				buttonGroup,
				(MaterialButton) findViewById(R.id.btn_trends),
				(MaterialButton) findViewById(R.id.btn_record),
				(MaterialButton) findViewById(R.id.btn_analysis),
				R.id.btn_chat);

		// Asks for POST_NOTIFICATIONS; the answer is read again whenever a notification is due.
		scanLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

        // The ScanContract result goes to LabelFormatter.
        pickLauncher = registerForActivityResult(new ScanContract(), new LabelFormatter(24, this));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The update scheduled here is cancelled in onPause.
		navController.scheduleUpdate();
		final ChatRepository chatRepository = ChatRepository.getInstance(this);
		// Paired with the remove in onPause, so the listener stays registered only while the
		// screen is resumed.
		if (refreshListener != null) ((CopyOnWriteArrayList) chatRepository.listeners).add(refreshListener);
		AppExecutors.get().background.execute(new ChatListTask(this, 2));

		// Sync is requested on every resume, with a null argument.
		ChatSyncManager.getInstance(this).sync(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		navController.cancelUpdate();
		((CopyOnWriteArrayList) ChatRepository.getInstance(this).listeners).remove(refreshListener);
	}
}
