/*
 * Forwards the request to the owner's readRecords within the owner's scope, returning the untyped
 * result.
 */
package app.health.lambda

import client.AcwrResult
import kotlinx.coroutines.CoroutineScope
import requests.ReadRecordsRequest

suspend fun CoroutineScope.loadLambda(owner: AcwrResult, request: ReadRecordsRequest): Any? = with(owner) { readRecords(request) }
