package app.task;

import android.net.Uri;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.function.Consumer;

import app.dispatch.EventDispatcher;
import app.log.AppLogger;
import org.cydarel.paiesque.migration.MigrationActivity;
import org.maplibre.android.storage.FileSource;

/**
 * Small callback whose role the kind picks:
 * 7 progress lines of the device migration, shown in MigrationActivity's status text;
 * 10 the Health Connect setup step whose access status is being checked (target);
 * 12 the running RecordingService, kept for the sample collector (service);
 * 15 the chart's day-detail view, opened on a bar tap (onOpenDetail);
 * 17 a tile server's "Name: value" header pairs, added to each map request URL;
 * 25 the media viewer's top bar, padded clear of the system bars.
 */
public final class LabelFormatter implements Consumer, FileSource.ResourceTransformCallback, OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;
    public final Object service;
    public final Object onOpenDetail;

    public LabelFormatter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.service = target;
        this.onOpenDetail = target;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 7: {
                MigrationActivity activity = (MigrationActivity) target;
                activity.runOnUiThread(new EventDispatcher(activity, 23, value));
                return;
            }
            default:
                // Error listeners of the video pipeline: the failure is logged.
                AppLogger.error("LabelFormatter", "Reported error", (Exception) value);
        }
    }

    /**
     * MapLibre lets a transform rewrite only the URL, so each header pair travels as a query
     * parameter of the request.
     */
    @Override
    public String onURL(int resourceKind, String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Object entry : (List) target) {
            String[] header = (String[]) entry;
            builder.appendQueryParameter(header[0], header[1]);
        }
        return builder.build().toString();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        return insets;
    }
}
