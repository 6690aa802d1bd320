package org.cydarel.paiesque.logging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.log.AppLogger;
import app.dispatch.EventDispatcher;
import app.log.LogAdapter;
import app.log.LogEntry;
import app.log.LogExportTask;
import app.log.LogLevel;
import app.log.LogLevelSpinnerListener;
import app.log.LogListenerRecord;
import app.log.LogSelectionListener;
import app.log.LogViewerClickListener;

import org.cydarel.paiesque.R;

import app.text.AgeWatcher;

/**
 * A native Activity for viewing, filtering, and exporting application logs.
 */
public class LogViewerActivity extends AppCompatActivity implements LogListenerRecord {
    public RecyclerView recyclerView;
    public LogAdapter logAdapter;
    public ProgressBar progressBar;
    public TextView emptyStateText;
    public Spinner levelSpinner;
    // Filter-based log level filter spinner
    public Spinner filterSpinner;
    public EditText searchEditText;

    public String initialSearchQuery;

    public LogLevel selectedLevel = null; // Default: no specific level filter applied
    public String searchQuery = "";
    public static final int INITIAL_INDEX = 0;
    /**
     * Shows the progress bar and reads the logs on a new thread, so the UI thread is not blocked.
     */
    public final void loadLogs() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new LogExportTask(this, INITIAL_INDEX)).start();
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_log_viewer);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.log_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyStateText = findViewById(R.id.empty_state_text);
        logAdapter = new LogAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(logAdapter);
        levelSpinner = findViewById(R.id.log_level_spinner);
        // Item order must match the indices 0 to 4 in the switch below.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"});
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(spinnerAdapter);
        LogLevel currentLevel = AppLogger.level;
        // Set spinner selection without firing the listener
        int initialIndex;
        // A null AppLogger.level would throw NullPointerException here. Any level not listed
        // falls to index 1, DEBUG.
        switch (currentLevel) {
            case VERBOSE:
                initialIndex = 0;
                break;
            case DEBUG:
                initialIndex = 1;
                break;
            case INFO:
                initialIndex = 2;
                break;
            case WARN:
                initialIndex = 3;
                break;
            case ERROR:
                initialIndex = 4;
                break;
            default:
                initialIndex = 1; // Default to DEBUG
        }
        levelSpinner.setSelection(initialIndex);
        // Now attach the listener for future user interactions
        levelSpinner.setOnItemSelectedListener(new LogLevelSpinnerListener());
        // Filter-based UI: Level filter spinner
        filterSpinner = findViewById(R.id.filter_spinner);
        // Index 0 means all levels, and index i + 1 is read as the LogLevel with ordinal i, so
        // entries must follow the enum's declaration order.
        String[] filterLevels = new String[]{
                getString(R.string.filter_all_levels),
                getString(R.string.filter_verbose),
                getString(R.string.filter_debug),
                getString(R.string.filter_info),
                getString(R.string.filter_warn),
                getString(R.string.filter_error)
        };
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filterLevels);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(new LogSelectionListener(0, this));
        // Filter-based UI: Search text field
        searchEditText = findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new AgeWatcher(1, this));
        Button copyButton = findViewById(R.id.copy_button);
        Button shareButton = findViewById(R.id.share_button);
        Button saveButton = findViewById(R.id.save_button);
        Button clearButton = findViewById(R.id.clear_button);
        copyButton.setOnClickListener(new LogViewerClickListener(this, 0));
        shareButton.setOnClickListener(new LogViewerClickListener(this, 1));
        saveButton.setOnClickListener(new LogViewerClickListener(this, 2));
        clearButton.setOnClickListener(new LogViewerClickListener(this, 3));
        // Check for a search query passed in the intent
        Intent intent = getIntent();
        initialSearchQuery = intent != null ? getIntent().getStringExtra("extra_search_query") : null;
        // A query passed in the intent overrides the saved filter state for this visit. onPause
        // then saves nothing, so the saved state survives.
        if (initialSearchQuery != null && !initialSearchQuery.isEmpty()) {
            // --- Logic when a search query IS provided ---
            // 1. Force the filter level to "ALL" (in UI and internal state).
            selectedLevel = null; // Internally, "ALL" means selectedLevel is null.
            // Temporarily detach listener so the selection change does not fire it
            AdapterView.OnItemSelectedListener filterSpinnerListener = filterSpinner.getOnItemSelectedListener();
            filterSpinner.setOnItemSelectedListener(null);
            filterSpinner.setSelection(0); // Index 0 is "ALL Levels"
            filterSpinner.setOnItemSelectedListener(filterSpinnerListener); // Reattach listener
            // 2. Set the search query in the UI.
            searchEditText.setText(initialSearchQuery);
            // Also update internal search query
            searchQuery = initialSearchQuery;
        } else {
            // --- Logic when NO search query IS provided (normal opening, let's restore state) ---
            // Restore filter level from preferences
            LogLevel savedLevel = null;
            if (AppLogger.prefs != null) {
                // Without prefs, or with the stored value "ALL", no level filter is applied.
                String levelName = AppLogger.prefs.getString("filter_level", "ALL");
                if (!"ALL".equals(levelName)) {
                    try {
                        // An unknown stored name throws IllegalArgumentException and leaves the
                        // filter at all levels.
                        savedLevel = LogLevel.valueOf(levelName);
                    } catch (IllegalArgumentException e) {
                        // Invalid level name, keep as "ALL"
                    }
                }
            }
            if (savedLevel != null) {
                int spinnerIndex = savedLevel.ordinal() + 1; // +1 to account for "ALL Levels" option at index 0
                // Guards against an enum with more values than the spinner has entries. An index
                // out of range leaves the filter at all levels.
                if (spinnerIndex >= 0 && spinnerIndex < filterSpinner.getCount()) {
                    filterSpinner.setSelection(spinnerIndex);
                    selectedLevel = savedLevel;
                }
            } else {
                filterSpinner.setSelection(0); // Default to "ALL Levels"
            }
            // Restore search query from preferences
            String savedQuery = "";
            if (AppLogger.prefs != null) {
                savedQuery = AppLogger.prefs.getString("search_query", "");
            }
            // An empty saved query leaves the field and searchQuery untouched.
            if (savedQuery != null && !savedQuery.isEmpty()) {
                searchEditText.setText(savedQuery);
                searchQuery = savedQuery;
            }
        }
        loadLogs(); // Load logs now that UI states and internal selectedLevel/searchQuery are set according to the specific scenario
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only save filter state if no initial search query was provided
        if (initialSearchQuery == null || initialSearchQuery.isEmpty()) {
            // Save filter level to preferences
            String levelName = selectedLevel != null ? selectedLevel.name() : "ALL";
            if (AppLogger.prefs != null) {
                AppLogger.prefs.edit().putString("filter_level", levelName).apply();
                Log.d("AppLogger", "Saved filter level: " + levelName);
            }
            // Save search query to preferences
            String queryToSave = searchQuery != null ? searchQuery.trim() : "";
            if (AppLogger.prefs != null) {
                AppLogger.prefs.edit().putString("search_query", queryToSave).apply();
                Log.d("AppLogger", "Saved search query: \"" + queryToSave + "\"");
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop, so log events never reach a
        // stopped activity. Each add is paired with the remove in onStop.
        AppLogger.listeners.add(this);
    }

    /**
     * Called by AppLogger for every new entry, on the logging thread; the entry is shown on the UI
     * thread.
     */
    @Override
    public final void onLogEntry(LogEntry entry) {
        runOnUiThread(new EventDispatcher(this, 17, entry));
    }

    @Override
    public final void onStop() {
        super.onStop();
        AppLogger.listeners.remove(this);
    }
}
