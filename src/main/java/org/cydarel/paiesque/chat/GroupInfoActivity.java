/*
 * Shows information for the group named by the "group" extra. The screen is a padded vertical
 * layout inside a ScrollView, mounted by ScreenScaffold with the group name as its title. Without
 * the extra the screen finishes at once. On each resume a background GroupInfoTask runs with this
 * activity.
 */
package org.cydarel.paiesque.chat;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.emoji2.text.n_2;

import androidx.appcompat.app.AppCompatActivity;

import screens.ScreenScaffold;

import app.chat.GroupInfoTask;

import app.concurrent.AppExecutors;

public final class GroupInfoActivity extends AppCompatActivity {
	public static final int NO_OPTIONS = 0;
	/** The same shrinker-left constant under the name other screens read it by. */
	public static final int initialMode = NO_OPTIONS;
	public String groupName;
    public n_2 viewFactory;
	public LinearLayout contentLayout;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		groupName = getIntent().getStringExtra("group");

		// viewFactory and contentLayout are created only when a group name is present, so code
		// reaching them assumes the extra was given.
		if (groupName != null) {
			viewFactory = new n_2(this, '\0');
			final ScrollView scroller = new ScrollView(this);
			contentLayout = viewFactory.f();
			contentLayout.setPadding(viewFactory.g(16), viewFactory.g(8), viewFactory.g(16), viewFactory.g(32));
			scroller.addView(contentLayout);

			ScreenScaffold.setContent(this, scroller, groupName);
        } else {
			finish();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// Started on every resume, not just once in onCreate, so the task runs again each time the
		// screen returns.
		AppExecutors.get().background.execute(new GroupInfoTask(this, 0));
	}
}
