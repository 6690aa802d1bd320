package com.google.android.material.datepicker;

import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.analysis.AnalysisSessionController;
import app.analysis.MapHelper;
import app.analysis.MapSettingsFragment;
import app.analysis.MapStateTask;
import app.analysis.TileServer;
import app.analysis.TileServerSaveListener;
import app.core.DispatchHolder;
import app.core.SettingsStore;
import app.log.AppLogger;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Not material's date picker: the analysis screen's map-settings controller. It owns the tile
 * server list (e) and the chosen server (f, setting "analysis_tile_server"), opens the map
 * settings dialog (d(), kept in g) and the server editor, applies a chosen server to the online
 * map (a), and imports .map files picked with the document picker into offline_maps/.
 */
public final class d {
    public final AnalysisActivity a;
    public final SettingsStore b;
    public final DispatchHolder c;
    public final AnalysisSessionController d;
    public ArrayList e;
    public String f;
    public MapSettingsFragment g;
    public final ActivityResultLauncher filePickerLauncher;

    public d(AnalysisActivity activity, SettingsStore settings, DispatchHolder mapController, AnalysisSessionController trackController) {
        this.a = activity;
        this.b = settings;
        this.c = mapController;
        this.d = trackController;
        this.e = TileServer.loadServers(settings);
        // An unknown or empty stored name falls back to the first server, as the map does.
        String stored = settings.getStringSetting("analysis_tile_server", "");
        this.f = this.e.isEmpty() ? stored : ((TileServer) this.e.get(0)).name;
        for (Object o : this.e) {
            if (((TileServer) o).name.equals(stored)) this.f = stored;
        }
        this.filePickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), this::importMapFile);
    }

    /** Opens the map settings dialog; its lists are built from the current state. */
    public final void d() {
        e = TileServer.loadServers(b);
        MapSettingsFragment fragment = new MapSettingsFragment();
        g = fragment;
        fragment.show(a.getSupportFragmentManager(), "MapSettings");
    }

    /** Shows the chosen server on the online map (its headers and style). */
    public final void a(String serverName) {
        for (Object o : e) {
            TileServer server = (TileServer) o;
            if (server.name.equals(serverName)) {
                MapHelper helper = (MapHelper) c.delegate;
                if (helper.controller != null) {
                    helper.controller.applyTransform(server, new MapStateTask(helper, 2));
                }
                return;
            }
        }
    }

    /** The add (server null) or edit dialog for a tile server; saving goes through TileServerSaveListener. */
    public final void showServerEditor(TileServer server) {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);
        EditText nameField = new EditText(a);
        nameField.setHint("Name");
        EditText urlField = new EditText(a);
        urlField.setHint("URL with {z}/{x}/{y}");
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText apiKeyField = new EditText(a);
        apiKeyField.setHint("API key (optional)");
        EditText headersField = new EditText(a);
        headersField.setHint("Headers, one \"Name: value\" per line");
        headersField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (server != null) {
            nameField.setText(server.name);
            urlField.setText(server.url);
            apiKeyField.setText(server.apiKey != null ? server.apiKey : "");
            StringBuilder headers = new StringBuilder();
            for (Object h : server.headers) {
                String[] pair = (String[]) h;
                if (headers.length() > 0) headers.append('\n');
                headers.append(pair[0]).append(": ").append(pair[1]);
            }
            headersField.setText(headers.toString());
        }
        layout.addView(nameField);
        layout.addView(urlField);
        layout.addView(apiKeyField);
        layout.addView(headersField);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(a);
        builder.setTitle(server == null ? "Add custom server" : "Edit server");
        builder.setView(layout);
        builder.setPositiveButton("Save", new TileServerSaveListener(this, nameField, urlField, server, apiKeyField, headersField));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /** Copies a picked .map file into offline_maps/ under its display name and lists it. */
    public final void importMapFile(Uri uri) {
        if (uri == null) return;
        String name = a.resolveDisplayName(uri);
        if (!name.toLowerCase().endsWith(".map")) {
            Toast.makeText(a, "Please choose a .map file", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(a.getFilesDir(), "offline_maps");
        if (!dir.exists()) dir.mkdirs();
        File target = new File(dir, name);
        try (InputStream in = a.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new java.io.IOException("Cannot open " + name);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception ex) {
            AppLogger.error("MapHelper", "Map import failed", ex);
            target.delete();
            Toast.makeText(a, "Import failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(a, "Map imported: " + name, Toast.LENGTH_SHORT).show();
        if (g != null) {
            g.refreshOfflineMapsList();
        }
    }
}
