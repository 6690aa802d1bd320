package app.listeners2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.function.Supplier;

import app.chat.Member;
import app.concurrent.AppExecutors;
import app.device.DialogActionListener;
import app.explain.Section;
import app.health.EntryKey;
import app.health.HealthSharingHelper;
import app.health.ServerConfig;
import app.tasks.SaveNameTask;
import app.text.StringJoiner;

import org.cydarel.paiesque.HelpActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.ShareIntoActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

/** Closure-Relikt: ein Klick-Handler für mehrere Bildschirme; kind wählt die Aktion. */
public final class DispatchClickListener implements View.OnClickListener {

    /**
     * Kind decides how target, extra and payload are cast. Each kind expects its own types, and a
     * mismatch throws ClassCastException only when clicked.
     */
    public DispatchClickListener(Object activity, Object task, Object payload, int source) {
        this.kind = source;
        this.target = activity;
        this.extra = task;
        this.payload = payload;
    }

    public final void onClick(View v) {
        int kind = this.kind;
        Object payload = this.payload;
        Object task = this.extra;
        Object activity = this.target;
        switch(kind) {
            case 0: {
                WizardStepPage page = (WizardStepPage)activity;
                SetupProfile st = (SetupProfile)task;
                // Payload holds the start and end hour. Minutes are reset to 0, so preset windows
                // always fall on the full hour.
                int[] hours = (int[])payload;
                st.sleepStartHour = hours[0];
                st.sleepStartMinute = 0;
                st.sleepEndHour = hours[1];
                st.sleepEndMinute = 0;
                page.syncSelection(st);
                return;
            }
            case 1: {
                SharingSettingsActivity settings = (SharingSettingsActivity)activity;
                TextInputEditText field = (TextInputEditText)task;
                String id = (String)payload;
                // Empty field text is passed on as an empty string, never as null.
                settings.changeIdentityPhrase(field.getText() == null?"":field.getText().toString(), id);
                return;
            }
            case 2: {
                Activity host = (Activity)activity;
                Supplier section = (Supplier)task;
                Runnable listener = (Runnable)payload;
                // The section is fetched from the supplier at click time, not when the listener is
                // built.
                HealthSharingHelper.showExplanationDialog(host, (Section) section.get(), listener);
                return;
            }
            case 3: {
                Dialog dialog = (Dialog) activity;
                Context context = (Activity)task;
                Section section = (Section)payload;
                // The dialog is closed before help opens.
                dialog.dismiss();
                String anchor = section.anchor;
                Intent intent = new Intent(context, HelpActivity.class);
                // The anchor extra is only added when the section has one.
                if (anchor != null) {
                    intent.putExtra("anchor", anchor);
                }

                context.startActivity(intent);
                return;
            }
            case 4: {
                Context context = (GroupInfoActivity)activity;
                EntryKey key = (EntryKey)task;
                Member member = (Member)payload;
                context.startActivity(ChatActivity.createIntent(context, key.groupName, member.memberId));
                return;
            }
            case 5: {
                GroupInfoActivity info = (GroupInfoActivity)activity;
                ServerConfig config = (ServerConfig)task;
                EntryKey key = (EntryKey)payload;
                String name = key.groupName;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(info);
                builder.setTitle("Join code");
                builder.setMessage(StringJoiner.concat("Anyone who scans this code can read and write in “", name, "”, like anyone who knows the group name. Show it only to people you want in the group, face to face."));
                // The join code is only shown after this confirmation.
                builder.setPositiveButton("Show code", new DialogActionListener(info, config, name));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            }
            case 6: {
                GroupInfoActivity info = (GroupInfoActivity)activity;
                EntryKey key = (EntryKey)task;
                String name = (String)payload;
                // Saving is queued on the shared executor instead of running in the click handler.
                AppExecutors.getInstance().executor.execute(new SaveNameTask(info, key, name, 7));
                return;
            }
            default: {
                ShareIntoActivity share = (ShareIntoActivity)activity;
                String text = (String)task;
                String subject = (String)payload;
                // Previous content is replaced by a progress text before processing starts at
                // index 0 with an empty list.
                share.contentLayout.removeAllViews();
                share.contentLayout.addView(share.viewFactory.b("Preparing…"));
                share.processSharedUris(0, new ArrayList(), text, subject);
                return;
            }
        }
    }

    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object payload;
}
