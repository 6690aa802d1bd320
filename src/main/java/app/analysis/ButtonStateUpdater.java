package app.analysis;

import android.text.TextUtils;

import com.google.android.material.button.MaterialButton;

import org.cydarel.paiesque.R;

import app.dispatch.NavButtonController;
import badge.BadgeIndicator;
import badge.BadgeStateHolder;
import badge.BadgeValues;
import compat.ColorResolver;
import theme.ThemeColors;

/**
 * Mode 0 updates the share badge from a state value. Any other mode shows the chat badge with
 * value as its count.
 */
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
        switch (mode) {
            case 0:
                MaterialButton shareButton = (MaterialButton) this.target.rightButton;
                BadgeIndicator shareIndicator = (BadgeIndicator) this.target.rightIndicator;
                int shareState = this.value;
                // -1 shows "!" in error colours. The text is only rewritten when it differs, which
                // avoids needless refreshes.
                if (shareState == -1) {
                    BadgeStateHolder shareBadge = shareIndicator.state;
                    if (!TextUtils.equals(shareBadge.current.text, "!")) {
                        shareBadge.requested.text = "!";
                        shareBadge.current.text = "!";
                        shareIndicator.refresh();
                    }
                    int shareErrorBg = ThemeColors.resolve(shareButton, R.attr.colorError);
                    shareIndicator.setFill(shareErrorBg);
                    int shareErrorFg = ThemeColors.resolve(shareButton, R.attr.colorOnError);
                    shareIndicator.setTextColor(shareErrorFg);
                    shareIndicator.setShown(true);
                } else {
                    BadgeStateHolder shareBadge2 = shareIndicator.state;
                    // Clears any earlier "!" before showing a plain dot.
                    if (shareBadge2.hasText()) {
                        shareBadge2.requested.text = null;
                        shareBadge2.current.text = null;
                        shareIndicator.refresh();
                    }
                    // 0 hides the badge, the red-dot drawable id uses the high_red colour, and any
                    // other value uses the fixed colour.
                    if (shareState == 0) {
                        shareIndicator.setShown(false);
                    } else {
                        int shareColor;
                        if (shareState == R.drawable.ic_share_dot_red) {
                            shareColor = ColorResolver.colorOf(this.target.host,
                                    R.color.high_red);
                        } else {
                            shareColor = -16725933;
                        }
                        shareIndicator.setFill(shareColor);
                        shareIndicator.setShown(true);
                    }
                }
                break;
            default:
                MaterialButton chatButton = (MaterialButton) this.target.chatButton;
                BadgeIndicator chatIndicator = (BadgeIndicator) this.target.chatIndicator;
                int chatSize = this.value;
                if (chatSize > 0) {
                    int clampedSize = Math.max(0, chatSize);
                    BadgeStateHolder chatBadge = chatIndicator.state;
                    int existingSize = ((BadgeValues) chatBadge.current).number;
                    if (existingSize != clampedSize) {
                        chatBadge.requested.number = clampedSize;
                        ((BadgeValues) chatBadge.current).number = clampedSize;
                        if (!chatBadge.hasText()) {
                            chatIndicator.refresh();
                        }
                    }
                    int chatBgColor = ThemeColors.resolve(chatButton, R.attr.colorPrimary);
                    chatIndicator.setFill(chatBgColor);
                    int chatFgColor = ThemeColors.resolve(chatButton, R.attr.colorOnPrimary);
                    chatIndicator.setTextColor(chatFgColor);
                }
                // Counts of 0 or below hide the badge.
                chatIndicator.setShown(chatSize > 0);
                break;
        }
    }

}
