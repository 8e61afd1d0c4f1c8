/*
 * Runs a suspend API call in the given scope and reports its outcome through two atomic references
 * instead of returning or throwing.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

import tech.solnovia.AtomicReference

internal class CommonSdkDoApiCallClosure<T>(
	private val resultRef: AtomicReference<T?>,
	private val apiCall: suspend CoroutineScope.() -> T,
	private val exceptionRef: AtomicReference<Throwable?>
) : suspend (CoroutineScope) -> Unit {
	// Stores either the call's result or the thrown exception
	override suspend fun invoke(scope: CoroutineScope) {
		try {
			// If apiCall throws, resultRef keeps its previous value.
			resultRef.value = apiCall(scope)
		} catch (e: Throwable) {
			exceptionRef.value = e
		}
	}
}
