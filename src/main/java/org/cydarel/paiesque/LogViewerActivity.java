/*
 * Shows the app's log entries in a list with a level spinner, a category filter spinner, a search
 * box and four buttons, and keeps the chosen filter level and search text between visits. onCreate
 * builds the views, restores the saved filter level and query from AppLogger.prefs, then calls
 * loadLogs, which shows the progress bar and starts a background LogLoader thread. onPause writes
 * filterLevel and searchQuery back. Between onStart and onStop the activity sits in
 * AppLogger.listeners as a LogListener.
 */
package org.cydarel.paiesque;

import levels.LogLevels;

import viewcompat.ViewCompatHelper;

import listeners.TextChangeWatcher;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.ActivityActionBar;
import androidx.appcompat.app.AppCompatActivity;

import logviewer.LogAdapter;
import logviewer.LogButtonListener;
import logviewer.LogLoader;
import logviewer.SpinnerListener;

import widget.ToolbarDecor;

import logging.AppLogger;
import logging.LogListener;

import util.EnumOrdinal;

public class LogViewerActivity extends AppCompatActivity implements LogListener {

    public Spinner filterSpinner;
    public Spinner levelSpinner;
    public EditText searchField;
    /**
     * filterLevel and searchQuery start as no filter and an empty query; onCreate overwrites them
     * with the persisted values when those are valid.
     */
    public int filterLevel = NO_FILTER_LEVEL;
    public String searchQuery = "";
    public RecyclerView logList;
    public ProgressBar progressBar;
    public TextView emptyView;
    public LogAdapter logAdapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        // The title is always stored on the toolbar decor, but it is pushed to the toolbar and set
        // as the accessibility pane title only when bit 8 of the display options is set.
        if (getActivityActionBar() != null) {
            // Set the toolbar title
            ActivityActionBar actionBar = getActivityActionBar();
            String title = actionBar.context.getString(R.string.logviewer);
            ToolbarDecor decor = (ToolbarDecor) actionBar.decorToolbar;
            decor.titleSet = true;
            decor.title = title;
            if ((decor.displayOptions & 8) != 0) {
                Toolbar toolbar = decor.toolbar;
                toolbar.setTitle(title);
                if (decor.titleSet) {
                    ViewCompatHelper.setAccessibilityPaneTitle(toolbar.getRootView(), title);
                }
            }
            getActivityActionBar().setHomeAsUpEnabled(true);
        }

        logList = findViewById(R.id.list_logs);
        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        logAdapter = new LogAdapter();

        logList.setLayoutManager(new LinearLayoutManager(1));
        logList.setAdapter(logAdapter);

        // Set up log level filter spinner
        levelSpinner = findViewById(R.id.level_spinner);
        // Positions 0 to 4 list the five levels from VERBOSE to ERROR, and the switch below relies
        // on this order.
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"});
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);

        int savedLevel = EnumOrdinal.ordinal(AppLogger.currentLevel);
        int defaultLevel = 0;
        // Ordinals 0 to 4 select the same spinner position; any other ordinal, for example 5,
        // falls back to position 1, DEBUG.
        switch (savedLevel) {
            case 0:
                defaultLevel = 0;
                break;
            case 1:
                defaultLevel = 1;
                break;
            case 2:
                defaultLevel = 2;
                break;
            case 3:
                defaultLevel = 3;
                break;
            case 4:
                defaultLevel = 4;
                break;
            default:
                defaultLevel = 1; // Default to DEBUG
                break;
        }
        levelSpinner.setSelection(defaultLevel);

        levelSpinner.setOnItemSelectedListener(new SpinnerListener(this, 1));

        // Set up filter spinner
        filterSpinner = findViewById(R.id.filter_spinner);
        // Position 0 is the unfiltered entry, so the restore code below adds one to skip it.
        String[] filterValues = new String[]{
            getString(R.string.filter_all),
            getString(R.string.filter_bluetooth),
            getString(R.string.filter_core),
            getString(R.string.filter_database),
            getString(R.string.filter_downloader),
            getString(R.string.filter_ui)
        };

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterValues);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(new SpinnerListener(this, 0));

        searchField = findViewById(R.id.search_field);
        searchField.addTextChangedListener(new TextChangeWatcher(this, 1));

        Button deleteButton = findViewById(R.id.deleteButton);
        Button refreshButton = findViewById(R.id.refreshButton);
        Button clearButton = findViewById(R.id.clearButton);
        Button shareButton = findViewById(R.id.shareButton);

        // One listener class serves all four buttons, told apart only by the code 0 to 3 passed
        // with each.
        deleteButton.setOnClickListener(new LogButtonListener(this, 0));
        refreshButton.setOnClickListener(new LogButtonListener(this, 1));
        clearButton.setOnClickListener(new LogButtonListener(this, 2));
        shareButton.setOnClickListener(new LogButtonListener(this, 3));

        // Load persisted filter level
        int persistedFilterLevel = NO_FILTER_LEVEL;
        // Missing prefs or "ALL" keep the no-filter value. A name that LogLevels.valueOf rejects
        // with IllegalArgumentException is ignored, so a corrupt value also means no filter.
        if (AppLogger.prefs != null) {
            String levelString = AppLogger.prefs.getString("filter_level", "ALL");
            if (!"ALL".equals(levelString)) {
                try {
                    persistedFilterLevel = LogLevels.valueOf(levelString);
                } catch (IllegalArgumentException e) {
                    // Ignore invalid values
                }
            }
        }
        if (persistedFilterLevel != NO_FILTER_LEVEL) {
            // For example, a level with ordinal 2 maps to spinner position 3. With six filter
            // entries only positions 1 to 5 pass the check, and only then is filterLevel changed;
            // otherwise it stays NO_FILTER_LEVEL.
            int adapterPosition = EnumOrdinal.ordinal(persistedFilterLevel) + 1; // +1 to account for ALL at position 0
            if (adapterPosition >= 0 && adapterPosition < filterSpinner.getCount()) {
                filterSpinner.setSelection(adapterPosition);
                filterLevel = persistedFilterLevel;
            }
        } else {
            filterSpinner.setSelection(0);
        }

        // Load persisted search query
        String persistedSearchQuery = "";
        if (AppLogger.prefs != null) {
            persistedSearchQuery = AppLogger.prefs.getString("search_query", "");
        }
        if (persistedSearchQuery != null && !persistedSearchQuery.isEmpty()) {
            // setText fires the text watcher added above, before searchQuery is assigned on the
            // next line.
            searchField.setText(persistedSearchQuery);
            searchQuery = persistedSearchQuery;
        }

        // Called last, once the filter level and query fields hold their restored values.
        loadLogs();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this activity, returning to whatever is below it on
        // the back stack, instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        int levelToSave = filterLevel;
        if (AppLogger.prefs != null) {
            // No filter is saved as "ALL", the same default onCreate reads; other levels are saved
            // by name so that LogLevels.valueOf can parse them back.
            String levelString = (levelToSave != NO_FILTER_LEVEL) ? LogLevels.nameOf(levelToSave) : "ALL";
            AppLogger.prefs.edit().putString("filter_level", levelString).apply();
            Log.d("AppLogger", "Saved filter level: " + levelString);
        }
        // The query is trimmed before saving, so "  ble " is stored as "ble", and a null query is
        // saved as an empty string. apply writes asynchronously, so pausing does not wait on disk.
        String queryToSave = (searchQuery != null) ? searchQuery.trim() : "";
        if (AppLogger.prefs != null) {
            AppLogger.prefs.edit().putString("search_query", queryToSave).apply();
            Log.d("AppLogger", "Saved search query: \"" + queryToSave + "\"");
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registered only while started; the matching removal in onStop keeps the static listener
        // list from holding this activity after it leaves the screen.
        AppLogger.listeners.add(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        AppLogger.listeners.remove(this);
    }

    public final void loadLogs() {
        // The bar is shown here on the main thread. Each call starts a new thread running
        // LogLoader with code 0, so calling again before one finishes runs loads in parallel.
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new LogLoader(this, 0)).start();
    }

    /**
     * Marks "no filter level", shared by the filterLevel default, the persisted "ALL" value and
     * the save in onPause.
     */
    public static final int NO_FILTER_LEVEL = 0;

}
