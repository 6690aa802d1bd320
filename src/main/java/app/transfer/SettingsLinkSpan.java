/*
 * Clickable text span that opens a settings screen for its action key through
 * HealthUtils.openSettings. Mode 0 spans first toast a readable name for the key and draw as bold,
 * underlined links. Other modes open the screen directly and draw without an underline. Both modes
 * use the same resolved color.
 */
package app.transfer;

import app.log.AppLogger;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import app.theme.ColorResolver;

import org.cydarel.paiesque.MainActivity;

public final class SettingsLinkSpan extends ClickableSpan {
  public final int mode; // 0 = named settings link, otherwise standalone gear link
  public final MainActivity activity;
  public final String action;

  public SettingsLinkSpan(MainActivity activity, String action, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.action = action;
  }

  @Override
  public final void onClick(View v) {
    MainActivity act = this.activity;
    String key = this.action;

    switch (this.mode) {
      case 0:
        AppLogger.info("MainActivity","ClickableSpan.onClick() called for action: " + key);
        String name;
        // Any key not listed shows the generic "Settings" name, and the key itself is still passed
        // unchanged to openSettings.
        switch (key) {
          case "banister":
            name = "Banister Settings";
            break;
          case "global":
            name = "Global Settings";
            break;
          case "itrimp":
            name = "iTRIMP Settings";
            break;
          case "polarized":
            name = "Polarized Targets";
            break;
          case "pai":
            name = "PAI Settings";
            break;
          case "acwr":
            name = "ACWR Settings";
            break;
          case "sleep":
            name = "Sleep Settings";
            break;
          case "lttrimp":
            name = "LT-TRIMP Settings";
            break;
          default:
            name = "Settings";
            break;
        }
        Toast.makeText(act, "Opening " + name + "...", Toast.LENGTH_SHORT).show();
        app.math.HealthUtils.openSettings(act, key);
        break;

      default:
        AppLogger.info("MainActivity","Standalone ⚙️ clicked for action: " + key);
        app.math.HealthUtils.openSettings(act, key);
        break;
    }
  }

  @Override
  public final void updateDrawState(TextPaint tp) {
    switch (this.mode) {
      case 0:
        // The superclass runs first because it applies the default link color and underline, which
        // the setters below then override.
        super.updateDrawState(tp);
        tp.setColor(ColorResolver.resolve(activity, 2131100419));
        tp.setUnderlineText(true);
        tp.setFakeBoldText(true);
        break;
      default:
        super.updateDrawState(tp);
        tp.setColor(ColorResolver.resolve(activity, 2131100419));
        // Underline is turned off explicitly here, since the superclass call has just enabled it.
        tp.setUnderlineText(false);
        break;
    }
  }
}
