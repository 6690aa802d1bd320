/*
 * Makes a span of text clickable so that a tap passes the span's action string to
 * AppUtil.openSettings. Mode 0 and other modes open the same thing and differ only in the logged
 * message and in drawing: mode 0 is underlined and drawn fake-bold, the others have no underline,
 * and both use the primary color.
 */
package app.background;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.log.AppLogger;
import androidx.core.content.ContextCompat;
import app.util.AppUtil;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;

public final class ActionSpan extends ClickableSpan {
    public final int mode;
    public final MainActivity activity;
    public final String action;

    public ActionSpan(MainActivity activityArg, String actionArg, int mode) {
        this.mode = mode;
        this.activity = activityArg;
        this.action = actionArg;
    }

    @Override
    public final void onClick(View widget) {
        switch (this.mode) {
            case 0:
                AppLogger.debug("MainActivity", "ClickableSpan.onClick() called for action: " + this.action);
                AppUtil.openSettings(this.activity, this.action);
                break;
            default:
                AppLogger.debug("MainActivity", "Standalone ⚙️ clicked for action: " + this.action);
                AppUtil.openSettings(this.activity, this.action);
                break;
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        switch (this.mode) {
            case 0:
                // The default link styling is applied first, so the lines below override its color
                // and underline.
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(this.activity, R.color.primaryColor));
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
                break;
            default:
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(this.activity, R.color.primaryColor));
                ds.setUnderlineText(false);
                break;
        }
    }
}
