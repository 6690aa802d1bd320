/*
 * Each export method opens a stream through open, lets ExportUtils write the samples with the
 * device's display name and the user UUID, flushes, and lets try-with-resources close the stream
 * before the success log. open picks where the file goes: a document created by the content
 * resolver under the root of the tree URI, or a plain file in the public Documents folder. Any
 * failure to create or open the target is raised as IOException, so a failed export never reaches
 * the log line.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.analysis.HeartRateSample;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.RecordingRepository;
import app.log.AppLogger;

/**
 * Writes a finished recording of one device as GPX and CSV. With an export folder chosen by the
 * user (a persisted SAF tree URI) the files go there; otherwise into the public Documents folder.
 */
public final class SessionExporter {
    private static final String TAG = "SessionExporter";

    public final Context context;
    public final RecordingRepository repository;

    public SessionExporter(Context context, RecordingRepository repository) {
        // The application context is kept, so the exporter holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    public void exportGpx(List<HeartRateSample> samples, DeviceInfo2 device, String filename,
                          Uri folderUri, String userUuid) throws IOException {
        // The extension is added here, so filename is a base name. The stream is closed even when
        // writing throws, and then the log line is skipped.
        try (OutputStream out = open(folderUri, filename + ".gpx", "application/gpx+xml")) {
            ExportUtils.writeGpx(samples, out, device.getDisplayName(), userUuid);
            out.flush();
        }
        AppLogger.info(TAG, "GPX written: " + filename + ".gpx");
    }

    public void exportCsv(List<HeartRateSample> samples, DeviceInfo2 device, String filename,
                          Uri folderUri, String userUuid) throws IOException {
        try (OutputStream out = open(folderUri, filename + ".csv", "text/csv")) {
            ExportUtils.writeCsv(samples, out, device.getDisplayName(), userUuid,
                    device.manufacturer, device.model, true);
            out.flush();
        }
        AppLogger.info(TAG, "CSV written: " + filename + ".csv");
    }

    /** A new file in the chosen tree, or in Documents when no tree is set. */
    public OutputStream open(Uri folderUri, String displayName, String mimeType) throws IOException {
        if (folderUri != null) {
            ContentResolver resolver = context.getContentResolver();
            // A tree URI is not itself a document. Building the URI of the tree's root document
            // gives the parent directory that createDocument needs.
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(folderUri,
                    DocumentsContract.getTreeDocumentId(folderUri));
            Uri file = DocumentsContract.createDocument(resolver, dir, mimeType, displayName);
            if (file == null) throw new IOException("Cannot create " + displayName);
            // openOutputStream may return null. Turning that into IOException means callers handle
            // only one kind of failure.
            OutputStream out = resolver.openOutputStream(file);
            if (out == null) throw new IOException("Cannot open " + displayName);
            return out;
        }
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // mkdirs runs only when the folder is missing, so an existing Documents directory passes
        // straight through.
        if (!docs.isDirectory() && !docs.mkdirs()) {
            throw new IOException("Cannot create " + docs);
        }
        // FileOutputStream opens in overwrite mode, so an existing file with the same name is
        // replaced.
        return new FileOutputStream(new File(docs, displayName));
    }
}
