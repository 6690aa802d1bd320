/*
 * Writes a batch of heart-rate or heart-rate-variability samples to Health Connect as a Kotlin
 * suspend lambda and reports the outcome through a CompletableFuture. The kind field is fixed by
 * whichever constructor runs, and it routes invokeSuspend to one of two write paths. Both paths
 * get a client from RepositoryHolder and build Device and Metadata from the captured origin and
 * device strings. They then turn the samples into platform records and insert them. Each path logs
 * and completes the future with true, or with false when an Exception is thrown.
 */
package app.healthconnect;

import android.content.Context;
import android.util.Pair;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.log.AppLogger;

public final class HealthConnectWriter extends SuspendLambda implements Function2<Object, Object, Object> {
    // 0 writes heart rate samples, 1 writes HRV samples
    public final int kind;
    public final Context $context;
    public final List $samples;
    public final String $dataOrigin;
    public final String $deviceManufacturer;
    public final String $deviceName;
    public final CompletableFuture<Boolean> $resultFuture;

    /**
     * Builds a kind 0 writer; it differs from the other constructor only in where the future sits
     * among the parameters, and that parameter order is what selects the kind.
     */
    public HealthConnectWriter(Context context,
            List list, String str,
            String str2, String str3,
            CompletableFuture<Boolean> completableFuture, Continuation dVar) {
        // The 2 is the lambda's arity, matching the two arguments that invoke takes.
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
     * Kind 1 constructor; here the future comes before the two device strings.
     */
    public HealthConnectWriter(Context context,
            List list, String str,
            CompletableFuture<Boolean> completableFuture,
            String str2, String str3, Continuation dVar) {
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
    public final Continuation create(Object obj, Continuation dVar) {
        // Passes the same captured values back through the constructor that matches this kind, so
        // the copy keeps the kind; obj, the scope, is not used.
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
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope t_2Var = (CoroutineScope) obj;
        Continuation dVar = (Continuation) obj2;
        // Each invoke runs on a new instance bound to dVar rather than on this one, with Unit as
        // the initial resume value.
        return ((HealthConnectWriter) create(t_2Var, dVar)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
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
        // Rethrows if obj carries a failure; because this sits outside the try, such a failure
        // propagates out instead of completing the future with false.
        ResultKt.throwOnFailure(obj);

        try {
            HealthConnectManager healthConnectClient = RepositoryHolder.client(this.$context);

            // The span comes from list positions, not from min and max: samples at 1000 and 5000
            // ms give 1000 to 5000 ms only if the list is in time order. On an empty list first
            // throws NoSuchElementException, which the catch turns into false.
            Instant startTime = Instant.ofEpochMilli(
                    ((HeartRateSample) CollectionsKt.first(samples)).timestamp);
            Instant endTime = Instant.ofEpochMilli(
                    ((HeartRateSample) CollectionsKt.last(samples)).timestamp);

            String packageName = this.$dataOrigin != null ? this.$dataOrigin : "";
            // The model falls back from manufacturer to name to "Unknown", so a null manufacturer
            // and name "H10" give model "H10". The manufacturer slot gets the origin string, or
            // empty if that is null.
            String deviceName = this.$deviceManufacturer != null
                    ? this.$deviceManufacturer
                    : (this.$deviceName != null ? this.$deviceName : "Unknown");

            Device device = new Device.Builder().setType(Device.DEVICE_TYPE_CHEST_STRAP).setManufacturer(packageName).setModel(deviceName).build();

            Metadata metadata = new Metadata.Builder()
                    .setRecordingMethod(2)
                    .setId("")
                    .setDataOrigin(new DataOrigin.Builder().setPackageName("").build())
                    .setLastModifiedTime(Instant.EPOCH)
                    .setClientRecordId(null)
                    .setClientRecordVersion(0L)
                    .setDevice(device).build();

            // Sized to the list's size, since a List is a Collection; the default of 10 applies
            // only to non-collections.
            ArrayList<HeartRateRecord.HeartRateSample> heartRateSamples = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(samples, 10));
            for (Object item : samples) {
                HeartRateSample sample = (HeartRateSample) item;
                heartRateSamples.add(new HeartRateRecord.HeartRateSample(
                        sample.heartRate,
                        Instant.ofEpochMilli(sample.timestamp)));
            }

            // All samples go into one HeartRateRecord with UTC offsets, so a single insert carries
            // the whole batch.
            HeartRateRecord heartRateRecord = new HeartRateRecord.Builder(
                    metadata,
                    startTime,
                    endTime,
                    heartRateSamples)
                    .setStartZoneOffset(ZoneOffset.UTC)
                    .setEndZoneOffset(ZoneOffset.UTC).build();

            RepositoryHolder.insert(healthConnectClient, java.util.Collections.singletonList((Record) heartRateRecord));

            AppLogger.info("HealthConnectHelper",
                    "Successfully wrote " + samples.size()
                            + " heart rate samples to Health Connect for device " + this.$deviceName);
            resultFuture.complete(true);
            return Unit.INSTANCE;
        } catch (Exception e) {
            AppLogger.error("HealthConnectHelper", "Error writing heart rate to Health Connect", e);
            resultFuture.complete(false);
            return Unit.INSTANCE;
        }
    }

    private Object writeHeartRateVariability(Object obj) {
        CompletableFuture<Boolean> resultFuture = this.$resultFuture;
        List samples = this.$samples;
        ResultKt.throwOnFailure(obj);

        try {
            HealthConnectManager healthConnectClient = RepositoryHolder.client(this.$context);
            String manufacturer = this.$deviceManufacturer;
            String model = this.$deviceName;

            // Unlike the heart-rate path, each Pair becomes its own record: first is read as epoch
            // milliseconds and second as the RMSSD value.
            ArrayList<Record> records = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(samples, 10));
            for (Object item : samples) {
                Pair pair = (Pair) item;

                // Values above 200 are stored as 200
                double value = ((Number) pair.second).doubleValue();
                if (value > 200) {
                    value = 200;
                }
                // The fractional part is kept, so 45.7 is stored as 45.7 and 250.3 as
                // 200.0.
                double rmssd = value;

                Instant time = Instant.ofEpochMilli(((Number) pair.first).longValue());

                // These fallbacks differ from the heart-rate path: the manufacturer is the
                // manufacturer string or empty, and the model is the name, else the origin, else
                // "Unknown". None of them change inside the loop, so every record gets equal
                // device data.
                String packageName = manufacturer == null ? "" : manufacturer;
                String deviceName = model != null
                        ? model
                        : (this.$dataOrigin != null ? this.$dataOrigin : "Unknown");

                Device device = new Device.Builder().setType(Device.DEVICE_TYPE_CHEST_STRAP).setManufacturer(packageName).setModel(deviceName).build();
                Metadata metadata = new Metadata.Builder()
                        .setRecordingMethod(2)
                        .setId("")
                        .setDataOrigin(new DataOrigin.Builder().setPackageName("").build())
                        .setLastModifiedTime(Instant.EPOCH)
                        .setClientRecordId(null)
                        .setClientRecordVersion(0L)
                        .setDevice(device).build();

                records.add(new HeartRateVariabilityRmssdRecord.Builder(metadata, time, rmssd).setZoneOffset(ZoneOffset.UTC).build());
            }

            // Every record goes in one insert call; with an empty list the loop builds nothing and
            // an empty list is passed.
            RepositoryHolder.insert(healthConnectClient, records);

            AppLogger.info("HealthConnectHelper",
                    "Successfully wrote " + samples.size()
                            + " HRV samples to Health Connect for device " + this.$dataOrigin);
            resultFuture.complete(true);
            return Unit.INSTANCE;
        } catch (Exception e) {
            // A non-Pair element or a non-Number first or second also lands here as a cast
            // failure.
            AppLogger.error("HealthConnectHelper", "Error writing HRV to Health Connect", e);
            resultFuture.complete(false);
            return Unit.INSTANCE;
        }
    }
}
