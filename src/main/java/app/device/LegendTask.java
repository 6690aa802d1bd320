/*
 * Runs one of two jobs, chosen by the constructor that was used: it either clamps and stores three
 * ascent detection settings for the recording screen, or builds the explanatory legend sections
 * for the main screen's chart layers. The five public fields serve both jobs with different
 * meanings, so run() casts them according to mode and relies on each constructor having filled
 * them consistently. In the legend job, run() reads layer flags from a ChartSettings object and
 * user values from the SettingsStore reached through the activity's HrvTextFactory. It appends
 * LegendSection objects in a fixed order, always including the active-method section, and as its
 * last step posts the finished list to the UI thread inside a DeferredUiTask.
 */
package app.device;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chart.DeferredUiTask;
import chart.LegendItem;
import chart.LegendSection;
import app.chart2.HrvTextFactory;
import app.chart2.ZoneLegend;
import app.core.SettingsStore;
import app.explain.Explanations;
import app.listeners2.ResultConsumer;
import app.log.AppLogger;
import androidx.appcompat.app.AppCompatActivity;
import app.share.ChartSettings;
import app.training2.TrainingUtils;
import app.util.AppUtil;
import intensity.TrimpCalculator;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Background task with two jobs: storing the ascent detection settings of the recording
 * screen, or building the chart legend sections of the main screen and handing them to
 * the UI thread.
 */
public final class LegendTask implements Runnable {
    /**
     * Selects the job in run(). The ascent constructor sets 0 and the legend constructor sets 1,
     * and run() treats every value other than 0 as the legend job, so no other value is needed.
     */
    public final int mode;
    /**
     * Activity the task works for. run() casts it to RecordingActivity in mode 0 and to
     * MainActivity otherwise, so it must come from the constructor that set mode, or the cast
     * throws ClassCastException.
     */
    public final AppCompatActivity ref;
    /**
     * In mode 0 this holds the barometric threshold as an Integer that may be null. In mode 1 it
     * holds the ChartSettings whose flags decide which legend sections are built.
     */
    public final Object param1;
    /**
     * In mode 0 this is the conservative ascent flag. In mode 1 it is the hide flag, and when it
     * is true run() adds the summary section in front of all others.
     */
    public final boolean param2;
    /**
     * In mode 0 this is the GPS threshold value to clamp. In mode 1 it is the preset, which run()
     * passes unchanged to DeferredUiTask and otherwise does not use.
     */
    public final int threshold;

    /**
     * Task that stores the ascent detection settings. The values are captured at
     * construction time.
     */
    public LegendTask(RecordingActivity activity, int modeIndex,
               Integer baroMetres, boolean conservative) {
        // The fields are filled in the mode 0 meaning: threshold takes the GPS value and param1
        // the barometric value. saveAscentSettings reads them back in exactly that layout.
        mode = 0;
        this.ref = activity;
        this.threshold = modeIndex;
        this.param1 = baroMetres;
        this.param2 = conservative;
    }


    /**
     * Writes the three ascent settings into the "general" group of the activity's settings. The
     * GPS value is clamped to 1..30 and the barometric value to 1..10 before being stored as
     * doubles. For example, a GPS value of 45 is stored as 30.0, 0 as 1.0, and a barometric 12 as
     * 10.0. Each write takes the settings lock on its own, so another thread holding that lock can
     * run between the three writes.
     */
    private void saveAscentSettings() {
        RecordingActivity activity = (RecordingActivity) this.ref;
        int modeIndex = this.threshold;
        Integer baroMetres = (Integer) this.param1;
        boolean conservative = this.param2;
        synchronized (activity.settings) {
            activity.settings.putDoubleSetting("ascent_gps_threshold_metres",
                    (double) Math.max(1, Math.min(30, (int) modeIndex)), "general");
        }
        // A null barometric value skips only this write, so the barometric threshold stored
        // earlier stays as it was; the GPS threshold and the conservative flag are still written.
        if (baroMetres != null) {
            synchronized (activity.settings) {
                activity.settings.putDoubleSetting("ascent_baro_threshold_metres",
                        (double) Math.max(1, Math.min(10, (int) baroMetres)), "general");
            }
        }
        synchronized (activity.settings) {
            activity.settings.putBooleanSetting("ascent_conservative", "general", conservative);
        }
    }

    /**
     * Legend job: the chart settings decide which sections appear, hide adds the summary section
     * when true, and preset is only forwarded to DeferredUiTask at the end of run().
     */
    public LegendTask(MainActivity context, ChartSettings settings, boolean hide, int preset) {
        mode = 1;
        this.ref = context;
        this.param1 = settings;
        this.param2 = hide;
        this.threshold = preset;
    }

    @Override
    public void run() {
        // Mode 0 returns right after saving and never reaches the UI thread. Any other mode falls
        // through to the legend code below, which casts ref and param1 in the layout set by the
        // legend constructor.
        switch (mode) {
            case 0: {
                saveAscentSettings();
                return;
            }
        }
        MainActivity context = (MainActivity) this.ref;
        ChartSettings settings = (ChartSettings) this.param1;
        final boolean hide = this.param2;
        final int preset = this.threshold;
        // fmt supplies the SettingsStore (fmt.data), the one-, two- and three-decimal number
        // formats, the colour used for RHR, and the helpers that build the intensity and HRV
        // sections and style zone words. Every section below reads through it.
        final HrvTextFactory fmt = context.importHelper;
        // Sections are appended in display order: summary, active method, daily load, rolling
        // load, ACWR, time in zones, intensity, RHR, then HRV. Only the active-method section is
        // unconditional. The list is not touched here after it is posted.
        final List<LegendSection> sections = new ArrayList<>();
        // Sections are built off the UI thread and handed over to it at the end.

        if (hide) {
            // Method 4 is the PAI method throughout this run. Here it replaces the load,
            // chronic-load and intensity entries with one PAI entry. Further down it changes the
            // rolling section and suppresses the ACWR section.
            final int method = settings.trimpMethod;
            final boolean isPai = method == 4;

            // Every section header starts with a space. The bold span runs from 0 to length(), so
            // it covers the whole label and the label text can change without adjusting the
            // indices.
            final SpannableString summaryLabel = new SpannableString(" SUMMARY");
            summaryLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, summaryLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final SettingsStore d = fmt.data;
            // The four window lengths are read once and written into the texts as numbers. The
            // entries therefore show the settings as they were when this task ran, and a change
            // needs a new task before the legend reflects it.
            final int acwrAcute = d.getAcwrAcuteWindow();
            final int acwrChronic = d.getAcwrChronicWindow();
            final int hrvAcute = d.getRhrHrvAcuteWindow();
            final int hrvChronic = d.getRhrHrvChronicWindow();
            final List<LegendItem> summarySub = new ArrayList<>();
            // Summary entries are added in a fixed order: headline, recovery with load, then
            // either PAI or load, chronic load and intensity, and finally evidence. The caption
            // built at the end lists the same order.
            summarySub.add(HrvTextFactory.subItem("▼ HEADLINE",
                    "Order [App-defined]:\n"
                    + "1. Resting heart rate above or HRV (heart-rate variability) below your "
                    + "usual range, and your load less than 30 % above usual (ACWR, acute:chronic "
                    + "workload ratio, below 1.3). Example: \"HRV 41 ms over 7 days, below your "
                    + "usual 44–52 ms; not clearly linked to your training (load 12 % above usual)\"\n"
                    + "2. The same with ACWR 1.3 or more. Example: \"…; fits your training (load "
                    + "42 % above usual)\"\n"
                    + "3. Training goal, ACWR 1.5 or more: \"Your load rose fast: 62 % above usual\"\n"
                    + "4. Training goal, ACWR below 1.3, high or low zone more than 5 percentage "
                    + "points below its target. Example: \"High zone 7 %, target 20 %: a hard "
                    + "session brings you closer\". Health goal: the distance of your weekly PAI "
                    + "(Personal Activity Intelligence) to 100, or \"PAI 100 reached\"\n"
                    + "5. Resting heart rate below or HRV above your usual range, with the values; "
                    + "otherwise \"within your usual range\""));
            // The recovery entry inserts hrvAcute and hrvChronic into its text. With 7 and 28 it
            // reads "the last 7 days" and "your 28-day baseline". The overload and no-overload
            // paragraphs come from TrainingUtils and use the ACWR acute window, not the HRV
            // windows.
            summarySub.add(HrvTextFactory.subItem("▼ RECOVERY WITH LOAD",
                    "Resting HR (RHR): the lowest steady heart rate in your sleep window, in bpm (beats "
                    + "per minute). "
                    + "HRV: heart-rate variability in ms, as measured by your device; it mainly "
                    + "reflects the calming (parasympathetic) part of the nervous system. The status "
                    + "compares the plain average of your nights of the last " + hrvAcute
                    + " days with your normal range: your " + hrvChronic
                    + "-day baseline plus or minus half of your usual day-to-day variation "
                    + "(smallest worthwhile change). Single nights vary too much to be judged alone; "
                    + "studies compare an average of 3 to 7 nights with a baseline of about 4 weeks "
                    + "(Buchheit 2014; Plews et al. 2014; Nuuttila et al. 2022) [Peer-reviewed].\n\n"
                    + "Read together with the load:\n"
                    + "• Resting HR above or HRV below the normal range, and ACWR "
                    + "(acute:chronic workload ratio) 1.3 or more: \"fits your training\".\n"
                    + "• The same with ACWR below 1.3: \"not clearly linked to your training\".\n"
                    + "• HRV above or resting HR below the normal range: shown, not rated.\n\n"
                    + TrainingUtils.overloadText(acwrAcute, false) + "\n\n"
                    + TrainingUtils.noOverloadText(acwrAcute, false) + "\n\n"
                    + "Higher HRV or a lower resting HR than usual often follows easier days, but "
                    + "HRV also rose in triathletes who became functionally overreached "
                    + "(Le Meur et al. 2013) [Peer-reviewed]; so it is not rated as good. In "
                    + "HRV-guided training, hard sessions are planned on days within the normal "
                    + "range and easy ones on days below it (meta-analysis: Düking et al. 2021) "
                    + "[Peer-reviewed]."));
            if (isPai) {
                // In PAI mode the summary explains the PAI score instead of the ACWR.
                summarySub.add(HrvTextFactory.subItem("▼ PAI",
                        TrainingUtils.paiText(d.getGlobalGender())));
            } else {
                // The load entry begins with TrainingUtils.acwrText for the current acute and
                // chronic windows and coupling flag. It then appends the fixed descriptions of the
                // four ratio bands: 1.5 or more, 1.3 to 1.5, 0.8 to 1.3, and below 0.8.
                summarySub.add(HrvTextFactory.subItem("▼ LOAD",
                        TrainingUtils.acwrText(acwrAcute, acwrChronic, d.isUncoupled())
                        + "\n\n"
                        + "• 1.5 or more: \"rose fast\". In cricket fast bowlers a ratio of 1.5 or "
                        + "more went with a 2 to 4 times higher injury risk in the following week "
                        + "(Gabbett 2016, narrative review). In 696 rugby players no way of "
                        + "calculating the ratio was consistently linked with injury (West et al. "
                        + "2021b), and a re-analysis questions the ratio as a whole (Impellizzeri "
                        + "et al. 2021) [Peer-reviewed]. The line tells how fast your load rose; "
                        + "it is no injury forecast.\n"
                        + "• 1.3 to 1.5: \"higher\". Higher than usual, below the 1.5 limit.\n"
                        + "• 0.8 to 1.3: \"usual\". Similar to the load you are used to. The term "
                        + "\"sweet spot\" for this range was not confirmed in later data "
                        + "(West et al. 2021b) [Peer-reviewed].\n"
                        + "• Below 0.8: \"lower\". A planned reduction before an event (taper) "
                        + "improved performance in a meta-analysis of 27 studies, when the "
                        + "training volume was reduced and the intensity kept (Bosquet et al. "
                        + "2007). Less than 4 weeks without enough training lowered VO2max "
                        + "(maximal oxygen uptake) by 4 to 14 % in highly trained athletes, less "
                        + "in recently trained people (Mujika & Padilla 2000) [Peer-reviewed]. "
                        + "After a break, the same training as before gives a high ratio, because "
                        + "your usual load has dropped."));
                // chronicLead inserts the chronic window, so a 28-day window reads "the 28-day
                // EWMA". It is kept in its own variable and joined below with the detraining
                // sentence and the VO2max text.
                final String chronicLead = "Chronic load: your usual daily load, the "
                        + acwrChronic + "-day EWMA (exponentially weighted moving average) of the "
                        + "daily load, compared with 4 weeks ago; the term comes from load "
                        + "monitoring, where it is the \"chronic\" of the ACWR (acute:chronic "
                        + "workload ratio); changes within 10 % count as steady [App-defined]. "
                        + "In small team-sport and running studies, a higher weekly TRIMP "
                        + "(training impulse) went with larger fitness gains, with correlations "
                        + "between 0.46 and 0.88 (Manzi et al. 2009b; Akubat et al. 2012; "
                        + "Malone & Collins 2016; Taylor et al. 2018; Papadakis et al. 2020) "
                        + "[Peer-reviewed].";
                summarySub.add(HrvTextFactory.subItem("▼ CHRONIC LOAD",
                        chronicLead + " "
                        + "Less than 4 weeks without enough training lowered VO2max (maximal "
                        + "oxygen uptake) by 4 to 14 % in highly trained athletes (Mujika & "
                        + "Padilla 2000) [Peer-reviewed]. "
                        + TrainingUtils.vo2maxText(false)));
                // The intensity entry covers either the period span or the week span, chosen by
                // isPeriodWindow. Both the chosen day count and the flag go to
                // zoneDistributionText, which phrases the entry accordingly.
                final boolean period = d.isPeriodWindow();
                final int daySpan = period ? d.getIntensityPeriodDays() : d.getIntensityWeekDays();
                summarySub.add(HrvTextFactory.subItem("▼ INTENSITY",
                        TrainingUtils.zoneDistributionText(daySpan, period)));
            }
            // The evidence list is fixed text and is identical in PAI and non-PAI mode; only the
            // entries above it differ.
            summarySub.add(HrvTextFactory.subItem("▼ EVIDENCE",
                    "• Akubat, I., Patel, E., Barrett, S., & Abt, G. (2012). Methods of monitoring the "
                    + "training and match load and their relationship to changes in fitness in "
                    + "professional youth soccer players. Journal of Sports Sciences, 30(14), 1473–1480.\n"
                    + "• Bosquet, L., Merkari, S., Arvisais, D., & Aubert, A. E. (2008). Is heart rate "
                    + "a convenient tool to monitor over-reaching? A systematic review of the "
                    + "literature. British Journal of Sports Medicine, 42(9), 709–714.\n"
                    + "• Bosquet, L., Montpetit, J., Arvisais, D., & Mujika, I. (2007). Effects of "
                    + "tapering on performance: a meta-analysis. Medicine & Science in Sports & "
                    + "Exercise, 39(8), 1358–1365.\n"
                    + "  - 27 studies; reducing the training volume while keeping the intensity "
                    + "improved performance\n"
                    + "• Buchheit, M. (2014). Monitoring training status with HR measures: do all "
                    + "roads lead to Rome? Frontiers in Physiology, 5, 73.\n"
                    + "• Chandola, T., et al. (2008). Work stress and coronary heart disease: what "
                    + "are the mechanisms? European Heart Journal, 29(5), 640–648.\n"
                    + "• Düking, P., Zinner, C., Trabelsi, K., Reed, J. L., Holmberg, H.-C., Kunz, "
                    + "P., & Sperlich, B. (2021). Monitoring and adapting endurance training on the "
                    + "basis of heart rate variability monitored by wearable technologies: a "
                    + "systematic review with meta-analysis. Journal of Science and Medicine in "
                    + "Sport, 24(11), 1180–1192.\n"
                    + "  - 8 studies, 198 participants; HRV-guided training improved submaximal "
                    + "measures; effects on performance and VO2peak were small and not significant\n"
                    + "• Gabbett, T. J. (2016). The training–injury prevention paradox: should "
                    + "athletes be training smarter and harder? British Journal of Sports Medicine, "
                    + "50(5), 273–280.\n"
                    + "• Impellizzeri, F. M., et al. (2021). What role do chronic workloads play in "
                    + "the acute to chronic workload ratio? Time to dismiss ACWR and its underlying "
                    + "theory. Sports Medicine, 51(3), 581–592.\n"
                    + "• Jackowska, M., Dockray, S., Endrighi, R., Hendrickx, H., & Steptoe, A. "
                    + "(2012). Sleep problems and heart rate variability over the working day. "
                    + "Journal of Sleep Research, 21(4), 434–440.\n"
                    + "• Kieffer, S. K., Croci, I., Wisløff, U., & Nauman, J. (2019). Temporal "
                    + "changes in a novel metric of physical activity tracking (personal activity "
                    + "intelligence) and mortality: the HUNT study, Norway. Progress in "
                    + "Cardiovascular Diseases, 62(2), 186–192.\n"
                    + "• Le Meur, Y., et al. (2013). Evidence of parasympathetic hyperactivity in "
                    + "functionally overreached athletes. Medicine & Science in Sports & Exercise, "
                    + "45(11), 2061–2071.\n"
                    + "• Malone, S., & Collins, K. (2016). Relationship between individualized "
                    + "training impulse and aerobic fitness measures in hurling players across a "
                    + "training period. Journal of Strength and Conditioning Research, 30(11), 3140–3145.\n"
                    + "• Manzi, V., Iellamo, F., Impellizzeri, F., D'Ottavio, S., & Castagna, C. "
                    + "(2009b). Relation between individualized training impulses and performance "
                    + "in distance runners. Medicine & Science in Sports & Exercise, 41(11), 2090–2096.\n"
                    + "• Mishra, T., Wang, M., Metwally, A. A., et al. (2020). Pre-symptomatic "
                    + "detection of COVID-19 from smartwatch data. Nature Biomedical Engineering, "
                    + "4(12), 1208–1220.\n"
                    + "  - 5,262 participants, 32 with COVID-19; analysed afterwards, rises of the "
                    + "resting HR would have flagged 63 % of the cases before symptoms\n"
                    + "• Montero, D., & Lundby, C. (2017). Refuting the myth of non-response to "
                    + "exercise training: 'non-responders' do respond to higher dose of training. "
                    + "The Journal of Physiology, 595(11), 3377–3387.\n"
                    + "  - adults without a VO2max gain after 6 weeks of endurance training all "
                    + "improved with two more sessions per week\n"
                    + "• Mujika, I., & Padilla, S. (2000). Detraining: loss of training-induced "
                    + "physiological and performance adaptations. Part I: short term insufficient "
                    + "training stimulus. Sports Medicine, 30(2), 79–87.\n"
                    + "  - review; less than 4 weeks of insufficient training lowered VO2max by "
                    + "4–14 % in highly trained athletes\n"
                    + "• Nauman, J., Sui, X., Lavie, C. J., Wen, C. P., Laukkanen, J. A., Blair, "
                    + "S. N., Dunn, P., Arena, R., & Wisløff, U. (2021). Personal activity "
                    + "intelligence and mortality – Data from the Aerobics Center Longitudinal "
                    + "Study. Progress in Cardiovascular Diseases, 64, 121–126.\n"
                    + "• Nes, B. M., Gutvik, C. R., Lavie, C. J., Nauman, J., & Wisløff, U. "
                    + "(2017). Personalized Activity Intelligence (PAI) for prevention of "
                    + "cardiovascular disease and promotion of physical activity. The American "
                    + "Journal of Medicine, 130(3), 328–336.\n"
                    + "• Oliveira, P. S., Boppre, G., & Fonseca, H. (2024). Comparison of polarized "
                    + "versus other types of endurance training intensity distribution on athletes' "
                    + "endurance performance: a systematic review with meta-analysis. Sports "
                    + "Medicine, 54, 2071–2095.\n"
                    + "• Papadakis, L., Tymvios, C., & Patras, K. (2020). The relationship between "
                    + "training load and fitness indices over a pre-season in professional soccer "
                    + "players. Journal of Sports Medicine and Physical Fitness, 60(3), 329–337.\n"
                    + "• Plews, D. J., Laursen, P. B., Stanley, J., Kilding, A. E., & Buchheit, M. "
                    + "(2013). Training adaptation and heart rate variability in elite endurance "
                    + "athletes: opening the door to effective monitoring. Sports Medicine, 43(9), 773–781.\n"
                    + "• Plews, D. J., et al. (2014). Monitoring training with heart-rate "
                    + "variability: how much compliance is needed for valid assessment? "
                    + "International Journal of Sports Physiology and Performance, 9(5), 783–790.\n"
                    + "• Romanowicz, M., et al. (2011). Changes in heart rate variability associated "
                    + "with acute alcohol consumption: current knowledge and implications for "
                    + "practice and research. Alcoholism: Clinical and Experimental Research, 35(6), 1092–1105.\n"
                    + "• Rosenblat, M. A., et al. (2025). Which training intensity distribution "
                    + "intervention will produce the greatest improvements in maximal oxygen uptake "
                    + "and time-trial performance in endurance athletes? A systematic review and "
                    + "network meta-analysis of individual participant data. Sports Medicine, "
                    + "55(3), 655–673.\n"
                    + "• Seiler, K. S., & Kjerland, G. Ø. (2006). Quantifying training intensity "
                    + "distribution in elite endurance athletes: is there evidence for an "
                    + "\"optimal\" distribution? Scandinavian Journal of Medicine & Science in "
                    + "Sports, 16(1), 49–56.\n"
                    + "  - time in heart-rate zones showed less high-intensity training than session "
                    + "goals or session RPE (rating of perceived exertion)\n"
                    + "• Sperlich, B., Matzka, M., & Holmberg, H.-C. (2023). The proportional "
                    + "distribution of training by elite endurance athletes at different intensities "
                    + "during different phases of the season. Frontiers in Sports and Active "
                    + "Living, 5, 1258585.\n"
                    + "  - 175 distributions of 437 elite athletes named by the order of the zones: "
                    + "89 pyramidal, 65 polarized, 8 threshold; 120 counted by heart-rate time\n"
                    + "• Stanley, J., Peake, J. M., & Buchheit, M. (2013). Cardiac parasympathetic "
                    + "reactivation following exercise: implications for training prescription. "
                    + "Sports Medicine, 43(12), 1259–1277.\n"
                    + "• Taylor, R. J., Sanders, D., Myers, T., Abt, G., Taylor, C. A., & Akubat, "
                    + "I. (2018). The dose-response relationship between training load and aerobic "
                    + "fitness in academy rugby union players. International Journal of Sports "
                    + "Physiology and Performance, 13(2), 163–169.\n"
                    + "• Treff, G., Winkert, K., Sareban, M., Steinacker, J. M., & Sperlich, B. "
                    + "(2019). The Polarization-Index: a simple calculation to distinguish polarized "
                    + "from non-polarized training intensity distributions. Frontiers in "
                    + "Physiology, 10, 707.\n"
                    + "• West, S. W., Williams, S., Cazzola, D., Kemp, S. P. T., Cross, M. J., & "
                    + "Stokes, K. A. (2021b). Training load and injury risk in elite rugby union: "
                    + "the largest investigation to date. International Journal of Sports "
                    + "Medicine, 42(8), 731–739."));
            // The third LegendSection argument is a short caption for the section. This one names
            // the summary entries in the order they were added, so it has one version for PAI and
            // one for the load entries.
            final String summarySummary = isPai
                    ? "Panel above the chart (summary button): today, recovery, PAI"
                    : "Panel above the chart (summary button): today, recovery, load, chronic load, intensity";
            sections.add(new LegendSection(summaryLabel, summarySub, summarySummary));
        }

        // ========== DYNAMIC TRAINING LOAD CALCULATION METHOD SECTION ==========
        // Show currently active training load method
        {
            // The active-method section is added on every legend run, regardless of the layer
            // flags. Methods 1 to 4 get their own names; any other value, including 0, is labelled
            // plain TRIMP.
            final int method = settings.trimpMethod;
            final String activeMethodName = (method == 1) ? "LACTATE TRIMP"
                    : (method == 2) ? "BANISTER TRIMP"
                    : (method == 3) ? "ITRIMP"
                    : (method == 4) ? "PAI" : "TRIMP";
            final String activeMethodLabel = " ACTIVE TRIMP METHOD: " + activeMethodName;

            final SpannableString activeMethodHeader = new SpannableString(activeMethodLabel);
            activeMethodHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, activeMethodHeader.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            List<LegendItem> activeMethodSub = new ArrayList<>();

            // Formula entry, titled with the scientific-background rating of the active method.
            final String activeRating = method == 1 ? "[App-defined] (experimental)"
                    : (method == 2 || method == 3) ? "[Peer-reviewed]" : method == 4 ? "[Proprietary-inspired]" : "";
            SpannableString fTitle = new SpannableString("▼ FORMULA & PARAMETERS " + activeRating);
            fTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, fTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // These profile and heart-rate values are read here once and reused by all four method
            // texts of this section.
            final SettingsStore d = fmt.data;
            int restHr = d.getRestingHeartRateSetting();
            int maxHr = d.getHrMax();
            boolean isFemale = "female".equals(d.getGlobalGender());
            int fitness = d.getGlobalFitness();
            // hasManualPhysio needs the manual profile switched on and both VT1 and VT2 above
            // zero. If either value is zero, the zone text falls back to the estimated boundaries
            // even when the profile is on.
            boolean hasManualPhysio = d.isManualPhysiologicalEnabled()
                    && d.getVt1IfPhysiological() > 0 && d.getVt2IfPhysiological() > 0;
            double lt2Pct;
            int lt2Bpm;
            // LT2 comes from VT2 whenever the manual profile is on and VT2 is positive, even
            // without VT1. The percentage is then derived back from the heart-rate reserve. With
            // rest 50, max 190 and VT2 176 it is (126 / 140) × 100 = 90.0 %.
            if (d.isManualPhysiologicalEnabled()
                    && d.getVt2IfPhysiological() > 0) {
                lt2Bpm = d.getVt2IfPhysiological();
                lt2Pct = ((double) (lt2Bpm - restHr) / (double) (maxHr - restHr)) * 100.0;
            } else {
                // Otherwise the percentage comes from the fitness level and is applied to the
                // reserve above rest. With 90 %, rest 50 and max 190 this gives 50 + 140 × 0.9 =
                // 176 bpm, rounded to the nearest whole bpm.
                lt2Pct = AppUtil.mapPercentToRange(fitness);
                lt2Bpm = (int) Math.round(restHr + (maxHr - restHr) * (lt2Pct / 100.0));
            }
            final String curveMethod;
            // Each method reads its own stored threshold method, but the getter suffixes do not
            // follow the method numbers: method 1 reads Method3, 2 reads Method1, 3 reads Method2
            // and 4 reads Method4. Any other method uses "hrrest".
            switch (method) {
                case 1: curveMethod = d.getTrimpThresholdMethod3(); break;
                case 2: curveMethod = d.getTrimpThresholdMethod1(); break;
                case 3: curveMethod = d.getTrimpThresholdMethod2(); break;
                case 4: curveMethod = d.getTrimpThresholdMethod4(); break;
                default: curveMethod = "hrrest"; break;
            }
            // scoringThr is the bpm value that every method text prints as its scoring threshold.
            // It is computed from the same restHr and maxHr as the texts, together with the
            // threshold method selected above.
            final int scoringThr = TrimpCalculator.scoringThreshold(restHr, maxHr, curveMethod);
            // The zone cut points follow getChartTrimpMethod rather than the method named in this
            // section's header. Index 1 is used as the low boundary and index 2 as the high
            // boundary.
            final int chartMethod = d.getChartTrimpMethod();
            final int[] zones = AppUtil.computeHeartZones(d, chartMethod);
            final int zoneLowHr = zones[1];
            final int zoneHighHr = zones[2];
            final String zRating;
            final String zoneDetail;
            // The zone rating and detail use hasManualPhysio. With both measured thresholds they
            // print VT1 and VT2; otherwise they explain the estimate from LT2 and the reference
            // ratio.
            if (hasManualPhysio) {
                zoneDetail = "measured VT1 = " + d.getVt1IfPhysiological()
                        + " bpm, VT2 = " + d.getVt2IfPhysiological() + " bpm";
                zRating = "[Peer-reviewed]";
            } else {
                zoneDetail = "no measured VT1/VT2: high = LT2, low = LT2 × reference VT1/VT2 ratio "
                        + "(Benítez-Muñoz et al. 2025)";
                zRating = "[Peer-reviewed] ratio";
            }
            // zoneText states the half-open ranges used by every method text. With cuts 140 and
            // 165 it reads "low: HR < 140", "moderate: 140 ≤ HR < 165" and "high: HR ≥ 165", so a
            // value at a cut point belongs to the upper zone.
            final String zoneText = "low: HR < " + zoneLowHr + " bpm • moderate: "
                    + zoneLowHr + " ≤ HR < " + zoneHighHr + " bpm • high: HR ≥ " + zoneHighHr + " bpm";
            final String formulaText;
            // Only methods 1 to 4 have formula text; any other value leaves formulaText null, and
            // no formula body is built below.
            switch (method) {
                case 1: {
                    // Model strings other than "exponential" and "spline" fall back to the
                    // piecewise name. A switch on a String throws NullPointerException for null,
                    // so getLactateModel must return a non-null value here.
                    final String ltModel = d.getLactateModel();
                    final String curveName;
                    switch (ltModel) {
                        case "exponential": curveName = "continuous exponential"; break;
                        case "spline": curveName = "spline"; break;
                        default: curveName = "app model (piecewise)"; break;
                    }
                    final String lt2Source;
                    // This repeats the condition that chose lt2Bpm above, so the source note
                    // printed after the LT2 value names the way that value was obtained.
                    if (d.isManualPhysiologicalEnabled() && d.getVt2IfPhysiological() > 0) {
                        lt2Source = " (VT2 from the manual profile)\n";
                    } else {
                        lt2Source = " (estimated from fitness level " + fitness + " %, giving LT2 \u2248 "
                                + fmt.oneDecimal.format(lt2Pct) + " % of HRmax, [Heuristic])\n";
                    }
                    formulaText = "Formula:\nTRIMP_sec = 0.25 \u00d7 max(0, La(HR) \u2212 La(activity threshold)) / 60\n\nwhere La is the lactate curve, drawn on the settings screen\nand sampled by both the calculator and the chart.\n\nEffective parameters in use:\n\u2022 HRrest = "
                            + restHr + " bpm\n\u2022 HRmax = " + maxHr + " bpm\n\u2022 LT2/OBLA = " + lt2Bpm + " bpm"
                            + lt2Source
                            + "\u2022 Lactate curve model = " + curveName
                            + "\n\u2022 Scoring threshold = " + scoringThr + " bpm ("
                            + TrimpCalculator.thresholdLabel(curveMethod) + ")\n\n"
                            + HrvTextFactory.thresholdExplanation(curveMethod)
                            + "\n\nZone boundaries " + zRating + " (" + zoneDetail + "):\n\u2022 " + zoneText
                            + "\n\nThe load is proportional to excess lactate above the\nconcentration at the activity threshold. Below the\nthreshold, the excess is zero; above it, load follows\nthe selected curve.";
                    break;
                }
                case 2: {
                    // Banister's factor a is 0.86 when isFemale is true and 0.64 otherwise.
                    // isFemale is true only for the exact string "female", so any other or missing
                    // gender value is printed as male with 0.64.
                    final double sexFactor = isFemale ? 0.86 : 0.64;
                    final double exponent = d.getBanisterExponent();
                    formulaText = "Formula:\nTRIMP = duration \u00d7 HRr \u00d7 a \u00d7 e^(b \u00d7 HRr)\nHRr = (HR \u2212 HRrest) / (HRmax \u2212 HRrest)\n\nEffective parameters in use:\n\u2022 HRrest = "
                            + restHr + " bpm (mode: " + d.getRestingHrMode() + ")\n\u2022 HRmax = " + maxHr
                            + " bpm (mode: " + d.getHrMaxMode() + ")\n\u2022 a = "
                            + fmt.twoDecimal.format(sexFactor) + " (" + (isFemale ? "female" : "male")
                            + "), from Morton et al. (1990)\n\u2022 b = " + fmt.twoDecimal.format(exponent)
                            + " (current setting)\n\u2022 Scoring threshold = " + scoringThr
                            + " bpm (" + TrimpCalculator.thresholdLabel(curveMethod) + ")\n\n"
                            + HrvTextFactory.thresholdExplanation(curveMethod)
                            + "\n\nZone boundaries " + zRating + " (" + zoneDetail + "):\n\u2022 " + zoneText
                            + "\n\nAlternative thresholds:\n\u2022 50 % HRmax (Edwards 1993) [Convention]\n\u2022 50 % HRR (Karvonen 1957) [Convention]";
                    break;
                }
                case 3: {
                    // When buildLabProfile returns null, the weight line states that iTRIMP has no
                    // value instead of printing coefficients. Otherwise it prints the fit's
                    // amplitude and decay rate with two decimals.
                    final ExpFit fit = TrimpCalculator.buildLabProfile(restHr, maxHr, d);
                    final String weightLine;
                    if (fit == null) {
                        weightLine = "\u2022 y: not available \u2014 needs a laboratory profile (Global Settings \u2192 Manual Physiological Profile). Without it iTRIMP has no value.\n";
                    } else {
                        weightLine = "\u2022 y = " + fmt.twoDecimal.format(fit.amplitude) + " \u00b7 e^(" + fmt.twoDecimal.format(fit.decayRate)
                                + " \u00b7 HRr), fitted to your lactate at rest, VT1, VT2 and HRmax\n";
                    }
                    formulaText = "Formula (TRIMPi, Manzi et al. 2009):\nTRIMPi = \u03a3 time \u00d7 HRr \u00d7 y,  y = a \u00b7 e^(b \u00d7 HRr)\nHRr = (HR \u2212 HRrest) / (HRmax \u2212 HRrest)\n\nEffective parameters in use:\n\u2022 HRrest = "
                            + restHr + " bpm\n\u2022 HRmax = " + maxHr + " bpm\n" + weightLine
                            + "\u2022 Scoring threshold = " + scoringThr + " bpm ("
                            + TrimpCalculator.thresholdLabel(curveMethod) + ")\n\n"
                            + HrvTextFactory.thresholdExplanation(curveMethod)
                            + "\n\nZone boundaries " + zRating + " (" + zoneDetail + "):\n\u2022 " + zoneText
                            + "\n\nManzi et al. fitted y to every stage of a treadmill test. The app has four laboratory points per person and fits a and b to them by least squares on ln(lactate) [App-defined]. The fit uses the laboratory values directly; the lactate curve model chosen in Settings does not change it.";
                    break;
                }
                case 4:
                    // Only the calibration, HRrest, HRmax and threshold in this text are live
                    // values. The 0.01855, 6.14, 75 and 534 are literal parts of the string and
                    // are not read from any setting.
                    formulaText = "Formula:\nx = (HR \u2212 HRrest) / (HRmax \u2212 HRrest), the fraction of the heart-rate reserve (HRR)\nPAI_per_minute = calibration \u00d7 0.01855 \u00d7 x \u00b7 e^(6.14\u00b7x) (above the threshold)\nDaily PAI = \u03a3 over the day, at most 75\nWeekly PAI = S / (1 + S/534), S = sum of the last 7 days\n\nWhere the parts come from:\n\u2022 Curve: Banister's TRIMP form x \u00b7 e^(b\u00b7x) (Banister 1991) with b = 6.14 instead of 1.92 [App-defined] (educated guess). Much steeper than Banister's lactate-based curve, because PAI rewards high intensity: the PAI developers write that the higher the heart rate, the faster PAI is earned, and that 2.5 hours of moderate activity give no more than about 45 PAI (NTNU). Same curve for women and men\n\u2022 0.01855: fitted so that 60 min at 75 % or 40 min at 85 % of HRR per week, the activity that corresponded to 100 PAI in the HUNT study (Nes et al. 2017), give a 7-day sum of 100 on average (83 and 117) [App-defined] (fit)\n\u2022 75 per day: limit stated by the PAI developers (NTNU) [Proprietary-inspired]\n\u2022 Weekly bend S / (1 + S/534): diminishing returns as described by the developers (the first 50 PAI are easier to earn than the next 50); 534 is fitted to one comparison with a device (sum 295 here vs. 190 on the device) [App-defined] (one data point). With the bend the HUNT reference weeks give 72 and 96\n\nEffective parameters in use:\n\u2022 Calibration = "
                            + fmt.twoDecimal.format(d.getPaiCalibration()) + " (default 1.00)\n\u2022 HRrest = " + restHr
                            + " bpm\n\u2022 HRmax = " + maxHr + " bpm\n\u2022 Threshold = " + scoringThr
                            + " bpm (30 % of HRR, fixed)\n\nBelow 30 % of the heart-rate reserve no PAI is earned [App-defined]. Even a steep curve gives everyday heart rates a small weight that adds up over many hours. 30 % was the lowest intensity that still raised VO2max (maximal oxygen uptake) in less-fit people (Swain & Franklin 2002). The 44 % HRR of Nes et al. (2017) is the value of their lightest questionnaire category, not a threshold.\n\nZone boundaries "
                            + zRating + " (" + zoneDetail + "):\n\u2022 " + zoneText;
                    break;
                default:
                    formulaText = null;
                    break;
            }
            // Each body is run through boldBullets before it is wrapped. For method values outside
            // 1 to 4, formulaItem stays null when it is added below.
            LegendItem formulaItem = null;
            if (formulaText != null) {
                final SpannableString fBody = new SpannableString(formulaText);
                HrvTextFactory.boldBullets(fBody);
                formulaItem = new LegendItem(fTitle, fBody, null);
            }
            activeMethodSub.add(formulaItem);

            // Add "What your scores mean" based on active method
            SpannableString mTitle = new SpannableString("▼ WHAT YOUR SCORES MEAN");
            // The bold span ends at the fixed index 23, which is the length of this title. A
            // shorter title would make setSpan throw IndexOutOfBoundsException, and a longer one
            // would leave its tail unbolded.
            mTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String meaningText;
            // These texts follow the same split as the formula: 1 lactate, 2 Banister, 3 iTRIMP, 4
            // PAI. Any other value gives no text and a null item.
            switch (method) {
                case 1:
                    meaningText = "\u2022 Load = excess blood lactate above the activity threshold \u00d7 0.25\n\u2022 Higher HR \u2192 higher lactate \u2192 disproportionately more load\n\u2022 Below the activity threshold, load is zero\n\u2022 The shape of the curve depends on the selected model:\n    - piecewise: linear then exponential, kink at LT2\n    - continuous: smooth exponential, no kink\n    - spline: whatever shape the anchors impose\n\u2022 With a laboratory lactate test, the curve is fitted to your own\n  measured rest / VT1 / VT2 / max concentrations\n\u2022 Particularly relevant for endurance athletes, where LT2 is\n  a key training marker";
                    break;
                case 2:
                    meaningText = "\u2022 Higher scores = greater cardiovascular stress\n\u2022 Exponential weighting gives more credit to high-intensity efforts\n\u2022 Valid for tracking training progression in endurance sports\n\u2022 Compare with RHR/HRV to assess recovery needs\n\u2022 Trends over weeks/months reflect fitness changes";
                    break;
                case 3:
                    meaningText = "\u2022 TRIMPi: Banister's form with your own lactate curve instead of a group curve (Manzi et al. 2009)\n\u2022 The weight y = a \u00b7 e^(b \u00d7 HRr) is fitted to your laboratory lactate values\n\u2022 Two people at the same heart-rate reserve can get different weights\n\u2022 No value without a laboratory profile";
                    break;
                case 4:
                    meaningText = "\u2022 Only training load metric with quantified health outcomes\n\u2022 100 PAI/week associated with significant mortality risk reduction\n\u2022 Rewards intensity: higher heart rate = faster points\n\u2022 Weekly score from the last 7 days with diminishing returns; one day gives at most 75 PAI, so regular activity earns more than one very long session\n\u2022 Validated in general population, not just athletes\n\u2022 This is a transparent approximation, not the official PAI algorithm";
                    break;
                default:
                    meaningText = null;
                    break;
            }
            LegendItem meaningItem = null;
            if (meaningText != null) {
                final SpannableString mBody = new SpannableString(meaningText);
                HrvTextFactory.boldBullets(mBody);
                meaningItem = new LegendItem(mTitle, mBody, null);
            }
            activeMethodSub.add(meaningItem);

            // Add evidence specific to active method
            SpannableString eTitle = new SpannableString("▼ EVIDENCE & VALIDATION");
            // The fixed end index 23 equals the length of this title as well, so the two are tied
            // in the same way as the scores title above.
            eTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String evidenceText;
            // The evidence text is chosen per method in the same way; apart from the PAI note it
            // is fixed text and uses no settings.
            switch (method) {
                case 1:
                    evidenceText = "Theoretical foundations:\n\u2022 Banister's original TRIMP weighting was a fit to the blood-lactate\n  response [Peer-reviewed] (Banister 1991; Morton 1990)\n\u2022 Manzi et al. (2009) replaced the population coefficients with\n  ones fitted to each athlete's own lactate curve (TRIMPi, the app's iTRIMP) [Peer-reviewed]\n\u2022 Continuous-exponential models [Peer-reviewed]:\n    Hughson, Weisiger & Swanson (1987)\n    Dennis, Noakes & Bosch (1992)\n\u2022 Threshold/breakpoint models [Convention]:\n    Beaver, Wasserman & Whipp (1985, 1986)\n    Cheng, Kuipers et al. (1992)\n\nLactate TRIMP implementation [App-defined]:\n\u2022 This implementation uses the selected lactate curve directly\n\u2022 The 0.25 calibration constant is chosen so the load is in the same\n  range as the other methods; it is not derived from published data\n\u2022 No direct validation study exists for this specific formula (experimental)\n\nLimits of lactate as a load measure [Peer-reviewed]:\n\u2022 Akubat, I., & Abt, G. (2011). Intermittent exercise alters the heart rate\u2013blood lactate relationship used for calculating the training impulse (TRIMP) in team sport players. Journal of Science and Medicine in Sport, 14(3), 249\u2013253.\n  - 12 team-sport players; higher lactate and weightings for intermittent than continuous exercise at 0.9\u20131.0 heart-rate reserve\n\u2022 Brooks, G. A. (2018). The science and translation of lactate shuttle theory. Cell Metabolism, 27(4), 757\u2013785.\n  - Lactate forms continuously, also under aerobic conditions, and is taken up by other cells\n\u2022 Faude, O., Kindermann, W., & Meyer, T. (2009). Lactate threshold concepts: how valid are they? Sports Medicine, 39(6), 469\u2013490.\n  - Several factors besides intensity influence lactate levels";
                    break;
                case 2:
                    evidenceText = "Original validation [Peer-reviewed]:\n\u2022 Banister, E. W. (1991). Modeling elite athletic performance. In: Physiological Testing of the High-Performance Athlete, pp. 403-424.\n  - Study in elite runners (n=8) showed TRIMP correlated with performance changes (r=0.78)\n\nSex-specific coefficients:\n\u2022 Morton, R. H. et al. (1990). Modeling human performance in running. Journal of Applied Physiology, 69(3), 1171-1177.\n  - Derived from empirical running performance data\n  - Females show different HR response at same relative intensity";
                    break;
                case 3:
                    evidenceText = "Original development [Peer-reviewed]:\n\u2022 Manzi, V., Iellamo, F., Impellizzeri, F., D'Ottavio, S., & Castagna, C. (2009). Relation between individualized training impulses and performance in distance runners. Medicine & Science in Sports & Exercise, 41(11), 2090\u20132096.\n  - 8 recreational distance runners, 8 weeks\n  - Weekly TRIMPi related to the gain in running speed at 2 mmol/L (r = 0.87) and 4 mmol/L (r = 0.74) and to 5 km (r = \u22120.77) and 10 km (r = \u22120.82) race times; group-based weighting showed no significant relation\n\u2022 Manzi, V., Castagna, C., Padua, E., Lombardo, M., D'Ottavio, S., Massaro, M., Volterrani, M., & Iellamo, F. (2009). Dose-response relationship of autonomic nervous system responses to individualized training impulse in marathon runners. American Journal of Physiology \u2013 Heart and Circulatory Physiology, 296(6), H1733\u2013H1740.\n  - 8 recreational marathon runners, 6 months\n  - Defines TRIMPi: time \u00d7 \u0394HR \u00d7 y_i, with y_i the runner's own exponential fit of blood lactate against \u0394HR\n\nEarlier versions of this app used HRr \u00d7 e^(3.9434 \u00d7 HRr) for everybody: the exponent of the group fit 0.1225 \u00d7 e^(3.9434 \u00d7 x) of Stagno et al. (2007, 8 field hockey players), without its pre-factor and zones. It was not an individual weighting and has been replaced.";
                    break;
                case 4:
                    evidenceText = "HUNT Study validation [Peer-reviewed]:\n\u2022 Nes, B. M. et al. (2017). Personalized Activity Intelligence (PAI) for Prevention of Cardiovascular Disease. The American Journal of Medicine, 130(3), 328-336.\n  - HUNT Study, n=39,298, 26.2 years follow-up\n  - \u2265 100 PAI/week vs. inactive: 17 % (men) and 23 % (women) lower cardiovascular-disease mortality; 13 % (men) and 17 % (women) lower all-cause mortality\n\nFurther HUNT analyses [Peer-reviewed]:\n\u2022 Kieffer, S. K. et al. (2018). Personal Activity Intelligence and mortality in patients with cardiovascular disease: the HUNT study. Mayo Clinic Proceedings, 93(9), 1191-1201.\n  - 3,133 patients with CVD: \u2265 100 PAI/week was associated with 36 % lower CVD mortality, whether or not activity guidelines were met\n\n\u2022 Kieffer, S. K. et al. (2021). Association between Personal Activity Intelligence (PAI) and body weight in a population free from cardiovascular disease: the HUNT study. The Lancet Regional Health - Europe, 5, 100091.\n  - 85,243 adults: a high PAI over time was associated with less body-weight gain\n\nOther cohorts [Peer-reviewed]:\n\u2022 Nauman, J., Sui, X., Lavie, C. J., Wen, C. P., Laukkanen, J. A., Blair, S. N., Dunn, P., Arena, R., & Wisl\u00f8ff, U. (2021). Personal activity intelligence and mortality \u2013 Data from the Aerobics Center Longitudinal Study. Progress in Cardiovascular Diseases, 64, 121\u2013126.\n  - 56,175 adults in the USA, followed for 14.5 years on average: \u2265 100 PAI/week vs. inactive was associated with 21 % lower all-cause and 28 % lower cardiovascular-disease mortality\n\nThreshold of PAI-like [Peer-reviewed]:\n\u2022 Swain, D. P., & Franklin, B. A. (2002). VO2 reserve and the minimal intensity for improving cardiorespiratory fitness. Medicine & Science in Sports & Exercise, 34(1), 152\u2013157.\n  - 18 training studies: below about 45 % VO2 reserve no gain in fitter people; in less-fit people even about 30 % was effective\n\nCurve form [Peer-reviewed]:\n\u2022 Banister, E. W. (1991). Modeling elite athletic performance. In Physiological Testing of Elite Athletes (pp. 403\u2013424). Human Kinetics.\n\nPrinciples of PAI [Proprietary-inspired]:\n\u2022 NTNU Cardiac Exercise Research Group: Personal Activity Intelligence (web page of the PAI developers).\n  - The higher the heart rate, the faster PAI is earned; at most 75 PAI per day; two sessions totalling one hour at \u2265 80 % HRmax give 100 PAI per week; the first 50 PAI are easier to earn than the next 50; a repeated workout on the next day earns less\n\nNote: The HUNT study validated the official PAI algorithm. The official calculation is not disclosed. This app implements a transparent approximation that follows the published principles with educated guesses: a steep Banister-form curve, threshold 30 % HRR, level fitted to the reference point 100 PAI \u2248 60 min at 75 % or 40 min at 85 % HRR per week, and a hyperbolic weekly bend fitted to one device comparison. The resulting values matched that device closely; a proper calibration needs more device data from the community.";
                    break;
                default:
                    evidenceText = null;
                    break;
            }
            LegendItem evidenceItem = null;
            if (evidenceText != null) {
                final SpannableString eBody = new SpannableString(evidenceText);
                HrvTextFactory.boldBullets(eBody);
                evidenceItem = new LegendItem(eTitle, eBody, null);
            }
            activeMethodSub.add(evidenceItem);

            // Add limitations specific to active method
            SpannableString limTitle = new SpannableString("▼ LIMITATIONS");
            // The limitations title uses length() for its span, unlike the two titles above, so
            // its text can change freely.
            limTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, limTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String limitsText;
            // Limitations are chosen per method like the other entries. Method values outside 1 to
            // 4 again give no text and a null item.
            switch (method) {
                case 1:
                    limitsText = "\u2022 Experimental: the formula structure is app-defined; no validation study\n  exists for this specific implementation\n\u2022 Intermittent exercise raised blood lactate and the TRIMP weighting compared\n  with continuous exercise in 12 team-sport players; a curve from a continuous\n  test may underestimate intermittent load [Akubat & Abt, 2011]\n\u2022 Blood lactate is formed and removed continuously; several factors besides\n  intensity influence its level [Brooks, 2018; Faude et al., 2009]\n\u2022 The 0.25 calibration constant is app-defined, not published\n\u2022 In fitness mode the lactate anchors are estimated from fitness\n  level, not measured; the load is only as grounded as those anchors\n\u2022 In manual mode the curve is fitted to your own anchors; accuracy\n  then depends on the laboratory values\n\u2022 LT2 from the fitness slider (80\u201398 % HRmax, or your 30-minute test dialled in;\n  continuous) when the manual profile is off\n\u2022 Without lab values the low zone boundary uses a group ratio (VT1 \u2248 0.84\u20130.86 \u00d7 VT2,\n  Ben\u00edtez-Mu\u00f1oz et al. 2025); individual thresholds vary\n\u2022 Requires accurate HRmax and HRrest \u2014 errors propagate";
                    break;
                case 2:
                    limitsText = "\u2022 Fixed sex-specific coefficients may not fit all individuals\n\u2022 Primarily validated in endurance sports (running, cycling, rowing)\n\u2022 Requires accurate HRmax and HRrest - errors propagate\n\u2022 No breakpoint - may overestimate low-intensity contributions\n\u2022 Doesn't account for non-HR factors (muscle damage, psychological stress)";
                    break;
                case 3:
                    limitsText = "\u2022 Small studies: 8 recreational runners each (Manzi et al. 2009)\n\u2022 Manzi fitted every test stage; the app fits four laboratory points (rest, VT1, VT2, HRmax) [App-defined]\n\u2022 Valid only as long as the laboratory values are current; repeat the test when fitness changes\n\u2022 Absolute values are not comparable with Banister or Lactate TRIMP\n\u2022 Requires accurate HRmax and HRrest";
                    break;
                case 4:
                    limitsText = "\u2022 This is NOT an official implementation of the commercial PAI algorithm\n\u2022 Official PAI is proprietary and commercially licensed; its calculation is not disclosed\n\u2022 Checked against a device only once (weekly bend fitted to one comparison); values may differ\n\u2022 The same curve is used for women and men\n\u2022 Calibration factor may need individual adjustment\n\u2022 Derived and mostly studied in the Norwegian HUNT cohort; one US cohort found a similar association (Nauman et al. 2021)";
                    break;
                default:
                    limitsText = null;
                    break;
            }
            LegendItem limitsItem = null;
            if (limitsText != null) {
                final SpannableString limBody = new SpannableString(limitsText);
                HrvTextFactory.boldBullets(limBody);
                limitsItem = new LegendItem(limTitle, limBody, null);
            }
            activeMethodSub.add(limitsItem);

            // Only the PAI method gets the implementation entry. It is appended after the
            // limitations and tagged "pai" because its body ends with the PAI Settings line.
            if (method == 4) {
                SpannableString repoTitle = new SpannableString("▼ HOW THIS IMPLEMENTATION WORKS [Proprietary-inspired]");
                repoTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, repoTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString repoBody = new SpannableString(
                        "The official PAI calculation is not disclosed. PAI-like follows the principles its developers "
                        + "describe and uses educated guesses for the constants; checked against one device, the "
                        + "resulting values fit closely.\n\n"
                        + "This app bends a 7-day sum for the rolling PAI score:\n"
                        + "• Each day's PAI (at most 75) is summed over the last 7 days (S); points older than 7 days expire\n"
                        + "• Weekly PAI = S / (1 + S/534): the first points count almost fully (100 → 84), large weeks less and less (295 → 190)\n\n"
                        + "Why this bend:\n"
                        + "• The PAI developers write that the first 50 PAI are easier to earn than the next 50, and that "
                        + "a repeated workout on the next day earns less\n"
                        + "• 534 is fitted to one comparison with a device (sum 295 here vs. 190 on the device) [App-defined] (one data point); more device data from PAIesque users are needed for a proper calibration\n"
                        + "• A 7-day EWMA was not used: it is linear in the amount and gives the newest day the largest weight\n\n"
                        + "What this means for your scores:\n"
                        + "• Your PAI values will differ from commercial implementations\n"
                        + "• This is expected and intentional - we prioritize transparency\n"
                        + "• Focus on your trends relative to your own baseline, not absolute numbers\n"
                        + "• The 100 PAI target still represents the evidence-based health outcome\n\n"
                        + "\u2699\ufe0f Settings: PAI Settings");
                HrvTextFactory.boldBullets(repoBody);
                // The third LegendItem argument is a short key ("pai", "global", "sleep",
                // "acwr" or a method key) on items whose body ends with a Settings line. Items
                // without such a line pass null.
                activeMethodSub.add(new LegendItem(repoTitle, repoBody, "pai"));
            }

            SpannableString fitTitle = new SpannableString("▼ HOW FITNESS LEVEL AFFECTS CALCULATIONS [Heuristic]");
            fitTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, fitTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The slider values below are derived from the fitness level alone, not from the manual profile.
            final int sliderFitness = d.getGlobalFitness();
            // sliderValue is the fitness level as a double. The same value drives the LT2
            // percentage, the label and the three lactate anchors, which are read by index as rest
            // (0), LT2 (1) and max (2).
            final double sliderValue = sliderFitness;
            final String sliderLabel = AppUtil.formatLactateThreshold(sliderValue, d.getHrMax());
            final int sliderMaxHr = d.getHrMax();
            final int sliderRestHr = d.getRestingHeartRateSetting();
            final double sliderLt2Pct = AppUtil.mapPercentToRange(sliderValue);
            // This uses the same reserve formula as lt2Bpm above with the terms reordered: 90 %,
            // rest 50 and max 190 again give 176. Unlike lt2Bpm, it never takes the manual VT2.
            final int sliderLt2Bpm = (int) Math.round(sliderLt2Pct / 100.0 * (sliderMaxHr - sliderRestHr) + sliderRestHr);
            final double[] anchors = AppUtil.getLactateAnchors(sliderValue);
            // The cut points are computed again with the same arguments as zones above, and their
            // indices 1 and 2 are printed in the zone paragraph when no measured thresholds are in
            // use.
            final int[] sliderZones = AppUtil.computeHeartZones(d, d.getChartTrimpMethod());
            final int sliderLowHr = sliderZones[1];
            final int sliderHighHr = sliderZones[2];
            // The zone paragraph uses the same three-part condition as hasManualPhysio. When the
            // profile is on and both values are positive it prints the measured values; otherwise
            // it prints the group-ratio explanation with the current cut points.
            final String zoneSource = d.isManualPhysiologicalEnabled()
                    && d.getVt1IfPhysiological() > 0 && d.getVt2IfPhysiological() > 0
                    ? "• Zone boundaries come from your manual profile: VT1 = "
                            + d.getVt1IfPhysiological() + " bpm, VT2 = "
                            + d.getVt2IfPhysiological() + " bpm [Peer-reviewed]. "
                            + "The fitness-derived bands below are not in use while "
                            + "the manual profile is on."
                    : "• Zone boundaries without lab values: high = LT2 = " + sliderHighHr
                            + " bpm, low = LT2 × the VT1/VT2 heart-rate ratio for "
                            + "your sex = " + sliderLowHr + " bpm (ratios 0.84 men, 0.86 "
                            + "women from about 1,270 treadmill tests, Benítez-Muñoz "
                            + "et al. 2025) [Peer-reviewed]. Enter measured VT1 and VT2 "
                            + "in the manual profile to replace them.";
            // The body mixes live values (slider level, label, LT2 in bpm and percent, anchors
            // with two decimals) with fixed explanation. It ends with a Global Settings line,
            // which matches the "global" key given to the item.
            SpannableString fitBody = new SpannableString(
                    "Fitness slider: " + sliderFitness + " \u2192 " + sliderLabel
                            + ".\n\nDerived values in use right now:\n\u2022 LT2 = " + sliderLt2Bpm + " bpm ("
                            + fmt.oneDecimal.format(sliderLt2Pct)
                            + " % of HRmax). The slider maps 0\u2013100 linearly to 80\u201398 % HRmax, a range chosen to cover the mean VT2 of the reference groups (90.6\u201395.6 %) \u00b1 about 2 SD (Ben\u00edtez-Mu\u00f1oz et al. 2025) [App-defined] (range). If you did a 30-minute field test, set the slider so that LT2 matches its result.\n"
                            + zoneSource
                            + "\n\nLactate curve anchors (used by the Lactate TRIMP load and by the settings chart):\n\u2022 Rest = "
                            + fmt.twoDecimal.format(anchors[0]) + " mM\n\u2022 LT2 = " + fmt.twoDecimal.format(anchors[1])
                            + " mM\n\u2022 Max = " + fmt.twoDecimal.format(anchors[2])
                            + " mM\nThe direction of each anchor is [Peer-reviewed]. At LT2, trained individuals have lower blood lactate than untrained (3.6 vs 4.3 mmol/L; Messonnier et al. 2013); peak lactate is approximately flat or slightly lower (10.5 vs 11.5 mmol/L; Simon et al.). The exact linear interpolation between anchor points is [Heuristic]; it is defined by this app and is documented rather than derived from a single paper.\n\n\u2022 The anchors feed the Lactate TRIMP load calculation. For Banister and iTRIMP they affect only the settings chart, not the load.\n\nAll four values above can be overridden in Global Settings \u2192 Manual Physiological Profile.\n\n\u2699\ufe0f Settings: Global Settings");
            HrvTextFactory.boldBullets(fitBody);
            activeMethodSub.add(new LegendItem(fitTitle, fitBody, "global"));

            SpannableString manTitle = new SpannableString("▼ MANUAL PROFILE OVERRIDE");
            manTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, manTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            boolean manualEnabled = d.isManualPhysiologicalEnabled();
            // String.format with Locale.US keeps the output independent of the device locale, and
            // the single %s receives ENABLED or DISABLED. A literal percent sign added to this
            // text would have to be written %%, or format would fail.
            SpannableString manBody = new SpannableString(String.format(Locale.US,
                    "In Global Settings you can enable \"Use laboratory test results\" to "
                    + "enter values from a medical or performance test. This overrides "
                    + "the fitness-based estimates.\n\n"
                    + "Current status: %s\n\n"
                    + "What the manual profile overrides:\n"
                    + "• RHR — used for HRr and thresholds\n"
                    + "• HRmax — used for HRr\n"
                    + "• VT1 / LT1 — used as the low zone boundary\n"
                    + "• VT2 / LT2 — used as the LT2 breakpoint in Lactate TRIMP and as the "
                    + "breakpoint anchor of the lactate curve\n"
                    + "• Lactate values at rest, VT1, VT2, and maximum — used by the Lactate "
                    + "TRIMP load and by the settings chart\n\n"
                    + "What the manual profile does not affect:\n"
                    + "• Calibration factors (PAI-like, method-specific scaling)\n"
                    + "• Window lengths (TRIMP EWMA and ACWR: ACWR Settings; "
                    + "RHR/HRV averages and normal range: Global Settings → Recovery Trend Windows; "
                    + "intensity distribution: Intensity distribution settings)\n"
                    + "• Intensity target percentages (set in Intensity distribution)\n"
                    + "• RHR/HRV normal ranges (smallest-worthwhile-change bands)\n"
                    + "• The lactate curve model choice (piecewise / continuous / spline), "
                    + "which is set in the method settings\n\n"
                    + "Recommended sources for manual values:\n"
                    + "• 30-minute time trial for LT2 (average HR of the last 20 minutes)\n"
                    + "• Laboratory lactate test for LT2 and lactate concentrations\n"
                    + "• Field HRmax test if you have a reliable maximal effort "
                    + "measurement\n\n"
                    + "\u2699\ufe0f Settings: Global Settings → Manual Physiological Profile",
                    manualEnabled ? "ENABLED" : "DISABLED"));
            HrvTextFactory.boldBullets(manBody);
            activeMethodSub.add(new LegendItem(manTitle, manBody, "global"));

            // The active-method section passes null as its caption, unlike the layer sections that
            // describe their charts.
            sections.add(new LegendSection(activeMethodHeader, activeMethodSub, null));
        }

        // ========== DAILY TRIMP SECTION ==========
        if (settings.showDailyTrimp) {
            // The daily header repeats the method-name mapping of the active-method header; the
            // two copies are separate, so a new method name has to be added in both.
            final int method = settings.trimpMethod;
            final String methodName = (method == 1) ? "LACTATE TRIMP"
                    : (method == 2) ? "BANISTER TRIMP"
                    : (method == 3) ? "ITRIMP"
                    : (method == 4) ? "PAI" : "TRIMP";
            final String dailyHeader = " TRAINING LOAD - " + methodName;

            final SpannableString dHeader = new SpannableString(dailyHeader);
            dHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, dHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            List<LegendItem> dailySub = new ArrayList<>();

            // The rating suffix repeats the one in the active-method formula title: experimental
            // for 1, peer-reviewed for 2 and 3, proprietary-inspired for 4, and empty otherwise.
            SpannableString bdTitle = new SpannableString("▼ DAILY TRIMP BREAKDOWN " + (method == 1 ? "[App-defined] (experimental)" : (method == 2 || method == 3) ? "[Peer-reviewed]" : method == 4 ? "[Proprietary-inspired]" : ""));
            bdTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, bdTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final SettingsStore d = fmt.data;
            int chartMethod = d.getChartTrimpMethod();
            int[] zones = AppUtil.computeHeartZones(d, chartMethod);
            // lowCut and highCut are indices 1 and 2 of the chart-method zones, the same cut
            // points the active-method section printed.
            int lowCut = zones[1], highCut = zones[2];
            String zoneNote;
            // The zone note uses the same condition as hasManualPhysio: it names the measured VT1
            // and VT2 only when the profile is on and both are positive.
            if (d.isManualPhysiologicalEnabled()
                    && d.getVt1IfPhysiological() > 0 && d.getVt2IfPhysiological() > 0) {
                zoneNote = "The boundaries are your measured VT1 and VT2 from the manual physiological profile [Peer-reviewed].";
            } else {
                zoneNote = "Without measured VT1 and VT2 the high boundary is LT2 (from the fitness "
                        + "slider, where a 30-minute field test can be dialled in) and the low boundary "
                        + "is LT2 × the VT1/VT2 heart-rate ratio for your sex (0.84 men, 0.86 women; "
                        + "pooled over about 1,270 treadmill tests, Benítez-Muñoz et al. 2025) "
                        + "[Peer-reviewed]. "
                        + "Individual thresholds vary; enter measured VT1 and VT2 in the manual profile "
                        + "to replace them.";
            }
            final String bodyTxt;
            final String bdHint;
            switch (method) {
                case 1: {
                    String ltModel = d.getLactateModel();
                    String curveName;
                    switch (ltModel) {
                        case "exponential": curveName = "continuous exponential"; break;
                        case "spline": curveName = "spline"; break;
                        default: curveName = "app model (piecewise)"; break;
                    }
                    // Each format string takes the cuts in the order low, low, high, high and then
                    // the zone note; the lactate text also takes the curve name. In the Banister
                    // text the literal percent is written %% so that format does not read it as a
                    // conversion.
                    bodyTxt = String.format(Locale.US,
                            "Lactate TRIMP for each day is split across three intensity zones:\n\n"
                            + "\u25a0 Green (low): HR < %d bpm — aerobic development.\n"
                            + "\u25a0 Yellow (moderate): %d ≤ HR < %d bpm — around LT2.\n"
                            + "\u25a0 Red (high): HR ≥ %d bpm — supra-threshold.\n\n"
                            + "%s\n\n"
                            + "Formula [App-defined]:\n"
                            + "TRIMP_sec = 0.25 × max(0, La(HR) − La(activity threshold)) / 60\n\n"
                            + "where La is the lactate curve. Current model: %s.\n\n"
                            + "\u2699\ufe0f Settings: Lactate TRIMP Settings",
                            lowCut, lowCut, highCut, highCut, zoneNote, curveName);
                    // bdHint is the key that matches the Settings line at the end of each body:
                    // "lttrimp", "banister", "itrimp" or "pai". For any other method both the body
                    // and the key are null.
                    bdHint = "lttrimp";
                    break;
                }
                case 2:
                    bodyTxt = String.format(Locale.US,
                            "TRIMP for each day is split across three intensity zones:\n\n"
                            + "\u25a0 Green (low): HR < %d bpm\n"
                            + "   Builds aerobic base. Elite endurance athletes spend "
                            + "around 80 %% of training time in this zone [Seiler & Tønnessen, 2009].\n\n"
                            + "\u25a0 Yellow (moderate): %d ≤ HR < %d bpm\n"
                            + "   The \"grey zone\": produces fatigue without a "
                            + "proportional performance benefit [Esteve-Lanao et al., 2007].\n\n"
                            + "\u25a0 Red (high): HR ≥ %d bpm\n"
                            + "   Maximal stimulus for VO2max and race-pace adaptation.\n\n"
                            + "%s"
                            + "\n\n\u2699\ufe0f Settings: Banister Settings",
                            lowCut, lowCut, highCut, highCut, zoneNote);
                    bdHint = "banister";
                    break;
                case 3:
                    bodyTxt = String.format(Locale.US,
                            "iTRIMP for each day is split across three intensity zones:\n\n"
                            + "\u25a0 Green (low): HR < %d bpm — aerobic base.\n"
                            + "\u25a0 Yellow (moderate): %d ≤ HR < %d bpm — threshold/tempo.\n"
                            + "\u25a0 Red (high): HR ≥ %d bpm — high-intensity stimulus.\n\n"
                            + "%s\n\n"
                            + "iTRIMP (TRIMPi, Manzi et al. 2009) = Σ time × HRr × a · e^(b × HRr), "
                            + "HRr = (HR − HRrest) / (HRmax − HRrest); a and b are fitted to your "
                            + "laboratory lactate values. Without a laboratory profile there is no "
                            + "iTRIMP value.\n\n"
                            + "\u2699\ufe0f Settings: iTRIMP Settings",
                            lowCut, lowCut, highCut, highCut, zoneNote);
                    bdHint = "itrimp";
                    break;
                case 4:
                    bodyTxt = String.format(Locale.US,
                            "PAI points for each day are split across three intensity zones:\n\n"
                            + "\u25a0 Green (low): HR < %d bpm.\n"
                            + "\u25a0 Yellow (moderate): %d ≤ HR < %d bpm.\n"
                            + "\u25a0 Red (high): HR ≥ %d bpm.\n\n"
                            + "%s\n\n"
                            + "Curve: Banister form fitted to the PAI weighting, calibration factor %s.\n\n"
                            + "\u2699\ufe0f Settings: PAI Settings",
                            lowCut, lowCut, highCut, highCut, zoneNote,
                            fmt.twoDecimal.format(d.getPaiCalibration()));
                    bdHint = "pai";
                    break;
                default:
                    bodyTxt = null;
                    bdHint = null;
                    break;
            }
            LegendItem bdItem = null;
            if (bodyTxt != null) {
                final SpannableString bdBody = new SpannableString(bodyTxt);
                // highlightZones runs before boldBullets, and both change bdBody in place. The
                // item is built only when the method has a body, otherwise bdItem stays null.
                fmt.highlightZones(bdBody);
                HrvTextFactory.boldBullets(bdBody);
                bdItem = new LegendItem(bdTitle, bdBody, bdHint);
            }
            dailySub.add(bdItem);

            // The caption explains the two charts of the daily layer: load per zone on top, where
            // harder minutes weigh more, and plain minutes per zone below.
            sections.add(new LegendSection(dHeader, dailySub,
                    "Top chart: load (TRIMP) per zone; a hard minute weighs more\n"
                    + "Bottom chart: time per zone in minutes; every minute counts the same"));
        }

        // ========== ROLLING 7-DAY SECTION ==========
        if (settings.showRolling) {
            final int method = settings.trimpMethod;
            // The PAI method gets a fixed 7-day header. Other methods show the ACWR windows, so 7
            // and 28 give " TRAINING LOAD - 7/28 DAYS".
            final int acuteWindow = fmt.data.getAcwrAcuteWindow();
            final int chronicWindow = fmt.data.getAcwrChronicWindow();
            final String rollingHeader;
            if (method == 4) {
                rollingHeader = " ROLLING 7-DAY LOAD - PAI 7d";
            } else {
                rollingHeader = " TRAINING LOAD - " + acuteWindow + "/" + chronicWindow + " DAYS";
            }

            final SpannableString rHeader = new SpannableString(rollingHeader);
            rHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, rHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final String chartUnderTitle;
            if (method == 4) {
                chartUnderTitle = "Top chart: 7-day PAI sum by zone\n"
                        + "Bottom chart: 7-day time per zone in hours (see y-axis)";
            } else {
                // λ = 2 / (N + 1): a 7-day window gives 0.250 and a 28-day window gives 2 / 29 ≈
                // 0.069, both printed with the three-decimal format.
                double acuteLambda = 2.0 / (acuteWindow + 1.0);
                chartUnderTitle = "Top chart: acute EWMA (" + acuteWindow + " d, λ="
                        + fmt.threeDecimal.format(acuteLambda) + ") by zone, stacked"
                        + " • pink line: chronic EWMA (" + chronicWindow + " d)\n"
                        + "Bottom chart: 7-day time per zone in hours (see y-axis)";
            }

            List<LegendItem> rollingSub = new ArrayList<>();

            SpannableString rwTitle = new SpannableString(
                    "▼ 7-DAY BREAKDOWN " + (method == 4 ? "[Proprietary-inspired]" : "[Peer-reviewed]"));
            rwTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, rwTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int rwAcute = fmt.data.getAcwrAcuteWindow();
            // rwAcute and rwLambda repeat the acute window and λ read above for the body text,
            // using the same getter and formula.
            double rwLambda = 2.0 / (rwAcute + 1.0);
            final String rwTxt;
            final String rwHintSub;
            if (method == 4) {
                final boolean showTimeLine;
                // Only this read in the legend takes the fmt.data lock. A missing key defaults to
                // true, so the dashed-line sentence is shown unless the setting is stored as
                // false.
                synchronized (fmt.data) {
                    showTimeLine = fmt.data.getBooleanSetting("show_pai_time_line", true);
                }
                rwTxt = "Rolling PAI score = S / (1 + S/534), S = sum of the last 7 daily PAI values "
                        + "(534 fitted to one device comparison [App-defined]).\n"
                        + "Each daily value (at most 75) comes from Banister's form fitted to the "
                        + "PAI intensity weighting, and expires after 7 days [Proprietary-inspired] (level fitted to Nes et al. 2017).\n\n"
                        + "100 PAI/week is the evidence-based health target: in the HUNT cohort "
                        + "of 39,298 adults followed for 26.2 years, a weekly PAI of 100 or more was "
                        + "associated with 17 % (men) and 23 % (women) lower cardiovascular-disease "
                        + "mortality and 13 % (men) and 17 % (women) lower all-cause mortality "
                        + "compared with inactive participants [Nes et al., 2017].\n\n"
                        + "Rolling time sum = arithmetic sum of the seconds spent in the low, "
                        + "moderate and high zones over the same 7 days. Shown in hours on the "
                        + "bottom chart.\n"
                        + (showTimeLine
                                ? "\nThe dashed red line marks the time needed per week to reach 100 PAI, "
                                        + "computed as 100 / (weekly PAI / total hours); approximate, "
                                        + "because the weekly bend is not linear."
                                : "")
                        + "\n\n\u2699\ufe0f Settings: PAI Settings";
                rwHintSub = "pai";
            } else {
                // In uncoupled mode the pink-line sentence adds how many calendar days earlier the
                // chronic value is taken; that number is the acute window, e.g. 7.
                final int rwChronic = fmt.data.getAcwrChronicWindow();
                final boolean rwUncoupled = fmt.data.isUncoupled();
                rwTxt = "Stacked bars = acute EWMA (exponentially weighted moving average) of the "
                        + "daily zone scores, with λ = 2/(N+1) = " + fmt.threeDecimal.format(rwLambda)
                        + " and N = " + rwAcute + " days.\n"
                        + "Formula: EWMA_t = today's score × λ + EWMA_{t−1} × (1 − λ). "
                        + "On days without data the value decays by (1 − λ) "
                        + "[Murray et al., 2017; Williams et al., 2017]. "
                        + "The top of the stack is the acute EWMA of the daily TRIMP, because the "
                        + "zone scores add up to the daily TRIMP.\n\n"
                        + "Pink line = chronic EWMA of the daily TRIMP, N = "
                        + rwChronic + " days, λ = "
                        + fmt.threeDecimal.format(2.0 / (rwChronic + 1.0))
                        + (rwUncoupled
                           ? ", as it was " + rwAcute + " calendar days earlier (uncoupled mode)" : "")
                        + ": the load you are used to. A stack above the line means a recent load "
                        + "higher than usual. Acute and chronic EWMA are the numerator and "
                        + "denominator of the ACWR (acute:chronic workload ratio); "
                        + "switch on the ACWR layer as well to see the ratio with them.\n\n"
                        + "Rolling time sum = arithmetic sum of the seconds spent in the low, "
                        + "moderate and high zones over the last 7 days (fixed window, independent "
                        + "of the acute EWMA window). Shown in hours on the bottom chart.\n\n"
                        + "The acute EWMA window is user-configurable (currently " + rwAcute
                        + " days) because the best-fitting window differed between sports and "
                        + "even between teams [Carey et al., 2017; West et al., 2021a].\n\n"
                        + "\u2699\ufe0f Settings: ACWR Settings";
                rwHintSub = "acwr";
            }
            // Both branches set rwTxt, so the breakdown item is added on every run of this
            // section, tagged "pai" or "acwr" to match its Settings line.
            final SpannableString rwBody = new SpannableString(rwTxt);
            fmt.highlightZones(rwBody);
            HrvTextFactory.boldBullets(rwBody);
            rollingSub.add(new LegendItem(rwTitle, rwBody, rwHintSub));

            sections.add(new LegendSection(rHeader, rollingSub, chartUnderTitle));
        }

        // ========== ACWR SECTION ==========
        final int methodForAcwr = settings.trimpMethod;
        // The ACWR section is suppressed for the PAI method even when its layer flag is set.
        final boolean skipAcwrForPai = (methodForAcwr == 4);
        if (settings.showAcwr && !skipAcwrForPai) {
            final SpannableString acwrH = new SpannableString(" ACWR");
            acwrH.setSpan(new StyleSpan(Typeface.BOLD), 0, acwrH.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final boolean acwrUncoupled = fmt.data.isUncoupled();
            // The caption depends on the coupling mode: in coupled mode it names the guide band,
            // in uncoupled mode it states that no guide band is drawn.
            final String acwrBandLabel = acwrUncoupled
                    ? "Top chart: ACWR value (no guide band in uncoupled mode); "
                      + "acute & chronic EWMA: Load layer. Axes: resting HR left, HRV right, "
                      + "then ACWR, then load; a layer without an axis is named in the chart (\"no scale\")"
                    : "Top chart: ACWR guide (sweet spot, danger zone) • "
                      + "ACWR value; acute & chronic EWMA: Load layer. Axes: resting HR left, HRV right, "
                      + "then ACWR, then load; a layer without an axis is named in the chart (\"no scale\")";
            final List<LegendItem> acwrSub = new ArrayList<>();

            // ACWR_BASIC: Understanding ACWR Calculations
            {
                final SpannableString acwrBasicTitle = new SpannableString("▼ WHAT IS ACWR? [Peer-reviewed]");
                acwrBasicTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, acwrBasicTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final int acwrAcute = fmt.data.getAcwrAcuteWindow();
                final int acwrChronic = fmt.data.getAcwrChronicWindow();
                // Both λ values use 2 / (N + 1); with 7 and 28 they print as 0.250 and 0.069.
                final double acwrAcuteLambda = 2.0 / (acwrAcute + 1.0);
                final double acwrChronicLambda = 2.0 / (acwrChronic + 1.0);
                // The coupling line is inserted as a whole sentence. In uncoupled mode it includes
                // the acute window as the number of calendar days between the acute and chronic
                // values.
                final String acwrCouplingLine = fmt.data.isUncoupled()
                        ? "• Coupling mode: uncoupled — ACWR = acute EWMA of today / chronic EWMA of "
                          + acwrAcute + " calendar days earlier, so the acute days are not part "
                          + "of the chronic load [Lolli et al., 2019; Windt & Gabbett, 2019; EWMA form: Wang et al., 2020]."
                        : "• Coupling mode: coupled — the acute window is included in the chronic EWMA.";
                // Format arguments come in this order: acute days, acute λ, chronic days, chronic
                // λ, coupling line. The λ values are passed as already formatted strings, hence %s
                // rather than a floating-point conversion.
                final String acwrBasicBody = String.format(Locale.US,
                "The Acute:Chronic Workload Ratio compares recent training load to a longer baseline.\n\n"
                + "Definitions as implemented:\n"
                + "• Acute EWMA: exponentially weighted moving average over the last %d days (λ = 2/(N+1) = %s).\n"
                + "• Chronic EWMA: exponentially weighted moving average over the last %d days (λ = 2/(N+1) = %s).\n"
                + "• ACWR = acute EWMA / chronic EWMA.\n"
                + "%s\n\n"
                + "Research findings:\n"
                + "• In cricket fast bowlers, an ACWR ≥ 1.5 was associated with a 2–4 times "
                + "greater injury risk in the following 7 days; an increased risk above 1.5 was "
                + "also reported in rugby league and soccer [Gabbett, 2016, narrative review].\n"
                + "• Gabbett (2016) proposed 0.8–1.3 as a 'sweet spot' and ≥ 1.5 as a 'danger zone' "
                + "from cricket, Australian football and rugby league data; this is a practical "
                + "guide, not a measured threshold [Convention].\n"
                + "• An EWMA-based ACWR is more sensitive for detecting injury likelihood than a "
                + "rolling average (AUC 0.71 vs 0.64) [Murray et al., 2017].\n\n"
                + "Critical perspectives:\n"
                + "• The best window combination is sport-specific [Griffin et al., 2020] and "
                + "differed between 13 rugby clubs [West et al., 2021a].\n"
                + "• In 696 rugby players (1,718 injuries), no ACWR calculation method was consistently "
                + "associated with injury [West et al., 2021b].\n"
                + "• In the coupled ratio the acute days are also part of the chronic load; in "
                + "simulated data of 1000 athletes this alone made acute and chronic load correlate "
                + "with r = 0.52 [Lolli et al., 2019]. The uncoupled mode in Settings removes this "
                + "shared part; its values are not comparable with the 0.8–1.3 and 1.5 guides, "
                + "which come from coupled ratios [Wang et al., 2020].\n"
                + "• A re-analysis found similar injury associations when the chronic load was "
                + "replaced by fixed or random values; the authors suggest dismissing the ACWR "
                + "as a framework [Impellizzeri et al., 2021].\n"
                + "• An association with injury is not a prediction of injury [Hulin & Gabbett, 2019].",
                acwrAcute, fmt.threeDecimal.format(acwrAcuteLambda),
                acwrChronic, fmt.threeDecimal.format(acwrChronicLambda),
                acwrCouplingLine);
                final SpannableString acwrBasicFormatted = new SpannableString(acwrBasicBody);
                HrvTextFactory.boldBullets(acwrBasicFormatted);
                acwrSub.add(new LegendItem(acwrBasicTitle, acwrBasicFormatted, null));
            }

            // ACWR reading-the-chart section: what the drawn elements mean, and how the acute
            // and chronic EWMA behind the ratio relate to the Load layer.
            {
                final SpannableString graphTitle = new SpannableString("▼ READING THE ACWR CHART [Peer-reviewed]");
                graphTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, graphTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int acuteW = fmt.data.getAcwrAcuteWindow();
                final int chronicW = fmt.data.getAcwrChronicWindow();
                final boolean uncoupled = fmt.data.isUncoupled();

                // These two blue paints, width 3 and width 0 with no path effect, are passed below
                // to appendLineItem and appendMarkerItem together with the line and dot
                // descriptions.
                final Paint acwrCurvePaint = HrvTextFactory.createPaint(Color.BLUE, 3f, null);
                final Paint acwrDotPaint = HrvTextFactory.createPaint(Color.BLUE, 0f, null);

                // A SpannableStringBuilder is used because the line and marker items are appended
                // between plain text parts. boldBullets then runs once over the whole builder
                // after the last append.
                final SpannableStringBuilder acwrGuide = new SpannableStringBuilder();
                acwrGuide.append("The ACWR top chart draws the guide band and the ratio. ");
                acwrGuide.append("The acute and chronic EWMA it is made of are drawn in the Load layer.\n\n");

                acwrGuide.append("1. Guide band (semi-transparent blue) [Convention]\n");
                acwrGuide.append("Blue lines at ACWR = 0.8, 1.3 and 1.5; ");
                acwrGuide.append("the region from 0.8 to 1.3 is shaded. ");
                acwrGuide.append("The labels are the terms of the narrative review by Gabbett (2016), stated ")
                        .append("there in terms of injury risk in team sports (cricket, Australian football, ")
                        .append("rugby league): ")
                        .append("0.8–1.3 'sweet spot', ≥ 1.5 'danger zone' (in cricket fast bowlers an ACWR ≥ 1.5 ")
                        .append("was associated with a 2–4 times greater injury risk in the following 7 days), ")
                        .append("and below 0.8 'under-training' (Gabbett: under-training may increase injury ")
                        .append("risk). 'Above sweet spot' marks the range 1.3–1.5, which the review does not ")
                        .append("name. These are practical guides, not measured thresholds; later data did not ")
                        .append("confirm a sweet spot (see Critical perspective). ")
                        .append("They say nothing about overtraining, which is diagnosed from lasting ")
                        .append("performance loss.\n\n");

                acwrGuide.append("2. Acute and chronic EWMA (Load layer) [Peer-reviewed]\n");
                acwrGuide.append(String.format(Locale.US,
                        "Acute EWMA: %d days, λ = %s; chronic EWMA: %d days, λ = %s. ",
                        acuteW, fmt.threeDecimal.format(2.0 / (acuteW + 1.0)),
                        chronicW, fmt.threeDecimal.format(2.0 / (chronicW + 1.0))));
                acwrGuide.append("Both use λ = 2 / (N + 1), where N is the window length. ");
                acwrGuide.append("Murray et al. (2017) reported that this weighting produces a more ");
                acwrGuide.append("sensitive indicator of injury likelihood than a rolling average ");
                acwrGuide.append("(AUC 0.71 vs 0.64). ");
                acwrGuide.append("On days without data the EWMA decays by (1 − λ), a behaviour documented ");
                acwrGuide.append("in Williams et al. (2017). ");
                // The sentence follows the current coupling flag. In uncoupled mode it inserts
                // acuteW, so 7 reads "as it was 7 calendar days earlier".
                acwrGuide.append(uncoupled
                        ? "Because the coupling mode is currently uncoupled, the chronic line in the Load "
                          + "layer shows the chronic EWMA as it was " + acuteW + " calendar days earlier, "
                          + "i.e. on the day before the acute window starts."
                        : "Because the coupling mode is currently coupled, the chronic window includes "
                          + "the days that are inside the acute window.");
                acwrGuide.append("\n\n");

                acwrGuide.append("3. ACWR value line and markers [Peer-reviewed]\n");
                fmt.appendLineItem(acwrGuide, acwrCurvePaint,
                        "  Blue solid line: ACWR value = acute EWMA / chronic EWMA\n");
                fmt.appendMarkerItem(acwrGuide, acwrDotPaint, false,
                        "  Blue dot: ACWR value for that day\n");

                acwrGuide.append("The window lengths are configurable because the optimal combination is ");
                acwrGuide.append("sport-specific: ");
                acwrGuide.append("In 13 professional rugby clubs a coupled EWMA 3:14 ratio fitted best ");
                acwrGuide.append("when the data were pooled, but the clubs had 8 different best fits ");
                acwrGuide.append("(West et al., 2021a); in Australian football a 3:21 ratio fitted ");
                acwrGuide.append("best (Carey et al., 2017). 7:28 is the original combination ");
                acwrGuide.append("(Gabbett, 2016; Murray et al., 2017).\n\n");

                acwrGuide.append("Why to switch on the Load layer as well [App-defined]\n");
                acwrGuide.append("The acute EWMA (top of the stacked bars) and the chronic EWMA ");
                acwrGuide.append("(pink line) are the numerator and the denominator of the ratio. ");
                acwrGuide.append("Seeing them alongside the ACWR line makes it possible to attribute a ");
                acwrGuide.append("change in the ratio to the numerator, to the denominator, or to both. ");
                acwrGuide.append("A ratio on its own does not identify which of the two changed.\n\n");

                acwrGuide.append("Critical perspective [Peer-reviewed]\n");
                acwrGuide.append("The ratio is not universally accepted. West et al. (2021b) found no ");
                acwrGuide.append("calculation method consistently associated with injury in the largest ");
                acwrGuide.append("study to date, Impellizzeri et al. (2020, 2021) argue that the ratio ");
                acwrGuide.append("lacks a causal rationale and mainly rescales the acute load, and ");
                acwrGuide.append("Lolli et al. (2019) describe a mathematical-coupling concern: ");
                acwrGuide.append("because the acute window is a subset of the chronic window, the ");
                acwrGuide.append("numerator is not independent of the denominator. ");
                acwrGuide.append("The optional uncoupled mode in the ACWR settings removes that ");
                acwrGuide.append("dependency: it divides by the chronic EWMA of the day before the ");
                acwrGuide.append("acute window starts (Windt & Gabbett, 2019; EWMA form: Wang et al., 2020).\n\n");

                acwrGuide.append("\u2699\ufe0f Settings: ACWR Settings");
                HrvTextFactory.boldBullets(acwrGuide);

                acwrSub.add(new LegendItem(graphTitle, acwrGuide, "acwr"));
            }

            // EFFECT OF DIFFERENT ACWR WINDOW COMBINATIONS (auto-updates with current settings)
            {
                // TrimpCalculator builds the window-comparison item from the current acute and
                // chronic windows and the coupling flag, so it reflects the settings at the time
                // of each run.
                acwrSub.add(TrimpCalculator.buildComparisonText(
                    Explanations.windowDefinitions(fmt.data.getAcwrAcuteWindow(), fmt.data.getAcwrChronicWindow(),
                            fmt.data.isUncoupled())
                ));
            }

            // EVIDENCE SUBSECTION for ACWR
            {
                // The ACWR evidence is fixed text and gets no settings key, since it ends with no
                // Settings line.
                final SpannableString acwrEHeader = new SpannableString("▼ EVIDENCE");
                acwrEHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, acwrEHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final String acwrEvidenceBody =
                    "Fitness–fatigue model:\n"
                    + "• Banister, E. W., Calvert, T. W., Savage, M. V., & Bach, T. (1975). A systems "
                    + "model of training for athletic performance. Australian Journal of Sports "
                    + "Medicine, 7(3), 57–61.\n"
                    + "  - The impulse-response model that EWMA is a discrete approximation of.\n\n"
                    + "EWMA validation:\n"
                    + "• Murray, N. B. et al. (2017). Calculating acute:chronic workload ratios "
                    + "using exponentially weighted moving averages provides a more sensitive "
                    + "indicator of injury likelihood than rolling averages. British Journal of "
                    + "Sports Medicine, 51(9), 749–754.\n"
                    + "  - Compared EWMA to rolling averages in a rugby cohort (n=28).\n"
                    + "  - EWMA more sensitive (AUC 0.71 vs 0.64).\n\n"
                    + "Window selection:\n"
                    + "• Griffin, A., Kenny, I. C., Comyns, T. M., & Lyons, M. (2020). The "
                    + "association between the acute:chronic workload ratio and injury and its "
                    + "application in team sports: a systematic review. Sports Medicine, 50(3), 561–580.\n"
                    + "  - Concluded that the most appropriate acute and chronic periods may depend on "
                    + "the sport.\n\n"
                    + "• Carey, D. L., Blanch, P., Ong, K.-L., Crossley, K. M., Crow, J., & "
                    + "Morris, M. E. (2017). Training loads and injury risk in Australian football: "
                    + "differing acute:chronic workload ratios influence match injury risk. British "
                    + "Journal of Sports Medicine, 51(16), 1215–1220.\n"
                    + "  - 53 players, two seasons; 3:21 fitted best.\n\n"
                    + "• West, S. W., Williams, S., Cazzola, D., Cross, M. J., Kemp, S. P. T., & "
                    + "Stokes, K. A. (2021). The acute:chronic workload ratio: why one size does not "
                    + "fit all. British Journal of Sports Medicine, 55(Suppl 1), A48 (abstract 119). "
                    + "(Conference abstract.)\n"
                    + "  - 13 rugby clubs, two seasons; acute 3–9 and chronic 14–35 days compared.\n"
                    + "  - 8 different best fits across clubs; pooled best fit: coupled EWMA 3:14.\n\n"
                    + "Injury risk threshold:\n"
                    + "• Gabbett, T. J. (2016). The training–injury prevention paradox: should "
                    + "athletes be training smarter and harder? British Journal of Sports Medicine, "
                    + "50(5), 273–280.\n"
                    + "  - Narrative review (not a meta-analysis) proposing the ACWR model.\n"
                    + "  - Cricket fast bowlers: ACWR ≥ 1.5 associated with a 2–4 times greater "
                    + "injury risk in the following 7 days; proposes 0.8–1.3 as 'sweet spot'.\n\n"
                    + "Critical perspectives:\n"
                    + "• West, S. W., Williams, S., Cazzola, D., Kemp, S. P. T., Cross, M. J., & "
                    + "Stokes, K. A. (2021). Training load and injury risk in elite rugby union: "
                    + "the largest investigation to date. International Journal of Sports "
                    + "Medicine, 42(8), 731–739.\n"
                    + "  - 696 players, 1,718 injuries; no calculation method consistently associated "
                    + "with injury.\n\n"
                    + "• Impellizzeri, F. M., Tenan, M. S., Kempton, T., Novak, A., & Coutts, A. "
                    + "J. (2020). Acute:chronic workload ratio: conceptual issues and fundamental "
                    + "pitfalls. International Journal of Sports Physiology and Performance, "
                    + "15(6), 907–913.\n"
                    + "  - Using the ratio to steer training assumes a causal effect that no study "
                    + "has estimated.\n\n"
                    + "• Impellizzeri, F. M., Woodcock, S., Coutts, A. J., Fanchini, M., McCall, "
                    + "A., & Vigotsky, A. D. (2021). What role do chronic workloads play in the "
                    + "acute to chronic workload ratio? Time to dismiss ACWR and its underlying "
                    + "theory. Sports Medicine, 51(3), 581–592.\n"
                    + "  - Similar associations with fixed or random chronic loads; suggests "
                    + "dismissing the ACWR.\n\n"
                    + "• Hulin, B. T., & Gabbett, T. J. (2019). Indeed association does not equal "
                    + "prediction: the never-ending search for the perfect acute:chronic workload "
                    + "ratio. British Journal of Sports Medicine, 53(3), 144–145.\n"
                    + "  - Association with injury is not prediction of injury.\n\n"
                    + "• Lolli, L., Batterham, A. M., Hawkins, R., Kelly, D. M., Strudwick, A. J., "
                    + "Thorpe, R., Gregson, W., & Atkinson, G. (2019). Mathematical coupling causes "
                    + "spurious correlation within the conventional acute-to-chronic workload ratio "
                    + "calculations. British Journal of Sports Medicine, 53(15), 921–922.\n"
                    + "  - Simulated data of 1000 athletes: coupled acute and chronic loads correlate "
                    + "with r = 0.52 because they share days.\n"
                    + "  - Proposes the uncoupled ratio (acute week not part of the chronic load).\n\n"
                    + "• Windt, J., & Gabbett, T. J. (2019). Is it all for naught? What does "
                    + "mathematical coupling mean for acute:chronic workload ratios? British "
                    + "Journal of Sports Medicine, 53(16), 988–990.\n"
                    + "  - The inclusion or exclusion of the most recent week in the chronic load "
                    + "is the key distinction.\n\n"
                    + "• Wang, C., Trejo Vargas, J., Stokes, T., Steele, R., & Shrier, I. (2020). "
                    + "Analyzing activity and injury: lessons learned from the acute:chronic "
                    + "workload ratio. Sports Medicine, 50(7), 1243–1254. Preprint (2019): "
                    + "arXiv:1907.05326.\n"
                    + "  - Notes that the EWMA ratio stays coupled; proposes an acute EWMA of the "
                    + "last 7 days and a chronic EWMA of the 28 days before them.\n"
                    + "  - Thresholds differ between coupled and uncoupled ratios.\n\n"
                    + "EWMA decay during gaps:\n"
                    + "• Williams, S. et al. (2017). Better way to determine the acute:chronic "
                    + "workload ratio? British Journal of Sports Medicine, 51(3), 209–210.\n"
                    + "  - Rationale for the (1 − λ) decay on days without data.";
                final SpannableString acwrEFormatted = new SpannableString(acwrEvidenceBody);
                HrvTextFactory.boldBullets(acwrEFormatted);
                acwrSub.add(new LegendItem(acwrEHeader, acwrEFormatted, null));
            }

            // acwrBandLabel, chosen above by coupling mode, becomes the ACWR section caption.
            sections.add(new LegendSection(acwrH, acwrSub, acwrBandLabel));
        }

        // ========== TIME IN ZONES SECTION ==========
        // Without the daily and rolling load layers the legend explains the minutes per zone.
        final ZoneLegend zoneLegend = new ZoneLegend(fmt.context, new ResultConsumer(2, fmt));
        // zoneLegend is created before both places that can use it: this minutes section and
        // buildIntensityContent. The minutes section appears only when neither the daily nor the
        // rolling layer is on.
        if (!settings.showDailyTrimp && !settings.showRolling) {
            final SpannableStringBuilder minutesBody = new SpannableStringBuilder();
            minutesBody.append("Bars: your minutes in the low, moderate and high zone on each day. Time, not load: every minute counts the same, from the activity threshold of your training-load method on. The load of the same minutes, where a hard minute weighs more, is in the top chart with \"Daily load\" or the 7-day load layer.\n\n");
            minutesBody.append("Training intensity distributions are described as time per zone (Treff et al. 2019; Sperlich et al. 2023), which is why the bottom chart always shows the time.");
            // The zone legend's styler is applied to the minutes body before it is wrapped, in
            // place of the boldBullets call used elsewhere.
            zoneLegend.styler.accept(minutesBody);
            final List<LegendItem> minutesSub = new ArrayList<>();
            minutesSub.add(new LegendItem(ZoneLegend.header("\u25bc MINUTES PER ZONE"), minutesBody, null));
            // Both the section header and the item title are built by ZoneLegend.header rather
            // than by a local bold span.
            sections.add(new LegendSection(ZoneLegend.header(" TIME IN ZONES"), minutesSub,
                    "Bottom chart: minutes per zone per day"));
        }

        // ========== TIME IN HEART RATE ZONES SECTION ==========
        if (settings.showIntensity) {
            // The intensity section is built entirely by fmt and receives the same zoneLegend
            // instance.
            sections.add(fmt.buildIntensityContent(zoneLegend));
        }

        // ========== RESTING HEART RATE SECTION ==========
        if (settings.showRhr || settings.showRhrDetails) {
            // The RHR section appears when either RHR flag is set. Its items are added in a fixed
            // order: what, details, combined with HRV, comparison, evidence.
            final SpannableString rhrH = new SpannableString(" RESTING HEART RATE (RHR)");
            rhrH.setSpan(new StyleSpan(Typeface.BOLD), 0, rhrH.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final List<LegendItem> rhrSub = new ArrayList<>();

            // WHAT IS RHR - Educational
            {
                final SpannableString rhrWhatTitle = new SpannableString("▼ WHAT IS RHR?");
                rhrWhatTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, rhrWhatTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final String rhrWhatBody =
                        "Resting Heart Rate is your heart rate during stable sleep - a key recovery indicator.\n\n"
                        + "Research shows RHR correlates with:\n"
                        + "• Cardiovascular fitness (↓ with training) [Reimers et al., 2018]\n"
                        + "• Mortality risk (↑ RHR = ↑ risk) [Jensen et al., 2013]\n"
                        + "• Possible overreaching (sustained rise above the SWC band) [Meeusen et al., 2013]\n"
                        + "• Recovery quality (↓ after good recovery)";
                final SpannableString rhrWhatBodyFormatted = new SpannableString(rhrWhatBody);
                HrvTextFactory.boldBullets(rhrWhatBodyFormatted);
                rhrSub.add(new LegendItem(rhrWhatTitle, rhrWhatBodyFormatted, null));
            }

            // DETAILS - Main technical explanation
            {
                final SpannableString rhrDetailsTitle = new SpannableString("▼ DETAILS");
                rhrDetailsTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, rhrDetailsTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The sleep window, recovery windows and data source are read once and printed
                // into the details text.
                final int rhrSleepStartH = fmt.data.getSleepStartHour();
                final int rhrSleepStartM = fmt.data.getSleepStartMinute();
                final int rhrSleepEndH = fmt.data.getSleepEndHour();
                final int rhrSleepEndM = fmt.data.getSleepEndMinute();
                final int rhrAcute = fmt.data.getRhrHrvAcuteWindow();
                final int rhrChronic = fmt.data.getRhrHrvChronicWindow();
                final String rhrRecoverySource = fmt.data.getRecoveryDataSource();

                // A missing rhr_algorithm key counts as "sustained". Any stored value other than
                // exactly "sustained" selects the percentile description.
                final String rhrAlgorithm = fmt.data.getStringOrDefault("rhr_algorithm", "sustained");
                final boolean useSustainedRhr = "sustained".equals(rhrAlgorithm);

                // All four paints share primaryColor: solid width 5 for the baseline, dashed 8 on
                // and 6 off for the average, a width-14 stroke at alpha 70 of 255 for the band,
                // and width 0 for the dot marker.
                final int rhrColor = fmt.primaryColor;
                final Paint rhrColorPaint = HrvTextFactory.createPaint(rhrColor, 5f, null);
                final Paint rhrAccentPaint = HrvTextFactory.createPaint(rhrColor, 5f, new DashPathEffect(new float[]{8f, 6f}, 0));
                final Paint rhrAreaPaint = HrvTextFactory.createPaint(rhrColor, 14f, null);
                rhrAreaPaint.setAlpha(70);
                final Paint rhrDotPaint = HrvTextFactory.createPaint(rhrColor, 0f, null);

                final SpannableStringBuilder rhrDetailsBody = new SpannableStringBuilder();
                if (useSustainedRhr) {
                    rhrDetailsBody.append("Daily RHR [App-defined]\n");
                    rhrDetailsBody.append("• Adaptive moving median of heart rate inside the sleep window.\n");
                    rhrDetailsBody.append("• Sampling interval = median of consecutive-timestamp gaps, ignoring gaps longer than 10 minutes.\n");
                    rhrDetailsBody.append("• If sampling interval ≤ 60 s: sliding window of 5 minutes, minimum 5 minutes of valid data.\n");
                    rhrDetailsBody.append("• If sampling interval > 60 s: sliding window of 3 samples, minimum 3 valid samples.\n");
                    rhrDetailsBody.append("• Nightly RHR = lowest window median.\n");
                    rhrDetailsBody.append("• The 5-minute window follows the short-term HRV measurement recommendation in Task Force (1996) [Convention]; the adaptive selection is defined by this app.\n\n");
                } else {
                    rhrDetailsBody.append("Daily RHR [Convention]\n");
                    rhrDetailsBody.append("• 3rd–10th percentile of heart rate inside the sleep window.\n");
                    rhrDetailsBody.append("• Percentile depends on sample count: ≥ 300 → 3rd, ≥ 150 → 5th, ≥ 75 → 8th, otherwise 10th.\n");
                    rhrDetailsBody.append("• Percentile rather than minimum, so a single sensor artefact cannot dominate the daily value (Task Force 1996).\n\n");
                }
                // The plausibility filter paragraph is added after either algorithm text, so it
                // appears in both cases.
                rhrDetailsBody.append("Plausibility filter [Heuristic]\n");
                rhrDetailsBody.append("• A reading is discarded before aggregation if it exceeds ")
                        .append("personalizedMax = min(100, median_30d + 20) bpm, where median_30d is the ")
                        .append("30-day median of stored daily RHR. This is a filter only; it does not alter the ")
                        .append("reported RHR. HRV has no equivalent filter [App-defined].\n\n");
                rhrDetailsBody.append("Sleep window: ").append(HrvTextFactory.formatTime(rhrSleepStartH, rhrSleepStartM)).append(" – ").append(HrvTextFactory.formatTime(rhrSleepEndH, rhrSleepEndM)).append("\n");
                // Any recovery source other than "always_all" is described as the training device.
                rhrDetailsBody.append("Data source: ").append("always_all".equals(rhrRecoverySource) ? "all devices combined" : "same as the training device").append("\n\n");
                rhrDetailsBody.append("Trend lines and normal range [Peer-reviewed]\n");
                // The marker and line items are appended in the order of the legend rows: nightly
                // value, baseline, recent average, then normal-range band.
                fmt.appendMarkerItem(rhrDetailsBody, rhrDotPaint, false, "  Nightly RHR value\n");
                fmt.appendLineItem(rhrDetailsBody, rhrColorPaint, "  Baseline: centre of the normal range, " + rhrChronic + " nights\n");
                fmt.appendLineItem(rhrDetailsBody, rhrAccentPaint, "  Average of the nights of the last " + rhrAcute + " days\n");
                fmt.appendLineItem(rhrDetailsBody, rhrAreaPaint, "  Normal range (SWC band), " + rhrChronic + "-day baseline\n\n");
                rhrDetailsBody.append(Explanations.hrvChartCaption(rhrAcute, rhrChronic, false)).append("\n\n");
                // appendSwcBand appends the band paragraph for RHR with the chronic window, before
                // the interpretation list.
                HrvTextFactory.appendSwcBand(rhrDetailsBody, rhrChronic, "RHR");
                rhrDetailsBody.append("Interpretation:\n");
                rhrDetailsBody.append("• Long-term decrease over weeks: improving cardiovascular fitness [Reimers et al., 2018].\n");
                rhrDetailsBody.append("• Acute increase lasting 2–3 days: possible illness, poor sleep, or stress.\n");
                rhrDetailsBody.append("• Sustained increase over 1–2 weeks: possible accumulated training fatigue.\n");
                rhrDetailsBody.append("• Sustained rise of the average above the normal range: possible short-term overreaching. After short-term (< 2 weeks) overload resting HR rose by 4.5 bpm on average, but not after longer overload, and resting-HR changes are not consistently found in overtraining [Meeusen et al., 2013; Bosquet et al., 2008].\n\n");
                rhrDetailsBody.append("\u2699\ufe0f Settings: Sleep Settings, Global Settings");
                HrvTextFactory.boldBullets(rhrDetailsBody);
                // The details item carries the "sleep" key because its body ends with the Sleep
                // Settings line.
                rhrSub.add(new LegendItem(rhrDetailsTitle, rhrDetailsBody, "sleep"));
            }

            // COMBINED WITH HRV - RHR and HRV interpretation
            {
                final SpannableString rhrHrvTitle = new SpannableString("▼ COMBINED WITH HRV");
                rhrHrvTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, rhrHrvTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final String rhrHrvBody =
                        "RHR and HRV together provide a comprehensive picture of recovery:\n\n"
                        + "• RHR ↓ + HRV ↑ : Positive adaptation\n"
                        + "  Cardiovascular fitness improving, recovery capacity enhanced\n"
                        + "  [Stanley et al., 2013] - parasympathetic reactivation after training\n\n"
                        + "• RHR ↑ + HRV ↓ : Sympathetic dominance\n"
                        + "  Possible accumulated fatigue, inadequate recovery, or stress\n"
                        + "  [Plews et al., 2013] - marker of functional overreaching\n\n"
                        + "• RHR stable + HRV ↓ : Isolated parasympathetic withdrawal\n"
                        + "  May indicate mental stress or early fatigue without cardiovascular load\n"
                        + "  [Buchheit, 2014] - HRV more sensitive to non-training stressors\n\n"
                        + "• RHR ↑ + HRV stable : Possible hydration issues, caffeine, or minor illness\n"
                        + "  [Atha, 1984] - external factors affecting baseline heart rate";
                final SpannableString rhrHrvBodyFormatted = new SpannableString(rhrHrvBody);
                HrvTextFactory.boldBullets(rhrHrvBodyFormatted);
                rhrSub.add(new LegendItem(rhrHrvTitle, rhrHrvBodyFormatted, null));
            }

            // The comparison item uses the recovery windows rather than the ACWR windows; its
            // third argument is false, matching the false given to hrvChartCaption above.
            rhrSub.add(TrimpCalculator.buildComparisonText(
                Explanations.hrvDefinitions(fmt.data.getRhrHrvAcuteWindow(),
                        fmt.data.getRhrHrvChronicWindow(), false)));

            // EVIDENCE SUBSECTION for RHR
            {
                final SpannableString rhrEHeader = new SpannableString("▼ EVIDENCE");
                rhrEHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, rhrEHeader.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final String rhrEvidenceBody =
                        "RHR as health marker:\n"
                        + "• Jensen, M. T. et al. (2013). Elevated resting heart rate, physical fitness "
                        + "and all-cause mortality. Heart, 99(12), 882-887.\n"
                        + "  - Copenhagen Male Study: 2,798 healthy middle-aged employed men followed "
                        + "for 16 years; each 10 bpm (beats per minute) higher RHR was associated with "
                        + "16 % higher all-cause mortality, independent of physical fitness and "
                        + "leisure-time physical activity\n\n"
                        + "Sleep window validity:\n"
                        + "• Task Force of the European Society of Cardiology (1996). Heart rate "
                        + "variability: standards of measurement. European Heart Journal, 17(3), 354-381.\n"
                        + "  - Recommends stable nighttime measurements for accurate RHR/HRV\n\n"
                        + "Averaging nights:\n"
                        + "• Buchheit, M. (2014). Monitoring training status with HR measures: do all "
                        + "roads lead to Rome? Frontiers in Physiology, 5, 73.\n"
                        + "  - Day-to-day error about 10 % for resting HR and 12 % for ln RMSSD; changes "
                        + "showed in averages of at least 3–4 days, not in single days\n"
                        + "• Manresa-Rocamora, A., Sarabia, J. M., Javaloyes, A., Flatt, A. A., & Moya-Ramón, M. "
                        + "(2021). Heart rate variability-guided training for enhancing cardiac-vagal modulation, "
                        + "aerobic fitness, and endurance performance: a methodological systematic review with "
                        + "meta-analysis. Int J Environ Res Public Health, 18(19), 10299.\n"
                        + "  - 8 studies, 199 participants: single days against a 10-day reference, or 3- and 7-day averages "
                        + "against a 3–4-week baseline; none used an exponentially weighted average\n"
                        + "• Nuuttila, O.-P., Nummela, A., Korhonen, E., Häkkinen, K., & "
                        + "Kyröläinen, H. (2022). Individualized endurance training based on recovery "
                        + "and training status in recreational runners. Med Sci Sports Exerc, 54(10), "
                        + "1690–1701.\n"
                        + "  - 30 recreational runners, 15 weeks: 3-day average of nightly ln RMSSD "
                        + "against a rolling 4-week mean ± 0.5 SD\n\n"
                        + "Overtraining threshold:\n"
                        + "• Meeusen, R. et al. (2013). Prevention, diagnosis, and treatment of the "
                        + "overtraining syndrome. European Journal of Sport Science, 13(1), 1-24.\n"
                        + "  - Consensus statement: resting-HR changes are not consistently found in "
                        + "overtraining; cites a mean +4.5 bpm after short-term overload\n\n"
                        + "• Bosquet, L., Merkari, S., Arvisais, D., et al. (2008). Is heart rate a "
                        + "convenient tool to monitor over-reaching? A systematic review of the "
                        + "literature. British Journal of Sports Medicine, 42(9), 709–714.\n"
                        + "  - Meta-analysis: short-term (< 2 weeks) overload raised resting HR moderately "
                        + "(SMD 0.55); no change after longer overload\n\n"
                        + "Factors affecting RHR:\n"
                        + "• Fitness level (↓ with training) [Reimers et al., 2018]\n"
                        + "• Hydration status (↑ when dehydrated)\n"
                        + "• Caffeine, alcohol, stress (↑)\n"
                        + "• Ambient temperature (↑ in heat)\n\n"
                        + "Limitations:\n"
                        + "• Requires consistent sleep schedule\n"
                        + "• Affected by illness even before symptoms appear\n"
                        + "• Individual variation means trends matter more than absolute values";
                final SpannableString rhrEFormatted = new SpannableString(rhrEvidenceBody);
                HrvTextFactory.boldBullets(rhrEFormatted);
                rhrSub.add(new LegendItem(rhrEHeader, rhrEFormatted, null));
            }

            // The caption states that the RHR layer draws in the top chart only.
            sections.add(new LegendSection(rhrH, rhrSub, "Top chart only: nightly values, average and normal range"));
        }

        // ========== HRV SECTION ==========
        if (settings.showHrv || settings.showHrvDetails) {
            // The HRV section comes whole from fmt; either HRV flag adds it.
            sections.add(fmt.buildHrvSection());
        }

        // The debug log records how many sections were built, which differs with the layer flags
        // and the hide flag.
        AppLogger.debug("LegendHelper", "Generated " + sections.size() + " legend sections");
        // Hand the finished sections over on the UI thread
        MainActivity activity = context;
        // runOnUiThread runs the DeferredUiTask at once if called on the UI thread and otherwise
        // posts it. The task receives the activity, the preset and the finished list.
        activity.runOnUiThread(new DeferredUiTask(activity, preset, sections, 3));
    }

}
