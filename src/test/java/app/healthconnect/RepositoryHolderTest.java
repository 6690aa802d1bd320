/*
 * Robolectric test of RepositoryHolder's Health Connect helpers. A binder service for Health
 * Connect is registered first, then 1500 heart-rate records, one a minute, and one HRV record are
 * inserted together. A time range is read page by page, each call passing the previous page's
 * token, and the count, order, values and metadata are checked, followed by a one-page HRV read.
 * The plain Application in @Config keeps the app's own Application class out of the test.
 */
package app.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;

import healthconnect.HealthConnectStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RepositoryHolderTest {

    @Test
    public void insertedHeartRateReadsBackInRangePageByPage() throws Exception {
        // Must come before RepositoryHolder.client, which gets the manager from this service.
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        HealthConnectManager client = RepositoryHolder.client(RuntimeEnvironment.getApplication());
        Instant t0 = Instant.parse("2024-05-01T06:00:00Z");
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < 1500; i++) {
            Instant start = t0.plusSeconds(60L * i);
            // Each record lasts 30 seconds and holds one sample of 60 + i % 100 bpm, so values run
            // from 60 to 159 and repeat.
            records.add(new HeartRateRecord.Builder(new Metadata.Builder().build(), start, start.plusSeconds(30),
                    Collections.singletonList(new HeartRateRecord.HeartRateSample(60 + i % 100, start))).build());
        }
        // The HRV record sits at minute 100 with 42.0 ms; being another record type, it never
        // appears in the heart-rate pages.
        records.add(new HeartRateVariabilityRmssdRecord.Builder(new Metadata.Builder().build(), t0.plusSeconds(6000), 42.0).build());
        RepositoryHolder.insert(client, records);

        // [minute 100, minute 1300): 1200 records, a full first page of 1000 and a second of 200.
        List<HeartRateRecord> read = new ArrayList<>();
        String token = null;
        int pages = 0;
        // The first request goes without a token; the loop ends when a page gives no next token.
        do {
            ReadRecordsResponse<HeartRateRecord> page = RepositoryHolder.read(client,
                    RepositoryHolder.request(HeartRateRecord.class, t0.plusSeconds(6000), t0.plusSeconds(78000), token));
            read.addAll(page.getRecords());
            token = RepositoryHolder.nextPageToken(page);
            pages++;
        } while (token != null);
        assertEquals(2, pages);
        assertEquals(1200, read.size());
        for (int i = 0; i < read.size(); i++) {
            assertEquals(t0.plusSeconds(60L * (100 + i)), read.get(i).getStartTime());
            // Read record i is inserted record 100 + i, so its bpm is 60 + i % 100; the first one
            // read has 60.
            assertEquals(60 + (100 + i) % 100, read.get(i).getSamples().get(0).getBeatsPerMinute());
        }
        // Insert is expected to assign a record id and set the data origin to this app's package.
        assertTrue(!read.get(0).getMetadata().getId().isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), read.get(0).getMetadata().getDataOrigin().getPackageName());

        // The range up to 7000 seconds holds the single HRV record at 6000, so one page is enough
        // and no token follows.
        ReadRecordsResponse<HeartRateVariabilityRmssdRecord> hrv = RepositoryHolder.read(client,
                RepositoryHolder.request(HeartRateVariabilityRmssdRecord.class, t0, t0.plusSeconds(7000), null));
        assertEquals(1, hrv.getRecords().size());
        assertEquals(42.0, hrv.getRecords().get(0).getHeartRateVariabilityMillis(), 0.0);
        assertNull(RepositoryHolder.nextPageToken(hrv));
    }
}
