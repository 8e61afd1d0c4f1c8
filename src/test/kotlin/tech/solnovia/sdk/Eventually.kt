package tech.solnovia.sdk

import android.content.Intent
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import tech.solnovia.sdk.SdkTestSupport.app

/** Waits until the condition holds, letting the main looper run meanwhile. */
fun eventually(timeoutSeconds: Long = 30, condition: () -> Boolean) {
    // The timeout is checked only after the condition fails, so a condition already true returns
    // at once.
    val end = System.currentTimeMillis() + timeoutSeconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutSeconds s")
        // Idling the main looper lets posted callbacks run before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
    }
}

/** Plays the system's connectivity broadcast to the receiver the SDK registered for it. */
fun networkChange() {
    shadowOf(app).registeredReceivers
        .filter { it.broadcastReceiver.javaClass.name.startsWith("tech.solnovia.sdk.AndroidEnvironment") }
        .forEach { app.sendBroadcast(Intent(it.intentFilter.getAction(0))) }
    shadowOf(Looper.getMainLooper()).idle()
}
