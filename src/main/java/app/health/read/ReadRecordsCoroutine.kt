/*
 * Reads one page of Health Connect records for a request and suspends until the platform answers.
 * The record class comes from RecordTypeMap, and an unknown type throws before any read starts. A
 * filtered request is then built from the time range, the data origins and an optional page token.
 * It is handed to the client's manager with a callback that holds the continuation and runs on the
 * client's executor.
 */
package app.health.read

import client.AcwrResult
import callback.ReadResultCallback
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.DataOrigin
import androidx.fragment.app.t_2
import app.health.mindfulness.RecordTypeMap
import requests.ReadRecordsRequest
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ReadRecordsCoroutine(client: AcwrResult, request: ReadRecordsRequest): Any? = suspendCancellableCoroutine { cont ->
    val recordType = request.recordType
    // Try each applicable mapping in turn, ending with the base map
    val recordClass = (if (t_2.F()) RecordTypeMap.latestRecordClasses[recordType] else null)
        ?: (if (t_2.E()) RecordTypeMap.extendedRecordClasses[recordType] else null)
        ?: RecordTypeMap.baseRecordClasses[recordType]
        ?: throw IllegalArgumentException("Unsupported record type $recordType")

    // Each page holds at most 1000 records.
    val requestBuilder = ReadRecordsRequestUsingFilters.Builder(recordClass)
        .setTimeRangeFilter(
            TimeInstantRangeFilter.Builder()
                .setStartTime(request.timeRange.start)
                .setEndTime(request.timeRange.end)
                .build()
        )
        .setPageSize(1000)

    request.dataOrigins.forEach { origin ->
        requestBuilder.addDataOrigins(
            DataOrigin.Builder().setPackageName(origin.packageName).build()
        )
    }

    // The token is stored as text and must parse as a Long, or this throws NumberFormatException.
    request.pageToken?.let { requestBuilder.setPageToken(it.toLong()) }

    // Only the first page sets the order, newest first, while later pages continue from their
    // token.
    if (request.pageToken == null) {
        requestBuilder.setAscending(false)
    }

    client.healthConnectManager.readRecords(
        requestBuilder.build(),
        client.executor,
        ReadResultCallback(cont)
    )
}
