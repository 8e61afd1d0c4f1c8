package example

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.solnovia.sdk.AppTestRunner
import tech.solnovia.sdk.InMemoryConfigurationProvider
import tech.solnovia.sdk.SdkTestSupport
import tech.solnovia.sdk.XpointSdk

/**
 * The README's example: the host app's part, against the backend stand-in. Robolectric has
 * started the app (and with it the SDK's initializer); the app is granted the location permission,
 * initializes the SDK, opens a session and checks it once a location fix has come in.
 */
@RunWith(AppTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        // The device starts without location permission, and the host app grants it next, as a
        // real app would after asking.
        SdkTestSupport.device(grantLocation = false)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // This is the SDK's only init call in the example; everything after it uses the returned
        // instance.
        val sdk = XpointSdk.init("safety-net-key", InMemoryConfigurationProvider())
        val session = sdk.defaultSession("demo-client-key", "player-42", "northstar")
        // The fix arrives after the session is opened and before the check that needs it.
        SdkTestSupport.deliverFix(40.2206, -74.7597)
        val result = session.checker().check()

        println("status: ${result.status}")
        println("area:   ${result.jurisdictionArea?.name} (${result.jurisdictionArea?.id})")
        // With no error codes, this prints "none" rather than an empty list.
        println("errors: ${result.errorCodes?.joinToString { "${it.code} ${it.description}" } ?: "none"}")
        println("jwt:    ${result.jwt}")
    }
}
