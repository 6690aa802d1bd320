/*
 * Builds one of two setup wizard pages, chosen by mode. Mode 0 builds the night-wear page: preset
 * sleep-window chips, an other-times chip and three selectable cards. Any other mode builds the
 * sharing page: a switch, name and group fields, and one radio button per ChatTarget. The view
 * fields are reused for different widgets in each mode; for example, nightCard is a card in mode 0
 * but the sharing switch otherwise. For that reason, the casts in validate, selectCard and
 * syncSelection are only valid for the matching mode. validate writes the sharing inputs back into
 * the SetupProfile, while selectCard and syncSelection keep the mode-0 cards and chips in step
 * with it.
 */
package app.listeners2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import app.checks.CheckManager;
import app.wizard.SetupStep;
import app.choices.ChoiceGroup;
import app.checkables.ChipState;
import app.health.ChatTarget;
import ui.LabResultsSwitch;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;

public final class WizardStepPage extends SetupStep {

    /**
     * Each entry is a preset sleep window given as {start hour, end hour}, always on the hour; for
     * example, {0, 6} runs from midnight to six. syncSelection uses the array index as the chip's
     * child index, so the order here must match the order in which the chips are added.
     */
    public static final int[][] windows = {{0, 6}, {1, 7}, {2, 8}};

    /**
     * mode 0 builds the night-wear page; validate handles mode 1 itself and passes every other
     * mode to the superclass.
     */
    public WizardStepPage(SetupWizardActivity activity, int mode) {
        super(activity);
        this.mode = mode;
    }

    public final int mode;
    /**
     * Which widget each of the following fields holds depends on mode; createView assigns them and
     * the other methods cast them.
     */
    public LinearLayout container;
    public TextView summary;
    public View optionGroup;
    public View nightCard;
    public View dayCard;
    public View chestCard;
    public View mainControl;


    @Override
    public final LinearLayout createView(SetupProfile p) {
        switch (mode) {
            case 0: {
                androidx.emoji2.text.n_2 page = (androidx.emoji2.text.n_2) this.ui;

                LinearLayout content = page.f();
                content.addView(page.t("Your nights"));
                content.addView(page.b(
                        "Resting heart rate and heart-rate variability (HRV) tell how well you recover. "
                                + "What do you wear at night?"));

                LinearLayout cardBody = page.f();
                cardBody.addView(page.l("A watch, band or ring at night (recommended)"));
                cardBody.addView(page.n(
                        "Its app must write heart rate to Health Connect, and HRV too if the watch measures it."));

                container = page.f();
                summary = page.b("");
                // preset sleep windows plus a chip for other times
                container.addView(summary);
                SetupWizardActivity activity = this.host;
                ChoiceGroup toggleGroup = new ChoiceGroup(activity);
                mainControl = toggleGroup;
                toggleGroup.setSingleSelection(true);
                // One checkable chip is added per preset window, in array order. Child i of the
                // group therefore matches windows[i], and the other-times chip ends up at index 3.
                for (int[] w : windows) {
                    // The label joins two formatted times with minute 0 and an en dash; for
                    // example, {1, 7} gives formatTime(1, 0), a dash, then formatTime(7, 0).
                    String label = SetupProfile.formatTime(w[0], 0) + "\u2013" + SetupProfile.formatTime(w[1], 0);
                    Chip chip = new Chip(activity, null);
                    // Generated IDs are what the check manager keys chips by, and syncSelection
                    // looks chips up by the same ID.
                    chip.setId(View.generateViewId());
                    chip.setText(label);
                    chip.setCheckable(true);
                    chip.setTextSize(15);
                    chip.setOnClickListener(
                            new DispatchClickListener(this, p, w, 0));
                    toggleGroup.addView(chip);
                }
                Chip other = new Chip(activity, null);
                other.setId(View.generateViewId());
                other.setText("Other times\u2026");
                other.setCheckable(true);
                other.setTextSize(15);
                // The other-times chip and the three cards share TimeWindowClickListener; the last
                // argument, 0 to 3, tells them apart.
                other.setOnClickListener(new TimeWindowClickListener(this, p, 0));
                toggleGroup.addView(other);
                container.addView(toggleGroup);
                // In this mode optionGroup must be a TextView, because syncSelection casts it and
                // hides it.
                optionGroup = page.h();
                container.addView(optionGroup);
                container.addView(page.n(
                        "The values are taken from this window. It has to lie within one calendar day, "
                                + "so choose the part of your night after midnight."));
                cardBody.addView(container);

                nightCard = page.c(cardBody);
                nightCard.setOnClickListener(new TimeWindowClickListener(this, p, 1));
                content.addView((MaterialCardView) nightCard);

                LinearLayout dayBody = page.f();
                dayBody.addView(page.l("Nothing at night, a watch during the day"));
                dayBody.addView(page.n(
                        "Resting heart rate becomes your calmest period of the day (window 00:00\u201323:59); "
                                + "it is higher than a value measured in sleep. HRV needs night data."));
                dayCard = page.c(dayBody);
                dayCard.setOnClickListener(new TimeWindowClickListener(this, p, 2));
                content.addView((MaterialCardView) dayCard);

                LinearLayout chestBody = page.f();
                chestBody.addView(page.l("Only a chest strap during training"));
                chestBody.addView(page.n(
                        "Workouts contain no resting phase, so the resting heart rate entered in the "
                                + "previous step is used."));
                chestCard = page.c(chestBody);
                chestCard.setOnClickListener(new TimeWindowClickListener(this, p, 3));
                content.addView((MaterialCardView) chestCard);

                // These calls must come last because both read the cards, container, summary,
                // optionGroup and chip group assigned above. Cards are highlighted from the stored
                // wear choice before the chips are synced.
                selectCard(p, p.nightWear);
                syncSelection(p);
                return content;
            }
            default: {
                SetupWizardActivity activity = this.host;
                androidx.emoji2.text.n_2 page = (androidx.emoji2.text.n_2) this.ui;

                LinearLayout content = page.f();
                content.addView(page.t("Sharing and chat"));

                // When sharing is already set up, only a summary is shown and no sharing fields
                // are created. validate returns early in that case, so it never reads the
                // unassigned fields.
                if (p.sharingAlreadyOn) {
                    content.addView(page.b(
                            "Sharing is set up: " + p.joinedGroups + (p.joinedGroups == 1 ? " group"
                                    : " groups") + ", shown as \u201c" + p.shareUserName + "\u201d."));
                    content.addView(page.n(
                            "Groups are changed in the Chat tab, servers and identity in Sharing settings."));
                    return content;
                }

                content.addView(page.b(
                        "Chat with friends or family and share your position, tracks and heart rate with "
                                + "them. They see them in PAIesque or in a web browser. Optional; off by default."));

                LabResultsSwitch switchView = new LabResultsSwitch(activity, 0);
                // In this mode nightCard holds the switch, dayCard the name field and chestCard
                // the group field, and validate casts them to match.
                nightCard = switchView;
                switchView.setText("Share and chat");
                switchView.setTextSize(16);
                // The initial state is set before the listener is attached below, so no change
                // callback fires for it.
                switchView.setChecked(p.shareEnabled);
                content.addView(switchView);

                container = page.f();
                dayCard = page.s(container, "Your display name", false);
                ((TextView) dayCard)
                        .setText(p.shareUserName);
                chestCard = page.s(container, "Group to join (optional)", false);
                ((TextView) chestCard).setText(p.shareGroupName);
                container.addView(page.n(
                        "The group name works like a shared password: everyone who enters the same name "
                                + "joins the same group. It never leaves your phone; everything is "
                                + "encrypted on the phone before it is uploaded. More groups can be "
                                + "joined later in the Chat tab."));

                container.addView(page.l("What the group gets from your recordings"));
                RadioGroup modes = new RadioGroup(activity);
                optionGroup = modes;
                // One radio button is added per ChatTarget value, tagged with that value so
                // validate can read the choice back. The button whose wire value equals
                // p.shareMode starts checked. If none matches, none is checked.
                for (ChatTarget targetMode : ChatTarget.values()) {
                    RadioButton button = new RadioButton(activity);
                    button.setText(targetMode.label + (targetMode == ChatTarget.NOTHING
                            ? " (chat only)" : ""));
                    button.setTextSize(16);
                    button.setTag(targetMode);
                    button.setId(View.generateViewId());
                    modes.addView(button);
                    if (targetMode.wire.equals(p.shareMode)) {
                        button.setChecked(true);
                    }
                }
                container.addView(modes);
                container.addView(page.n(
                        "Shared recordings include your resting and maximum heart rate, sex, "
                                + "fitness level and lactate values, so the other members' apps compute the "
                                + "same numbers."));
                container.addView(page.n(
                        "Server: one of the public test servers of the PAIesque project is "
                                + "set. Friends without the app open its address in a web browser; "
                                + "Sharing settings shows the address and lets you choose another server "
                                + "(see the README)."));

                MaterialButton testButton = new MaterialButton(activity, null,
                        R.attr.materialButtonOutlinedStyle);
                mainControl = testButton;
                testButton.setText("Test connection");
                testButton.setOnClickListener(
                        new com.google.android.material.datepicker.s_2(5, this));
                container.addView(
                        testButton);

                // The summary starts hidden. Nothing in the shown code makes it visible again.
                summary = page.b("");
                summary.setVisibility(View.GONE);
                container.addView(summary);
                content.addView(container);

                // Kind 1 of CompoundButtonListener shows or hides the container as the switch
                // changes. Because the switch was set before this listener existed, the initial
                // visibility is applied by hand on the next line.
                CompoundButtonListener clickListener = new CompoundButtonListener(1, this);
                switchView.setOnCheckedChangeListener(clickListener);
                container.setVisibility(p.shareEnabled ? View.VISIBLE : View.GONE);
                return content;
            }
        }
    }

    @Override
    public String validate(SetupProfile p) {
        switch (mode) {
            default:
                return super.validate(p);
            case 1:
                // The fields were never built on the already-shared page, so there is nothing to
                // read and the page is always valid.
                if (p.sharingAlreadyOn) {
                    return null;
                }
                // Every input is written back to p before the name check, so the values are kept
                // even when validation fails.
                p.shareEnabled = ((LabResultsSwitch) nightCard).isChecked();
                p.shareUserName = ((TextInputEditText) dayCard).getText().toString().trim();
                p.shareGroupName = ((TextInputEditText) chestCard).getText().toString().trim();
                RadioGroup modes = (RadioGroup) optionGroup;
                // With nothing checked, the ID is -1, so findViewById returns null and the mode
                // falls back to NOTHING.
                View selectedButton = modes.findViewById(modes.getCheckedRadioButtonId());
                ChatTarget selectedMode = selectedButton != null
                        ? (ChatTarget) selectedButton.getTag() : ChatTarget.NOTHING;
                p.shareMode = selectedMode.wire;
                // A display name is required only when sharing is on. A null return means the page
                // is valid, and a string is the message to show.
                if (p.shareEnabled && p.shareUserName.isEmpty()) {
                    return "Enter a display name; other members see it.";
                }
                return null;
        }
    }

    /**
     * Stores the wear choice in p and marks the matching card: 0 the night device, 1 daytime only,
     * 2 the chest strap. The sleep-window block is visible only for 0. Any other value marks no
     * card and hides the block. This method is valid only after a mode-0 createView.
     */
    public void selectCard(SetupProfile p, int wear) {
        p.nightWear = wear;
        androidx.emoji2.text.n_2 page = (androidx.emoji2.text.n_2) ui;
        page.m((MaterialCardView) nightCard, wear == 0);
        page.m((MaterialCardView) dayCard, wear == 1);
        page.m((MaterialCardView) chestCard, wear == 2);
        container.setVisibility(wear == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rewrites the summary, hides optionGroup and clears the chip selection. It then selects
     * exactly one chip: the preset matching the profile's sleep window, or the other-times chip if
     * none matches.
     */
    public void syncSelection(SetupProfile p) {
        summary.setText("Sleep window: " + p.sleepWindowText());
        ((TextView) optionGroup).setVisibility(View.GONE);
        ((ChoiceGroup) mainControl).checkManager.clearSelection();
        // check the preset chip matching the sleep window, otherwise the "Other times" chip
        for (int i = 0; i < 3; i++) {
            int[] w = windows[i];
            // Only exact on-the-hour matches count. A start of 1:00 and an end of 7:00 match index
            // 1, while 1:30 to 7:00 matches nothing and falls through to other times.
            if (p.sleepStartHour == w[0] && p.sleepStartMinute == 0
                    && p.sleepEndHour == w[1] && p.sleepEndMinute == 0) {
                ChoiceGroup group = (ChoiceGroup) mainControl;
                int id = group.getChildAt(i).getId();
                CheckManager manager = group.checkManager;
                // The manager's items map is keyed by view ID. If the entry is missing, nothing is
                // selected.
                ChipState item = (ChipState) ((HashMap) manager.items).get(id);
                if (item != null && manager.select(item)) {
                    manager.apply();
                }
                // Returning here stops the other-times chip from also being selected.
                return;
            }
        }
        ChoiceGroup group = (ChoiceGroup) mainControl;
        // Index 3 is the other-times chip, which was added after the three presets.
        int id = group.getChildAt(3).getId();
        CheckManager manager = group.checkManager;
        ChipState item = (ChipState) ((HashMap) manager.items).get(id);
        if (item != null && manager.select(item)) {
            manager.apply();
        }
    }
}
