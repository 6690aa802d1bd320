/*
 * Runs the owner's query within the owner's scope, returning the untyped result.
 */
package app.health.lambda

import client.AcwrResult
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.startLambda(owner: AcwrResult): Any? = with(owner) { query() }
