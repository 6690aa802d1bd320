/*
 * When the phrase field loses focus, its current text is handed to IdentityPhraseSaver variant 0
 * on the activity's background runner; gaining focus does nothing.
 */
package org.cydarel.paiesque.settings;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Saves the identity phrase in the background when its field loses focus.
 */
public final class PhraseFocusListener implements View.OnFocusChangeListener {
    public PhraseFocusListener(SharingSettingsActivity receiver, TextInputEditText phraseField) {
        this.receiver = receiver;
        this.phraseField = phraseField;
    }

    public final SharingSettingsActivity receiver;
    public final TextInputEditText phraseField;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // A null editable is saved as an empty string rather than skipped.
            String newPhrase = phraseField.getText() != null ? phraseField.getText().toString() : "";
            SharingSettingsActivity.runInBackground(new IdentityPhraseSaver(receiver, newPhrase, 0));
        }
    }
}
