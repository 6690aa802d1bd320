/*
 * Holds three untyped slots (target, delegate, extra) whose meaning is fixed by the constructor
 * that filled them, with kind recording which constructor ran. Each method casts the slots to the
 * types it expects, so it only works on a holder built by the matching constructor; on any other
 * holder it fails with a ClassCastException. The roles cover live-data share uploads, the analysis
 * map controller, SVG parsing, lookup and rendering, GL texture compositing, constraint-layout
 * measuring, building a platform notification, caching repository panels, forwarding playback and
 * repository calls, and a labelled toString. No state is shared between holders apart from objects
 * passed into their constructors.
 */
package app.core;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import androidx.core.graphics.drawable.IconCompat;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.android.material.button.MaterialButton;

import app.analysis.AnalysisSessionController;
import app.analysis.BackgroundTask;
import app.analysis.DeviceIdentity;
import app.analysis.HeartRateSample;
import app.analysis.MapHelper;
import app.analysis.MapOverlay;
import app.analysis.PeerMarker;
import app.analysis.PlotSamplesTask;
import pool.ByteBufferPool;
import app.cache.CacheConfig;
import app.cache.CachingWrapper;
import app.callback.CallbackRunner;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import app.codec.CodecHub;
import app.compat.ActionBridge;
import app.compat.ActionCompat;
import app.compat.ActionExtras;
import app.compat.ChartStyles;
import app.compat.ExtraOptions;
import app.compat.FlagOptions;
import app.compat.NotificationArgs;
import app.compat.NotificationCompatHelper;
import app.compat.NotificationSetters;
import app.compat.PersonBuilder;
import app.compat.PersonCompat;
import app.compat.PersonConverter;
import app.constraints.ConstraintContainer;
import app.constraints.ConstraintWidget;
import app.constraints.DimensionBehavior;
import app.dates.DateUtils2;
import app.defaults.NoOpCallback;
import app.device.DeviceInfo2;
import app.device.ExportUtils;
import app.device.LastSample;
import app.device.TripleStringListener;
import app.events.EventSource;
import app.concurrent.AppExecutors;
import org.mapsforge.core.model.LatLong;
import app.gl.GlException;
import app.gl.GlHelper;
import app.gl.Size;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.icons.IconConverter;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import app.log.AppLogger;
import app.measure.MeasureResult;
import app.measurer.Measurer;
import app.media.PlaybackListener;
import app.media.RenderException;
import app.media.RenderOptions;
import app.media.RenderSettings;
import app.media.TextureInfo;
import org.mapsforge.core.graphics.Style;
import app.playback.ComponentFactory;
import app.playback.PlaybackHost;
import app.playback.PlaybackSource;
import app.playback.PlaybackTrack;
import app.repository.ImportState;
import app.repository.InfoPanel;
import app.repository.RepositoryHolder;
import app.runnables.AnimatorCallback;
import app.runnables.DispatchRunnable;
import app.share.ShareJsonBuilder;
import app.sharing.VersionRejectedException;
import app.sinks.EventSink;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.strings.StringJoiner;
import app.svg.AspectRatio;
import app.svg.ChartView;
import app.svg.DefaultStyle;
import app.svg.DownloadRequest;
import app.svg.ParseException;
import app.svg.RenderState;
import app.svg.SamplesCallback;
import app.svg.Section;
import app.svg.Session;
import app.svg.SvgDocument;
import app.svg.SvgElement;
import app.svg.SvgObject;
import app.svg.TickPipeline;
import app.task.FilterDialogTask;
import app.task.LabelFormatter;
import app.task.ModeSelector;
import app.task.SourceOptions;
import app.task.TextureEntry;
import app.textures.TextureBatch;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import app.views.ViewDelegate;
import app.views.ViewHost;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.mapsforge.map.android.view.MapView;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class DispatchHolder implements RepositoryHolder, PlaybackSource {
	/**
	 * Set once by each constructor; only toString branches on it, and every other method relies on
	 * the caller using a holder of the right kind.
	 */
	public final int kind;
	/**
	 * Main collaborator: a list, Context, map controller, SVG document, notification builder,
	 * playback source or repository, depending on kind.
	 */
	public Object target;
	/**
	 * Secondary collaborator, such as the settings store, MapHelper, MeasureResult,
	 * FilterDialogTask, statement store or cache config.
	 */
	public Object delegate;
	/**
	 * Per-kind helper, such as the share JSON builder, lazily built shader program, panel cache,
	 * lookup cache, extras bundle or animator listener.
	 */
	public Object extra;

	/**
	 * Kind 12 sets up an animator registry: a list of CodecHub entries plus one AnimatorCallback
	 * shared by every registered animator. Kind 17 leaves all three slots null. Every other kind
	 * gets three fresh int arrays of length 10.
	 */
	public DispatchHolder(int kind) {
		this.kind = kind;
		switch (kind) {
			case 12:
				this.target = new ArrayList<>();
				this.delegate = null;
				this.extra = new AnimatorCallback(13, this);
				return;
			case 17:
				return;
			default:
				this.target = new int[10];
				this.delegate = new int[10];
				this.extra = new int[10];
				return;
		}
	}

	/**
	 * Builds a holder of any kind from ready-made slot values, with no checks; the caller must
	 * supply the types the kind's methods will cast to.
	 */
	public DispatchHolder(Object target, Object delegate, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.delegate = delegate;
		this.extra = extra;
	}

	/**
	 * Forwarding to a PlaybackSource in target, as for the holder built by the playback
	 * constructor (kind 14).
	 */
	@Override
	public void addListener(PlaybackListener playbackListener) {
		((PlaybackSource) this.target).addListener(playbackListener);
	}

	/**
	 * Returns the target's track for the index unchanged; any RenderException from the target
	 * passes straight through.
	 */
	@Override
	public PlaybackTrack track(int index) throws RenderException {
		return ((PlaybackSource) this.target).track(index);
	}

	/**
	 * Hashes the device display name, prefixed with "solo-dev:", using SHA-256 and keeps the first
	 * 4 digest bytes as 8 lowercase hex characters. A negative byte such as -1 is formatted by
	 * %02x as "ff", so the result is always exactly 8 characters. If hashing throws, the fixed
	 * fallback "00000000" is returned instead.
	 */
	public static String shortHash(DeviceInfo2 deviceInfo) {
		String displayName = deviceInfo.getDisplayName();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("solo-dev:" + displayName).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				sb.append(String.format("%02x", Byte.valueOf(digest[i])));
			}
			return sb.toString();
		} catch (Exception e) {
			return "00000000";
		}
	}

	/**
	 * Sends body as a raw POST to baseUrl + "solo_upload.php". Every query value is URL-encoded,
	 * and baseUrl must already end in "/". Only HTTP 200 returns normally, and it clears
	 * DateUtils2.authRejected. A 401 or 403 sets that flag and throws VersionRejectedException
	 * when the server's error code reports a missing or old protocol. Every other non-200 outcome
	 * throws an IOException that carries the status and response body.
	 */
	public static void postSoloUpload(String baseUrl, String apiKey, String soloId, String deviceHash, String dataset, String payloadKind, byte[] body) throws IOException {
		StringBuilder urlBuilder = new StringBuilder(baseUrl).append("solo_upload.php?s=")
				.append(URLEncoder.encode(soloId, "UTF-8")).append("&dev=").append(URLEncoder.encode(deviceHash, "UTF-8"))
				.append("&d=").append(URLEncoder.encode(dataset, "UTF-8")).append("&kind=")
				.append(URLEncoder.encode(payloadKind, "UTF-8"));
		HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(urlBuilder.toString()).openConnection();
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
		httpURLConnection.setRequestProperty("X-Api-Key", apiKey);
		// Identifies the client and the protocol number the server checks; the rejection codes
		// handled below depend on this header.
		httpURLConnection.setRequestProperty("User-Agent", "Paiesque/143");
		httpURLConnection.setRequestProperty("X-Paiesque-Protocol", String.valueOf(4));
		// Gives up after 10 s when connecting and after 30 s of silence while reading the
		// response.
		httpURLConnection.setConnectTimeout(10000);
		httpURLConnection.setReadTimeout(30000);
		int responseCode;
		String responseBody = "";
		try {
			// The request body must be fully written and the stream closed before getResponseCode,
			// because that call sends the request and waits.
			OutputStream outputStream = httpURLConnection.getOutputStream();
			try {
				outputStream.write(body);
			} catch (Throwable th) {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Throwable suppressed) {
						th.addSuppressed(suppressed);
					}
				}
				throw th;
			}
			outputStream.close();
			responseCode = httpURLConnection.getResponseCode();
			// A 200 body comes from the input stream and any other status from the error stream;
			// the error stream can be null, leaving responseBody as "".
			InputStream inputStream = responseCode == 200 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
			if (inputStream != null) {
				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Copies the whole response in 4 KB chunks until read returns -1, then decodes
					// the collected bytes as UTF-8.
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						byteArrayOutputStream.write(buffer, 0, read);
					}
					responseBody = byteArrayOutputStream.toString("UTF-8");
				} catch (Throwable th) {
					try {
						inputStream.close();
					} catch (Throwable suppressed) {
						th.addSuppressed(suppressed);
					}
					throw th;
				}
				inputStream.close();
			}
		} finally {
			// Runs on success and failure alike, so the connection is always released before the
			// status is checked.
			httpURLConnection.disconnect();
		}
		if (responseCode == 200) {
			DateUtils2.authRejected = false;
			return;
		}
		if (responseCode == 401 || responseCode == 403) {
			DateUtils2.authRejected = true;
			String errorCode = DateUtils2.parseErrorCode(responseBody);
			// Only these two error codes become a version rejection; any other 401/403 still sets
			// the flag but falls through to the generic IOException.
			if ("protocol_missing".equals(errorCode) || "protocol_too_old".equals(errorCode)) {
				throw new VersionRejectedException(StringJoiner.join("Server rejected this app version: ", errorCode));
			}
		}
		throw new IOException("Upload failed: HTTP " + responseCode + " " + responseBody);
	}

	/**
	 * Shares live samples for the user in two uploads under the "live" dataset: a gzipped CSV,
	 * skipped in location-only mode, and then a JSON meta document. The listener is called exactly
	 * once, either with (soloId, share URL, null) on success or with (null, null, message) on
	 * failure. Needs the holder built from a ContextWrapper and SettingsStore (kind 7).
	 */
	public final void uploadLive(ArrayList<HeartRateSample> samples, DeviceInfo2 deviceInfo, String userName, boolean includeDetails, TripleStringListener listener) {
		Context context = (Context) this.target;
		SettingsStore settingsStore = (SettingsStore) this.delegate;
		if (samples.isEmpty()) {
			listener.onEvent(null, null, "No live samples");
			return;
		}
		// A null id from ExportUtils.soloHash means no user can be identified, so nothing is sent.
		String soloId = ExportUtils.soloHash(userName);
		if (soloId == null) {
			listener.onEvent(null, null, "No user");
			return;
		}
		String deviceHash = shortHash(deviceInfo);
		boolean locationOnly = settingsStore.isSharingLocationOnly();
		try {
			// in location-only mode only the newest sample is shared
			List uploadSamples = locationOnly ? Collections.singletonList(samples.get(samples.size() - 1)) : samples;
			LastSample lastValid = LastSample.lastValid(uploadSamples);
			// The meta JSON is pretty-printed with an indent of 2 and encoded as UTF-8. lastValid
			// is taken from the trimmed list, so in location-only mode only the newest sample can
			// supply it.
			byte[] metaBytes = ((ShareJsonBuilder) this.extra).buildPublicMeta(settingsStore.getStringOrDefault("sharing_user_name", ""), deviceInfo.getDisplayName(), deviceInfo.manufacturer, deviceInfo.model, includeDetails, locationOnly, lastValid).toString(2).getBytes(StandardCharsets.UTF_8);
			String serverUrl = PrefsProvider.serverUrl(context);
			String baseUrl = null;
			if (!serverUrl.isEmpty()) {
				if (!serverUrl.endsWith("/")) {
					serverUrl = serverUrl.concat("/");
				}
				baseUrl = serverUrl;
			}
			if (baseUrl == null) {
				listener.onEvent(null, null, "Server URL not configured");
				return;
			}
			ServerConfig serverConfig = PrefsProvider.serverConfig(context);
			// Without a stored server config the upload authenticates with the literal key
			// "guest".
			String apiKey = serverConfig == null ? "guest" : serverConfig.key;
			if (!locationOnly) {
				// The CSV goes first and the meta second; if the CSV upload throws, the meta is
				// never sent and the listener receives the error.
				postSoloUpload(baseUrl, apiKey, soloId, deviceHash, "live", "csv", buildGzippedCsv(uploadSamples, deviceInfo, userName));
			}
			postSoloUpload(baseUrl, apiKey, soloId, deviceHash, "live", "meta", metaBytes);
			listener.onEvent(soloId, ExportUtils.buildSoloUrl(baseUrl, soloId), null);
		} catch (Exception e) {
			AppLogger.error("SoloShareUploader", "uploadLive failed", e);
			listener.onEvent(null, null, e.getMessage());
		}
	}

	/**
	 * Writes the samples as CSV into memory, then gzips the whole byte array. The CSV buffer
	 * starts at 80 bytes per sample with a floor of 256, so 10 samples reserve 800 bytes. The gzip
	 * buffer starts at a third of the CSV size with a floor of 64, so 800 CSV bytes reserve 266.
	 */
	public static byte[] buildGzippedCsv(List<HeartRateSample> list, DeviceInfo2 deviceInfo, String userName) throws IOException {
		ByteArrayOutputStream csvStream = new ByteArrayOutputStream(Math.max(256, list.size() * 80));
		ExportUtils.writeCsv(list, csvStream, deviceInfo.getDisplayName(), userName, deviceInfo.manufacturer, deviceInfo.model, false);
		byte[] csvBytes = csvStream.toByteArray();
		ByteArrayOutputStream gzipBuffer = new ByteArrayOutputStream(Math.max(64, csvBytes.length / 3));
		GZIPOutputStream gzipStream = new GZIPOutputStream(gzipBuffer);
		try {
			gzipStream.write(csvBytes);
			// The gzip stream must be closed before toByteArray, because closing writes the
			// remaining compressed data and the trailer; reading earlier would give a truncated
			// archive.
			gzipStream.close();
			return gzipBuffer.toByteArray();
		} catch (Throwable th) {
			try {
				gzipStream.close();
			} catch (Throwable suppressed) {
				th.addSuppressed(suppressed);
			}
			throw th;
		}
	}

	/**
	 * Shows the button in extra (visibility 0) only when the selected device has details,
	 * MapHelper.locationWanted is set, a position for it is known and no refit is pending, and
	 * that position is outside the visible map. Every other case hides it (GONE). delegate must be
	 * the map controller holder (kind 10) whose own delegate is the MapHelper.
	 */
	public void updateButtonVisibility() {
		AnalysisSessionController analysisSessionController = (AnalysisSessionController) this.target;
		DeviceIdentity deviceIdentity = analysisSessionController.selection;
		boolean hasDevice = deviceIdentity != null && deviceIdentity.hasDetails;
		// MapHelper.locationWanted: set for a device with details, it stops the map reloading tracks.
		boolean suppressAutoLoad = ((MapHelper) ((DispatchHolder) this.delegate).delegate).locationWanted;
		double[] coordinates = null;
		if (hasDevice && suppressAutoLoad) {
			DispatchHolder mapController = (DispatchHolder) this.delegate;
			double[] lastKnown = mapController.lastKnownCoordinates();
			// Prefers the end of the plotted track; only when that gives nothing does it search
			// peer markers by manufacturer and model.
			coordinates = lastKnown == null ? mapController.findCoordinates(deviceIdentity.manufacturer, deviceIdentity.model) : lastKnown;
		}
		if (!hasDevice || !suppressAutoLoad || coordinates == null) {
			((MaterialButton) this.extra).setVisibility(8);
			return;
		}
		MapHelper mapHelper = (MapHelper) ((DispatchHolder) this.delegate).delegate;
		if (mapHelper.refitPending) {
			((MaterialButton) this.extra).setVisibility(8);
		} else {
			((MaterialButton) this.extra).setVisibility(((DispatchHolder) this.delegate).isOnMap(coordinates[0], coordinates[1]) ? 8 : 0);
		}
	}

	/**
	 * Accepts a fix only when it is non-null, both coordinates are finite, it is not exactly (0,
	 * 0), and it is less than 60000 ms old at now. A fix taken 59999 ms before now passes, while
	 * one taken 60000 ms before now fails.
	 */
	public static boolean isUsableFix(Location location, long now) {
		return location != null && Double.isFinite(location.getLatitude()) && Double.isFinite(location.getLongitude()) && (location.getLatitude() != 0.0d || location.getLongitude() != 0.0d) && now - location.getTime() < 60000;
	}

	/** isUsableFix under the name the analysis screen's locate-me path calls it by. */
	public static boolean isFresh(Location location, long now) {
		return isUsableFix(location, now);
	}

	/** Shows a location fix on the offline map (updateLocation), as the analysis screen calls it. */
	public void showLocation(Location location) {
		updateLocation(location);
	}

	/** Stops the offline map's rendering while the analysis screen is paused or stopped (stopOfflineRender). */
	public void pauseOfflineMap() {
		stopOfflineRender();
	}

	@Override
	public void prepare() {
		((PlaybackSource) this.target).prepare();
	}

	/**
	 * Parses an SVG stream, gzipped or plain, into the document that TickPipeline builds, and
	 * closes the stream in every case. The result is whatever the pipeline left in document, which
	 * is null if parsing produced none.
	 */
	public static DispatchHolder parseSvgDocument(InputStream inputStream) throws ParseException {
		TickPipeline tickPipeline = new TickPipeline();
		// Starts the pipeline from a clean state: no document or current node, and no skipping,
		// text capture or style collection in progress.
		tickPipeline.document = null;
		tickPipeline.currentNode = null;
		tickPipeline.skipping = false;
		tickPipeline.capturingText = false;
		tickPipeline.captureTag = null;
		tickPipeline.capturedText = null;
		tickPipeline.inStyle = false;
		tickPipeline.styleText = null;
		// Mark and reset are needed to peek at the header, so streams without mark support are
		// wrapped in a BufferedInputStream.
		if (!inputStream.markSupported()) {
			inputStream = new BufferedInputStream(inputStream);
		}
		try {
			inputStream.mark(3);
			// Reads the first two bytes as a little-endian value. An empty stream gives -1 + (-1
			// << 8) = -257, which is never the gzip value, so such input is parsed as plain text.
			int magic = inputStream.read() + (inputStream.read() << 8);
			inputStream.reset();
			// 35615 is the gzip magic number 0x1f 0x8b read little-endian
			if (magic == 35615) {
				inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
			}
		} catch (IOException e) {
		}
		try {
			// Marks the start of the (possibly decompressed) stream, so a reset back to it stays
			// possible while no more than 4096 bytes have been read.
			inputStream.mark(4096);
			tickPipeline.parse(inputStream);
		} finally {
			try {
				// A close failure is only logged, so it never hides a parse result or a
				// ParseException.
				inputStream.close();
			} catch (IOException e) {
				Log.e("SVGParser", "Exception thrown closing input stream");
			}
		}
		return tickPipeline.document;
	}

	/**
	 * Depth-first search for the element whose id equals id, starting with the container itself,
	 * which must also be an SvgElement. Each child element's id is checked before descending into
	 * it, and only children that are containers are searched further. Returns the first match in
	 * document order, or null.
	 */
	public static SvgElement findNodeByName(DownloadRequest container, String id) {
		SvgElement svgElement = (SvgElement) container;
		if (id.equals(svgElement.id)) {
			return svgElement;
		}
		for (SvgObject svgObject : (List<SvgObject>) container.getChildren()) {
			if (svgObject instanceof SvgElement) {
				SvgElement child = (SvgElement) svgObject;
				if (id.equals(child.id)) {
					return child;
				}
				if (svgObject instanceof DownloadRequest) {
					SvgElement found = findNodeByName((DownloadRequest) svgObject, id);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Kind 6 keeps the handler and buffer pool, and creates a DispatchRunnable bound to this
	 * holder, kept in extra.
	 */
	public DispatchHolder(Handler handler, ByteBufferPool byteBufferPool) {
		this.kind = 6;
		this.extra = new DispatchRunnable(26, this);
		this.target = handler;
		this.delegate = byteBufferPool;
	}

	/**
	 * Composites the batch onto the target surface with one textured quad per entry, using the
	 * Context holder (kind 3). The shader program is built on first use and kept in extra;
	 * FilterDialogTask in delegate supplies the scratch matrices and the viewport size. Any GL
	 * error is reported through GlHelper.checkError after each stage.
	 */
	public void drawTextures(TextureBatch textureBatch, TextureInfo textureInfo) throws RenderException, GlException {
		FilterDialogTask filterDialogTask = (FilterDialogTask) this.delegate;
		if (((ModeSelector) this.extra) == null) {
			// Shader source files are loaded only once; a load failure is rethrown as
			// RenderException.
			try {
				ModeSelector modeSelector = new ModeSelector((Context) this.target, "shaders/vertex_shader_transformation_es2.glsl", "shaders/fragment_shader_alpha_scale_es2.glsl");
				this.extra = modeSelector;
				// Four vertices of (x, y, z, w) at the clip-space corners (-1,-1), (1,-1), (-1,1),
				// (1,1) cover the whole target.
				modeSelector.setVertices(new float[]{-1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f});
				((ModeSelector) this.extra).setMatrix("uTexTransformationMatrix", GlHelper.identityMatrix());
			} catch (IOException e) {
				throw new RenderException(e);
			}
		}
		// The viewport must be set before the loop, because the crop scale divides by its width
		// and height.
		GlHelper.setSurface(textureInfo.index, textureInfo.width, textureInfo.height);
		filterDialogTask.viewport = new Size(textureInfo.width, textureInfo.height);
		GlHelper.prepareDraw();
		ModeSelector program = (ModeSelector) this.extra;
		GLES20.glUseProgram(program.programId);
		GlHelper.checkError();
		GLES20.glEnable(3042);
		GLES20.glBlendFuncSeparate(770, 771, 1, 771);
		GlHelper.checkError();
		// draw from the last texture to the first
		for (int i = textureBatch.count - 1; i >= 0; i--) {
			TextureEntry textureEntry = (TextureEntry) textureBatch.get(i);
			ModeSelector drawProgram = (ModeSelector) this.extra;
			TextureInfo texture = textureEntry.texture;
			drawProgram.setTexture(texture.textureId, 0, "uTexSampler");
			Size size = new Size(texture.width, texture.height);
			ContentHelper contentHelper = textureEntry.transform;
			// All nine matrices are reset to identity for each entry, so nothing carries over from
			// the previous texture.
			Matrix.setIdentityM(filterDialogTask.cropScale, 0);
			Matrix.setIdentityM(filterDialogTask.translation, 0);
			Matrix.setIdentityM(filterDialogTask.pivot, 0);
			Matrix.setIdentityM(filterDialogTask.scale, 0);
			Matrix.setIdentityM(filterDialogTask.scaleInverse, 0);
			Matrix.setIdentityM(filterDialogTask.rotation, 0);
			Matrix.setIdentityM(filterDialogTask.flip, 0);
			Matrix.setIdentityM(filterDialogTask.flipInverse, 0);
			Matrix.setIdentityM(filterDialogTask.transform, 0);
			Pair pair = (Pair) contentHelper.primary;
			// Translation comes from the first pair of the entry's transform (primary); scale
			// comes from extra, and the pivot from secondary with both components negated.
			Matrix.translateM(filterDialogTask.translation, 0, ((Float) pair.first).floatValue(), ((Float) pair.second).floatValue(), 0.0f);
			GlHelper.applySize(filterDialogTask.viewport);
			float textureWidth = size.width;
			Size viewport = filterDialogTask.viewport;
			float widthRatio = textureWidth / viewport.width;
			float textureHeight = size.height;
			// Scales the quad to the texture's share of the viewport; a 540x960 texture on a
			// 1080x1920 viewport gives 0.5 by 0.5.
			Matrix.scaleM(filterDialogTask.cropScale, 0, widthRatio, textureHeight / viewport.height, 1.0f);
			Pair scalePair = (Pair) contentHelper.extra;
			Matrix.scaleM(filterDialogTask.scale, 0, ((Float) scalePair.first).floatValue(), ((Float) scalePair.second).floatValue(), 1.0f);
			Matrix.invertM(filterDialogTask.scaleInverse, 0, filterDialogTask.scale, 0);
			Pair pivotPair = (Pair) contentHelper.secondary;
			Matrix.translateM(filterDialogTask.pivot, 0, ((Float) pivotPair.first).floatValue() * (-1.0f), ((Float) pivotPair.second).floatValue() * (-1.0f), 0.0f);
			// The angle passed is 0, so rotation stays identity and the flip and flipInverse
			// factors around it cancel out. flip stretches x by height/width, which is 960/540 ≈
			// 1.78 for a 540x960 texture.
			Matrix.rotateM(filterDialogTask.rotation, 0, 0.0f, 0.0f, 0.0f, 1.0f);
			Matrix.scaleM(filterDialogTask.flip, 0, textureHeight / textureWidth, 1.0f, 1.0f);
			Matrix.invertM(filterDialogTask.flipInverse, 0, filterDialogTask.flip, 0);
			// The final matrix is translation × cropScale × scale × pivot × scaleInverse × flip ×
			// rotation × flipInverse × scale, multiplied from the left in this order; changing the
			// order changes where the texture lands.
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.translation, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.cropScale, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.scale, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.pivot, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.scaleInverse, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.flip, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.rotation, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.flipInverse, 0);
			Matrix.multiplyMM(filterDialogTask.transform, 0, filterDialogTask.transform, 0, filterDialogTask.scale, 0);
			drawProgram.setMatrix("uTransformationMatrix", filterDialogTask.transform);
			drawProgram.setFloat(1.0f, "uAlphaScale");
			drawProgram.use();
			// Draws the four vertices set up when the program was created, once for each texture.
			GLES20.glDrawArrays(5, 0, 4);
			GlHelper.checkError();
		}
		GLES20.glDisable(3042);
		GlHelper.checkError();
	}

	@Override
	public void start() throws RenderException {
		((PlaybackSource) this.target).start();
	}

	/**
	 * Measures one widget through measurer, reusing the shared MeasureResult in delegate (kind 16
	 * holder). It fills that result from the widget, lets the measurer compute sizes, and writes
	 * width, height and baseline back to the widget. Returns the changed flag left by the
	 * measurer. pass is reset to 0 afterwards, so a stale pass is not carried into the next call.
	 */
	public boolean measureConstrained(int pass, ConstraintWidget constraintWidget, Measurer measurer) {
		MeasureResult measureResult = (MeasureResult) this.delegate;
		DimensionBehavior[] behaviors = constraintWidget.behaviors;
		int[] matchModes = constraintWidget.matchModes;
		measureResult.widthBehavior = behaviors[0];
		measureResult.heightBehavior = behaviors[1];
		measureResult.wrapWidth = constraintWidget.getWrapWidth();
		measureResult.wrapHeight = constraintWidget.getWrapHeight();
		measureResult.changed = false;
		measureResult.pass = pass;
		DimensionBehavior widthBehavior = measureResult.widthBehavior;
		DimensionBehavior matchConstraint = DimensionBehavior.MATCH_CONSTRAINT;
		boolean widthMatches = widthBehavior == matchConstraint;
		boolean heightMatches = measureResult.heightBehavior == matchConstraint;
		boolean widthUsesRatio = widthMatches && constraintWidget.dimensionRatio > 0.0f;
		boolean heightUsesRatio = heightMatches && constraintWidget.dimensionRatio > 0.0f;
		// A match-constraint dimension with a positive ratio and match mode 4 is presented to the
		// measurer as FIXED on that axis; the widget's own behaviors array is not modified.
		if (widthUsesRatio && matchModes[0] == 4) {
			measureResult.widthBehavior = DimensionBehavior.FIXED;
		}
		if (heightUsesRatio && matchModes[1] == 4) {
			measureResult.heightBehavior = DimensionBehavior.FIXED;
		}
		measurer.measure(constraintWidget, measureResult);
		constraintWidget.setWidth(measureResult.measuredWidth);
		constraintWidget.setHeight(measureResult.measuredHeight);
		constraintWidget.baselineValid = measureResult.hasBaseline;
		constraintWidget.setBaseline(measureResult.baseline);
		measureResult.pass = 0;
		return measureResult.changed;
	}

	/**
	 * Refills the list in target with every direct child that is match-constraint on width, height
	 * or both, dropping the previous contents. Then marks the container's layout state dirty.
	 */
	public void collectMatchConstraints(ConstraintContainer constraintContainer) {
		ArrayList matchWidgets = (ArrayList) this.target;
		matchWidgets.clear();
		int size = constraintContainer.children.size();
		for (int i = 0; i < size; i++) {
			ConstraintWidget constraintWidget = (ConstraintWidget) constraintContainer.children.get(i);
			DimensionBehavior[] behaviors = constraintWidget.behaviors;
			if (behaviors[0] == DimensionBehavior.MATCH_CONSTRAINT || behaviors[1] == DimensionBehavior.MATCH_CONSTRAINT) {
				matchWidgets.add(constraintWidget);
			}
		}
		constraintContainer.layoutState.dirty = true;
	}

	/**
	 * Sets the container size while its minimums are temporarily zero, then restores them; a
	 * negative saved minimum is restored as 0. The layout is recomputed on the root stored in
	 * extra, which may differ from the container passed in.
	 */
	public void measureWidget(ConstraintContainer constraintContainer, int optimizer, int width, int height) {
		int minWidth = constraintContainer.minWidth;
		int minHeight = constraintContainer.minHeight;
		constraintContainer.minWidth = 0;
		constraintContainer.minHeight = 0;
		constraintContainer.setWidth(width);
		constraintContainer.setHeight(height);
		if (minWidth < 0) {
			constraintContainer.minWidth = 0;
		} else {
			constraintContainer.minWidth = minWidth;
		}
		if (minHeight < 0) {
			constraintContainer.minHeight = 0;
		} else {
			constraintContainer.minHeight = minHeight;
		}
		ConstraintContainer root = (ConstraintContainer) this.extra;
		root.optimizer = optimizer;
		root.updateLayout();
	}

	/**
	 * Moves the map camera to the best available position for the device. Negative ids other than
	 * -999 use only the given location. Every other id tries, in order, the recording service's
	 * GPS tracker fix, the given location and the service's last location. A candidate taken from
	 * the service or used for a negative id must have both coordinates nonzero, so a device with
	 * id -5 at (0.0, 13.4) does not move the camera. The given location in the third step is used
	 * without that check.
	 */
	public void positionOnDevice(DeviceInfo2 deviceInfo, Location location) {
		if (deviceInfo == null) {
			return;
		}
		AppLogger.verbose("AnalysisMapController", "positionOnDevice: id=" + deviceInfo.deviceId);
		long deviceId = deviceInfo.deviceId;
		if (deviceId < 0L && deviceId != -999L) {
			if (location != null && location.getLatitude() != 0.0d && location.getLongitude() != 0.0d) {
				((MapHelper) this.delegate).moveCamera(location.getLatitude(), location.getLongitude());
			}
			return;
		}
		RecordingService recordingService = ((AnalysisActivity) this.target).recordingService;
		if (recordingService != null) {
			Location currentLocation = recordingService.gpsTracker.lastLocation;
			if (currentLocation != null && currentLocation.getLatitude() != 0.0d && currentLocation.getLongitude() != 0.0d) {
				((MapHelper) this.delegate).moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude());
				return;
			}
		}
		if (location != null) {
			((MapHelper) this.delegate).moveCamera(location.getLatitude(), location.getLongitude());
			return;
		}
		if (recordingService != null) {
			Location lastLocation = recordingService.lastLocation;
			if (lastLocation != null && lastLocation.getLatitude() != 0.0d && lastLocation.getLongitude() != 0.0d) {
				((MapHelper) this.delegate).moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
	}

	/**
	 * Type 3 panels are wrapped in a CachingWrapper that uses the cache config in delegate,
	 * created once per id and kept in the SparseArray. Later calls for the same id return the same
	 * wrapper without asking the repository again. Every other type goes straight to the wrapped
	 * repository, uncached.
	 */
	@Override
	public InfoPanel panelFor(int id, int type) {
		SparseArray wrappers = (SparseArray) this.extra;
		RepositoryHolder repositoryHolder = (RepositoryHolder) this.target;
		if (type != 3) {
			return repositoryHolder.panelFor(id, type);
		}
		CachingWrapper cachingWrapper = (CachingWrapper) wrappers.get(id);
		if (cachingWrapper != null) {
			return cachingWrapper;
		}
		CachingWrapper created = new CachingWrapper(repositoryHolder.panelFor(id, type), (CacheConfig) this.delegate);
		wrappers.put(id, created);
		return created;
	}

	/**
	 * Resolves a CSS-style reference such as "'#grad1'" against the SVG document in target. Quotes
	 * are stripped and escaped quotes restored, so that reference becomes "#grad1" and then the id
	 * "grad1". The reference must be "#" followed by at least one character, otherwise null is
	 * returned.
	 */
	public final SvgElement findElementByRef(String ref) {
		if (ref != null) {
			if (ref.startsWith("\"") && ref.endsWith("\"")) {
				ref = ref.substring(1, ref.length() - 1).replace("\\\"", "\"");
			} else if (ref.startsWith("'") && ref.endsWith("'")) {
				ref = ref.substring(1, ref.length() - 1).replace("\\'", "'");
			}
			// Escaped line breaks are dropped and the CSS escape \A becomes a newline before the
			// leading "#" is checked.
			String unescaped = ref.replace("\\\n", "").replace("\\A", "\n");
			if (unescaped.length() > 1 && unescaped.startsWith("#")) {
				String id = unescaped.substring(1);
				HashMap cache = (HashMap) this.extra;
				if (id == null || id.length() == 0) {
					return null;
				}
				// The root is matched by id before the cache is consulted, so the root is never
				// stored in the cache.
				if (id.equals(((SvgDocument) this.target).id)) {
					return (SvgElement) this.target;
				}
				// Misses are cached as null too; containsKey rather than get != null keeps a known
				// miss from triggering a second tree search.
				if (cache.containsKey(id)) {
					return (SvgElement) cache.get(id);
				}
				SvgElement element = findNodeByName((SvgDocument) this.target, id);
				cache.put(id, element);
				return element;
			}
		}
		return null;
	}

	/**
	 * Chooses the picture size from the document and renders it. If both width and height are set
	 * in units other than percent, each is rounded up. Otherwise a width plus viewBox sets the
	 * height from the aspect ratio: width 200 with a 100x50 viewBox gives ceil(50 × 200 / 100) =
	 * 100. A height plus viewBox works the same way in the other direction. With none of these the
	 * size falls back to 512x512.
	 */
	public Picture renderPicture() {
		SvgDocument svgDocument = (SvgDocument) this.target;
		Section viewBox = svgDocument.viewBox;
		SamplesCallback width = svgDocument.width;
		if (width != null && width.unit != Session.percent) {
			SamplesCallback documentHeight = svgDocument.height;
			if (documentHeight != null && documentHeight.unit != Session.percent) {
				return renderPictureSized((int) Math.ceil(width.toFloat()), (int) Math.ceil(((SvgDocument) this.target).height.toFloat()));
			}
		}
		if (width != null && viewBox != null) {
			float widthValue = width.toFloat();
			return renderPictureSized((int) Math.ceil(widthValue), (int) Math.ceil((viewBox.height * widthValue) / viewBox.width));
		}
		SamplesCallback height = svgDocument.height;
		if (height != null && viewBox != null) {
			float heightValue = height.toFloat();
			return renderPictureSized((int) Math.ceil((viewBox.width * heightValue) / viewBox.height), (int) Math.ceil(heightValue));
		}
		return renderPictureSized(512, 512);
	}

	/**
	 * Records the document into a new Picture of the given size and always ends the recording. A
	 * null document is only logged and yields an empty picture.
	 */
	public Picture renderPictureSized(int width, int height) {
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, height);
		Section bounds = new Section(0.0f, 0.0f, width, height);
		ChartView chartView = new ChartView();
		chartView.canvas = canvas;
		chartView.svg = this;
		SvgDocument svgDocument = (SvgDocument) this.target;
		if (svgDocument == null) {
			Log.w("SVGAndroidRenderer", "Nothing to render. Document is empty.");
		} else {
			Section viewBox = svgDocument.viewBox;
			AspectRatio aspectRatio = svgDocument.aspectRatio;
			chartView.state = new RenderState();
			chartView.stateStack = new Stack<>();
			// The default style is applied to the initial render state before a copy is pushed, so
			// the stack's base entry already carries the defaults.
			chartView.applyStyle((RenderState) chartView.state, DefaultStyle.create());
			RenderState renderState = (RenderState) chartView.state;
			renderState.viewPort = null;
			renderState.directRendering = false;
			((Stack) chartView.stateStack).push(new RenderState(renderState));
			chartView.elementStack = new Stack<>();
			chartView.matrixStack = new Stack<>();
			Boolean directRendering = svgDocument.directRendering;
			if (directRendering != null) {
				((RenderState) chartView.state).directRendering = directRendering;
			}
			chartView.beginRender();
			// The viewport starts at the full picture bounds; the document's own width and height,
			// when set, are resolved against those bounds, which lets percent values refer to the
			// picture size.
			Section viewPort = new Section(bounds);
			SamplesCallback documentWidth = svgDocument.width;
			if (documentWidth != null) {
				viewPort.width = documentWidth.resolve(chartView, viewPort.width);
			}
			SamplesCallback documentHeight = svgDocument.height;
			if (documentHeight != null) {
				viewPort.height = documentHeight.resolve(chartView, viewPort.height);
			}
			chartView.renderDocument(svgDocument, viewPort, viewBox, aspectRatio);
			chartView.endRender();
		}
		picture.endRecording();
		return picture;
	}

	/**
	 * Stops offline rendering by detaching the tile renderer layer from the overlay and clearing
	 * its loaded file. The layer is handed, with the code 2, to a BackgroundTask posted to the map
	 * view's thread. The log line is written whenever an overlay exists, even if no layer was
	 * active.
	 */
	public void stopOfflineRender() {
		MapOverlay mapOverlay = ((MapHelper) this.delegate).offlineHelper;
		if (mapOverlay != null) {
			TileRendererLayer offlineRenderJob = mapOverlay.trackStyle;
			if (offlineRenderJob != null) {
				mapOverlay.trackStyle = null;
				mapOverlay.loadedFile = null;
				View mapView = mapOverlay.mapView;
				mapView.post(new BackgroundTask(mapView, 2, offlineRenderJob));
			}
			AppLogger.debug("MapHelper", "Offline map rendering stopped");
		}
	}

	/**
	 * Ignores non-finite coordinates and exactly (0, 0); for any other position it sets the map to
	 * follow. In offline mode with an offline view it recenters immediately. Otherwise it animates
	 * the online map over 300 ms, but only once a map and its style are loaded. Offline mode
	 * without an offline view falls through to the online branch.
	 */
	public void updateCenter(double latitude, double longitude) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (Double.isFinite(latitude) && Double.isFinite(longitude) && (latitude != 0.0d || longitude != 0.0d)) {
			mapHelper.setFollowing(true);
			if (mapHelper.offlineMode) {
				MapView mapView = mapHelper.offlineMapView;
				if (mapView != null) {
					mapView.setCenter(new LatLong(latitude, longitude));
					return;
				}
			}
			if (mapHelper.mapLibreMap != null && mapHelper.styleLoaded) {
				mapHelper.scheduleRefit();
				MapLibreMap map = mapHelper.mapLibreMap;
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
				map.animateCamera(cameraUpdate, 300);
			}
		}
	}

	/**
	 * A null or empty list clears the map; any other list is plotted with the given colors and
	 * then fitted.
	 */
	public void showTrack(List<HeartRateSample> list, int[] colors) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (list == null || list.isEmpty()) {
			mapHelper.reset();
		} else {
			mapHelper.plotSamples(list, colors);
			mapHelper.fitTrackIfHidden(list);
		}
	}

	/**
	 * Plots on the shared background executor. The sample cap comes from the
	 * "downsample_max_samples" setting, default 100000, and offline mode is read once when the
	 * call is made. A null or empty list is ignored and does not clear the map.
	 */
	public void startDownsample(List<HeartRateSample> list, int[] colors) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (list != null && !list.isEmpty()) {
			boolean offlineMode = mapHelper.offlineMode;
			int maxSamples = mapHelper.preferences.getIntSetting(100000, "downsample_max_samples");
			AppExecutors.getInstance().background.execute(new PlotSamplesTask(mapHelper, list, maxSamples, offlineMode, colors));
		}
	}

	/**
	 * Acts only when a MapHelper exists and offline mode is on; location must be non-null. Draws
	 * the position marker and accuracy circle on the offline overlay, then stores the fix as the
	 * map's last location and recenters on it while tracking.
	 */
	public void updateLocation(Location location) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (mapHelper != null && mapHelper.offlineMode) {
			boolean recording = RecordingService.recordingActive;
			MapHelper offlineMapHelper = (MapHelper) this.delegate;
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			float accuracy = location.getAccuracy();
			MapOverlay mapOverlay = offlineMapHelper.offlineHelper;
			if (mapOverlay != null) {
				LatLong position = new LatLong(latitude, longitude);
				// Separate icons for recording and idle are created on first need and reused
				// afterwards; which one is shown follows RecordingService.recordingActive at each
				// call.
				if (recording && mapOverlay.recordingIcon == null) {
					mapOverlay.recordingIcon = mapOverlay.createLocationIcon(true);
				}
				if (!recording && mapOverlay.idleIcon == null) {
					mapOverlay.idleIcon = mapOverlay.createLocationIcon(false);
				}
				Bitmap icon = recording ? mapOverlay.recordingIcon : mapOverlay.idleIcon;
				placeMarker:
				if (icon != null) {
					int iconHeight;
					try {
						// A NullPointerException here exits the labelled block, skipping the
						// marker and circle update while still invalidating the view and storing
						// the location.
						iconHeight = icon.getHeight();
					} catch (NullPointerException e) {
						// icon bitmap is not available, skip the marker update
						break placeMarker;
					}
					Marker marker = mapOverlay.positionMarker;
					if (marker == null) {
						// The vertical offset of minus half the icon height lifts the icon so its
						// bottom edge sits on the position; a 48 px icon is shifted by -24.
						mapOverlay.positionMarker = new Marker(position, icon, 0, -iconHeight / 2);
						mapOverlay.mapView.getLayerManager().getLayers().add(mapOverlay.positionMarker);
					} else {
						// Position changes go through the marker's lock, the same one
						// findCoordinates takes when reading a marker position.
						synchronized (marker) {
							marker.setLatLong(position);
						}
					}
					// The previous accuracy circle is always removed, so each fix leaves at most
					// one circle on the map.
					if (mapOverlay.accuracyCircle != null) {
						mapOverlay.mapView.getLayerManager().getLayers().remove(mapOverlay.accuracyCircle);
						mapOverlay.accuracyCircle = null;
					}
					// An accuracy of 0 draws no circle. Otherwise the radius is the accuracy in
					// meters, drawn with the same colour at alpha 60 for the fill and 160 for a 2
					// px stroke.
					if (accuracy > 0.0f) {
						int fillColor = Color.argb(60, 79, 195, 247);
						int strokeColor = Color.argb(160, 79, 195, 247);
						Paint fillPaint = org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createPaint();
						fillPaint.setStyle(Style.FILL);
						fillPaint.setColor(fillColor);
						Paint strokePaint = org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createPaint();
						strokePaint.setStyle(Style.STROKE);
						strokePaint.setColor(strokeColor);
						strokePaint.setStrokeWidth(2.0f);
						Circle circleLayer = new Circle(null, 0.0f, null, null);
						circleLayer.setLatLong(position);
						if (accuracy < 0.0f || Float.isNaN(accuracy)) {
							throw new IllegalArgumentException("invalid radius: " + accuracy);
						}
						circleLayer.setRadius(accuracy);
						circleLayer.setPaintFill(fillPaint);
						circleLayer.setPaintStroke(strokePaint);
						mapOverlay.accuracyCircle = circleLayer;
						mapOverlay.mapView.getLayerManager().getLayers().add(mapOverlay.accuracyCircle);
					}
					mapOverlay.mapView.invalidate();
				}
				View offlineMapView = offlineMapHelper.offlineMapView;
				if (offlineMapView != null) {
					offlineMapView.invalidate();
				}
			}
			MapHelper currentMapHelper = (MapHelper) this.delegate;
			currentMapHelper.lastLocation = location;
			if (currentMapHelper.locationTracking) {
				((MapHelper) this.delegate).centerOnLocation(location);
			}
		}
	}

	/**
	 * Returns the end sample of the plotted track as {latitude, longitude}, or null when there is
	 * no track or that sample is (0, 0) or has a NaN coordinate.
	 */
	public double[] lastKnownCoordinates() {
		MapHelper mapHelper = (MapHelper) this.delegate;
		List samples = mapHelper.samples;
		if (samples != null && !samples.isEmpty()) {
			HeartRateSample sample = (HeartRateSample) StringJoiner.elementFromEnd(mapHelper.samples, 1);
			double latitude = sample.latitude;
			double longitude = sample.longitude;
			if ((latitude != 0.0d || longitude != 0.0d) && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
				return new double[]{sample.latitude, longitude};
			}
		}
		return null;
	}

	/**
	 * Finds the first peer whose manufacturer and model both match. In offline mode it scans the
	 * marker-to-peer map and reads the marker's live position under the marker lock; in online
	 * mode it uses the stored peer list coordinates. Returns null when either argument is null or
	 * nothing matches.
	 */
	public double[] findCoordinates(String manufacturer, String model) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (manufacturer != null && model != null) {
			if (mapHelper.offlineMode) {
				for (Map.Entry entry : (Set<Map.Entry>) mapHelper.markerDevices.entrySet()) {
					PeerMarker peerMarker = (PeerMarker) entry.getValue();
					if (peerMarker != null && manufacturer.equals(peerMarker.manufacturer) && model.equals(peerMarker.model)) {
						Marker markerLayer = (Marker) entry.getKey();
						LatLong position;
						synchronized (markerLayer) {
							position = markerLayer.getLatLong();
						}
						if (position != null) {
							return new double[]{position.latitude, position.longitude};
						}
					}
				}
			} else {
				ArrayList lastDevices = mapHelper.lastDevices;
				if (lastDevices != null) {
					for (PeerMarker peerMarker : (ArrayList<PeerMarker>) lastDevices) {
						if (peerMarker != null && manufacturer.equals(peerMarker.manufacturer) && model.equals(peerMarker.model)) {
							return new double[]{peerMarker.latitude, peerMarker.longitude};
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the delete statement from the store in delegate with tag bound to its single parameter,
	 * inside a transaction. Must be called off the main thread. The transaction is ended before
	 * the statement is released, and both happen even when execute throws.
	 */
	public void deleteByTag(String tag) {
		WorkDatabase_Impl workDatabase = (WorkDatabase_Impl) this.target;
		workDatabase.assertNotMainThread();
		DatapointStore datapointStore = (DatapointStore) this.delegate;
		SupportSQLiteStatement statement = datapointStore.acquire();
		statement.bindString(1, tag);
		try {
			workDatabase.beginTransaction();
			try {
				statement.execute();
				workDatabase.setTransactionSuccessful();
			} finally {
				workDatabase.endTransaction();
			}
		} finally {
			datapointStore.release(statement);
		}
	}

	/**
	 * NaN coordinates and exactly (0, 0) count as off the map; otherwise the answer is
	 * MapHelper.isInView with no margin.
	 */
	public boolean isOnMap(double latitude, double longitude) {
		MapHelper mapHelper = (MapHelper) this.delegate;
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && (latitude != 0.0d || longitude != 0.0d)) {
			return mapHelper.isInView(new LatLong(latitude, longitude), 0.0d);
		}
		return false;
	}

	/**
	 * Builds a platform Notification.Builder from the arguments and keeps it in target. extra
	 * collects the extras bundle, including car extensions. Fields missing from the arguments are
	 * set to fixed defaults such as no sub text, no large icon and no timeout.
	 */
	public DispatchHolder(NotificationArgs notificationArgs) {
		this.kind = 2;
		this.target = new ArrayList();
		this.extra = new Bundle();
		this.delegate = notificationArgs;
		Context context = notificationArgs.context;
		ArrayList invisibleActions = notificationArgs.wearableActions;
		String channelId = notificationArgs.channelId;
		Notification.Builder builder = ChartStyles.createBuilder(context, channelId);
		this.target = builder;
		Notification notification = notificationArgs.notification;
		// The ongoing, only-alert-once, auto-cancel and full-screen flags are each read as single
		// bits of notification.flags and passed to their setters.
		builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0).setAutoCancel((notification.flags & 16) != 0).setDefaults(notification.defaults).setContentTitle(notificationArgs.title).setContentText(notificationArgs.text).setContentInfo(null).setContentIntent(notificationArgs.contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & 128) != 0).setNumber(notificationArgs.number).setProgress(0, 0, false);
		NotificationCompatHelper.applyStyle(builder, null);
		builder.setSubText(null).setUsesChronometer(false).setPriority(notificationArgs.priority);
		// Each action gets an icon made from its resource id when needed; allow-generated-replies,
		// semantic action 0 and shows-user-interface are set both as legacy extras and, where a
		// setter exists, on the action builder itself.
		for (ActionCompat actionCompat : (ArrayList<ActionCompat>) notificationArgs.actions) {
			if (actionCompat.icon == null && actionCompat.iconRes != 0) {
				actionCompat.icon = IconCompat.createWithResource(null, "", actionCompat.iconRes);
			}
			IconCompat iconCompat = actionCompat.icon;
			boolean allowGeneratedReplies = actionCompat.allowGeneratedReplies;
			Bundle actionExtras = actionCompat.extras;
			Notification.Action.Builder actionBuilder = NotificationCompatHelper.createAction(iconCompat != null ? IconConverter.toIcon(iconCompat, null) : null, actionCompat.title, actionCompat.actionIntent);
			Bundle bundle = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
			bundle.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
			ActionExtras.setAllowGeneratedReplies(actionBuilder, allowGeneratedReplies);
			bundle.putInt("android.support.action.semanticAction", 0);
			PersonBuilder.setSemanticAction(actionBuilder, 0);
			ExtraOptions.setAuthenticationRequired(actionBuilder, false);
			FlagOptions.setInlineAction(actionBuilder, false);
			bundle.putBoolean("android.support.action.showsUserInterface", actionCompat.showsUserInterface);
			ActionBridge.addExtras(actionBuilder, bundle);
			ActionBridge.addAction((Notification.Builder) this.target, ActionBridge.buildAction(actionBuilder));
		}
		// The caller's extras are copied into this holder's bundle before the car extensions are
		// added, so that bundle gets its own car-extension copy below.
		Bundle extras = notificationArgs.extras;
		if (extras != null) {
			((Bundle) this.extra).putAll(extras);
		}
		((Notification.Builder) this.target).setShowWhen(notificationArgs.showWhen);
		ActionBridge.setLocalOnly((Notification.Builder) this.target, false);
		ActionBridge.setSortKey((Notification.Builder) this.target, null);
		ActionBridge.setShortcutId((Notification.Builder) this.target, null);
		ActionBridge.setAllowSystemGeneratedContextualActions((Notification.Builder) this.target, false);
		NotificationSetters.setGroup((Notification.Builder) this.target, notificationArgs.groupKey);
		NotificationSetters.setGroupAlertBehavior((Notification.Builder) this.target, 0);
		NotificationSetters.setGroupSummary((Notification.Builder) this.target, 0);
		NotificationSetters.setCategory((Notification.Builder) this.target, null);
		NotificationSetters.setSound((Notification.Builder) this.target, notification.sound, notification.audioAttributes);
		ArrayList people = notificationArgs.people;
		if (people != null && !people.isEmpty()) {
			for (String person : (ArrayList<String>) people) {
				NotificationSetters.addPerson((Notification.Builder) this.target, person);
			}
		}
		// invisible actions are stored in the car extensions bundle
		if (invisibleActions.size() > 0) {
			if (notificationArgs.extras == null) {
				notificationArgs.extras = new Bundle();
			}
			Bundle carExtensions = notificationArgs.extras.getBundle("android.car.EXTENSIONS");
			if (carExtensions == null) {
				carExtensions = new Bundle();
			}
			Bundle carExtensionsCopy = new Bundle(carExtensions);
			Bundle actionsBundle = new Bundle();
			for (int i = 0; i < invisibleActions.size(); i++) {
				String key = Integer.toString(i);
				ActionCompat invisibleAction = (ActionCompat) invisibleActions.get(i);
				Bundle actionBundle = new Bundle();
				if (invisibleAction.icon == null && invisibleAction.iconRes != 0) {
					invisibleAction.icon = IconCompat.createWithResource(null, "", invisibleAction.iconRes);
				}
				IconCompat actionIcon = invisibleAction.icon;
				Bundle actionExtras = invisibleAction.extras;
				actionBundle.putInt("icon", actionIcon != null ? actionIcon.getResId() : 0);
				actionBundle.putCharSequence("title", invisibleAction.title);
				actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
				Bundle extrasCopy = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
				extrasCopy.putBoolean("android.support.allowGeneratedReplies", invisibleAction.allowGeneratedReplies);
				actionBundle.putBundle("extras", extrasCopy);
				actionBundle.putParcelableArray("remoteInputs", null);
				actionBundle.putBoolean("showsUserInterface", invisibleAction.showsUserInterface);
				actionBundle.putInt("semanticAction", 0);
				actionsBundle.putBundle(key, actionBundle);
			}
			carExtensions.putBundle("invisible_actions", actionsBundle);
			carExtensionsCopy.putBundle("invisible_actions", actionsBundle);
			if (notificationArgs.extras == null) {
				notificationArgs.extras = new Bundle();
			}
			notificationArgs.extras.putBundle("android.car.EXTENSIONS", carExtensions);
			((Bundle) this.extra).putBundle("android.car.EXTENSIONS", carExtensionsCopy);
		}
		((Notification.Builder) this.target).setExtras(notificationArgs.extras);
		ActionExtras.applyTimeout((Notification.Builder) this.target, null);
		ChartStyles.setBadgeType((Notification.Builder) this.target, 0);
		ChartStyles.setLargeIcon((Notification.Builder) this.target, null);
		ChartStyles.setBadgeDescription((Notification.Builder) this.target, null);
		ChartStyles.setTimeoutAfter((Notification.Builder) this.target, 0L);
		ChartStyles.setPriorityLevel((Notification.Builder) this.target, 0);
		// With a channel id set, per-notification sound, defaults, lights and vibration are
		// cleared after they were applied above.
		if (!TextUtils.isEmpty(channelId)) {
			((Notification.Builder) this.target).setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
		}
		for (PersonCompat personCompat : (ArrayList<PersonCompat>) notificationArgs.persons) {
			PersonBuilder.addPerson((Notification.Builder) this.target, PersonConverter.toPerson(personCompat));
		}
		ExtraOptions.setColor((Notification.Builder) this.target, notificationArgs.color);
		ExtraOptions.setCategory((Notification.Builder) this.target, null);
	}

	/**
	 * Kind 8 pairs an event source with a sink and keeps an empty concurrent map in extra.
	 */
	public DispatchHolder(EventSource eventSource, EventSink eventSink) {
		this.kind = 8;
		this.target = eventSink;
		this.delegate = eventSource;
		this.extra = new ConcurrentHashMap();
	}

	/**
	 * Kind 0 wraps the work database for deleteByTag; delegate and extra hold statement stores
	 * built with codes 2 and 3, and only the first is used by that method.
	 */
	public DispatchHolder(WorkDatabase_Impl workDatabase) {
		this.kind = 0;
		this.target = workDatabase;
		new BleHeartRateManager(workDatabase, false, 4);
		this.delegate = new DatapointStore(workDatabase, 2);
		this.extra = new DatapointStore(workDatabase, 3);
	}

	/**
	 * Kind 16 provides the match-constraint list, one reusable MeasureResult and the root
	 * container that measureWidget lays out.
	 */
	public DispatchHolder(ConstraintContainer constraintContainer) {
		this.kind = 16;
		this.target = new ArrayList();
		this.delegate = new MeasureResult();
		this.extra = constraintContainer;
	}

	/**
	 * Kind 3 leaves extra null; drawTextures builds the shader program there on first use.
	 */
	public DispatchHolder(Context context) {
		this.kind = 3;
		this.target = context;
		this.delegate = new FilterDialogTask();
	}

	/**
	 * Kind 7 keeps the application context, the settings store and a share JSON builder over that
	 * store, as uploadLive expects.
	 */
	public DispatchHolder(ContextWrapper contextWrapper, SettingsStore settingsStore) {
		this.kind = 7;
		this.target = contextWrapper.getApplicationContext();
		this.delegate = settingsStore;
		this.extra = new ShareJsonBuilder(settingsStore);
	}

	/**
	 * Kind 14 creates the playback source through the factory, passing this holder as a callback
	 * and the host's current position in microseconds; the forwarding playback methods then act on
	 * that source.
	 */
	public DispatchHolder(PlaybackHost playbackHost, Context context, ComponentFactory componentFactory, RenderSettings renderSettings, LabelFormatter labelFormatter, RenderOptions renderOptions, SourceOptions sourceOptions, List list) {
		this.kind = 14;
		this.extra = playbackHost;
		this.delegate = labelFormatter;
		this.target = componentFactory.create(context, renderSettings, renderOptions, this, NoOpCallback.INSTANCE, sourceOptions, list, playbackHost.positionUs);
	}

	/**
	 * Kind 4 wraps a repository for panelFor with an empty SparseArray as the per-id wrapper
	 * cache.
	 */
	public DispatchHolder(RepositoryHolder repositoryHolder, CacheConfig cacheConfig) {
		this.kind = 4;
		this.target = repositoryHolder;
		this.delegate = cacheConfig;
		this.extra = new SparseArray();
	}

	public DispatchHolder(ViewHost viewHost, View view) {
		this.kind = 15;
		this.target = new ViewDelegate();
		this.delegate = viewHost;
		this.extra = view;
	}

	/**
	 * Kind 5 stores a name for toString; delegate and extra point at the same DeviceDao head node,
	 * and the values printed start after that head.
	 */
	public DispatchHolder(String name) {
		this.kind = 5;
		this.extra = new DeviceDao(11, false);
		this.delegate = this.extra;
		this.target = name;
	}

	/**
	 * Kind 10 is the analysis map controller: the activity plus one MapHelper over the online and
	 * offline views, which gets a fresh CallbackRunner as its analysis store.
	 */
	public DispatchHolder(AnalysisActivity analysisActivity, org.maplibre.android.maps.MapView mapView, MapView offlineMapView) {
		this.kind = 10;
		this.target = analysisActivity;
		this.delegate = new MapHelper(analysisActivity, mapView, offlineMapView);
		((MapHelper) this.delegate).analysisStore = new CallbackRunner(16);
	}

	/**
	 * Requires the kind 12 holder. Every animator gets the same shared callback as its listener,
	 * and the values paired with that animator are appended to the list in target.
	 */
	public void registerAnimator(int[] values, ValueAnimator valueAnimator) {
		CodecHub codecHub = new CodecHub(values, valueAnimator);
		valueAnimator.addListener((AnimatorCallback) this.extra);
		((ArrayList) this.target).add(codecHub);
	}

	/**
	 * Forwarding to a RepositoryHolder in target, as for the kind 4 holder.
	 */
	@Override
	public void close() {
		((RepositoryHolder) this.target).close();
	}

	@Override
	public void applyState(ImportState importState) {
		((RepositoryHolder) this.target).applyState(importState);
	}

	/**
	 * Clears the map through the controller's MapHelper, as showTrack does for an empty list.
	 */
	public void resetMap() {
		((MapHelper) this.delegate).reset();
	}

	/**
	 * Readiness is the target playback source's answer, unchanged.
	 */
	@Override
	public boolean isReady() {
		return ((PlaybackSource) this.target).isReady();
	}

	@Override
	public String toString() {
		// Only kind 5 has a custom form, "name{v1, v2}"; names "Dev" and values 3 and "x" give
		// "Dev{3, x}". Array values are printed with their contents: int[]{1, 2} is wrapped in an
		// Object[] so deepToString gives "[[1, 2]]", and stripping the outer brackets leaves "[1,
		// 2]". A null value prints as "null".
		switch (this.kind) {
			case 5:
				StringBuilder sb = new StringBuilder(32);
				sb.append((String) this.target);
				sb.append('{');
				DeviceDao deviceDao = (DeviceDao) ((DeviceDao) this.delegate).next;
				String separator = "";
				while (deviceDao != null) {
					Object value = deviceDao.value;
					sb.append(separator);
					if (value != null && value.getClass().isArray()) {
						String deepToString = Arrays.deepToString(new Object[]{value});
						sb.append((CharSequence) deepToString, 1, deepToString.length() - 1);
					} else {
						sb.append(value);
					}
					deviceDao = (DeviceDao) deviceDao.next;
					separator = ", ";
				}
				sb.append('}');
				return sb.toString();
			// Other kinds use Object's default class-and-hash form.
			default:
				return super.toString();
		}
	}
}
