/*
 * A broadcast receiver that ignores the context and intent of each broadcast and only runs the
 * callback given to its constructor.
 */
package tech.solnovia.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AndroidEnvironmentNetworkAvailabilityReceiverClosure internal constructor(private val networkAvailabilityChanged: () -> Unit): BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) { networkAvailabilityChanged() }
}
