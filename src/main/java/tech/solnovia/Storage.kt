/*
 * Storage reads, writes, lists and deletes files under one directory string, joining it with "/"
 * and the file name for each call. Each public method runs its File-based helper inside
 * runBlocking on the stored context and turns any thrown exception into a fallback value: an empty
 * list, an empty array or false. The default directory comes from the OS name, and
 * setParentDirectory can replace it at any time. The companion holds one shared instance.
 */
package tech.solnovia

import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

class Storage(
    private var directory: String = runCatching {
        /**
         * If this getter throws, for example when os.name is absent, runCatching leaves the
         * directory as an empty string.
         */
        storageApplicationDataDirectory
    }.getOrDefault(""),
    private val context: CoroutineContext = GlobalScope.coroutineContext + SupervisorJob(),
) {
    fun setParentDirectory(path: String) {
        // A trailing slash is stripped so later joins don't double it: "/data/" becomes "/data",
        // and "a.bin" then resolves to "/data/a.bin".
        directory = path.removeSuffix("/")
    }

    // runBlocking holds the calling thread until the listing finishes.
    fun getItems(): List<String> = runBlocking(context) {
        runCatching { nativelyEnumDirectory(directory) }.getOrDefault(listOf())
    }

    fun write(file: String, bytes: ByteArray, append: Boolean = false): Boolean = runBlocking(context) {
        runCatching { nativelyWriteTo(directory + "/" + file, bytes, append) }.getOrDefault(false)
    }

    fun read(file: String): ByteArray = runBlocking(context) {
        // A missing or unreadable file gives an empty array, the same result as an empty file.
        runCatching { nativelyReadFileAt(directory + "/" + file) }.getOrDefault(byteArrayOf())
    }

    fun remove(file: String): Boolean = runBlocking(context) {
        // Because the helper deletes recursively, passing a directory name removes its whole tree.
        runCatching { nativelyRemoveFileAt(directory + "/" + file) }.getOrDefault(false)
    }

    companion object {
        val main = Storage()
    }
}

internal val storageApplicationDataDirectory: String
    get() {
        val xpointDirectory = "Xpoint/Verify"
        val osName = System.getProperty("os.name")
        // On Windows the result is APPDATA plus "/Xpoint/Verify". On macOS it is the home
        // directory plus "/Library/Xpoint/Verify".
        return when {
            osName.startsWith("Windows") -> {
                System.getenv("APPDATA") +  "/" + xpointDirectory
            }
            osName.startsWith("Mac") -> {
                System.getProperty("user.home") + "/Library/$xpointDirectory"
            }
            else -> {
                "<to-be-set-manually-in-android>"
            }
        }
    }

fun Storage.nativelyEnumDirectory(path: String): List<String> {
    return File(path)
        .listFiles()
        ?.map { it.name }
        ?: listOf()
}

fun Storage.nativelyRemoveFileAt(path: String): Boolean {
    return File(path).deleteRecursively()
}

fun Storage.nativelyReadFileAt(path: String): ByteArray {
    return File(path).readBytes()
}

/**
 * When append is true the bytes are appended; otherwise the file is truncated first.
 */
fun Storage.nativelyWriteTo(path: String, data: ByteArray, append: Boolean = false): Boolean {
    val file = File(path).apply {
        // Creates any missing parent directories so the stream below can open the file.
        parentFile.mkdirs()
    }
    // use closes the stream even if write throws; the exception then reaches runCatching in write,
    // which returns false.
    FileOutputStream(file, append).use { it.write(data) }
    return true
}
