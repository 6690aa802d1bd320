package ui;

import android.content.Context;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * The on/off switch used in screens built in code (sharing on/off, server switches, chart layer
 * options). Style 0, the only one used, is the plain Material switch of the theme.
 */
public class LabResultsSwitch extends SwitchMaterial {
    public LabResultsSwitch(Context context, int style) {
        super(context, null, style == 0 ? com.google.android.material.R.attr.switchStyle : style);
    }
}
