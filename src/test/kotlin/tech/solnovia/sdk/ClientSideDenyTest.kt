package tech.solnovia.sdk

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.Storage
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY
import tech.solnovia.sdk.SdkTestSupport.backend

@RunWith(AppTestRunner::class)
class ClientSideDenyTest {
    /**
     * A missing or unparsable file counts as no stored denies.
     */
    private fun storedDenies() = runCatching {
        Json.parseToJsonElement(Storage.main.read(ClientSideDenySubmitter.resultStorageFileName).decodeToString()).jsonArray.size
    }.getOrDefault(0)

    @Test
    fun metricsAreSentAndALocalDenyIsSubmittedOnceTheBackendIsBack() {
        val sdk = SdkTestSupport.sdk()
        SdkTestSupport.deliverFix(SdkTestSupport.TRENTON_LAT, SdkTestSupport.TRENTON_LON)
        val first = sdk.session(CLIENT_KEY, "user-m", BRAND).periodicChecker()
        first.start { }
        // Metrics reach the backend while it is up.
        eventually { backend.storedRows("metrics").isNotEmpty() }
        first.stop()

        // With the backend down, the new session's deny is decided and stored on the device.
        backend.stop()
        sdk.session(CLIENT_KEY, "user-d", BRAND).periodicChecker().start { }
        // Allows up to 90 s for the local deny to be written.
        eventually(90) { storedDenies() == 1 }
        backend.start()
        // The connectivity broadcast is what triggers sending stored denies.
        networkChange()
        eventually { storedDenies() == 0 }
        // Exactly one missing result reached the backend, and it is user-d's.
        val submitted = backend.missingResults().single()
        assertEquals("user-d", submitted["clientInfo"]!!.jsonObject["userId"]!!.jsonPrimitive.content)
        assertEquals(Session.DENIED_BY_GENERIC_REASON.errorCodes!!.first().code, submitted["errorCode"]!!.jsonPrimitive.int)
        // A second network change, after a 4 s wait, must not send the deny again.
        networkChange()
        Thread.sleep(4000)
        assertTrue(storedDenies() == 0 && backend.missingResults().size == 1)
    }
}
