@file:JvmName("IntentUtilsKt")

package tech.solnovia

import android.app.PendingIntent
import android.os.Build

/**
 * Returns FLAG_IMMUTABLE unconditionally on this platform.
 */
fun getPendingIntentImmutableFlagOrZero(): Int = PendingIntent.FLAG_IMMUTABLE


/**
 * Returns PendingIntent.FLAG_MUTABLE on API 31 and above, 0 below that.
 */
fun getPendingIntentMutableFlagOrZero(): Int =
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		/**
		 * FLAG_MUTABLE exists only from API 31; older versions are mutable by default.
		 */
		0
	else
		PendingIntent.FLAG_MUTABLE
