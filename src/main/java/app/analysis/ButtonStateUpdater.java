/*
 * Applies one badge state to a NavButtonController's buttons, chosen by mode. Mode 0 drives the
 * share indicator from value, and every other mode drives the chat counter badge. Because it is a
 * Runnable, a caller can post it to the UI thread with the value fixed at construction.
 */
package app.analysis;

import android.text.TextUtils;

import com.google.android.material.button.MaterialButton;

import org.cydarel.paiesque.R;

import app.dispatch.NavButtonController;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.color.MaterialColors;

public final class ButtonStateUpdater implements Runnable {

    public final NavButtonController target;
    public final int value;
    public final int mode;

    public ButtonStateUpdater(NavButtonController target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Mode 0 reads value as a share state, and every other mode reads it as a chat count.
        switch (mode) {
            case 0:
                MaterialButton shareButton = (MaterialButton) this.target.rightButton;
                BadgeDrawable shareIndicator = (BadgeDrawable) this.target.rightIndicator;
                int shareState = this.value;
                // -1 marks an error. The badge then shows "!" in the theme's error colours, and
                // the text is replaced only when it differs.
                if (shareState == -1) {
                    if (!TextUtils.equals(shareIndicator.getText(), "!")) {
                        shareIndicator.setText("!");
                    }
                    int shareErrorBg = MaterialColors.getColor(shareButton, R.attr.colorError);
                    shareIndicator.setBackgroundColor(shareErrorBg);
                    int shareErrorFg = MaterialColors.getColor(shareButton, R.attr.colorOnError);
                    shareIndicator.setBadgeTextColor(shareErrorFg);
                    shareIndicator.setVisible(true);
                } else {
                    // For every non-error state any "!" text is removed first, so a later
                    // colour-only badge never keeps the error mark.
                    if (shareIndicator.hasText()) {
                        shareIndicator.clearText();
                    }
                    if (shareState == 0) {
                        shareIndicator.setVisible(false);
                    } else {
                        int shareColor;
                        // Here value is compared with a drawable id. The red dot id picks the
                        // high_red colour resource, and any other non-zero value uses the fixed
                        // colour constant.
                        if (shareState == R.drawable.ic_share_dot_red) {
                            shareColor = ContextCompat.getColor((android.content.Context) this.target.host,
                                    R.color.high_red);
                        } else {
                            shareColor = -16725933;
                        }
                        shareIndicator.setBackgroundColor(shareColor);
                        shareIndicator.setVisible(true);
                    }
                }
                break;
            default:
                MaterialButton chatButton = (MaterialButton) this.target.chatButton;
                BadgeDrawable chatIndicator = (BadgeDrawable) this.target.chatIndicator;
                int chatSize = this.value;
                // A positive count sets the number, again only when it changed, and uses primary
                // theme colours.
                if (chatSize > 0) {
                    int clampedSize = Math.max(0, chatSize);
                    int existingSize = chatIndicator.getNumber();
                    if (existingSize != clampedSize) {
                        chatIndicator.setNumber(clampedSize);
                    }
                    int chatBgColor = MaterialColors.getColor(chatButton, R.attr.colorPrimary);
                    chatIndicator.setBackgroundColor(chatBgColor);
                    int chatFgColor = MaterialColors.getColor(chatButton, R.attr.colorOnPrimary);
                    chatIndicator.setBadgeTextColor(chatFgColor);
                }
                // Zero or a negative count hides the badge but leaves its previous number in
                // place.
                chatIndicator.setVisible(chatSize > 0);
                break;
        }
    }

}
