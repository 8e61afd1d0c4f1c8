package tech.solnovia.sdk

import com.soywiz.krypto.sha1

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

import java.io.IOException

/**
 * Whether exception has status code 409.
 */
fun Throwable.isHTTPConflictError() = (this as? ResponseException)?.response?.status == HttpStatusCode.Conflict

/**
 * Whether the exception is a ResponseException with status 404.
 */
fun Throwable.isNotFoundException() = (this as? ResponseException)?.response?.status == HttpStatusCode.NotFound

/**
 * Whether the exception message describes a cancelled NSURLErrorDomain request.
 */
fun Throwable?.isNSURLCancellationException() = this?.message?.contains("Domain=NSURLErrorDomain")
    ?.and(this.message?.contains("cancelled") ?: false)
    ?: false

/**
 * SHA-1 of a fixed prefix plus the lowercased client, as lowercase hex, so "ABC" and "abc" give
 * the same hash.
 */
@Throws(IOException::class)
fun getHash(client: String): String = "<HASH_SALT>${client.lowercase()}"
    .encodeToByteArray()
    .sha1()
    .hexLower
