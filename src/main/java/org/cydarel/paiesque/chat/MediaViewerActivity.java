/*
 * Full-screen viewer for one chat attachment on a black, edge-to-edge window. onCreate prepares
 * the window and an empty frame. It then passes the "attachment" extra id and the frame to a
 * background SaveNameTask. The helper methods build white labels and borderless icon buttons, and
 * turn the attachment's local path into a content uri.
 */
package org.cydarel.paiesque.chat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.emoji2.text.n_2;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.tasks.SaveNameTask;

import app.chat.ChatMessage;

import app.concurrent.AppExecutors;

public final class MediaViewerActivity extends AppCompatActivity {
	public static final int NO_OPTIONS = 0;
	public ChatMessage attachment;
    public n_2 viewFactory;
	public LinearLayout contentLayout;
	/**
	 * Starts true. Nothing in this class changes it.
	 */
	public boolean controlsVisible = true;

	public Uri getAttachmentUri() {
		// Requires attachment to be set and to have a localPath. The authority must match the
		// FileProvider declared under packageName + ".fileprovider".
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(attachment.localPath));
	}

	public ImageButton createIconButton(final int icon, final String label, final View.OnClickListener onClick) {
		ImageButton button = new ImageButton(this);
		button.setImageResource(icon);
		button.setContentDescription(label);
		button.setTooltipText(label);

		TypedValue dataHolder = new TypedValue();
		// With resolveRefs true, the borderless ripple attribute resolves to a drawable resource
		// id that can be set as the background.
		this.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, dataHolder, true);
		button.setBackgroundResource(dataHolder.resourceId);
		button.setOnClickListener(onClick);

		final int pad = viewFactory.g(12);
		button.setPadding(pad, pad, pad, pad);

		return button;
	}

	public TextView createLabel(final int size, final String text, final boolean bold) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		// The size is in sp, as setTextSize(float) uses scaled pixels.
		view.setTextSize(size);
		if (bold) view.setTypeface(null, Typeface.BOLD);

		return view;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewFactory = new n_2(this, '\0');

		// Drawing behind the system bars, which are black with light icons, lets the media fill
		// the screen.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		getWindow().setStatusBarColor(Color.BLACK);
		getWindow().setNavigationBarColor(Color.BLACK);

		final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);

		final FrameLayout frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.BLACK);
		setContentView(frame);

		final String id = getIntent().getStringExtra("attachment");

		// The id may be null if the extra is missing. It is passed to the task unchecked.
		AppExecutors.get().background.execute(new SaveNameTask(this, id, frame, 9));
	}
}
