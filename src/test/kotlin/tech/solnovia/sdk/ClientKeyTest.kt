package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.backend

@RunWith(AppTestRunner::class)
class ClientKeyTest {
    @Test
    fun knownKeysAreValidAndGetTheConfiguredHost() {
        val sdk = SdkTestSupport.sdk()
        assertTrue(sdk.isClientKeyValid(CLIENT_KEY))
        // The unsafe variant accepts a known key with a QA_ prefix.
        assertTrue(sdk.isClientKeyValidUnsafe("QA_$CLIENT_KEY"))
        assertFalse(sdk.isClientKeyValid("unknown-key"))
        // A prefix does not make an unknown key valid.
        assertFalse(sdk.isClientKeyValidUnsafe("dev_unknown-key"))

        assertEquals(backend.baseUrl, sdk.host(CLIENT_KEY))
        // An unknown key gives the text "no host", not null or an exception.
        assertEquals("no host", sdk.host("unknown-key"))
    }
}
