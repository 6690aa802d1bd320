package f5;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** Stands for Material's BottomSheetDialog (the day-detail sheet and the method sheet). */
public class e_2 extends BottomSheetDialog {
    public e_2(Context context) {
        super(context);
    }
}
