/*
 * Shows one conversation, chosen by the "group" and "conv" intent extras, as a message list with
 * an input box and send, attach and camera buttons. onCreate binds the views and listeners,
 * registers four media result launchers and starts a background ChatActionTask. onResume marks the
 * conversation as SyncHelper.activeConversation, cancels its notification, registers
 * updateListener with ChatRepository and posts refreshRunnable. onPause clears the active
 * conversation, unregisters the listener and removes the runnable. Fields are public and are read
 * from outside the class.
 */
package org.cydarel.paiesque.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.i;
import androidx.appcompat.widget.Toolbar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ActivityResultHandler;
import app.chat.AttachmentChoiceListener;
import app.chat.ChatActionTask;
import app.chat.ChatClickListener;
import app.chat.ChatRepository;
import app.chat.MessageAdapter;
import app.chat.LoadResult;
import app.trends.ActionTask;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.sync.SyncHelper;

import app.compat.NotificationHelper;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import org.cydarel.paiesque.R;

import app.concurrent.AppExecutors;

public final class ChatActivity extends AppCompatActivity {
	public static final int NO_OPTIONS = 0;
	/** The same shrinker-left constant under the names other screens read it by. */
	public static final int requestCode = NO_OPTIONS;
	/**
	 * All three constants are 0, and NO_OPTIONS is also used as the menu group id in
	 * onCreateOptionsMenu.
	 */
	public static final int initialMode = NO_OPTIONS;
	/**
	 * Menu item ids. Only one of the two is added, depending on chatType.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_DELETE = 2;
	public String chatId;
	public String chatType;
	public RecyclerView messageList;
	public TextView emptyView;
	public EditText messageInput;
	public MessageAdapter adapter;

	/**
	 * Holds a uri for an attachment. Nothing in this class sets or reads it.
	 */
	public Uri attachmentUri;
	public ActivityResultLauncher mediaPickerLauncher;
	public ActivityResultLauncher filePickerLauncher;
	public ActivityResultLauncher cameraLauncher;
	public ActivityResultLauncher videoLauncher;
	/**
	 * Bound to the main looper, so refreshRunnable always runs on the UI thread. The same instance
	 * is needed in onPause to remove pending posts.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final i refreshRunnable = new i(23, this);

	/**
	 * Kept in one final field so that onPause removes the very object that onResume added to the
	 * listener list.
	 */
	public final ChatActionTask updateListener = new ChatActionTask(this, 7);

	public static Intent createIntent(final Context context, final String groupName, final String conversationKind) {
		// FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. CLEAR_TOP reuses an
		// existing chat screen in the task instead of stacking another above it.
		return new Intent(context, ChatActivity.class)
				.putExtra("group", groupName)
				.putExtra("conv", conversationKind)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/** Prepares the picked or shot media in the background. */
	public void prepareAttachment(final Uri source) {
		// A negative percent makes the bar indeterminate while the prepared size is still unknown.
		showPrepStatus(-1, "Preparing…");
		final LoadResult onDone = new LoadResult(this, source, 27);

		// The task runs on the shared background executor with the application context, which does
		// not hold this activity. It also gets its own main-looper Handler and onDone.
		AppExecutors.get().background.execute(new ActionTask(getApplicationContext(), source, new Handler(Looper.getMainLooper()), onDone, 13));
	}

	public void showPrepStatus(final int progressPercent, final String label) {
		final View box = findViewById(R.id.chat_prep_status);
		// A null label is the way to hide the status box, and the percent is then ignored.
		if (label == null) {
			box.setVisibility(View.GONE);
			return;
		}
		((TextView) findViewById(R.id.chat_prep_text)).setText(label);
		final LinearProgressIndicator bar = findViewById(R.id.chat_prep_bar);
		// For example, (-1, "Preparing…") shows a spinning bar with no value, while (40,
		// "Sending") shows a fixed bar at 40.
		bar.setIndeterminate(progressPercent < 0);
		if (progressPercent >= 0) bar.setProgress(progressPercent);
		box.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		chatId = getIntent().getStringExtra("group");

		chatType = getIntent().getStringExtra("conv");

		// Both extras are required: without either one there is nothing to show, so the screen
		// closes before any view is wired.
		if ((chatId == null) || (chatType == null)) {
			finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only "g" conversations use chatId as the title. For example, chatId "hikers" with type
		// "g" shows "hikers", and any other type leaves the title blank.
		setTitle("g".equals(chatType) ? chatId : "");
		messageList = findViewById(R.id.chat_recycler);
		emptyView = findViewById(R.id.chat_empty);
		messageInput = findViewById(R.id.chat_input);

		final LinearLayoutManager layout = new LinearLayoutManager(this);
		// Stacking from the end keeps a short list pinned to the bottom, next to the input box, as
		// chat lists usually are.
		layout.setStackFromEnd(true);
		messageList.setLayoutManager(layout);

		adapter = new MessageAdapter(this);
		messageList.setAdapter(adapter);

		// One listener class serves all three buttons; the int chooses its action.
		findViewById(R.id.chat_send).setOnClickListener(new ChatClickListener(this, 0));
		findViewById(R.id.chat_attach).setOnClickListener(new ChatClickListener(this, 1));
		findViewById(R.id.chat_camera).setOnClickListener(new ChatClickListener(this, 2));

		// Activity result launchers must be registered before the activity reaches STARTED, which
		// is why all four are set up here and not when a button is tapped.
		mediaPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultHandler(this, 0));

		filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultHandler(this, 1));

		cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultHandler(this, 2));
		videoLauncher = registerForActivityResult(new ActivityResultContracts.CaptureVideo(), new ActivityResultHandler(this, 3));

		// The work starts off the main thread. Its result is not awaited here.
		AppExecutors.get().background.execute(new ChatActionTask(this, 6));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Group chats get an info item shown in the bar when it fits. Every other kind gets only a
		// local delete item in the overflow menu.
		if ("g".equals(chatType)) menu.add(NO_OPTIONS, MENU_INFO, Menu.NONE, "Group info").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		else menu.add(NO_OPTIONS, MENU_DELETE, Menu.NONE, "Delete chat on this phone");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow simply finishes, returning to whatever screen started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;

		} else if (item.getItemId() == MENU_INFO) {
			final String group = chatId;
			startActivity(new Intent(this, GroupInfoActivity.class).putExtra("group", group));
			return true;

		} else if (item.getItemId() == MENU_DELETE) {
			final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
			builder.setTitle("Delete chat?");
			builder.setMessage("Deletes the messages of this chat on this phone. Copies on the servers expire on their own.");
			// The positive button runs the delete through AttachmentChoiceListener. Cancel, with a
			// null listener, only dismisses the dialog.
			builder.setPositiveButton("Delete", new AttachmentChoiceListener(this, 0));
			builder.setNegativeButton("Cancel", null);
			builder.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The key is "id|kind", for example "hikers|g", and it is null only when there is no chat
		// id.
		SyncHelper.activeConversation = (chatId == null) ? null : chatId + "|" + chatType;
		final String group = chatId;
		final String kind = chatType;
		final NotificationHelper manager = new NotificationHelper(this);
		final String tag = group + "|" + kind;
		// The notification id is the hash of that same "id|kind" string, with a null tag, so it
		// matches only a notification posted under that id.
		manager.notificationManager.cancel(null, tag.hashCode());
		final ChatRepository chatRepository = ChatRepository.getInstance(this);
		// Each add here is paired with the remove in onPause, so the listener is registered once
		// per resumed period. The list is cast to CopyOnWriteArrayList, which can be changed while
		// other threads iterate it.
		if (updateListener != null) ((CopyOnWriteArrayList) chatRepository.listeners).add(updateListener);
		AppExecutors.get().background.execute(new ChatActionTask(this, 8));
		// Posting the runnable starts the refresh on the UI thread.
		mainHandler.post(refreshRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before the listener is removed, so from now on nothing treats this conversation
		// as the one on screen.
		SyncHelper.activeConversation = null;
		((CopyOnWriteArrayList) ChatRepository.getInstance(this).listeners).remove(updateListener);
		// Any runnable still queued is dropped, so no refresh runs while paused.
		mainHandler.removeCallbacks(refreshRunnable);
	}
}
