package tech.solnovia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import tech.solnovia.sdk.SdkTestSupport.BRAND
import tech.solnovia.sdk.SdkTestSupport.CLIENT_KEY

@RunWith(AppTestRunner::class)
@Suppress("DEPRECATION")
class ImplicitIdentityTest {
    @Test
    fun loginUpdatesAndLogoutMoveTheSdkThroughItsStates() {
        SdkTestSupport.device()
        // The provider already holds a key, a user and a brand, so the SDK logs in with no session
        // call.
        val sdk = XpointSdk.init("safety-net-key", InMemoryConfigurationProvider(CLIENT_KEY, "player-7", initialBrandName = BRAND))
        // Waits up to 60 s for the automatic login to connect.
        eventually(60) { sdk.sdkStateFlow.value == SdkState.LOGGED_CONNECTED }
        assertEquals(AppStatus.Session("player-7", CLIENT_KEY, BRAND, null, false), sdk.getAppStatus().session)

        // An unknown client key throws and leaves the state as it was.
        assertThrows(ClientNotFoundException::class.java) { sdk.login("player-8", "no-such-key", null) }
        assertEquals(SdkState.LOGGED_CONNECTED, sdk.sdkStateFlow.value)
        sdk.login("player-8", CLIENT_KEY, "vip")
        // A valid login starts connecting again.
        assertEquals(SdkState.LOGGED_CONNECTING, sdk.sdkStateFlow.value)

        // An empty brand throws, while null clears the brand, as the status below shows.
        assertThrows(RuntimeException::class.java) { sdk.updateClientBrand("") }
        sdk.updateClientBrand(null)
        sdk.updateCustomData("vip-2")
        sdk.updateUserId("player-9")
        assertEquals(AppStatus.Session("player-9", CLIENT_KEY, null, "vip-2", false), sdk.getAppStatus().session)

        // Logout returns to SLEEP_CONNECTED and clears every session field.
        sdk.logout()
        assertEquals(SdkState.SLEEP_CONNECTED, sdk.sdkStateFlow.value)
        assertFalse(sdk.getAppStatus().isLoggedIn)
        assertEquals(AppStatus.Session(null, null, null, null, false), sdk.getAppStatus().session)
        // Without a client key and a user, a lite check throws.
        assertThrows(RuntimeException::class.java) { sdk.liteCheck() } // no client key, no user
        // A user id alone is not enough to log in.
        sdk.updateUserId("player-10") // without a client key the SDK stays asleep
        assertEquals(SdkState.SLEEP_CONNECTED, sdk.sdkStateFlow.value)
        // Adding the key to the stored user starts connecting.
        sdk.updateClientKey(CLIENT_KEY)
        assertEquals(SdkState.LOGGED_CONNECTING, sdk.sdkStateFlow.value)
    }
}
