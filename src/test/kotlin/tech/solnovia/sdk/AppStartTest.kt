package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.Storage
import tech.solnovia.sdk.SdkTestSupport.app

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun appStartRunsTheInitializerAndGetInstanceWorks() {
        SdkTestSupport.device()
        // The initializer gave the storage the app's files folder.
        assertTrue(Storage.main.write("probe", "x".encodeToByteArray()))
        assertTrue(app.filesDir.walk().any { it.name == "probe" })

        // getInstance works without init, and two calls give the same instance.
        val sdk = XpointSdk.getInstance()
        assertSame(sdk, XpointSdk.getInstance())
        assertEquals("1.0.0", sdk.version())
    }
}
