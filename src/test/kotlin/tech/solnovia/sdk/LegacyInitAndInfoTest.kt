package tech.solnovia.sdk

import android.os.Build
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.ANDROID_ID
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
@Suppress("DEPRECATION")
class LegacyInitAndInfoTest {
    @Test
    fun credentialProviderInitVersionsDeviceIdAndUserAgent() {
        val sdk = SdkTestSupport.sdk()
        val appProvider = object : AppConfigurationProvider {
            override val client: String? = CLIENT_KEY
            override var customData: String? = "legacy-data"
            override val gameUrl: String? = null
            override var userId: String? = "legacy-user"
        }
        // Waiting here means the LOGGED_CONNECTING seen below comes from init, not from a start
        // still in progress.
        eventually(60) { sdk.sdkStateFlow.value == SdkState.SLEEP_CONNECTED } // start validated the default key
        sdk.init(CredentialProvider("legacy-safety-key", appProvider))
        assertEquals("legacy-safety-key", XpointSdk.storedSafetyNetApiKey)
        assertEquals(SdkState.LOGGED_CONNECTING, sdk.sdkStateFlow.value)
        assertEquals(AppStatus.Session("legacy-user", CLIENT_KEY, null, "legacy-data", false), sdk.getAppStatus().session)

        assertEquals("1.0.0" to "1.0.0+1", sdk.version() to sdk.buildVersion())
        // The device id is the name-based UUID of the ANDROID_ID bytes that SdkTestSupport.device
        // put in Settings.Secure.
        assertEquals(UUID.nameUUIDFromBytes(ANDROID_ID.toByteArray()).toString(), sdk.deviceId())

        sdk.updateUserAgent("ExampleApp/2.0")
        // Any request carries the user agent. This one is read back from the backend by its path.
        sdk.availableJurisdictionAreas(CLIENT_KEY)
        // The app's string goes after the SDK's name and build and after the platform with its OS
        // release.
        assertEquals("xpoint-sdk-web/1.0.0+1 ${sdk.environment.platform}/${Build.VERSION.RELEASE} ExampleApp/2.0",
            SdkTestSupport.backend.lastUserAgent("/jurisdiction-area-dictionary"))
    }
}
