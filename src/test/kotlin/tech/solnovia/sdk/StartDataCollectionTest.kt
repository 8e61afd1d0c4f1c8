package tech.solnovia.sdk

import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class StartDataCollectionTest {
    @Test
    fun startDataCollectionSubscribesLocationUpdatesOnlyWhenPermitted() {
        val sdk = SdkTestSupport.sdk(grantLocation = false)
        // init alone does not subscribe to location updates.
        assertFalse(Probes.locationSubscribed())
        // Without the permission: the code's own error, whose text is a hidden string.
        val error = assertThrows(RuntimeException::class.java) { sdk.startDataCollection() }
        assertEquals(`Deobfuscator$sdk$Release`.getString(-4509999303532), error.message)
        assertFalse(Probes.locationSubscribed())

        // Permission is checked at each call, so granting it on the same instance is enough for
        // the second call.
        SdkTestSupport.device(grantLocation = true)
        sdk.startDataCollection()
        assertTrue(Probes.locationSubscribed())
    }
}
