package app.dispatch;

import android.content.DialogInterface;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.cydarel.paiesque.chat.ShareIntoActivity;

/**
 * Dialog cancel listener that runs the action selected by its kind tag on its payload — see
 * {@code DialogActionListener} for the same pattern applied to button clicks.
 */
public final class CancelActionListener implements DialogInterface.OnCancelListener {

    /**
     * Kind 0 matches DialogActionListener kind 0, so cancelling the camera error dialog finishes
     * the activity just as OK does. Every kind other than 0 and 1 casts payload to
     * ShareIntoActivity.
     */
    public final int kind;
    public final Object payload;

    public CancelActionListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                final CaptureActivity activity = ((ScanCaptureController) this.payload).activity;
                activity.finish();
                break;
            case 1:
                final Runnable callback = (Runnable) payload;
                // A null callback is ignored.
                if (callback != null) {
                    callback.run();
                }
                break;
            default:
                final ShareIntoActivity e = ((ShareIntoActivity) this.payload);
                e.finish();
                break;
        }
    }
}
