/*
 * A documents provider that serves one folder on this machine, so code that expects a picked
 * folder can list, create and open files in it. tree() saves the folder in the static base,
 * registers the provider with Robolectric under AUTHORITY and returns a tree URI whose document id
 * is "root". Document ids are "root" or "root/" plus a path relative to base, and file() turns
 * them back into files for the query, create and open calls. Because base is static, each call to
 * tree() switches every id to the new folder.
 */
package org.cydarel.paiesque;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The phone's storage as the system's folder picker hands it to an app: a documents provider over
 * one folder on this machine, whose document ids are paths under it. tree(folder) registers it and
 * gives the tree URI that the picker returns for that folder.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "org.cydarel.paiesque.test.documents";
    /**
     * Set by tree(); every id is resolved against it, so tree() must run before the provider is
     * queried.
     */
    private static File base;

    public static Uri tree(File folder) {
        base = folder;
        // The folder must exist before list() or createNewFile() run on it; if it already exists
        // this does nothing.
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider.attachInfo throws a SecurityException unless the provider is exported,
        // grants URI permissions, and is guarded by MANAGE_DOCUMENTS for both read and write.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The tree's document id is "root", so every id the app gets back starts with "root".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private static File file(String documentId) {
        // Example: "root/exports/a.csv" loses its first five characters to give "exports/a.csv",
        // which becomes base/exports/a.csv.
        return documentId.equals("root") ? base : new File(base, documentId.substring("root/".length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        // Folders get the create flag and files the write flag. The size comes from File.length,
        // which is 0 for a file that does not exist.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length());
    }

    /**
     * The same five columns are returned whatever projection is asked for; addRow fills each of
     * them.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // No roots are listed: the app reaches documents only through the tree URI that tree()
        // returns.
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // list() gives null when the id is not a folder or cannot be read; that case yields an
        // empty cursor.
        String[] names = file(parentDocumentId).list();
        for (String name : names == null ? new String[0] : names) {
            // A child's id is its parent's id plus "/" and its name, e.g. "root" and "x.csv" give
            // "root/x.csv".
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // The trailing "/" keeps siblings apart: "root/ab" does not start with "root/a/".
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            // mimeType is ignored, so this always creates an empty plain file. An existing name,
            // like any IOException, is reported as FileNotFoundException, the only checked
            // exception this method may throw.
            if (!new File(file(parentDocumentId), displayName).createNewFile()) throw new FileNotFoundException(displayName + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns modes such as "r", "w" or "rw" into open flags; the file is opened
        // directly with no copy.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
