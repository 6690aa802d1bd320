/*
 * Shows or hides one panel and sets its arrow text, using only the panel and arrow views passed
 * in. Index 0 opens the panel when it is GONE. Any other index hides it when it is VISIBLE and
 * uses the opposite arrow glyphs.
 */
package app.listeners;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydarel.paiesque.settings.ITrimpSettingsActivity;
import org.cydarel.paiesque.settings.LTTrimpSettingsActivity;

public final class CollapsibleToggleListener implements View.OnClickListener
{
	public final LinearLayout panel;
	public final TextView arrow;
	public final int index;

	public CollapsibleToggleListener(LinearLayout panel, TextView arrow, int index)
	{
		this.index = index;
		this.panel = panel;
		this.arrow = arrow;
	}

	@Override
	public final void onClick(View view)
	{
		switch (index)
		{
			case 0:
			{
				int DEFAULT_INDEX = ITrimpSettingsActivity.DEFAULT_INDEX;
				// A panel that is INVISIBLE counts as open here, so a click hides it.
				if (panel.getVisibility() == View.GONE)
				{
					panel.setVisibility(View.VISIBLE);
					arrow.setText("▲");
				}
				else
				{
					panel.setVisibility(View.GONE);
					arrow.setText("▼");
				}
				break;
			}
			default:
			{
				int DEFAULT_INDEX = LTTrimpSettingsActivity.DEFAULT_INDEX;
				// Here an INVISIBLE panel counts as closed, so a click shows it.
				if (panel.getVisibility() == View.VISIBLE)
				{
					panel.setVisibility(View.GONE);
					arrow.setText("▲");
				}
				else
				{
					panel.setVisibility(View.VISIBLE);
					arrow.setText("▼");
				}
			}
		}
	}
}
