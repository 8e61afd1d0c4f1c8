package tech.solnovia.sdk

import co.touchlab.kermit.Severity
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.backend

@RunWith(AppTestRunner::class)
class LoggingTest {
    @Test
    fun logLinesReachTheCallbackBySeverityAndAreUploadedWhenAsked() {
        SdkTestSupport.device()
        // The provider's client is CLIENT_KEY, the key whose log upload is awaited below.
        val sdk = XpointSdk.init("safety-net-key", InMemoryConfigurationProvider(client = CLIENT_KEY))
        val lines = CopyOnWriteArrayList<String>()
        // At first only Warn and more severe lines reach the callback.
        sdk.loggingCallback(Severity.Warn) { lines += it }
        assertFalse(sdk.isClientKeyValid("unknown-key"))
        assertTrue(lines.any { "routing called for unknown-key" in it }) // a warning
        // The ping's request line is logged at debug level, so the callback must not see it yet.
        sdk.host(CLIENT_KEY)
        assertFalse(lines.any { "/pingapi][>>]" in it }) // debug lines stay out

        XpointSdk.setLoggingSeverity(Severity.Debug)
        // This ping for a second key runs after the severity is lowered, so its debug line gets
        // through.
        sdk.host("second-client-key")
        assertTrue(lines.any { "/pingapi][>>]" in it })

        sdk.enableAutoLogSubmission()
        // One upload for this client and device is expected, with a non-empty body.
        eventually { backend.receivedLogs()["$CLIENT_KEY|${sdk.deviceId()}"]?.single()?.let { it > 0 } == true }
        // A client whose devices the backend does not ask: nothing is uploaded.
        LogSubmitter(CoroutineScope(Dispatchers.IO), sdk.xpointApi, sdk.deviceId(), "p") { "second-client-key" }.enableSubmission()
        eventually { lines.any { "second-client-key" in it && "/v1/log-requests" in it && "[<<][204]" in it } }
        // The pause lets a wrongly started upload arrive before the backend is checked for none.
        Thread.sleep(1000)
        assertTrue(backend.receivedLogs().keys.none { it.startsWith("second-client-key") })
    }
}
