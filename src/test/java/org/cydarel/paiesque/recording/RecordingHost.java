package org.cydarel.paiesque.recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The phone's part for recording under Robolectric, for tests and the Launcher: runs the app's
 * services as Android does (bound ones through Robolectric's real bound services, started intents
 * delivered to the same instance), and plays the devices through Robolectric's shadows: a BLE
 * heart-rate strap (advertises the Heart Rate service, accepts a connection, offers 0x180D with
 * 0x2A37/0x2A38 and 0x180F battery, sends Heart Rate Measurement notifications), GPS fixes
 * (ShadowLocationManager) and a pressure sensor (ShadowSensorManager).
 * Launcher: -Dsensor=hr,gps,baro (any of them) starts a strap, a walk and a barometer that tick
 * once a second of real time, the clock of the app following.
 */
public final class RecordingHost {
    public static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static RecordingHost current;

    public final Application application = RuntimeEnvironment.getApplication();
    public final Sensor pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    private final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
    /** Straps by address: their name, and the GATTs the app opened to them. */
    private final Map<String, String> straps = new HashMap<>();
    private final Map<String, List<BluetoothGatt>> gatts = new HashMap<>();
    private int startId;

    /** Grants the recording permissions (as given earlier by the user), turns Bluetooth on, adds a barometer and enables GPS. */
    public static RecordingHost install() {
        System.setProperty("robolectric.bindRealServices", "true");
        current = new RecordingHost();
        // Each test is a fresh process: singletons left by an earlier test in this JVM start over.
        if (app.trends.DataManager.instance != null && app.trends.DataManager.instance.context != current.application) {
            freshProcess();
            org.cydarel.paiesque.PaiesqueApplication paiesque = (org.cydarel.paiesque.PaiesqueApplication) current.application;
            paiesque.dataManager = app.trends.DataManager.getInstance(paiesque);
            paiesque.components = paiesque.dataManager;
            paiesque.appComponent = new data.AppComponent(paiesque.dataManager);
        }
        shadowOf(current.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(current.adapter()).setEnabled(true);
        shadowOf((SensorManager) current.application.getSystemService(Context.SENSOR_SERVICE)).addSensor(current.pressureSensor);
        shadowOf(current.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return current;
    }

    /** Drops the app's process-wide singletons, as a new process would start without them (call after each test). */
    public static void freshProcess() {
        // Work the app queued still runs first, so none of it builds a singleton again afterwards.
        app.concurrent.AppExecutors executors = app.concurrent.AppExecutors.getInstance();
        drain(executors.diskIo, 1);
        drain(executors.background, 4);
        drain(executors.singleExecutor, 1);
        if (app.device.BleHeartRateManager.instance != null) {
            app.device.BleHeartRateManager.instance.workerHandler.getLooper().quitSafely();
        }
        app.trends.DataManager.instance = null;
        app.trends.TrendsJobCoordinator.instance = null;
        app.chat.ChatSyncManager.instance = null;
        app.device.DeviceRegistry.instance = null;
        app.device.BleHeartRateManager.instance = null;
        app.sharing.SharedRecordingRepository.instance = null;
        app.health.PrefsProvider.cachedInstance = null;
        app.health.GroupStore.cachedGroups = null;
        RecordingService.recordingActive = false;
    }

    /** Waits until the executor's threads have finished what was queued before (at most 10 s). */
    private static void drain(java.util.concurrent.ExecutorService executor, int threads) {
        java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(threads);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            executor.execute(() -> {
                reached.countDown();
                try {
                    release.await(10, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        try {
            reached.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        release.countDown();
    }

    /** Launcher: installs the host, and with -Dsensor=hr,gps,baro feeds those devices once a second. */
    public static void install(String sensors) {
        RecordingHost host = install();
        if (sensors == null || sensors.isEmpty()) {
            return;
        }
        if (sensors.contains("hr")) {
            host.addStrap("C0:FF:EE:00:00:01", "Polar H10 8C2D1A");
        }
        Handler main = new Handler(Looper.getMainLooper());
        Thread ticker = new Thread(() -> {
            for (int second = 0; ; second++) {
                final int s = second;
                main.post(() -> host.tick(sensors, s));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "RecordingHost");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Launcher: delivers started service intents; called while the Launcher lets the app run. */
    public static void serve() {
        if (current != null) {
            current.deliverStarted();
        }
    }

    private void tick(String sensors, int second) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        if (sensors.contains("hr")) {
            advertise("C0:FF:EE:00:00:01", -60);
            heartRate("C0:FF:EE:00:00:01", 120 + second % 20, 500, 510);
        }
        if (sensors.contains("gps")) {
            location(48.8566 + second * 0.00003, 2.3522, 35 + second * 0.1, 4f);
        }
        if (sensors.contains("baro")) {
            pressure(1009f - second * 0.01f);
        }
    }

    /** Lets about ms of time pass: the main looper runs, background threads get real time and the loopers' clock (SystemClock) follows; started services get their intents. */
    public void settle(long ms) {
        for (long waited = 0; waited <= ms; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass until the condition holds (at most 15 s). */
    public boolean await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            settle(0);
        }
        return condition.getAsBoolean();
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public LocationManager locationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    // ---- services ----

    /** Hands each intent given to startService to the running instance of its service (created first if needed), as onStartCommand. */
    public void deliverStarted() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // bindService records its intent here too; a bare component with no action or extras is a binding.
            if (intent.getComponent() == null || intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            Service service = service(intent.getComponent());
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The running instance of a service: the bound one, or one created for a start. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(application, type));
    }

    private Service service(ComponentName name) {
        Service bound = boundService(name);
        if (bound != null) {
            return bound;
        }
        ServiceController<? extends Service> controller = started.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.put(name, controller);
            // Later bindings reach the same instance.
            Intent bind = new Intent().setComponent(name);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, name, controller.get().onBind(bind));
        }
        return controller.get();
    }

    /** The instance Robolectric's real bound services created for a binding, if any. */
    private static Service boundService(ComponentName name) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object real = field(ShadowInstrumentation.class, "realBoundServices").get(shadow);
            Map<?, ?> records = (Map<?, ?>) field(real.getClass(), "records").get(real);
            Object record = records.get(name);
            return record == null ? null : (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // ---- BLE heart-rate strap ----

    /** A strap in range: when the app connects to it, it offers the Heart Rate and Battery services. */
    public BluetoothDevice addStrap(String address, String name) {
        straps.put(address, name);
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService hr = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(HR_MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            hr.addCharacteristic(measurement);
            BluetoothGattCharacteristic location = new BluetoothGattCharacteristic(BODY_SENSOR_LOCATION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            location.setValue(new byte[]{1});
            hr.addCharacteristic(location);
            BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            level.setValue(new byte[]{87});
            battery.addCharacteristic(level);
            shadow.addDiscoverableService(hr);
            shadow.addDiscoverableService(battery);
            shadow.allowCharacteristicNotification(measurement);
            gatts.computeIfAbsent(address, a -> new ArrayList<>()).add(gatt);
            // As from a real stack, answers come later, on the handler the app connected with
            // (its worker thread), not inside the call that asked.
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            shadow.setGattCallback(new Later(shadow.getGattCallback(), new Handler(looper)));
            new Handler(looper).post(gatt::connect);
        });
        return device;
    }

    /** One advertisement of a strap (Heart Rate service, its name), to every running scan. */
    public void advertise(String address, int rssi) {
        byte[] name = straps.get(address).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        record.write(3);
        record.write(0x03);
        record.write(0x0D);
        record.write(0x18);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        ScanResult result = new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()),
                rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** True once the app's GATT to the strap is connected. */
    public boolean connected(String address) {
        for (BluetoothGatt gatt : gatts.getOrDefault(address, new ArrayList<>())) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (shadow.isConnected() && !shadow.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /** A Heart Rate Measurement notification (0x2A37): uint8 rate, then RR intervals in ms (sent in 1/1024 s). */
    public void heartRate(String address, int bpm, int... rrMs) {
        byte[] value = new byte[2 + 2 * rrMs.length];
        value[0] = (byte) (rrMs.length > 0 ? 0x10 : 0x00);
        value[1] = (byte) bpm;
        for (int i = 0; i < rrMs.length; i++) {
            int raw = (int) Math.round(rrMs[i] * 1024.0 / 1000.0);
            value[2 + 2 * i] = (byte) raw;
            value[3 + 2 * i] = (byte) (raw >> 8);
        }
        measurement(address, value);
    }

    /** A Heart Rate Measurement notification with the given bytes, on each connected GATT to the strap. */
    public void measurement(String address, byte[] value) {
        for (BluetoothGatt gatt : gatts.getOrDefault(address, new ArrayList<>())) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService service = gatt.getService(HR_SERVICE);
            if (shadow.isConnected() && !shadow.isClosed() && service != null) {
                shadow.getGattCallback().onCharacteristicChanged(gatt, service.getCharacteristic(HR_MEASUREMENT), value);
            }
        }
    }

    // ---- GPS and barometer ----

    /** A GPS fix, to the app's location listeners. */
    public void location(double lat, double lon, double altitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(altitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** A pressure reading in hPa, to the app's sensor listeners. */
    public void pressure(float hpa) {
        shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(pressureSensor).setValues(new float[]{hpa})
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Hands each GATT callback to the app's callback later, on the app's handler. */
    private static final class Later extends android.bluetooth.BluetoothGattCallback {
        private final android.bluetooth.BluetoothGattCallback app;
        private final Handler handler;

        Later(android.bluetooth.BluetoothGattCallback app, Handler handler) {
            this.app = app;
            this.handler = handler;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> app.onCharacteristicChanged(gatt, characteristic, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }
}
