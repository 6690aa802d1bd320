package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import app.chat.ChatMessage;
import app.chat.ChatRepository;
import app.crypto.CryptoUtils;
import app.health.PrefsProvider;
import app.health.ServerConfig;
import app.healthconnect.AppUtils;
import app.http.HttpResponse;
import app.log.AppLogger;
import app.net.HttpUtil;
import bc.ValueRounder;

/** Small shared helpers. */
public final class AppUtil {
    private AppUtil() {
    }

    /**
     * The LT2 (VT2) heart rate the fitness slider stands for, in percent of HRmax: the slider's
     * 0 to 100 map linearly to 80 to 98 % (see the legend's fitness section); 50 gives 89.
     */
    public static double mapPercentToRange(double fitness) {
        return 80.0 + 0.18 * fitness;
    }

    /** The LT2 heart rate for a fitness level and HRmax, rounded; fitness 50 and HRmax 190 give 169. */
    public static int computeBpm(double fitness, int maxHr) {
        return (int) Math.round(mapPercentToRange(fitness) / 100.0 * maxHr);
    }

    /**
     * The heart-rate cuts of a TRIMP method: [0] the method's activity threshold (its threshold
     * setting; method 1 reads getTrimpThresholdMethod3, 2 reads 1, 3 reads 2, 4 reads 4, others
     * the resting rate), [1] the low/moderate cut and [2] the moderate/high cut. The cuts are the
     * measured VT1 and VT2 when the manual profile has both; otherwise high = LT2 from the fitness
     * slider and low = LT2 times the VT1/VT2 ratio for the sex (0.86 women, 0.84 men).
     */
    public static int[] computeHeartZones(app.core.SettingsStore settings, int method) {
        int rest;
        int max;
        int vt1;
        int vt2;
        String thresholdMethod;
        boolean female;
        int fitness;
        synchronized (settings) {
            rest = settings.getRestingHeartRate();
            max = settings.getZoneMaxHr();
            vt1 = settings.getEffectiveVt1();
            vt2 = settings.getEffectiveVt2();
            female = "female".equals(settings.getGender());
            fitness = settings.getFitness();
            switch (method) {
                case 1: thresholdMethod = settings.getTrimpThresholdMethod3(); break;
                case 2: thresholdMethod = settings.getTrimpThresholdMethod1(); break;
                case 3: thresholdMethod = settings.getTrimpThresholdMethod2(); break;
                case 4: thresholdMethod = settings.getTrimpThresholdMethod4(); break;
                default: thresholdMethod = "hrrest"; break;
            }
        }
        int threshold = AppUtils.computeHeartZones(rest, max, thresholdMethod);
        if (vt1 > 0 && vt2 > 0) {
            return new int[]{threshold, vt1, vt2};
        }
        int high = computeBpm(fitness, max);
        int low = (int) Math.round(high * (female ? 0.86 : 0.84));
        return new int[]{threshold, low, high};
    }

    /**
     * The lactate curve anchors of a fitness level (0 untrained to 100 trained), in mM: rest, LT2
     * and HRmax. LT2 runs linearly from 4.3 to 3.6 and the peak from 11.5 to 10.5, the untrained
     * and trained values the legend cites (Messonnier et al. 2013; Simon et al.); the code names
     * no resting value, so rest stays 1.0.
     */
    public static double[] interpolateTrimpCurve(double fitness) {
        double f = Math.max(0.0, Math.min(100.0, fitness)) / 100.0;
        return new double[]{1.0, 4.3 - 0.7 * f, 11.5 - 1.0 * f};
    }

    /** The name the legend reads the anchors under: rest, LT2 and max lactate in mM. */
    public static double[] getLactateAnchors(double fitness) {
        return interpolateTrimpCurve(fitness);
    }

    /**
     * Lactate at hr on the straight segments through rest, VT1, the threshold and HRmax (the
     * manual profile's four values a, b, c, d).
     */
    public static double computeThreeSegmentCurve(int hr, int restHr, int vt1Hr, int ltHr, int maxHr,
                                                  double a, double b, double c, double d) {
        return app.trimp.TrimpModel.create("piecewise", restHr, ltHr, vt1Hr, maxHr, a, b, c, d).lactateAt(hr);
    }

    /** Lactate at hr on the straight segments through rest, the threshold and HRmax. */
    public static double computeRampCurve(int hr, int restHr, int ltHr, int maxHr, double rest, double threshold, double max) {
        return app.trimp.TrimpModel.create("piecewise", restHr, ltHr, 0, maxHr, rest, 0.0, threshold, max).lactateAt(hr);
    }

    /** The fitness slider's label: the LT2 it stands for, e.g. "LT2 169 bpm (89 % HRmax)". */
    public static String formatLactateThreshold(double fitness, int maxHr) {
        return String.format(Locale.US, "LT2 %d bpm (%.0f %% HRmax)", computeBpm(fitness, maxHr), mapPercentToRange(fitness));
    }

    /**
     * Fetches an attachment's parts (m_&lt;id&gt;_NN.enc) from the first of its sources that has
     * them all, opens them with the attachment key, checks the SHA-256 and stores the file in
     * chat_media. The attachment shows state 1 while loading, then 2 with local_path set, or 0
     * with an error. True when the file is on the phone.
     */
    public static boolean downloadAttachment(Context context, ChatMessage attachment) {
        ChatRepository repository = ChatRepository.getInstance(context);
        attachment.state = 1;
        repository.updateAttachment(attachment);
        byte[] key = CryptoUtils.decodeBase64(attachment.key);
        File out = AppUtils.getMediaFile(context, attachment);
        for (String[] source : (ArrayList<String[]>) ChatMessage.parseSources(attachment.sources)) {
            ServerConfig config = PrefsProvider.serverConfig(context, source[0]);
            if (config == null || !config.enabled) continue;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                boolean complete = true;
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int part = 0; part < attachment.parts && complete; part++) {
                        String name = String.format(Locale.US, "m_%s_%02d.enc", attachment.id, part);
                        HttpResponse response = HttpUtil.execute(HttpUtil.newGetRequest(config, source[1], name));
                        byte[] plain = response.code == 200 ? ValueRounder.open(key, response.body) : null;
                        if (plain == null) {
                            complete = false;
                        } else {
                            digest.update(plain);
                            os.write(plain);
                        }
                    }
                }
                if (complete && CryptoUtils.toHex(digest.digest()).equalsIgnoreCase(attachment.sha256)) {
                    attachment.localPath = out.getAbsolutePath();
                    attachment.state = 2;
                    attachment.error = null;
                    repository.updateAttachment(attachment);
                    return true;
                }
            } catch (Exception e) {
                AppLogger.warn("AttachmentTransfer", "download failed: " + e.getMessage());
            }
            out.delete();
        }
        attachment.state = 0;
        attachment.error = "Could not load the file. Tap to try again.";
        repository.updateAttachment(attachment);
        return false;
    }

    /** Data Matrix encoding: the mode the encoder should switch to at startpos (ZXing's look-ahead test). */
    public static int findBreakPoint(String msg, int startpos, int currentMode) {
        return com.google.zxing.datamatrix.encoder.EncoderAccess.lookAheadTest(msg, startpos, currentMode);
    }

    /** Data Matrix encoding: throws IllegalArgumentException for a character the mode cannot encode. */
    public static void throwIllegalChar(char c) {
        com.google.zxing.datamatrix.encoder.EncoderAccess.illegalCharacter(c);
    }

    /** Opens the settings screen of action ("banister", "global", "pai", ...). */
    public static void openSettings(Context context, String action) {
        app.math.HealthUtils.openSettings(context, action);
    }
}
