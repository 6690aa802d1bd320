/*
 * Dialog OK handler that saves a tile server entry and writes every entry to settings. It reads
 * the trimmed name, URL, optional API key and header lines from the dialog fields. It then updates
 * the edited server in place or appends a new one, and stores the whole list as one JSON array
 * under "tile_servers". A missing name or URL shows a toast and changes nothing.
 */
package app.analysis;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.core.SettingsStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class TileServerSaveListener implements DialogInterface.OnClickListener {
   public final com.google.android.material.datepicker.d dialogState;
   public final EditText nameField;
   public final EditText urlField;
   public final TileServer server;
   public final EditText apiKeyField;
   public final EditText headersField;

   public TileServerSaveListener(com.google.android.material.datepicker.d dialogState, EditText nameField, EditText urlField, TileServer server, EditText apiKeyField, EditText headersField) {
      this.dialogState = dialogState;
      this.nameField = nameField;
      this.urlField = urlField;
      this.server = server;
      this.apiKeyField = apiKeyField;
      this.headersField = headersField;
   }

	@Override
   public final void onClick(DialogInterface dialog, int which) {
      com.google.android.material.datepicker.d state = this.dialogState;
      // servers is the list a new entry is appended to and the list that is serialized below, so
      // it must hold TileServer objects.
      List<TileServer> servers = (ArrayList)state.e;
      String name = this.nameField.getText().toString().trim();
      String url = this.urlField.getText().toString().trim();
      // Both values are checked after trimming, so input made only of spaces counts as empty.
      if (!name.isEmpty() && !url.isEmpty()) {
         TileServer existing = this.server;
         TileServer server;
         if (existing != null) {
            server = existing;
         } else {
            server = new TileServer();
         }

         ArrayList headers = server.headers;
         server.name = name;
         server.url = url;

         String apiKeyText = this.apiKeyField.getText().toString().trim();

         // A blank key is stored as null, so the "apikey" field is left out of that server's JSON.
         server.apiKey = apiKeyText.isEmpty() ? null : apiKeyText;

         // Headers are rebuilt from the text each time, so header lines deleted in the dialog are
         // also removed from the saved entry.
         headers.clear();

         // One "Name: value" header per line
         String headersText = this.headersField.getText().toString().trim();
         if (!headersText.isEmpty()) {
            String[] lines = headersText.split("\n");

            for (String line : lines) {
               // The limit 2 splits only at the first colon, so "X-Key: a:b" gives ["X-Key",
               // "a:b"]. A line without a colon is skipped, and a trailing "\r" is removed by
               // trim.
               String[] parts = line.split(":", 2);
               if (parts.length == 2) {
                  headers.add(new String[]{parts[0].trim(), parts[1].trim()});
               }
            }
         }

         // An edited server is already in the list, so only a newly created one is appended;
         // adding it again would duplicate it.
         if (existing == null) {
            servers.add(server);
         }

         SettingsStore settings = (SettingsStore) state.b;

         // Each server becomes {"name", "url", "default", optional "apikey", "headers": [[name,
         // value], ...]}, kept in list order.
         JSONArray array = new JSONArray();

         for (TileServer entry : servers) {
            JSONObject object = new JSONObject();

            try {
               object.put("name", entry.name);
               object.put("url", entry.url);
               object.put("default", entry.isDefault);
               String apiKey = entry.apiKey;
               if (apiKey != null) {
                  object.put("apikey", apiKey);
               }

               JSONArray headersArray = new JSONArray();

               for (String[] header : (ArrayList<String[]>) entry.headers) {
                  JSONArray pair = new JSONArray();
                  pair.put(header[0]);
                  pair.put(header[1]);
                  headersArray.put(pair);
               }

               object.put("headers", headersArray);
            } catch (Exception exception) {
            }

            array.put(object);
         }

         // The whole array replaces the previous setting value, so the stored list always matches
         // servers after the edit.
         settings.setStringSetting("tile_servers", array.toString());
      } else {
         Toast.makeText((AnalysisActivity) state.a, "Name and URL required", Toast.LENGTH_SHORT).show();
      }
   }
}
