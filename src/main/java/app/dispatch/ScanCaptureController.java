package app.dispatch;

import android.app.AlertDialog;
import android.os.Handler;

import app.camera.CameraState;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.InactivityTimer;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.cydarel.paiesque.R;

/**
 * Controls the barcode capture activity: registers the scanner callbacks, finishes the activity
 * and shows camera error dialogs.
 */
public final class ScanCaptureController {

    /** The initial state. */
    public static final int INITIAL_STATE = 0;

    /** The view that displays the camera preview */
    public final DecoratedBarcodeView barcodeView;

    public final a0.a_2 callback;

    /** Created with the activity and a callback; stopped when finishing */
    public final InactivityTimer beepManager;

    public boolean scanning;

    public final BeepManager ambientLightManager;

    public final Handler handler;

    /** The capture activity this controller manages */
    public final CaptureActivity activity;

    public int lastStatus;

    public boolean closed = false;

    public boolean enabled;

    public String lastText = "";

    /** When set, no error dialog is shown */
    public boolean errorShown = false;

    /** Set in place of finishing the activity right away */
    public boolean finishing = false;

    /**
     * Registers the scanner callbacks on the given view.
     *
     * @param activity the capture activity to control
     * @param barcodeView the view that shows the camera preview
     */
    public ScanCaptureController(final CaptureActivity activity,
                                 final DecoratedBarcodeView barcodeView) {
        this.callback = new a0.a_2(6, this);
        // lastStatus starts at -1; enabled starts true and scanning false.
        this.lastStatus = -1;
        this.enabled = true;
        this.scanning = false;

        this.activity = activity;
        this.barcodeView = barcodeView;
        barcodeView.getBarcodeView().addStateListener(new DailyTime(1, this));
        this.handler = new Handler();
        this.beepManager = new InactivityTimer(activity, new ChartListener(this, 0));
        this.ambientLightManager = new BeepManager(activity);
    }

    /**
     * Finishes the activity, or only marks it as finishing while the camera state asks for that,
     * then pauses the scanner view.
     */
    public final void finishOrStop() {
        final DecoratedBarcodeView p = this.barcodeView;
        final boolean cameraClosed = p.getBarcodeView().isCameraClosed();
        // While the camera is still open, the activity is only marked finishing (DailyTime
        // finishes it once the camera has closed). With the camera closed it finishes now.
        // showError stays silent once finishing is set.
        if (!cameraClosed) {
            this.finishing = true;
        } else {
            this.activity.finish();
        }

        // Runs in both branches.
        p.pause();
        this.beepManager.cancel();
    }

    /**
     * Shows the error in a dialog whose dismissal finishes the activity; an empty error shows the
     * camera framework message instead.
     *
     * @param error the message to show
     */
    public final void showError(final String error) {
        final CaptureActivity act = this.activity;
        // Returns without a dialog while the activity is finishing or either flag is set.
        if (act.isFinishing() || this.errorShown || this.finishing) {
            return;
        }
        final String message;
        // error must be non-null, since a null error throws NullPointerException here.
        if (error.isEmpty()) {
            message = act.getString(R.string.zxing_msg_camera_framework_bug);
        } else {
            message = error;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.zxing_app_name));
        builder.setMessage(message);
        // OK and cancel both go to kind 0 of the listeners, so any way out of the dialog finishes
        // the activity.
        builder.setPositiveButton(R.string.zxing_button_ok,
                new DialogActionListener(0, this));
        builder.setOnCancelListener(new CancelActionListener(0, this));
        builder.show();
    }
}
