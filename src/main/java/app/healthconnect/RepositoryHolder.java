package app.healthconnect;

import android.content.Context;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The app's calls into the Health Connect service (android.health.connect): a client, one page of
 * records, an insert. The service answers asynchronously; every call
 * here waits for that answer on the calling (worker) thread. A refused call surfaces as
 * SecurityException, any other service error as IllegalStateException.
 */
public final class RepositoryHolder {
    private RepositoryHolder() {
    }

    /** The service; IllegalStateException when this phone has no Health Connect. */
    public static HealthConnectManager client(final Context context) {
        final HealthConnectManager manager = context.getSystemService(HealthConnectManager.class);
        if (manager == null) throw new IllegalStateException("Health Connect is not available");
        return manager;
    }

    /** A request for one page of records of the type in [start, end); a null token is the first page. */
    public static <T extends Record> ReadRecordsRequestUsingFilters<T> request(final Class<T> type, final Instant start, final Instant end, final String pageToken) {
        final ReadRecordsRequestUsingFilters.Builder<T> builder = new ReadRecordsRequestUsingFilters.Builder<>(type)
                .setTimeRangeFilter(new TimeInstantRangeFilter.Builder().setStartTime(start).setEndTime(end).build());
        if (pageToken != null) builder.setPageToken(Long.parseLong(pageToken));
        return builder.build();
    }

    /** The next page's token, or null after the last page. */
    public static String nextPageToken(final ReadRecordsResponse<?> response) {
        final long token = response.getNextPageToken();
        return token == -1L ? null : Long.toString(token);
    }

    public static <T extends Record> ReadRecordsResponse<T> read(final HealthConnectManager client, final ReadRecordsRequestUsingFilters<T> request) {
        final CompletableFuture<ReadRecordsResponse<T>> result = new CompletableFuture<>();
        client.readRecords(request, Runnable::run, receiver(result));
        return await(result);
    }

    public static void insert(final HealthConnectManager client, final List<Record> records) {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        client.insertRecords(records, Runnable::run, receiver(result));
        await(result);
    }

    private static <R> OutcomeReceiver<R, HealthConnectException> receiver(final CompletableFuture<? super R> result) {
        return new OutcomeReceiver<R, HealthConnectException>() {
            @Override
            public void onResult(final R value) {
                result.complete(value);
            }

            @Override
            public void onError(final HealthConnectException error) {
                result.completeExceptionally(error);
            }
        };
    }

    private static <R> R await(final CompletableFuture<R> result) {
        try {
            return result.get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Health Connect call interrupted", e);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof HealthConnectException
                    && ((HealthConnectException) cause).getErrorCode() == HealthConnectException.ERROR_SECURITY) {
                throw new SecurityException(cause.getMessage(), cause);
            }
            throw new IllegalStateException("Health Connect call failed", cause);
        }
    }
}
