// Stand-in for the phone's Health Connect service (the platform's "healthconnect" system service,
// android.health.connect.aidl.IHealthConnectService), for runs under Robolectric, which has none.
// It keeps records in memory and answers the two calls HealthConnectManager makes for
// insertRecords and readRecords: reads by record type, instant range and data origin, oldest or
// newest first, with page size and the framework's page tokens (PageTokenWrapper). Any other call
// fails with UnsupportedOperationException. Nothing crosses a process, so the framework's
// RecordInternal objects are kept as they come. The host registers install()'s service under
// Context.HEALTHCONNECT_SERVICE; with -Dhc.seed=FILE (lines "epochMillis,bpm") the store starts
// with those heart-rate samples, one record per hour, from the data origin SEED_PACKAGE.
package healthconnect;

import android.health.connect.PageTokenWrapper;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.internal.datatypes.InstantRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.RemoteException;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class HealthConnectStandIn implements InvocationHandler {
    /** Data origin (package) of the seeded records; their device is manufacturer "Seed", model "CSV". */
    public static final String SEED_PACKAGE = "healthconnect.seed";

    private final List<RecordInternal<?>> store = new ArrayList<>();

    private HealthConnectStandIn() {
    }

    /** A new service holding the -Dhc.seed samples (if named), for the host to register. */
    public static IHealthConnectService install() throws IOException {
        HealthConnectStandIn standIn = new HealthConnectStandIn();
        String seed = System.getProperty("hc.seed", "");
        if (!seed.isEmpty()) standIn.seed(seed);
        return (IHealthConnectService) Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(),
                new Class<?>[] {IHealthConnectService.class}, standIn);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
        switch (method.getName()) {
            case "insertRecords":
                insert((RecordsParcel) args[1], (IInsertRecordsResponseCallback) args[2]);
                return null;
            case "readRecords":
                read((ReadRecordsRequestParcel) args[1], (IReadRecordsResponseCallback) args[2]);
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "HealthConnectStandIn";
            default:
                throw new UnsupportedOperationException("The Health Connect stand-in does not answer " + method.getName());
        }
    }

    private void insert(RecordsParcel parcel, IInsertRecordsResponseCallback callback) throws RemoteException {
        List<String> uuids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) uuids.add(add(record));
        callback.onResult(new InsertRecordsResponseParcel(uuids));
    }

    private String add(RecordInternal<?> record) {
        record.setUuid(UUID.randomUUID()).setLastModifiedTime(System.currentTimeMillis());
        synchronized (store) {
            store.add(record);
        }
        return record.getUuid().toString();
    }

    /** The time reads filter and sort by: an interval record's start, an instant record's time. */
    private static long time(RecordInternal<?> record) {
        return record instanceof IntervalRecordInternal
                ? ((IntervalRecordInternal<?>) record).getStartTimeInMillis() : ((InstantRecordInternal<?>) record).getTimeInMillis();
    }

    private void read(ReadRecordsRequestParcel request, IReadRecordsResponseCallback callback) throws RemoteException {
        if (request.getRecordIdFiltersParcel() != null || request.usesLocalTimeFilter()) {
            throw new UnsupportedOperationException("The Health Connect stand-in reads by instant range only");
        }
        // A token carries the order, the time of the page's first record and how many records of
        // that time came before it.
        PageTokenWrapper token = PageTokenWrapper.from(request.getPageToken(), request.isAscending());
        boolean ascending = token.isAscending();
        long end = request.getEndTime() == -1 ? Long.MAX_VALUE : request.getEndTime();
        List<RecordInternal<?>> found = new ArrayList<>();
        synchronized (store) {
            for (RecordInternal<?> record : store) {
                long time = time(record);
                if (record.getRecordType() == request.getRecordType() && time >= request.getStartTime() && time < end
                        && (request.getPackageFilters().isEmpty() || request.getPackageFilters().contains(record.getPackageName()))
                        && (!token.isTimestampSet() || (ascending ? time >= token.timeMillis() : time <= token.timeMillis()))) {
                    found.add(record);
                }
            }
        }
        Comparator<RecordInternal<?>> order = Comparator.comparingLong(HealthConnectStandIn::time);
        found.sort(ascending ? order : order.reversed());
        int from = Math.min(token.offset(), found.size());
        int to = Math.min(from + request.getPageSize(), found.size());
        long next = -1;
        if (to < found.size()) {
            long time = time(found.get(to));
            int offset = 0;
            for (int i = to - 1; i >= 0 && time(found.get(i)) == time; i--) offset++;
            next = PageTokenWrapper.of(ascending, time, offset).encode();
        }
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(new ArrayList<>(found.subList(from, to))), next));
    }

    private void seed(String file) throws IOException {
        TreeMap<Long, Long> bpm = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.matches("\\s*\\d+\\s*,\\s*\\d+\\s*")) {
                String[] fields = line.split(",");
                bpm.put(Long.parseLong(fields[0].trim()), Long.parseLong(fields[1].trim()));
            }
        }
        List<HeartRateRecord.HeartRateSample> hour = new ArrayList<>();
        for (Map.Entry<Long, Long> sample : bpm.entrySet()) {
            if (!hour.isEmpty() && hour.get(0).getTime().toEpochMilli() / 3_600_000L != sample.getKey() / 3_600_000L) {
                seedRecord(hour);
                hour = new ArrayList<>();
            }
            hour.add(new HeartRateRecord.HeartRateSample(sample.getValue(), Instant.ofEpochMilli(sample.getKey())));
        }
        if (!hour.isEmpty()) seedRecord(hour);
    }

    private void seedRecord(List<HeartRateRecord.HeartRateSample> samples) {
        Metadata metadata = new Metadata.Builder()
                .setDataOrigin(new DataOrigin.Builder().setPackageName(SEED_PACKAGE).build())
                .setDevice(new Device.Builder().setType(Device.DEVICE_TYPE_WATCH).setManufacturer("Seed").setModel("CSV").build())
                .build();
        Instant start = samples.get(0).getTime();
        Instant end = samples.get(samples.size() - 1).getTime().plusSeconds(1);
        add(new HeartRateRecord.Builder(metadata, start, end, samples).build().toRecordInternal().setPackageName(SEED_PACKAGE));
    }
}
