/*
 * Small shared helpers: an identity freeze, directory and file-name functions that return fixed or
 * unchanged values, a random UUID string and the current time in epoch milliseconds.
 */
package tech.solnovia

import java.util.UUID

internal fun <T> T.freeze(): T {
    return this
}

internal fun getCacheDirectory(appName: String): String {
    return ""
}

internal fun getConfigDirectory(appName: String): String {
    return ""
}

internal fun getLogFullFileName(appName: String, fileName: String): String {
    return fileName
}

internal fun readTextFromFile(fileName: String): String {
    TODO("Not yet implemented")
}

internal fun writeTextIntoFile(fileName: String, text: String) {
    TODO("Not yet implemented")
}

internal fun uuid() = UUID.randomUUID().toString()

/**
 * Read again on every access, so each use gets a fresh value.
 */
internal val currentTimestamp: Long get() = System.currentTimeMillis()
