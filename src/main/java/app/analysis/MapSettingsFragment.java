/*
 * Builds the map settings dialog in code. An Online/Offline radio pair switches between two
 * sections. The online section lists the tile servers held by the activity's settings controller.
 * The offline section lists map files, offers import and catalog buttons, and shows one progress
 * row per active download. Each onStart binds MapDownloadService through a new connection, and
 * onStop detaches the progress callback and unbinds. The host must implement MapSettingsListener
 * and must also be an AnalysisActivity, because several methods cast the listener to that class.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.core.DispatchHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.holder.FragmentHolder;
import app.chart.ActionClickListener;
import app.device.CheckChangeListener;
import app.device.ServiceConnector;
import androidx.appcompat.app.AppCompatActivity;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.analysis.MapDownloadService;

public class MapSettingsFragment extends androidx.fragment.app.DialogFragment {
	
	/**
	 * Set in onAttach; the dialog code also casts it to AnalysisActivity to reach its controllers.
	 */
	public MapSettingsListener listener;
	public LinearLayout downloadsContainer;
		public LinearLayout offlineMapsContainer;
	
	/**
	 * May be null, so onStop checks it before removing serviceCallback.
	 */
	public MapDownloadService downloadService;
	public StreamHolder mapDownloadServiceConnection;
	/**
	 * One instance for the fragment's lifetime, so the callback that onStop removes is the same
	 * object that was registered.
	 */
	public final SessionHolder serviceCallback = new SessionHolder(this);
	
	public String selectedServer;
	public LinearLayout onlineSection;
	public LinearLayout offlineSection;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MapSettingsListener) {
			listener = (MapSettingsListener) context;
		} else {
			// Attaching to a host that lacks the listener interface fails immediately rather than
			// later at first use.
			throw new RuntimeException(context.toString()
					+ " must implement MapSettingsListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppCompatActivity activity = (AppCompatActivity) requireActivity();
		// A new connection is created on each start, so repeated start/stop cycles do not reuse a
		// stale one.
		mapDownloadServiceConnection = new StreamHolder(
				activity,
				new FragmentHolder(13, this)
		);
		activity.bindService(new Intent(activity, MapDownloadService.class),
				(ServiceConnector) mapDownloadServiceConnection.connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (downloadService != null) {
			downloadService.progressListeners.remove(serviceCallback);
		}
		// Unbinds only while the connection's failed flag is true. Clearing the flag afterwards
		// keeps a second onStop from unbinding again.
		if (mapDownloadServiceConnection != null && mapDownloadServiceConnection.failed) {
			((AppCompatActivity) mapDownloadServiceConnection.client).unbindService((ServiceConnector) mapDownloadServiceConnection.connection);
			mapDownloadServiceConnection.failed = false;
		}
	}
	
	@Override
	public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
		
		ScrollView scrollView = new ScrollView(requireActivity());
		LinearLayout mainLayout = new LinearLayout(requireActivity());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(32, 16, 32, 16);
		
		RadioGroup modeRadio = new RadioGroup(requireActivity());
		modeRadio.setOrientation(RadioGroup.HORIZONTAL);
		RadioButton onlineRadio = new RadioButton(requireActivity());
		onlineRadio.setText("Online");
		onlineRadio.setId(View.generateViewId());
		RadioButton offlineRadio = new RadioButton(requireActivity());
		offlineRadio.setText("Offline");
		offlineRadio.setId(View.generateViewId());

		// The initial mode comes from the map helper's offlineMode flag.
		boolean offline = ((MapHelper) ((DispatchHolder) ((AnalysisActivity) listener).mapSettingsController.c).delegate).offlineMode;
		onlineRadio.setChecked(!offline);
		offlineRadio.setChecked(offline);
		
		modeRadio.addView(onlineRadio);
		modeRadio.addView(offlineRadio);
		// The listener receives offlineRadio so it can tell which of the two buttons was checked.
		modeRadio.setOnCheckedChangeListener(new RadioCheckListener(this, 0, offlineRadio));
		mainLayout.addView(modeRadio);
		
		LinearLayout onlineLayout = new LinearLayout(requireActivity());
		onlineLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView onlineTitle = new TextView(requireActivity());
		onlineTitle.setText("Online Servers");
		onlineTitle.setTextSize(18);
		onlineTitle.setTypeface(null, android.graphics.Typeface.BOLD);
		onlineLayout.addView(onlineTitle);
		
		selectedServer = (String) ((AnalysisActivity) listener).mapSettingsController.f;
		LinearLayout serverListLayout = new LinearLayout(requireActivity());
		serverListLayout.setOrientation(LinearLayout.VERTICAL);
		// Each server's radio sits inside its own row rather than directly in a RadioGroup.
		// Android's group exclusivity therefore does not apply, and the check state is left to
		// CheckChangeListener.
		for (TileServer server : (ArrayList<TileServer>) ((AnalysisActivity) listener).mapSettingsController.e) {
			LinearLayout serverRow = new LinearLayout(requireActivity());
			serverRow.setOrientation(LinearLayout.HORIZONTAL);
			serverRow.setPadding(0, 8, 0, 8);
			
			RadioButton radio = new RadioButton(requireActivity());
			radio.setText(server.name);
			radio.setChecked(server.name.equals(selectedServer));
			radio.setOnCheckedChangeListener(new CheckChangeListener(this, 3, server));
			serverRow.addView(radio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			
			// Servers marked default get no Edit button.
			if (!server.isDefault) {
				Button editBtn = new Button(requireActivity());
				editBtn.setText("Edit");
				editBtn.setOnClickListener(new ActionClickListener(this, 4, server));
				serverRow.addView(editBtn);
			}
			serverListLayout.addView(serverRow);
		}
		onlineLayout.addView(serverListLayout);
		
		Button addCustomBtn = new Button(requireActivity());
		addCustomBtn.setText("Add custom server");
		// Codes 0, 1 and 2 select the add-server, import-file and catalog actions on the same
		// listener class.
		addCustomBtn.setOnClickListener(new AnalysisMenuClickListener(this, 0));
		onlineLayout.addView(addCustomBtn);
		
		onlineSection = onlineLayout;
		mainLayout.addView(onlineLayout);
		
		LinearLayout offlineLayout = new LinearLayout(requireActivity());
		offlineLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView offlineTitle = new TextView(requireActivity());
		offlineTitle.setText("Offline Maps");
		offlineTitle.setTextSize(18);
		offlineTitle.setTypeface(null, android.graphics.Typeface.BOLD);
		offlineLayout.addView(offlineTitle);
		
		Button importButton = new Button(requireActivity());
		importButton.setText("Add map file");
		importButton.setOnClickListener(new AnalysisMenuClickListener(this, 1));
		offlineLayout.addView(importButton);
		
		offlineMapsContainer = new LinearLayout(requireActivity());
		offlineMapsContainer.setOrientation(LinearLayout.VERTICAL);
		offlineLayout.addView(offlineMapsContainer);
		
		Button catalogButton = new Button(requireActivity());
		catalogButton.setText("Browse online maps");
		catalogButton.setOnClickListener(new AnalysisMenuClickListener(this, 2));
		offlineLayout.addView(catalogButton);
		
		TextView downloadsTitle = new TextView(requireActivity());
		downloadsTitle.setText("Active Downloads");
		downloadsTitle.setTextSize(16);
		downloadsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
		downloadsTitle.setPadding(0, 16, 0, 8);
		offlineLayout.addView(downloadsTitle);
		
		downloadsContainer = new LinearLayout(requireActivity());
		downloadsContainer.setOrientation(LinearLayout.VERTICAL);
		offlineLayout.addView(downloadsContainer);
		
		// Must run after offlineMapsContainer is created; before that, refreshOfflineMapsList
		// returns without doing anything.
		refreshOfflineMapsList();
		
		offlineSection = offlineLayout;
		mainLayout.addView(offlineLayout);
		
		boolean offlineMode = ((MapHelper) ((DispatchHolder) ((AnalysisActivity) listener).mapSettingsController.c).delegate).offlineMode;
		// Exactly one section is visible, matching the checked mode radio.
		onlineSection.setVisibility(offlineMode ? View.GONE : View.VISIBLE);
		offlineSection.setVisibility(offlineMode ? View.VISIBLE : View.GONE);
		
		scrollView.addView(mainLayout);
		builder.setView(scrollView);
		// A null click listener means Close only dismisses the dialog.
		builder.setPositiveButton("Close", null);
		return builder.create();
	}

		/**
		 * Rebuilds the offline map rows from the map helper's list, and can be called again after
		 * an import or removal. An empty list shows a hint instead of rows. All select listeners
		 * share one radios list, which is filled as rows are built.
		 */
		public void refreshOfflineMapsList() {
		if (offlineMapsContainer == null) return;
		offlineMapsContainer.removeAllViews();
		java.util.ArrayList<Device> maps = ((MapHelper) ((AnalysisActivity) listener).mapController.delegate).listOfflineMaps();
		if (maps.isEmpty()) {
			TextView empty = new TextView(requireActivity());
			empty.setText("No offline maps. Import a .map file or use the catalog.");
			offlineMapsContainer.addView(empty);
			return;
		}
		final java.util.ArrayList<RadioButton> radios = new java.util.ArrayList<>();
		for (Device show : maps) {
			LinearLayout row = new LinearLayout(requireActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			row.setPadding(0, 8, 0, 8);

			RadioButton selectRadio = new RadioButton(requireActivity());
			selectRadio.setText(show.name);
			selectRadio.setChecked(show.active);
			// The radios list is shared with every listener, so handling one selection can reach
			// the other buttons.
			selectRadio.setOnCheckedChangeListener(new CheckedActionListener(this, radios, show, 0));
			radios.add(selectRadio);
			row.addView(selectRadio, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

			Button removeBtn = new Button(requireActivity());
			removeBtn.setText("✕");
			removeBtn.setMinWidth(0);
			removeBtn.setMinHeight(0);
			removeBtn.setPadding(24, 8, 24, 8);
			removeBtn.setOnClickListener(new ActionClickListener(this, 5, show));
			row.addView(removeBtn);

			offlineMapsContainer.addView(row);
		}
	}

	/**
	 * Updates the row tagged with downloadId and expects a ProgressBar at child 1 and a TextView
	 * at child 2. progress is a percentage, so the bytes done are estimated from it. For example,
	 * 50 with a total of 2 000 000 shows "50% (976.6 KB / 1.9 MB)". An unknown id changes nothing.
	 */
	public void updateDownloadProgress(int progress, int total, String downloadId, String label) {
		if (downloadsContainer == null) return;
		for (int i = 0; i < downloadsContainer.getChildCount(); i++) {
			View child = downloadsContainer.getChildAt(i);
			if (child.getTag() != null && child.getTag().equals(downloadId)) {
				LinearLayout row = (LinearLayout) child;
				ProgressBar progressBar = (ProgressBar) row.getChildAt(1);
				TextView statusText = (TextView) row.getChildAt(2);
				if (total > 0 && progress >= 0) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(100);
					progressBar.setProgress(progress);
					statusText.setText(progress + "% (" + formatBytes((long) (progress / 100.0 * total)) + " / " + formatBytes(total) + ")");
				} else {
					// Unknown total size: show an indeterminate bar.
					progressBar.setIndeterminate(true);
					statusText.setText(label != null ? label : "Downloading...");
				}
				break;
			}
		}
	}

	/**
	 * Values under 1024 print as plain bytes. Larger values use exponent floor(log base 1024),
	 * whose letter is KMGTPE[exponent-1]: 1536 gives exponent 1 and "1.5 KB". The number format
	 * follows the default locale.
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes;
		int exponent = (int) (Math.log(value) / Math.log(1024.0));
		String unit = "" + "KMGTPE".charAt(exponent - 1);
		return String.format("%.1f %sB", value / Math.pow(1024.0, exponent), unit);
	}

	/**
	 * Static so it can run with a fragment reference; it removes only the first row tagged with
	 * the id.
	 */
	public static void removeDownloadRow(MapSettingsFragment fragment, String downloadId) {
		if (fragment.downloadsContainer == null) return;
		for (int i = 0; i < fragment.downloadsContainer.getChildCount(); i++) {
			View child = fragment.downloadsContainer.getChildAt(i);
			if (child.getTag() != null && child.getTag().equals(downloadId)) {
				fragment.downloadsContainer.removeViewAt(i);
				break;
			}
		}
	}

}
