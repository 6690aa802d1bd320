package app.healthconnect;

import android.content.Context;
import android.util.Pair;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kb.t_2;
import kb.w_2;

import l1.p0_2;
import l1.q0_2;
import l1.r0_2;

import app.healthclient.HealthConnectAdapterKt;
import app.log.AppLogger;
import app.records.WriteRecordsBlock;

/**
 * Writes one batch of samples to Health Connect and reports the outcome through $resultFuture;
 * kind picks heart rate or HRV.
 */
public final class HealthConnectWriter extends k8.g_2 implements r8.c_2 {
    // 0 writes heart rate samples, 1 writes HRV samples
    public final int kind;
    public final Context $context;
    public final List $samples;
    public final String $dataOrigin;
    public final String $deviceManufacturer;
    public final String $deviceName;
    public final CompletableFuture<Boolean> $resultFuture;

    public HealthConnectWriter(Context context,
            List list, String str,
            String str2, String str3,
            CompletableFuture<Boolean> completableFuture, i8.d dVar) {
        super(2, dVar);
        this.kind = 0;
        this.$context = context;
        this.$samples = list;
        this.$dataOrigin = str;
        this.$deviceManufacturer = str2;
        this.$deviceName = str3;
        this.$resultFuture = completableFuture;
    }

    /**
     * Only the position of the future argument sets kind 1 here, so swapping it with the strings
     * selects the other constructor and the other write.
     */
    public HealthConnectWriter(Context context,
            List list, String str,
            CompletableFuture<Boolean> completableFuture,
            String str2, String str3, i8.d dVar) {
        super(2, dVar);
        this.kind = 1;
        this.$context = context;
        this.$samples = list;
        this.$dataOrigin = str;
        this.$resultFuture = completableFuture;
        this.$deviceManufacturer = str2;
        this.$deviceName = str3;
    }

    @Override
    public final i8.d l(i8.d dVar, Object obj) {
        // Each branch must use its own constructor's argument order, or the copy switches kind.
        switch (this.kind) {
            case 0:
                return new HealthConnectWriter(this.$context, this.$samples, this.$dataOrigin,
                        this.$deviceManufacturer, this.$deviceName, this.$resultFuture, dVar);
            default:
                return new HealthConnectWriter(this.$context, this.$samples, this.$dataOrigin,
                        this.$resultFuture, this.$deviceManufacturer, this.$deviceName, dVar);
        }
    }

    @Override
    public final Object k(Object obj, Object obj2) {
        t_2 t_2Var = (t_2) obj;
        i8.d dVar = (i8.d) obj2;
        // Each run works on a new copy that shares the same samples and future.
        return ((HealthConnectWriter) l(dVar, t_2Var)).n(e8.n_2.a);
    }

    @Override
    public final Object n(Object obj) {
        switch (this.kind) {
            case 0:
                return writeHeartRate(obj);
            default:
                return writeHeartRateVariability(obj);
        }
    }

    private Object writeHeartRate(Object obj) {
        CompletableFuture<Boolean> resultFuture = this.$resultFuture;
        List samples = this.$samples;
        rc.b_2.N(obj);

        try {
            u4.i healthConnectClient = HealthConnectAdapterKt.getHealthConnectClient(this.$context);

            // Start and end come from the first and last list entries, so samples are expected in
            // ascending timestamp order.
            Instant startTime = Instant.ofEpochMilli(
                    ((HeartRateSample) f8.n_2.i0(samples)).timestamp);
            Instant endTime = Instant.ofEpochMilli(
                    ((HeartRateSample) f8.n_2.q0(samples)).timestamp);

            String packageName = this.$dataOrigin != null ? this.$dataOrigin : "";
            // Manufacturer is preferred over device name here; the HRV path maps these fields
            // differently.
            String deviceName = this.$deviceManufacturer != null
                    ? this.$deviceManufacturer
                    : (this.$deviceName != null ? this.$deviceName : "Unknown");

            m1.b_2 device = new m1.b_2(7, packageName, deviceName);

            m1.c_2 metadata = new m1.c_2(
                    2,
                    "",
                    new m1.a_2(""),
                    Instant.EPOCH,
                    null,
                    0L,
                    device);

            ArrayList<p0_2> heartRateSamples = new ArrayList<>(f8.p_2.W(samples));
            for (Object item : samples) {
                HeartRateSample sample = (HeartRateSample) item;
                heartRateSamples.add(new p0_2(
                        Instant.ofEpochMilli(sample.timestamp),
                        sample.heartRate));
            }

            // All samples go into a single record spanning startTime to endTime.
            q0_2 heartRateRecord = new q0_2(
                    startTime,
                    ZoneOffset.UTC,
                    endTime,
                    ZoneOffset.UTC,
                    heartRateSamples,
                    metadata);

            w_2.p(new WriteRecordsBlock(healthConnectClient, heartRateRecord, null, 5));

            AppLogger.info("HealthConnectHelper",
                    "Successfully wrote " + samples.size()
                            + " heart rate samples to Health Connect for device " + this.$deviceName);
            // The method returns the same value on success and failure, so callers learn the
            // result only from the future.
            resultFuture.complete(true);
            return e8.n_2.a;
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error writing heart rate to Health Connect", e);
            // Any Exception completes the future with false rather than propagating.
            resultFuture.complete(false);
            return e8.n_2.a;
        }
    }

    private Object writeHeartRateVariability(Object obj) {
        CompletableFuture<Boolean> resultFuture = this.$resultFuture;
        List samples = this.$samples;
        rc.b_2.N(obj);

        try {
            u4.i healthConnectClient = HealthConnectAdapterKt.getHealthConnectClient(this.$context);
            String manufacturer = this.$deviceManufacturer;
            String model = this.$deviceName;

            ArrayList<r0_2> records = new ArrayList<>(f8.p_2.W(samples));
            for (Object item : samples) {
                Pair pair = (Pair) item;

                // Values above 200 are stored as 200
                int value = ((Number) pair.second).intValue();
                if (value > 200) {
                    value = 200;
                }
                // intValue truncates before the clamp, so 45.7 is stored as 45.0 and 250.3 as
                // 200.0.
                double rmssd = value;

                // pair.first is an epoch-millisecond timestamp.
                Instant time = Instant.ofEpochMilli(((Number) pair.first).longValue());

                String packageName = manufacturer == null ? "" : manufacturer;
                // The model is preferred, with the data origin as fallback, the reverse of the
                // heart rate mapping.
                String deviceName = model != null
                        ? model
                        : (this.$dataOrigin != null ? this.$dataOrigin : "Unknown");

                m1.b_2 device = new m1.b_2(7, packageName, deviceName);
                m1.c_2 metadata = new m1.c_2(
                        2,
                        "",
                        new m1.a_2(""),
                        Instant.EPOCH,
                        null,
                        0L,
                        device);

                // Unlike heart rate, each sample becomes its own record.
                records.add(new r0_2(time, ZoneOffset.UTC, rmssd, metadata));
            }

            w_2.p(new WriteRecordsBlock(healthConnectClient, records, null, 6));

            AppLogger.info("HealthConnectHelper",
                    "Successfully wrote " + samples.size()
                            + " HRV samples to Health Connect for device " + this.$dataOrigin);
            resultFuture.complete(true);
            return e8.n_2.a;
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error writing HRV to Health Connect", e);
            resultFuture.complete(false);
            return e8.n_2.a;
        }
    }
}
