package app.analysis;

import android.content.Context;

import app.device.ServiceConnector;
import app.holder.FragmentHolder;

/**
 * One service binding: the binding context, its connection and, once connected, the service.
 * The finder names who gets the service: a MapSettingsFragment binds MapDownloadService
 * (connection kind 2), an AnalysisActivity binds RecordingService.
 */
public final class StreamHolder {
    public final Context context;
    public final Context client;
    public final FragmentHolder finder;
    public final ServiceConnector connection;
    /** The bound service, null while disconnected. */
    public Object codec;
    /** True while bound; cleared on disconnect and unbind. */
    public boolean failed;

    public StreamHolder(Context context, FragmentHolder finder) {
        this.context = context;
        this.client = context;
        this.finder = finder;
        this.connection = new ServiceConnector(finder.target instanceof MapSettingsFragment ? 2 : 3, this);
    }
}
