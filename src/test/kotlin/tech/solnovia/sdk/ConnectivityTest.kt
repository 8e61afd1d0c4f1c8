package tech.solnovia.sdk

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.backend

@RunWith(AppTestRunner::class)
class ConnectivityTest {
    @Test
    fun connectionChangesReachTheCallbackAndPingsFollowNetworkChanges() {
        backend.stop() // unreachable while the app starts
        val sdk = SdkTestSupport.sdk()
        val status = LinkedBlockingQueue<Boolean>()
        sdk.connectionStatusCallback { status.add(it) }
        // While the backend is unreachable, the SDK sleeps in the error state.
        eventually { sdk.sdkStateFlow.value == SdkState.SLEEP_ERROR }
        backend.start()
        // After reconnecting, the state is SLEEP_CONNECTED and the callback reports true.
        sdk.reconnect()
        eventually { sdk.sdkStateFlow.value == SdkState.SLEEP_CONNECTED && status.lastOrNull() == true }

        // Cleared so the polls below see only events from here on.
        status.clear()
        val session = sdk.defaultSession(CLIENT_KEY, "user-c", BRAND)
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        session.periodicChecker().start { }
        eventually { session.periodicChecker().lastResult().status == CheckResponseStatus.ALLOWED }

        backend.stop()
        networkChange() // the forced ping of the active session fails
        // poll waits up to 30 s; a timeout gives null and fails the assertion.
        assertEquals(false, status.poll(30, SECONDS))
        backend.start()
        networkChange()
        assertEquals(true, status.poll(30, SECONDS))
    }
}
