/*
 * Fills the sharing screen from a snapshot of stored values, adding views in a fixed top-to-bottom
 * order. The order is: share switch, name, identity phrase with its actions, the server presenter,
 * sending interval, history, and message checks. Listeners are attached to the controls, and this
 * runnable itself saves nothing. It creates and adds views, so it must run on the UI thread.
 */
package org.cydarel.paiesque.settings;

import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.listeners2.CompoundButtonListener;
import app.listeners2.DispatchClickListener;
import app.server.ServerSettingsPresenter;
import ui.LabResultsSwitch;

// Builds the sharing settings into the given layout, replacing its first child.
public final class SharingViewBuilder implements Runnable {
	public final SharingSettingsActivity activity;
	public final LinearLayout view;
	public final boolean shareEnabled;
	public final String identityName;
	public final String identityPhrase;
	public final int interval;
	public final int pastDays;
	public final int checkMinutes;

	public SharingViewBuilder(SharingSettingsActivity activity, LinearLayout view, boolean shareEnabled,
							  String identityName, String identityPhrase, int interval, int pastDays,
							  int checkMinutes) {
		super();

		this.activity = activity;
		this.view = view;
		this.shareEnabled = shareEnabled;
		this.identityName = identityName;
		this.identityPhrase = identityPhrase;
		this.interval = interval;
		this.pastDays = pastDays;
		this.checkMinutes = checkMinutes;
	}

	@Override
	public void run() {
// The layout must already have a child at index 0; an empty layout makes this call throw.
view.removeViewAt(0);
LabResultsSwitch shareSwitch = new LabResultsSwitch(activity, 0);
shareSwitch.setText("Share and chat");
shareSwitch.setTextSize(16);
shareSwitch.setChecked(shareEnabled);
// Changes to the switch go to CompoundButtonListener kind 5; this method only sets its starting
// state.
shareSwitch.setOnCheckedChangeListener(
        new CompoundButtonListener(5, activity)
);
view.addView(shareSwitch);

view.addView(activity.uiFactory.n(
        "Off: nothing leaves this phone, no recordings, no messages."
));

view.addView(activity.uiFactory.l("Your name"));
TextInputEditText nameInput =
        activity.uiFactory.s(view, "Name the others see", false);
nameInput.setText(identityName);
// PhraseFocusListener receives the name field itself, so it can read whatever text the field holds
// when focus changes.
nameInput.setOnFocusChangeListener(new PhraseFocusListener(activity, nameInput));

view.addView(activity.uiFactory.n(
        "You can rename yourself at any time; "
        + "the others still know it is you."
));

view.addView(activity.uiFactory.l("Identity phrase"));

view.addView(activity.uiFactory.b(
        "Who you are in every group. Enter the same phrase in another install "
                + "or in the browser to be the same person there. Keep it like a "
                + "password: whoever knows it can read your private messages."
));

TextInputLayout phraseLayout = new TextInputLayout(activity, null);
phraseLayout.setHint("Identity phrase");
// The end icon lets the user reveal the masked phrase.
phraseLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);

TextInputEditText phraseInput =
        new TextInputEditText(phraseLayout.getContext(), null);
// Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD makes the phrase start masked.
phraseInput.setInputType(
        InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
);
phraseInput.setTextSize(16);
phraseInput.setText(identityPhrase);

phraseLayout.addView(phraseInput);
view.addView(phraseLayout);

LinearLayout phraseActions = new LinearLayout(activity);
phraseActions.setOrientation(LinearLayout.HORIZONTAL);
phraseActions.setGravity(Gravity.START);
phraseActions.setPadding(0, activity.uiFactory.g(4), 0, 0);

// "Copy" and "New random" both use ClipboardClickListener, told apart by kind 0 and 1, and both
// get the phrase as loaded, not the text now in the field.
phraseActions.addView(activity.createOutlinedButton(
        "Copy",
        new ClipboardClickListener(activity, identityPhrase, 0)
));

// Unlike the other two buttons, this listener also gets the input view, not only the loaded
// phrase.
phraseActions.addView(activity.createOutlinedButton(
        "Use this phrase",
        new DispatchClickListener(activity, phraseInput, identityPhrase, 1)
));

phraseActions.addView(activity.createOutlinedButton(
        "New random",
        new ClipboardClickListener(activity, identityPhrase, 1)
));

view.addView(phraseActions);

view.addView(activity.uiFactory.n(
        "An own sentence needs at least 16 characters. Pick one only you would think of, "
                + "not a quote or a saying."
));

// The presenter is built with this layout and uiFactory and is not stored here.
new ServerSettingsPresenter(activity, activity.uiFactory, view);

view.addView(activity.uiFactory.l("Sending interval"));
TextInputEditText intervalInput =
        activity.uiFactory.o(view, "Seconds between live updates", false);
intervalInput.setText(String.valueOf(interval));

// RangeFocusListener gets the starting interval along with the field.
intervalInput.setOnFocusChangeListener(
        new RangeFocusListener(activity, intervalInput, interval)
);

view.addView(activity.uiFactory.n(
        "A server may ask for a longer interval; then its value is used."
));

// How much history is sent when joining a group
// (or when a group starts using another server)
view.addView(activity.uiFactory.l("History on joining"));
view.addView(activity.uiFactory.b(
        "When you join a group, or a group starts using another server, "
                + "this much of your past recordings and messages is sent there."
));
RadioGroup historyGroup = new RadioGroup(activity);
// addOption receives each option's value together with the stored pastDays; e.g. value 7 and a
// stored 7 belong to the "Last 7 days" row.
activity.addOption(historyGroup, "None, only what is new", 0, pastDays);
activity.addOption(historyGroup, "Last 7 days", 7, pastDays);
activity.addOption(historyGroup, "All the server keeps", -1, pastDays);
// The listener is attached only after all options are added. RadioCheckListener kind 0 serves this
// group, and kind 1 serves the message-check group.
historyGroup.setOnCheckedChangeListener(new RadioCheckListener(activity, 0));
view.addView(historyGroup);

// How often new messages are looked for
view.addView(activity.uiFactory.l("New messages"));
view.addView(activity.uiFactory.b(
        "Paiesque uses no push service. It looks for new messages itself, "
                + "so a notification can come later than the message."
));

RadioGroup checkGroup = new RadioGroup(activity);
activity.addOption(
        checkGroup, "Check every 15 minutes", 15, checkMinutes
);
activity.addOption(
        checkGroup, "Check every 30 minutes", 30, checkMinutes
);
activity.addOption(
        checkGroup, "Check every hour", 60, checkMinutes
);
// With 15, 30 and 60, the value 0 completes the set of minute values this group offers.
activity.addOption(
        checkGroup, "Only while the app is open", 0, checkMinutes
);
checkGroup.setOnCheckedChangeListener(new RadioCheckListener(activity, 1));
view.addView(checkGroup);

view.addView(activity.uiFactory.n(
        "Groups and their servers are set up in the Chat tab."
));
	}
}
