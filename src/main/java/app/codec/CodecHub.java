package app.codec;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;

import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.u_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import theme.ThemeColors;

import app.log.PerfTrace;

import settings.HrvSettingsDialogTask;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.cydarel.paiesque.R;

import units.Energy;
import units.EnergyUnit;
import units.Mass;
import units.MassUnit;
import units.Speed;
import units.SpeedUnit;

import track.TrackSession;
import track.TrackSessionFactory;
import track.TrackSessionImpl;

import diagnostics.DiagnosticLogger;

import s8.i;

import summary.SummaryProvider;

import assets.AssetErrorHandler;

import app.core.SettingsStore;

import app.share.HealthMetricsStore;

import app.callback.ResultCallback;

import intensity.LactateWeighting;

import app.log.AppLogger;

import app.util.AppUtil;

import progress.ProgressTracker;

import fragment.FragmentHolder;

import linear.EanUpcEncoder;
import linear.LinearCodeEncoder;
import linear.CodabarEncoder;

import pdf417.Pdf417Encoder;

import aztec.AztecEncoder;

import clock.TaskClock;

import sampling.SampleSink;

import device.DeviceHandle;
import device.TrackConfig;

import profile.ProfileConfig;

import resolve.ClassResolver;

import attributes.Flexibility;
import attributes.TypeAttributes;

import types.TypeProjection;
import types.TypeProjectionImpl;
import types.TypeRef;
import types.TypeUtils;
import types.Variance;

import input.BatchEditor;

import barcode.BarcodeFormat;
import barcode.BarcodeWriter;
import barcode.WriterException;

import matrix.BitMatrix;

public final class CodecHub
    implements
        MessageWriter,
        TrackSessionFactory,
        DiagnosticLogger,
        SummaryProvider,
        AssetErrorHandler,
        BarcodeWriter {
  public final int mode;
  public static CodecHub sMessageInstance;
  public static CodecHub sTableInstance;
  public static CodecHub sPeakInstance;

  public CodecHub(int mode) {
    this.mode = mode;
  }

  public CodecHub(ProfileConfig profileConfig) {
    this.mode = 5;
    String defaultName = ProfileConfig.DEFAULT_NAME;
    new ConcurrentHashMap<>(3, 1.0F, 2);
  }

  public CodecHub(int[] values, ValueAnimator animator) {
    this.mode = 11;
  }

  @Override
  public final void write(DailyScore writer) {
    switch (this.mode) {
      case 0:
        {
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append('\u0000');
          while (writer.hasMoreCharacters()) {
            stringBuilder.append(writer.getCurrentChar());
            writer.pos++;
            if (AppUtil.findBreakPoint(writer.msg, writer.pos, 5) != 5) {
              writer.newEncoding = 0;
              break;
            }
          }
          StringBuilder result = writer.codewords;
          int messageLength = stringBuilder.length() - 1;
          int totalDataCodewords = messageLength + result.length() + 1;
          writer.updateSymbolInfo(totalDataCodewords);
          boolean fitsOneSymbol;
          int availableCodewords = writer.symbolInfo.dataCapacity;
          if (availableCodewords - totalDataCodewords > 0) {
            fitsOneSymbol = true;

          } else {
            fitsOneSymbol = false;
          }
          if (writer.hasMoreCharacters() || fitsOneSymbol) {
            if (messageLength <= 249) {
              stringBuilder.setCharAt(0, (char) messageLength);

            } else if (messageLength > 1555) {
              throw new IllegalStateException("Message length not in valid ranges: " + messageLength);

            } else {
              stringBuilder.setCharAt(0, (char) (249 + (messageLength / 250)));
              stringBuilder.insert(1, (char) (messageLength % 250));
            }
          }
          int i = 0;
          for (int c = stringBuilder.length(); i < c; i++) {
            char b = stringBuilder.charAt(i);
            // Pseudo-random scrambling based on the position of the codeword being written
            int randomized = (result.length() + 1) * 149 % 255 + 1 + b;
            if (randomized > 255) {
              randomized -= 256;
            }
            writer.writeCodeword((char) randomized);
          }
          return;
        }
      default:
        {
          String msg = writer.msg;
          StringBuilder codewords = writer.codewords;
          char latchChar;
          StringBuilder buffer = new StringBuilder();
          int charsProcessed;
          while (writer.hasMoreCharacters()) {
            charsProcessed = writer.getCurrentChar();
            // Only characters 32..94 can be encoded in this mode
            if (charsProcessed >= 32 && charsProcessed <= 63) {
              latchChar = (char) charsProcessed;

            } else if (charsProcessed >= 64 && charsProcessed <= 94) {
              latchChar = (char) (charsProcessed - 64);

            } else {
              AppUtil.throwIllegalChar((char) charsProcessed);
              throw null;
            }
            buffer.append((char) latchChar);

            writer.pos++;
            if (buffer.length() < 4) {
              continue;
            }
            codewords.append(decodeQuad(buffer));
            buffer.delete(0, 4);
            if (AppUtil.findBreakPoint(msg, writer.pos, 4) != 4) {
              writer.newEncoding = 0;
              break;
            }
          }
          // Encode the remaining value
          buffer.append((char) 31);
          try {
            charsProcessed = buffer.length();
            if (charsProcessed == 0) {
              return;
            }
            if (charsProcessed == 1) {
              writer.updateSymbolInfo(codewords.length());
              int availableCodewords = writer.symbolInfo.dataCapacity - codewords.length();
              int remainingCodewords = msg.length() - writer.skipAtEnd - writer.pos;
              if (remainingCodewords > availableCodewords) {
                writer.updateSymbolInfo(codewords.length() + 1);
                availableCodewords = writer.symbolInfo.dataCapacity - codewords.length();
              }
              if (remainingCodewords <= availableCodewords && availableCodewords <= 2) {
                return;
              }
            }
            if (charsProcessed > 4) {
              throw new IllegalStateException("Count must not exceed 4");
            }
            int unlatchPosition = charsProcessed - 1;
            String encodedString = decodeQuad(buffer);
            boolean endOfSymbolReached = !writer.hasMoreCharacters();
            boolean restInAscii = endOfSymbolReached && unlatchPosition <= 2;
            if (unlatchPosition <= 2) {
              writer.updateSymbolInfo(codewords.length() + unlatchPosition);
              int availableCodewords = writer.symbolInfo.dataCapacity - codewords.length();
              if (availableCodewords >= 3) {
                writer.updateSymbolInfo(codewords.length() + encodedString.length());
                restInAscii = false;
              }
            }
            if (restInAscii) {
              writer.symbolInfo = null;
              writer.pos -= unlatchPosition;

            } else {
              codewords.append(encodedString);
            }
            return;
          } finally {
            writer.newEncoding = 0;
          }
        }
    }
  }

  public static String decodeQuad(StringBuilder quad) {
    int count = quad.length();
    if (count == 0) {
      throw new IllegalStateException("StringBuilder must not be empty");
    }
    int value =
        (quad.charAt(0) << 18)
            + ((count >= 2 ? quad.charAt(1) : 0) << 12)
            + ((count >= 3 ? quad.charAt(2) : 0) << 6)
            + (count >= 4 ? quad.charAt(3) : 0);

    char c1 = (char) ((value >> 16) & 255);
    char c2 = (char) ((value >> 8) & 255);
    char c3 = (char) (value & 255);
    StringBuilder buffer = new StringBuilder(3).append(c1);

    if (count >= 2) {
      buffer.append(c2);
    }
    if (count >= 3) {
      buffer.append(c3);
    }
    return buffer.toString();
  }

  @Override
  public Object construct() {
    switch (this.mode) {
      case 14:
        return new LinkedHashSet<>();
      case 15:
        return new ArrayList<>();
      case 16:
        return new ConcurrentHashMap<>();
      default:
        return new LinkedHashMap<>();
    }
  }

  public static TypeProjection eraseFlexibleType(
      HrvSettingsDialogTask mainClassDescriptor,
      TypeAttributes typeAttr,
      Object typeParameterUpperBoundEraser,
      TypeRef inflexibleUpperBound) {
    TypeProjectionImpl typeProjectionImpl;
    i.e("typeAttr", typeAttr);
    i.e("typeParameterUpperBoundEraser", typeParameterUpperBoundEraser);
    if (!typeAttr.allowsFlexible) {
      typeAttr = typeAttr.withFlexibility(Flexibility.INFLEXIBLE);
    }
    switch (typeAttr.flexibility) {
      case FLEXIBLE_LOWER_BOUND:
        typeProjectionImpl = new TypeProjectionImpl(inflexibleUpperBound, Variance.INVARIANT);
        return typeProjectionImpl;
      case FLEXIBLE_UPPER_BOUND:
      case INFLEXIBLE:
        if (!mainClassDescriptor.getVariance().getAllowsOutPosition()) {
          return new TypeProjectionImpl(
              ClassResolver.builtIns(mainClassDescriptor).getNothingType(), Variance.INVARIANT);
        }
        Collection parameters = inflexibleUpperBound.getConstructor().getParameters();
        i.d("getParameters(...)", parameters);
        if (!parameters.isEmpty()) {
          return new TypeProjectionImpl(inflexibleUpperBound, Variance.OUT_VARIANCE);
        }
        return TypeUtils.starProjection(mainClassDescriptor, typeAttr);
      default:
        throw new u_2();
    }
  }

  /**
   * Calculates training metrics for a given method using exponential moving averages of the daily
   * TRIMP values.
   */
  public static int[] computeTrainingMetrics(
      int deviceId,
      int methodId,
      TreeMap<LocalDate, Double> dailyTrimp,
      TreeMap<LocalDate, double[]> methodData,
      TreeMap<LocalDate, double[]> dailyHrv,
      LocalDate startDate,
      LocalDate endDate,
      int fitnessDays,
      int fatigueDays,
      boolean useForm,
      double thresholdHr,
      int maxHrv,
      int minHrv,
      HealthMetricsStore metricsProvider,
      ResultCallback progressCallback) {
    String methodName = methodName(methodId);
    PerfTrace pt_metrics =
        new PerfTrace(
            ("TrainingMetrics_Device_" + deviceId) + ("_Method_" + methodId));

    pt_metrics.mark("Start method " +methodId);

    List<LocalDate> dateRange = new ArrayList<>();
    LocalDate currentDate = startDate;
    while (!currentDate.isAfter(endDate)) {
      dateRange.add(currentDate);
      currentDate = currentDate.plusDays(1);
    }

    double alphaFatigue = 2.0 / (fitnessDays + 1.0);
    double alphaFitness = 2.0 / (fatigueDays + 1.0);

    Double emaFatigue = null;
    Double emaFitness = null;
    Map<LocalDate, Double> fatigueHistory = new HashMap<>();

    Double form = null;
    int valueDays = 0;
    int daysProcessed = 0;
    int submittedDays = 0;
    double[] lastMeanHRs = null;
    LocalDate lastDate = null;
    int reportChunkSize = 20;


      for (LocalDate date : dateRange) {
        Double fitness = dailyTrimp.get(date);


        double[] zoneData = dailyHrv.get(date);
        double low, mod, high;
        if (zoneData != null && zoneData.length == 3) {
          low = zoneData[0];
          mod = zoneData[1];
          high = zoneData[2];
        } else {
          low = 0.0;
          mod = 0.0;
          high = 0.0;
        }

        double[] methodValues = methodData.get(date);
        double methodLow, methodMod, methodHigh;
        if (methodValues != null && methodValues.length == 3) {
          methodLow = methodValues[0];
          methodMod = methodValues[1];
          methodHigh = methodValues[2];
        } else {
          methodLow = 0.0;
          methodMod = 0.0;
          methodHigh = 0.0;
        }

        double zoneTotal = low + mod + high;

          // Update fitness and fatigue EMAs
        if (fitness != null) {
          emaFitness = (emaFitness == null)
              ? fitness
              : fitness * alphaFatigue + emaFitness * (1 - alphaFatigue);
          emaFatigue = (emaFatigue == null)
              ? fitness
              : fitness * alphaFitness + emaFatigue * (1 - alphaFitness);
        } else {
          if (emaFitness != null) emaFitness *= (1 - alphaFatigue);
          if (emaFatigue != null) emaFatigue *= (1 - alphaFitness);
        }
          fatigueHistory.put(date, emaFatigue);

          // Get fatigue for form calculation (with lag)
        LocalDate lagDate = date.minusDays(fitnessDays);

        Double previousFatigue = fatigueHistory.remove(lagDate);
        if (!useForm) {
          previousFatigue = emaFatigue;
        }

        // Calculate form
        if (emaFitness != null && previousFatigue != null && previousFatigue > 0.001) {
          form = emaFitness / previousFatigue;

        } else {
          form = null;
        }


        // Check if we should store data
        boolean hasTrimp = fitness != null && fitness > 0;

        // Check if EMA is significant
        boolean hasData =
            hasTrimp
                || (emaFitness != null && emaFitness > 0)
                || (previousFatigue != null && previousFatigue > 0)
                || (form != null && form > 0);

        if (hasData) {

          Double normalizedLow = null;
          Double normalizedMod = null;
          Double normalizedHigh = null;
          if (zoneTotal > 0.0) {
            double[] normalized = ThemeColors.normalize(low, mod, high);
            normalizedLow = normalized[0];
            normalizedMod = normalized[1];
            normalizedHigh = normalized[2];
            valueDays++;
          }

          Double paiLow = null;
          Double paiMod = null;
          Double paiHigh = null;
          Double smoothedLow = null;
          Double smoothedMod = null;
          Double smoothedHigh = null;
          Double hrvSd1 = null;
          Double hrvSampen = null;
          Double hrvSdnn = null;

            if (methodId == 4) {
              if (!methodData.isEmpty()) {
                double sumLow = 0, sumMod = 0, sumHigh = 0;
                for (int i = 0; i < 7; i++) {
                  LocalDate d = date.minusDays(i);
                  double[] vals = methodData.get(d);
                  if (vals != null && vals.length == 3) {
                    sumLow += vals[0];
                    sumMod += vals[1];
                    sumHigh += vals[2];
                  }
                }
                double[] scaled = normalizeSamples(sumLow, sumMod, sumHigh);
                paiLow = scaled[0];
                paiMod = scaled[1];
                paiHigh = scaled[2];
              }
            } else {
              if (!methodData.isEmpty()) {
                // Catch up on any gaps
                if (lastDate != null) {
                  long daysBetween = java.time.temporal.ChronoUnit.DAYS.between(lastDate, date);
                  if (daysBetween > 1) {
                    for (long i = 1; i < daysBetween; i++) {
                      LocalDate gapDate = lastDate.plusDays(i);
                      double[] interpolated =
                          ThemeColors.smooth(
                              methodData,
                              gapDate,
                              thresholdHr,
                              lastMeanHRs);
                      if (interpolated != null) {
                        lastMeanHRs = interpolated;
                      }
                    }
                  }
                }

                double[] hrvAvg =
                    ThemeColors.smooth(methodData, date, thresholdHr, lastMeanHRs);
                if (hrvAvg != null) {
                  smoothedLow = hrvAvg[0];
                  smoothedMod = hrvAvg[1];
                  smoothedHigh = hrvAvg[2];
                  lastMeanHRs = hrvAvg;
                  lastDate = date;
                }
              }
            }

            if (!dailyHrv.isEmpty()) {
              double[] weeklyMetrics = ThemeColors.weeklyAverage(dailyHrv, date, 7);
              if (weeklyMetrics != null) {
                hrvSdnn = weeklyMetrics[0];
                hrvSd1 = weeklyMetrics[1];
                hrvSampen = weeklyMetrics[2];
              }
            }
            SettingsStore rhr =
                SettingsStore.forDate(dailyHrv, date, maxHrv);
            SettingsStore sleepHrv =
                SettingsStore.forDate(dailyHrv, date, minHrv);

            Double rhrAverage = (Double) rhr.holder;
            Double sleepRmssd = rhr.valueAt(0);
            Double sleepSd1 = rhr.valueAt(1);
            Double sleepSampen = rhr.valueAt(2);


          metricsProvider.upsertTrainingMetrics(
                  deviceId,
                  methodId,
                  date,
                  hasTrimp ? fitness : null,               // dailyTrimp
                  hasTrimp ? (double) methodLow : null,    // method low
                  hasTrimp ? (double) methodMod : null,    // method moderate
                  hasTrimp ? (double) methodHigh : null,   // method high
                  hasTrimp ? (double) low : null,          // dailyLow
                  hasTrimp ? (double) mod : null,          // dailyModerate
                  hasTrimp ? (double) high : null,         // dailyHigh
                  normalizedLow,
                  normalizedMod,
                  normalizedHigh,
                  sleepRmssd,
                  sleepSd1,
                  sleepSampen,
                  paiLow,
                  paiMod,
                  paiHigh,
                  smoothedLow,
                  smoothedMod,
                  smoothedHigh,
                  hrvSdnn,
                  hrvSd1,
                  hrvSampen,
                  rhrAverage,
                  emaFitness,
                  previousFatigue,
                  form
              );

          metricsProvider.updateZoneMetrics(
                  deviceId,
                  methodId,
                  date,
                  rhr,
                  sleepHrv);
        }

        // Report progress
        daysProcessed++;
        submittedDays++;
        if (submittedDays >= reportChunkSize) {
          if (progressCallback != null) {
            progressCallback.onResult(3, "Calculating training metrics " + methodName + ": " + valueDays + " days done");
          }
          submittedDays = 0;
        }
      }

      pt_metrics.mark(String.format("Loop completed: %d total days, %d with activity",
          daysProcessed, valueDays));
      pt_metrics.end();

      AppLogger.debug("TrainingMetricsRecalculator",
              String.format("Recalculated metrics for method %d: %d days total, %d with activity",
                      methodId, daysProcessed, valueDays));
      return new int[]{daysProcessed, valueDays};
    }

  public static double[] normalizeSamples(double low, double mod, double high) {

    double total = low + mod + high;
    int weightingLevel = LactateWeighting.ZERO_INDEX;
    double factor = (total <= 0.0) ? 1.0 : (1.0 / (1.0 + (total / 534)));

    double nLow = low * factor;
    double nMod = mod * factor;
    double nHigh = high * factor;

    return new double[] {nLow, nMod, nHigh};
  }

  public static String methodName(int method) {
    switch (method) {
      case 1:
        return "Lactate";
      case 2:
        return "Banister";
      case 3:
        return "iTRIMP";
      case 4:
        return "PAI";
    }
    return "Method " + method;
  }

  public static Mass grams(double value) {
    return new Mass(value, MassUnit.GRAMS);
  }

  public static Energy kilocalories(double value) {
    return new Energy(value, EnergyUnit.KILOCALORIES);
  }

  public static Speed metersPerSecond(double value) {
    return new Speed(value, SpeedUnit.METERS_PER_SECOND);
  }

  public static Mass kilograms(double value) {
    return new Mass(value, MassUnit.KILOGRAMS);
  }

  public static boolean deleteEmojiAtCursor(
      BatchEditor batchEditor,
      Editable editable,
      int emojisBackCount,
      int emojisForwardCount,
      boolean deleteByCodePoints) {

    if (editable == null || emojisBackCount < 0 || emojisForwardCount < 0) {
      return false;
    }

    int startOfSelection = Selection.getSelectionStart(editable);
    int endOfSelection = Selection.getSelectionEnd(editable);

    if (startOfSelection == -1 || endOfSelection == -1 || startOfSelection != endOfSelection) {
      return false;
    }

    int startOfComposition = startOfSelection;
    int endOfComposition = endOfSelection;

    if (deleteByCodePoints) {
      // Walk backwards over whole code points; an unpaired surrogate makes the range invalid
      int N = Math.max(emojisBackCount, 0);
      int workingIndex = startOfSelection;
      int workingStart = -1;
      int length = editable.length();

      if (workingIndex >= 0 && length >= workingIndex && N >= 0) {
        boolean isHighSurrogate = false;
        while (true) {
          if (N == 0) {
            workingStart = workingIndex;
            break;
          }
          if (--workingIndex < 0) {
            if (!isHighSurrogate) {
              workingStart = 0;
            }
            break;
          }
          char it = editable.charAt(workingIndex);
          if (isHighSurrogate) {
            if (!Character.isHighSurrogate(it)) {
              break;
            }
            N--;
            isHighSurrogate = false;
          } else if (!Character.isSurrogate(it)) {
            N--;
          } else if (Character.isHighSurrogate(it)) {
            break;
          } else {
            isHighSurrogate = true;
          }
        }
      }

      // Walk forwards over whole code points in the same way
      int workingEnd = -1;
      length = editable.length();

      int M = Math.max(emojisForwardCount, 0);
      if (endOfSelection >= 0 && length >= endOfSelection && M >= 0) {
        boolean surrogateSeen = false;
        while (true) {
          if (M == 0) {
            workingEnd = endOfSelection;
            break;
          }
          if (endOfSelection >= length) {
            if (!surrogateSeen) {
              workingEnd = length;
            }
            break;
          }
          char it = editable.charAt(endOfSelection);
          if (surrogateSeen) {
            if (!Character.isLowSurrogate(it)) {
              break;
            }
            M--;
            endOfSelection += 1;
            surrogateSeen = false;
          } else if (!Character.isSurrogate(it)) {
            M--;
            endOfSelection += 1;
          } else if (Character.isLowSurrogate(it)) {
            break;
          } else {
            endOfSelection += 1;
            surrogateSeen = true;
          }
        }
      }
      startOfComposition = workingStart;
      endOfComposition = workingEnd;
      if (startOfComposition == -1 || endOfComposition == -1) {
        return false;
      }
    } else {
      startOfComposition = Math.max(startOfSelection - emojisBackCount, 0);
      endOfComposition = Math.min(endOfSelection + emojisForwardCount, editable.length());
    }

    EmojiSpan[] spans =
        editable.getSpans(startOfComposition, endOfComposition, EmojiSpan.class);
    if (spans != null && spans.length > 0) {
      int start = startOfComposition;
      int end = endOfComposition;

      for (EmojiSpan span : spans) {
        int spanStart = editable.getSpanStart(span);
        int spanEnd = editable.getSpanEnd(span);
        start = Math.min(spanStart, start);
        end = Math.max(spanEnd, end);
      }

      start = Math.max(start, 0);
      end = Math.min(end, editable.length());

      batchEditor.beginBatchEdit();
      editable.delete(start, end);
      batchEditor.endBatchEdit();
      return true;
    }
    return false;
  }

  @Override
  public TrackSession createTrackSession(
      Context context,
      DeviceHandle deviceHandle,
      TrackConfig trackConfig,
      Object dispatchHolder,
      SampleSink sampleSink,
      TaskClock taskClock,
      List activityFlags,
      long timestamp) {

    return new TrackSessionImpl(
        context,
        deviceHandle,
        trackConfig,
        dispatchHolder,
        sampleSink,
        taskClock,
        activityFlags,
        timestamp);
  }

  @Override
  public void logDiagnostic() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
  }

  @Override
  public void logResult(int resultCode, Object data) {
    String profileInstallerResultCode = "";
    switch (resultCode) {
      case 1:
        profileInstallerResultCode = "RESULT_INSTALL_SUCCESS";
        break;
      case 2:
        profileInstallerResultCode = "RESULT_ALREADY_INSTALLED";
        break;
      case 3:
        profileInstallerResultCode = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case 4:
        profileInstallerResultCode = "RESULT_NOT_WRITABLE";
        break;
      case 5:
        profileInstallerResultCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case 6:
        profileInstallerResultCode = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case 7:
        profileInstallerResultCode = "RESULT_IO_EXCEPTION";
        break;
      case 8:
        profileInstallerResultCode = "RESULT_PARSE_EXCEPTION";
        break;
      case 10:
        profileInstallerResultCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case 11:
        profileInstallerResultCode = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
    }

    if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
      Log.e("ProfileInstaller", profileInstallerResultCode, (Throwable) data);
    } else {
      Log.d("ProfileInstaller", profileInstallerResultCode);
    }
  }

  @Override
  public CharSequence provideSummary(Preference preference) {
    EditTextPreference editTextPreference = (EditTextPreference) preference;
    String text = editTextPreference.getText();
    return TextUtils.isEmpty(text) ? editTextPreference.getContext().getString(R.string.not_set) : text;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
      throws WriterException {
    final BarcodeWriter encoder;
    switch (format) {
      case AZTEC:
        encoder = new AztecEncoder();
        break;
      case CODABAR:
        encoder = new CodabarEncoder();
        break;
      case CODE_39:
        encoder = new LinearCodeEncoder(2);
        break;
      case CODE_93:
        encoder = new LinearCodeEncoder(3);
        break;
      case CODE_128:
        encoder = new LinearCodeEncoder(1);
        break;
      case DATA_MATRIX:
        encoder = new linear.DataMatrixEncoder(0);
        break;
      case EAN_8:
        encoder = new EanUpcEncoder(1);
        break;
      case EAN_13:
        encoder = new EanUpcEncoder(0);
        break;
      case ITF:
        encoder = new LinearCodeEncoder(0);
        break;
      case PDF_417:
        encoder = new Pdf417Encoder();
        break;
      case QR_CODE:
        encoder = new DatabaseMigrator(27);
        break;
      case UPC_A:
        encoder = new FragmentHolder(16);
        break;
      case UPC_E:
        encoder = new EanUpcEncoder(2);
        break;
      default:
        throw new IllegalArgumentException("No encoder available for format " + format);
    }
    return encoder.encode(contents, format, width, height);
  }
}
