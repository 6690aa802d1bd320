/*
 * A click handler whose fixed variant picks one of two actions: variant 0 copies the phrase given
 * at construction to the clipboard as plain text. Any other variant asks the sharing settings
 * activity to replace that phrase with a freshly generated one, passing the old phrase along.
 */
package org.cydarel.paiesque.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import theme.ThemeColors;

/**
 * Copies the identity phrase to the clipboard, or replaces it with a new one.
 */
public final class ClipboardClickListener implements View.OnClickListener {
    public ClipboardClickListener(SharingSettingsActivity receiver, String currentPhrase, int variant) {
        this.variant = variant;
        this.receiver = receiver;
        this.currentPhrase = currentPhrase;
    }

    public final int variant;
    public final SharingSettingsActivity receiver;
    public final String currentPhrase;

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0 -> {
                ClipboardManager clipboard = (ClipboardManager) receiver.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard service can come back null, in which case the click silently does
                // nothing.
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Identity phrase", currentPhrase);
                    clipboard.setPrimaryClip(clip);
                }
            }
            default -> {
                receiver.changeIdentityPhrase(ThemeColors.generatePhrase(), currentPhrase);
            }
        }
    }
}
